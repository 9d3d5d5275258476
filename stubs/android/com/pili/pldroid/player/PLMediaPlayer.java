// Stand-in for the PLDroid player library, which no registry serves here: the media player model
// and its listener interfaces, written from our callers (not from the library). It decodes
// nothing: it keeps the path, the playing state, a clock-driven position and a video size.
package com.pili.pldroid.player;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The player behind a {@link com.pili.pldroid.player.widget.PLVideoTextureView}: path, playing
 * state and position (advancing with {@link SystemClock#uptimeMillis()} while playing). Live
 * sources (rtmp/rtsp) have no duration; other paths last {@link #DEFAULT_DURATION_MS} unless
 * {@link #setDuration(long)} says otherwise. The video size is read from a "WIDTHxHEIGHT" part
 * of the path (for example ".../720x1280.mp4"), else 1280x720.
 */
public class PLMediaPlayer {

    public static final long DEFAULT_DURATION_MS = 60 * 1000;
    private static final Pattern SIZE = Pattern.compile("(\\d{2,5})x(\\d{2,5})");

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer plMediaPlayer);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer plMediaPlayer);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height, int sarNum, int sarDen);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer plMediaPlayer, int errorCode);
    }

    private String dataSource;
    private boolean playing;
    private long basePosition;
    private long playStartedAt;
    private long duration;
    private int videoWidth;
    private int videoHeight;

    /** Opens a new source: stopped, at position 0. */
    public void setDataSource(String path) {
        dataSource = path;
        playing = false;
        basePosition = 0;
        boolean live = path != null && (path.startsWith("rtmp:") || path.startsWith("rtsp:"));
        duration = TextUtils.isEmpty(path) || live ? 0 : DEFAULT_DURATION_MS;
        videoWidth = 1280;
        videoHeight = 720;
        Matcher m = SIZE.matcher(path == null ? "" : path);
        if (m.find()) {
            videoWidth = Integer.parseInt(m.group(1));
            videoHeight = Integer.parseInt(m.group(2));
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public void start() {
        if (!playing && !TextUtils.isEmpty(dataSource)) {
            if (duration > 0 && basePosition >= duration) {
                basePosition = 0;
            }
            playStartedAt = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    public void pause() {
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
        }
    }

    public void stop() {
        pause();
        basePosition = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        long pos = basePosition + (playing ? SystemClock.uptimeMillis() - playStartedAt : 0);
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    public void seekTo(long msec) {
        long pos = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        basePosition = pos;
        playStartedAt = SystemClock.uptimeMillis();
    }

    /** Length in ms; 0 for a live stream or no source. */
    public long getDuration() {
        return duration;
    }

    /** Stand-in hook: sets the length of the current source (0 = live, never completes). */
    public void setDuration(long durationMs) {
        duration = Math.max(0, durationMs);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
