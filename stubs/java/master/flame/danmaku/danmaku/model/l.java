// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. A collection of comments.
package master.flame.danmaku.danmaku.model;

public interface l {
    int size();
}
