// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. How long a comment stays, in ms.
package master.flame.danmaku.danmaku.model;

public class f {
    public final long value;

    public f(long value) {
        this.value = value;
    }
}
