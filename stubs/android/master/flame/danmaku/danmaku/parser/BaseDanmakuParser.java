// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

/** Supplies the danmaku a view starts with; subclasses implement {@link #parse()}. */
public abstract class BaseDanmakuParser {

    private IDanmakus danmakus;

    protected abstract IDanmakus parse();

    /** The parsed danmaku, read once. */
    public IDanmakus getDanmakus() {
        if (danmakus == null) {
            danmakus = parse();
        }
        return danmakus;
    }
}
