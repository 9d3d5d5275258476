// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

/** Drawing events of a {@link master.flame.danmaku.ui.widget.DanmakuView}; only the callback is used. */
public final class DrawHandler {

    private DrawHandler() {
    }

    /** Called on the main thread by the view. */
    public interface Callback {
        /** The view finished preparing (parser read); the caller usually starts it here. */
        void prepared();

        /** The view's clock advanced. */
        void updateTimer(DanmakuTimer timer);

        /** A danmaku came on screen. */
        void danmakuShown(BaseDanmaku danmaku);

        /** The screen emptied and nothing is waiting. */
        void drawingFinished();
    }
}
