// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.danmaku.model.android;

/** Display settings shared with a DanmakuView: the most danmaku on screen at once and the text drawer. */
public class DanmakuContext {

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    private int maximumVisibleSizeInScreen = -1;
    private SpannedCacheStuffer cacheStuffer = new SpannedCacheStuffer();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    /** At most {@code size} danmaku on screen at once; 0 or less means no limit. */
    public DanmakuContext setMaximumVisibleSizeInScreen(int size) {
        maximumVisibleSizeInScreen = size;
        return this;
    }

    public int getMaximumVisibleSizeInScreen() {
        return maximumVisibleSizeInScreen;
    }

    /** The text drawer; {@code proxy} is not used by this stand-in (callers pass null). */
    public DanmakuContext setCacheStuffer(SpannedCacheStuffer stuffer, Object proxy) {
        if (stuffer != null) {
            cacheStuffer = stuffer;
        }
        return this;
    }

    public SpannedCacheStuffer getCacheStuffer() {
        return cacheStuffer;
    }
}
