// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// A parser: turns its data source into comments (parse), measured by the view's displayer.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

public abstract class BaseDanmakuParser {
    public static class Displayer {
        private final float density;

        public Displayer(float density) {
            this.density = density;
        }

        public float getDensity() {
            return density;
        }
    }

    protected String dataSource;
    private Displayer displayer;

    public BaseDanmakuParser load(String dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public Displayer getDisplayer() {
        return displayer;
    }

    /** Set by the view that prepares with this parser. */
    public void setDisplayer(Displayer displayer) {
        this.displayer = displayer;
    }

    protected abstract IDanmakus parse();

    /** The comments of the data source. */
    public IDanmakus getDanmakus() {
        // This parses anew on each call here. The library parses once, keeps the result and
        // releases the data source.
        return parse();
    }
}
