// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The loader of the XML comment format.
package master.flame.danmaku.danmaku.loader.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;

public class BiliDanmakuLoader implements ILoader {
    private String data;

    @Override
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

    @Override
    public String getDataSource() {
        return data;
    }
}
