// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/** Makes danmaku of a type; this stand-in knows right-to-left scrolling ones only. */
public class DanmakuFactory {

    /** How long a scrolling danmaku takes to cross the screen. */
    public static final long SCROLL_DURATION_MS = 3800;

    /** A new danmaku, or null for a type this stand-in does not draw. */
    public BaseDanmaku createDanmaku(int type) {
        return type == BaseDanmaku.TYPE_SCROLL_RL ? new BaseDanmaku(type, SCROLL_DURATION_MS) : null;
    }
}
