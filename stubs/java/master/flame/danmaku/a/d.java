// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. The renderer's draw handler; a_2 is its callback.
package master.flame.danmaku.a;

import master.flame.danmaku.danmaku.model.c;
import master.flame.danmaku.danmaku.model.e;

public class d {
    public interface a_2 {
        /** prepared */
        void bg();

        /** drawing finished */
        void bh();

        /** the clock moved */
        void b(e timer);

        /** a comment was shown */
        void i(c danmaku);
    }
}
