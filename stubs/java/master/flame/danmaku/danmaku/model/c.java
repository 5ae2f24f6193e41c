// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. One comment: its type (1 scrolls, 4 bottom, 5 top, 6 reverse, 7 special),
// text, start time and looks.
package master.flame.danmaku.danmaku.model;

public class c {
    public final int type;
    public CharSequence text;
    public int padding;
    /** priority */
    public byte fL;
    /** live: added while playing */
    public boolean fS;
    public long time;
    public float textSize;
    public int textColor;
    /** shadow colour */
    public int fI;
    /** border colour */
    public int fK;
    /** duration */
    public f fO;

    public c(int type) {
        this.type = type;
    }
}
