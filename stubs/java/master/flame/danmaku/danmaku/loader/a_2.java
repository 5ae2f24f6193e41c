// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. A loader: reads a comment file into the data source that a parser takes.
package master.flame.danmaku.danmaku.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class a_2 {
    private String data;

    public void load(InputStream stream) throws IllegalDataException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            data = out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            throw new IllegalDataException("can't read the comments", e);
        }
    }

    /** The data source: the file's text, or null before a load. */
    public String bq() {
        return data;
    }
}
