// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// A collection of comments.
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
    int size();
}
