/*
 * Builds three kinds of property animators for views without starting them, so the caller starts
 * or combines them. Durations and delays are in milliseconds.
 */
package com.ixdelin.mobile.module.live.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;
import android.widget.TextView;

public class LiveAnimator {
    /**
     * Moves the view along Y from fromY to toY while fading it from opaque to invisible, starting
     * after the given delay.
     */
    public static ObjectAnimator translateAndFade(View view, float fromY, float toY, int during, int delay) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", fromY, toY),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
        );
        objectAnimator.setStartDelay(delay);
        objectAnimator.setDuration(during);
        return objectAnimator;
    }

    public static ObjectAnimator translateX(View view, float fromX, float toX, int during, TimeInterpolator interpolator) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationX", fromX, toX);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.setDuration(during);
        return objectAnimator;
    }

    /**
     * Each run lasts 480 ms: scale goes from 1.7 to 0.8 to 1 and alpha goes from 1 to 0 to 1.
     * repeat counts extra runs, so a repeat of 2 plays three times.
     */
    public static ObjectAnimator pulseText(TextView view, int repeat) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("scaleX", 1.7f, 0.8f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1.7f, 0.8f, 1f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f, 1f)
        ).setDuration(480);
        objectAnimator.setRepeatCount(repeat);
        return objectAnimator;
    }
}
