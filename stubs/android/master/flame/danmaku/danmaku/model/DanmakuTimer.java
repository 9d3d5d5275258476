// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.danmaku.model;

/** The danmaku clock: milliseconds played since the view started (pauses excluded). */
public class DanmakuTimer {

    public long currMillisecond;

    public long update(long curr) {
        long elapsed = curr - currMillisecond;
        currMillisecond = curr;
        return elapsed;
    }
}
