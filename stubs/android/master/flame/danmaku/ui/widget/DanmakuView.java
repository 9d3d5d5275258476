// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * A view that scrolls danmaku text right to left. {@link #prepare} reads the parser and then
 * calls the callback's prepared() on the main thread; after {@link #start()} its clock runs
 * (stopped by {@link #pause()}). A danmaku comes on screen at its time when fewer than the
 * context's maximum are shown (otherwise it is dropped) and leaves after its duration.
 * {@link #hide()} keeps the clock running but draws nothing. {@link #getShownTexts()} lists
 * what is drawn now.
 */
public class DanmakuView extends View {

    private static final long FRAME_MS = 16;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Danmakus pending = new Danmakus();
    private final List<BaseDanmaku> onScreen = new ArrayList<>();
    private final Map<BaseDanmaku, Integer> rows = new IdentityHashMap<>();
    private DrawHandler.Callback callback;
    private DanmakuContext config;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    private boolean visible = true;
    private long elapsedBeforePause;
    private long resumedAt;
    private int nextRow;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Keeps the view's drawing in a cache bitmap (Android's view drawing cache). */
    @SuppressWarnings("deprecation")
    public void enableDanmakuDrawingCache(boolean enable) {
        setDrawingCacheEnabled(enable);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /** Reads the parser's danmaku with these settings, then reports prepared() on the main thread. */
    public void prepare(final BaseDanmakuParser parser, DanmakuContext context) {
        config = context;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (config == null) {
                    return; // released meanwhile
                }
                IDanmakus parsed = parser == null ? null : parser.getDanmakus();
                if (parsed != null) {
                    for (BaseDanmaku d : parsed) {
                        pending.addItem(d);
                    }
                }
                prepared = true;
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Starts the clock from 0. */
    public void start() {
        if (!prepared) {
            return;
        }
        started = true;
        paused = false;
        elapsedBeforePause = 0;
        resumedAt = SystemClock.uptimeMillis();
        schedule(0);
    }

    public void pause() {
        if (started && !paused) {
            elapsedBeforePause = getCurrentTime();
            paused = true;
            mainHandler.removeCallbacks(tick);
        }
    }

    public void resume() {
        if (!started) {
            start();
        } else if (paused) {
            paused = false;
            resumedAt = SystemClock.uptimeMillis();
            schedule(0);
        }
    }

    /** True when not running: paused, or not started yet. */
    public boolean isPaused() {
        return !started || paused;
    }

    public void show() {
        visible = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        visible = false;
        setVisibility(INVISIBLE);
        invalidate();
    }

    /** The clock in ms: time run since {@link #start()}, pauses excluded; 0 before start. */
    public long getCurrentTime() {
        if (!started) {
            return 0;
        }
        return elapsedBeforePause + (paused ? 0 : SystemClock.uptimeMillis() - resumedAt);
    }

    /** Queues a danmaku; it comes on screen at its time. */
    public void addDanmaku(BaseDanmaku danmaku) {
        if (config == null || danmaku == null) {
            return;
        }
        pending.addItem(danmaku);
        schedule(0);
    }

    /** Stops the clock and forgets every danmaku, the settings and the callback. */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        prepared = false;
        started = false;
        paused = false;
        config = null;
        callback = null;
        pending.clear();
        onScreen.clear();
        rows.clear();
        invalidate();
    }

    /** The texts drawn now, oldest first (empty when hidden). */
    public List<String> getShownTexts() {
        List<String> texts = new ArrayList<>();
        if (visible) {
            for (BaseDanmaku d : onScreen) {
                texts.add(String.valueOf(d.text));
            }
        }
        return texts;
    }

    private void schedule(long delay) {
        if (prepared && started && !paused) {
            mainHandler.removeCallbacks(tick);
            mainHandler.postDelayed(tick, delay);
        }
    }

    private void update() {
        long now = getCurrentTime();
        timer.update(now);
        DrawHandler.Callback cb = callback;
        if (cb != null) {
            cb.updateTimer(timer);
        }
        boolean hadItems = !onScreen.isEmpty();
        for (Iterator<BaseDanmaku> it = onScreen.iterator(); it.hasNext(); ) {
            BaseDanmaku d = it.next();
            if (d.isTimeOut(now)) {
                it.remove();
                rows.remove(d);
            }
        }
        int max = config == null ? -1 : config.getMaximumVisibleSizeInScreen();
        while (max > 0 && onScreen.size() > max) {
            rows.remove(onScreen.remove(0)); // the maximum was lowered: oldest leave first
        }
        List<BaseDanmaku> due = new ArrayList<>();
        for (BaseDanmaku d : pending) {
            if (d.getTime() > now) {
                break;
            }
            due.add(d);
        }
        for (BaseDanmaku d : due) {
            pending.removeItem(d);
            if (!d.isTimeOut(now) && (max <= 0 || onScreen.size() < max)) {
                onScreen.add(d);
                rows.put(d, nextRow++);
                if (cb != null) {
                    cb.danmakuShown(d);
                }
            }
        }
        invalidate();
        if (!onScreen.isEmpty()) {
            schedule(FRAME_MS);
        } else if (!pending.isEmpty()) {
            schedule(Math.max(FRAME_MS, pending.iterator().next().getTime() - now));
        } else if (hadItems && cb != null) {
            cb.drawingFinished();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visible || config == null || onScreen.isEmpty()) {
            return;
        }
        long now = getCurrentTime();
        float lineHeight = Math.max(1, config.getCacheStuffer().measureHeight(onScreen.get(0)));
        int lines = Math.max(1, (int) (getHeight() / lineHeight));
        for (BaseDanmaku d : onScreen) {
            float width = config.getCacheStuffer().measureWidth(d);
            float progress = Math.min(1f, (now - d.getTime()) / (float) d.getDuration());
            float left = getWidth() - (getWidth() + width) * progress;
            Integer row = rows.get(d);
            float top = ((row == null ? 0 : row) % lines) * lineHeight;
            config.getCacheStuffer().drawDanmaku(canvas, d, left, top);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mainHandler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule(0);
    }
}
