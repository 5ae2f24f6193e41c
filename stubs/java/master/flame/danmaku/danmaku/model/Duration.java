// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// How long a comment stays, in ms.
package master.flame.danmaku.danmaku.model;

public class Duration {
    public final long value;

    public Duration(long value) {
        this.value = value;
    }
}
