// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The renderer's clock.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long time;
}
