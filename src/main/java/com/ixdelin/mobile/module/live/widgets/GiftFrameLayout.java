package com.ixdelin.mobile.module.live.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.Comment;
import com.ixdelin.mobile.module.live.utils.GiftImageCache;
import com.ixdelin.mobile.module.live.utils.LiveAnimator;

/**
 * One full-screen gift notice (root of mlive_item_send_gift): sender, gift name and icon and a
 * combo count. The room adds it to its gift container, whose appearing transition then calls
 * {@link #playAnimation(ViewGroup)}; the notice stays while combos keep coming, then floats up,
 * fades and removes itself, and the container's disappearing transition shows the next one.
 */
public class GiftFrameLayout extends FrameLayout {

    /** How long a notice stays after its entry or its last combo. */
    private static final int SHOW_MILLIS = 3000;
    /** Fallback start when no appearing transition ran (window not visible). */
    private static final int FALLBACK_MILLIS = 1500;

    /**
     * Found in onFinishInflate, so a notice must be inflated from the layout before setGift or
     * addCombo touch them.
     */
    private TextView senderView, giftNameView, countView;
    private ImageView iconView;
    /**
     * Kept so a new pulse can cancel the one still running on countView.
     */
    private ObjectAnimator countPulse;

    private String sender;
    private String giftId;
    private int combo;
    /**
     * showing runs from setGift to dismiss, animating covers the exit animation, and started means
     * the dismiss timer is running.
     */
    private boolean showing;
    private boolean animating;
    private boolean started;
    private ViewGroup container;

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private final Runnable fallbackRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts only while still inside a container. A removed notice stays unstarted.
            if (getParent() instanceof ViewGroup) start((ViewGroup) getParent());
        }
    };

    public GiftFrameLayout(Context context) {
        super(context);
    }

    public GiftFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        senderView = (TextView) findViewById(R.id.mlive_gift_sender);
        giftNameView = (TextView) findViewById(R.id.mlive_gift_name);
        iconView = (ImageView) findViewById(R.id.mlive_gift_icon);
        countView = (TextView) findViewById(R.id.mlive_gift_count);
    }

    /**
     * Fills the notice for a gift message; parts is the message split on ':' ("giftmessage",
     * gift id, ...). The combo starts at 1.
     */
    public void setGift(Comment comment, String[] parts, Gift gift) {
        // A reused notice may still have timers queued from its last gift. Both are dropped before
        // refilling.
        removeCallbacks(dismissRunnable);
        removeCallbacks(fallbackRunnable);
        sender = comment.getNickname();
        // isSameGift compares against parts[1], so the id from the message is preferred. The
        // gift's own id is used only when the message has none.
        giftId = parts != null && parts.length > 1 ? parts[1] : gift.getObjectId();
        combo = 1;
        senderView.setText(sender);
        giftNameView.setText(getContext().getString(R.string.mlive_widget_gift_sent, gift.getName()));
        iconView.setImageBitmap(GiftImageCache.getInstance(getContext()).getBitmap(gift.getObjectId()));
        countView.setText("x" + combo);
        // Undoes what the last exit left behind: the fade and the shift to -getRight().
        setAlpha(1f);
        setTranslationX(0);
        setTranslationY(0);
        showing = true;
        animating = false;
        started = false;
    }

    /** True for a gift message from the same sender with the same gift. */
    public boolean isSameGift(Comment comment) {
        if (comment == null || comment.getContent() == null) return false;
        // For "giftmessage:g1", parts[1] is "g1". A message without ':' never matches.
        String[] parts = comment.getContent().split(":");
        return parts.length > 1 && TextUtils.equals(giftId, parts[1])
                && TextUtils.equals(sender, comment.getNickname());
    }

    /** Counts one more of the same gift, pulses the count and keeps the notice up longer. */
    public void addCombo() {
        combo++;
        countView.setText("x" + combo);
        pulseCount();
        // Before start, only the count changes. start posts the full SHOW_MILLIS itself.
        if (started) {
            removeCallbacks(dismissRunnable);
            postDelayed(dismissRunnable, SHOW_MILLIS);
        }
    }

    /**
     * Runs the notice once it has slid in: the icon flies in, the count pulses, and after a while
     * it leaves the container. Notices added before this one and not started yet (their own
     * transition's end may have landed on a newer first child) start as well.
     */
    public void playAnimation(ViewGroup container) {
        // -1 when this view is not in the container; then no other notice is started.
        int index = container.indexOfChild(this);
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            // Only notices placed after this one in the container's child order are started here.
            if (child instanceof GiftFrameLayout && child != this && index >= 0 && i > index) {
                ((GiftFrameLayout) child).start(container);
            }
        }
        // start ignores a repeat call and a notice that has already begun leaving.
        start(container);
    }

    /** From setGift until it starts leaving; a showing notice takes combos. */
    public boolean isShowing() {
        return showing;
    }

    /** While it floats up and fades out, before it is removed. */
    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If no appearing transition starts the notice within FALLBACK_MILLIS of attaching, it
        // starts itself.
        if (showing && !started) postDelayed(fallbackRunnable, FALLBACK_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached notice must not start from a stale fallback.
        removeCallbacks(fallbackRunnable);
        super.onDetachedFromWindow();
    }

    private void start(ViewGroup parent) {
        // Makes repeated calls from the transition, the fallback or a sibling's playAnimation
        // harmless.
        if (!showing || started) return;
        started = true;
        // Remembered so the exit can remove this view from the container that started it.
        container = parent;
        removeCallbacks(fallbackRunnable);
        LiveAnimator.translateX(iconView, -ScreenUtils.dpToPx(getContext(), 60), 0, 400,
                new OvershootInterpolator()).start();
        pulseCount();
        // Combos push this back by SHOW_MILLIS each time, so the notice leaves 3 s after its last
        // combo.
        postDelayed(dismissRunnable, SHOW_MILLIS);
    }

    private void pulseCount() {
        if (countPulse != null) countPulse.cancel();
        countPulse = LiveAnimator.pulseText(countView, 0);
        countPulse.start();
    }

    private void dismiss() {
        // Keeps a second dismiss from starting another exit animation.
        if (!showing) return;
        showing = false;
        animating = true;
        ObjectAnimator exit = LiveAnimator.translateAndFade(this, 0, -getHeight(), 500, 0);
        exit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Cleared so the notice can start again after a later setGift.
                started = false;
                // Out of sight while the container's own disappearing fade runs on it.
                setTranslationY(0);
                // The right edge lands at x 0, entirely left of the container. For example, right
                // 1080 gives translationX -1080.
                setTranslationX(-getRight());
                ViewGroup parent = container;
                // Cleared before removing, so a later exit never removes from an old parent.
                container = null;
                // The container may already have removed this view; removing it twice is skipped.
                if (parent != null && parent.indexOfChild(GiftFrameLayout.this) >= 0) {
                    parent.removeView(GiftFrameLayout.this);
                }
            }
        });
        exit.start();
    }
}
