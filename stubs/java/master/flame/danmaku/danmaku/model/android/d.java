// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. The comments a parser gives, in time order.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;

import master.flame.danmaku.danmaku.model.c;
import master.flame.danmaku.danmaku.model.l;

public class d extends ArrayList<c> implements l {
}
