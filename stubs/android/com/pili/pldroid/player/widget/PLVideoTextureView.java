// Stand-in for the PLDroid player library, which no registry serves here: the video view, written
// from our callers (not from the library). A device-side decoder is out of reach, so it draws a
// plain black placeholder and drives a PLMediaPlayer clock; events come on the main thread.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pili.pldroid.player.MediaController;
import com.pili.pldroid.player.PLMediaPlayer;

/**
 * A video view usable in layouts. Like a device's video view, {@link #start()} asks for playing:
 * a path given later starts too. Starting a non-empty path posts onPrepared and a
 * video size change to the main thread and hands itself to the media controller; a source with
 * a duration posts onCompletion when playback reaches its end. Tests drive the decoder's other
 * events with {@link #reportError(int)}, {@link #reportInfo(int, int)} and
 * {@link #reportCompletion()} (call them on the main thread).
 */
public class PLVideoTextureView extends FrameLayout implements MediaController.Playable {

    private final PLMediaPlayer player = new PLMediaPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaController mediaController;
    private PLMediaPlayer.OnPreparedListener onPreparedListener;
    private PLMediaPlayer.OnCompletionListener onCompletionListener;
    private PLMediaPlayer.OnInfoListener onInfoListener;
    private PLMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private PLMediaPlayer.OnErrorListener onErrorListener;
    private int displayAspectRatio;
    private boolean prepared;
    /** Playing was asked for (start) and not since paused or stopped, as with a device's video view. */
    private boolean targetPlaying;
    /** Bumped on every new source or stop, so stale posted events are dropped. */
    private int generation;

    private final Runnable completionCheck = new Runnable() {
        @Override
        public void run() {
            if (!player.isPlaying() || player.getDuration() <= 0) {
                return;
            }
            long left = player.getDuration() - player.getCurrentPosition();
            if (left > 0) {
                mainHandler.postDelayed(this, left);
            } else {
                reportCompletion();
            }
        }
    };

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    public void setVideoPath(String path) {
        stopEvents();
        player.setDataSource(path);
        prepared = false;
        if (targetPlaying) {
            start();
        }
    }

    /** The path last given to {@link #setVideoPath(String)}. */
    public String getVideoPath() {
        return player.getDataSource();
    }

    @Override
    public void start() {
        targetPlaying = true;
        if (TextUtils.isEmpty(player.getDataSource()) || player.isPlaying()) {
            return;
        }
        player.start();
        if (!prepared) {
            final int gen = generation;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gen != generation) {
                        return;
                    }
                    prepared = true;
                    if (mediaController != null) {
                        mediaController.setMediaPlayer(PLVideoTextureView.this);
                    }
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(player);
                    }
                    if (gen == generation && onVideoSizeChangedListener != null) {
                        onVideoSizeChangedListener.onVideoSizeChanged(player, player.getVideoWidth(), player.getVideoHeight(), 1, 1);
                    }
                }
            });
        }
        scheduleCompletion();
    }

    @Override
    public void pause() {
        targetPlaying = false;
        player.pause();
        mainHandler.removeCallbacks(completionCheck);
    }

    public void stopPlayback() {
        stopEvents();
        targetPlaying = false;
        player.stop();
        prepared = false;
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo(msec);
        scheduleCompletion();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    /**
     * This stub only stores the ratio; it draws no video, so the ratio changes nothing on screen,
     * unlike the library's view, which uses it to fit the video in the view.
     */
    public void setDisplayAspectRatio(int ratio) {
        displayAspectRatio = ratio;
        requestLayout();
    }

    public int getDisplayAspectRatio() {
        return displayAspectRatio;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Stand-in hook: the length of the current source in ms (0 = live). */
    public void setDuration(long durationMs) {
        player.setDuration(durationMs);
        scheduleCompletion();
    }

    /** Stand-in hook: the decoder fails with {@code errorCode}; playback stops, then onError. */
    public boolean reportError(int errorCode) {
        stopEvents();
        targetPlaying = false;
        player.pause();
        prepared = false;
        return onErrorListener != null && onErrorListener.onError(player, errorCode);
    }

    /** Stand-in hook: the decoder reports an info event. */
    public boolean reportInfo(int what, int extra) {
        return onInfoListener != null && onInfoListener.onInfo(player, what, extra);
    }

    /** Stand-in hook: the source reached its end; playback stops at the end, then onCompletion. */
    public void reportCompletion() {
        mainHandler.removeCallbacks(completionCheck);
        targetPlaying = false;
        player.pause();
        if (player.getDuration() > 0) {
            player.seekTo(player.getDuration());
        }
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(player);
        }
    }

    private void scheduleCompletion() {
        mainHandler.removeCallbacks(completionCheck);
        if (player.isPlaying() && player.getDuration() > 0) {
            mainHandler.postDelayed(completionCheck, Math.max(0, player.getDuration() - player.getCurrentPosition()));
        }
    }

    private void stopEvents() {
        generation++;
        mainHandler.removeCallbacks(completionCheck);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopEvents();
        player.pause();
        prepared = false;
        super.onDetachedFromWindow();
    }
}
