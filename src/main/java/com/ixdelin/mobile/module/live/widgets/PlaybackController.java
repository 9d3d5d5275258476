package com.ixdelin.mobile.module.live.widgets;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pili.pldroid.player.MediaController;

import java.util.Locale;

/**
 * The replay player's controller: a seek bar and a "mm:ss/mm:ss" time text that follow the player
 * once a second while shown, and a seek when the user lets go of the bar.
 */
public class PlaybackController implements MediaController {

    /**
     * The bar has 1000 steps. On a 10 min (600000 ms) record, each step is 600 ms.
     */
    private static final int MAX = 1000;
    private static final long TICK_MILLIS = 1000;

    private final SeekBar seekBar;
    private final TextView timeView;
    /**
     * Ticks run on the main thread because they update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playable player;
    private boolean showing;
    private boolean dragging;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Keeps ticking while shown even when paused, so a later start() moves the bar again.
            if (!dragging) updateProgress();
            // Reposts only while shown. hide removes any queued tick, so the chain ends there.
            if (showing) handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public PlaybackController(SeekBar seekBar, TextView timeView) {
        this.seekBar = seekBar;
        this.timeView = timeView;
        seekBar.setMax(MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress set by updateProgress arrives with fromUser false and is ignored, so
                // the display never seeks itself.
                if (!fromUser || player == null) return;
                long duration = player.getDuration();
                if (dragging) {
                    // While dragging, only the time text follows the thumb. The seek waits for
                    // release.
                    showTime(duration * progress / MAX, duration);
                } else {
                    // A change from keys or accessibility, not a drag: seek at once.
                    seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                seek(bar.getProgress());
            }
        });
        // Stops the ticker when the screen goes away, so the activity is not held after it closes.
        seekBar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Ticking resumes after reattaching, but only if the controller was shown.
                if (showing) restartTicker();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(ticker);
            }
        });
        showTime(0, 0);
    }

    @Override
    public void setMediaPlayer(Playable player) {
        this.player = player;
        // Fills the bar and text at once instead of waiting for the first tick.
        updateProgress();
    }

    @Override
    public void show() {
        showing = true;
        seekBar.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.VISIBLE);
        restartTicker();
    }

    @Override
    public void hide() {
        showing = false;
        handler.removeCallbacks(ticker);
        seekBar.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    private void restartTicker() {
        // Removing first keeps a single tick chain queued, however often show is called.
        handler.removeCallbacks(ticker);
        ticker.run();
    }

    private void seek(int progress) {
        if (player == null) return;
        long duration = player.getDuration();
        // A duration of zero or less cannot map progress to a position, so the bar move does
        // nothing.
        if (duration <= 0) return;
        // For example, progress 250 on 200000 ms seeks to 50000 ms. Multiplying before dividing
        // keeps the precision.
        long position = duration * progress / MAX;
        player.seekTo(position);
        showTime(position, duration);
    }

    private void updateProgress() {
        if (player == null) return;
        long duration = Math.max(0, player.getDuration());
        // Position is clamped to [0, duration], so the bar never passes its end.
        long position = Math.min(Math.max(0, player.getCurrentPosition()), duration);
        // For example, 30000 of 120000 ms gives progress 250.
        seekBar.setProgress(duration > 0 ? (int) (position * MAX / duration) : 0);
        showTime(position, duration);
    }

    private void showTime(long position, long duration) {
        timeView.setText(format(position) + "/" + format(duration));
    }

    /** Minutes keep counting past 59, e.g. 75:03. */
    private static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
