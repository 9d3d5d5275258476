// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.danmaku.model;

/** A collection of danmaku kept in time order. */
public interface IDanmakus extends Iterable<BaseDanmaku> {

    void addItem(BaseDanmaku item);

    boolean removeItem(BaseDanmaku item);

    int size();

    boolean isEmpty();

    void clear();
}
