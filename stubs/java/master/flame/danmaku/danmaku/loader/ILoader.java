// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// A loader: reads a comment file into the data source that a parser takes.
package master.flame.danmaku.danmaku.loader;

import java.io.InputStream;

public interface ILoader {
    void load(InputStream stream) throws IllegalDataException;

    /** The data source: the file's text, or null before a load. */
    String getDataSource();
}
