// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.danmaku.model;

/** One danmaku: text and its look, the clock time it appears at and how long it stays. */
public class BaseDanmaku {

    /** Scrolls from right to left. */
    public static final int TYPE_SCROLL_RL = 1;

    public CharSequence text;
    public int padding;
    public float textSize;
    public int textColor;
    /** 0 = no border. */
    public int borderColor;

    private final int type;
    private final long duration;
    private long time;

    public BaseDanmaku(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    /** When it appears, on the view's clock ({@code DanmakuView.getCurrentTime()}). */
    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /** How long it stays on screen, in ms. */
    public long getDuration() {
        return duration;
    }

    public boolean isTimeOut(long now) {
        return now >= time + duration;
    }
}
