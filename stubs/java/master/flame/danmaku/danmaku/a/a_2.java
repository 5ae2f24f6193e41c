// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. A parser: turns its data source into comments (cE), measured by the view's displayer (cB).
package master.flame.danmaku.danmaku.a;

import master.flame.danmaku.danmaku.model.l;

public abstract class a_2 {
    public static class Displayer {
        private final float density;

        public Displayer(float density) {
            this.density = density;
        }

        public float bT() {
            return density;
        }
    }

    protected String dataSource;
    private Displayer displayer;

    public a_2 a(String dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public Displayer cB() {
        return displayer;
    }

    /** Set by the view that prepares with this parser. */
    public void setDisplayer(Displayer displayer) {
        this.displayer = displayer;
    }

    protected abstract l cE();

    /** The comments of the data source. */
    public l parse() {
        return cE();
    }
}
