// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. The loader factory.
package master.flame.danmaku.danmaku.loader.a;

import master.flame.danmaku.danmaku.loader.a_2;

public class c {
    /** the tag of the XML comment format */
    public static String fD = "bili";

    public static a_2 u(String tag) {
        return fD.equalsIgnoreCase(tag) ? new a_2() : null;
    }
}
