// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. The cache stuffer that draws a comment's spans.
package master.flame.danmaku.danmaku.model.android;

public class i {
}
