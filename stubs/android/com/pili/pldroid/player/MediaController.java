// Stand-in for the PLDroid player library, which no registry serves here: the media-controller
// interface a playback controller implements; written from our callers, not from the library.
package com.pili.pldroid.player;

/**
 * A playback control surface. The video view hands itself over with {@link #setMediaPlayer(Playable)}.
 */
public interface MediaController {
    void setMediaPlayer(Playable player);   // the video view hands itself over
    void show();
    void hide();
    boolean isShowing();

    /** What a controller can drive. */
    interface Playable {
        void start();
        void pause();
        boolean isPlaying();
        long getDuration();
        long getCurrentPosition();
        void seekTo(long msec);
    }
}
