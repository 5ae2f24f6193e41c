// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// One comment: its type (1 scrolls, 4 bottom, 5 top, 6 reverse, 7 special), text, start time and looks.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public final int type;
    public CharSequence text;
    public int padding;
    public byte priority;
    /** added while playing */
    public boolean isLive;
    public long time;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    public int borderColor;
    public Duration duration;

    public BaseDanmaku(int type) {
        this.type = type;
    }
}
