// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The cache stuffer that draws a comment's spans.
package master.flame.danmaku.danmaku.model.android;

public class SpannedCacheStuffer {
}
