// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The comments a parser gives, in time order.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class Danmakus extends ArrayList<BaseDanmaku> implements IDanmakus {
}
