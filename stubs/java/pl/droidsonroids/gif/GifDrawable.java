// Stand-in for the GIF drawable library (its native decoder can't load on the JVM). Android's decoder gives the
// first frame; the animation's length is the sum of the frame delays in the file. While started, each loop's end
// is reported to the listeners on the main looper, and a drawable set to a number of loops stops after them.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends BitmapDrawable {
    private static final int MIN_DURATION_MS = 100;

    private final long durationMs;
    private final List<AnimationListener> listeners = new ArrayList<AnimationListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int loopCount;
    private int loopsPlayed;
    private float speed = 1.0f;
    private boolean running;
    private boolean recycled;
    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            loopsPlayed++;
            if (loopCount > 0 && loopsPlayed >= loopCount) {
                running = false;
            } else {
                schedule();
            }
            for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
                listener.onAnimationCompleted(loopsPlayed - 1);
            }
        }
    };

    public GifDrawable(String filePath) throws IOException {
        this(readFile(filePath));
    }

    private GifDrawable(byte[] data) throws IOException {
        super(null, decode(data));
        durationMs = Math.max(MIN_DURATION_MS, sumOfFrameDelays(data));
    }

    private static byte[] readFile(String filePath) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return data;
        }
    }

    private static Bitmap decode(byte[] data) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("not a decodable image");
        }
        return bitmap;
    }

    /** The delays of the graphic control extensions (0x21 0xF9 0x04), in hundredths of a second, as ms. */
    private static long sumOfFrameDelays(byte[] data) {
        long sum = 0;
        for (int i = 0; i + 5 < data.length; i++) {
            if (data[i] == 0x21 && data[i + 1] == (byte) 0xF9 && data[i + 2] == 0x04) {
                sum += ((data[i + 4] & 0xff) | (data[i + 5] & 0xff) << 8) * 10L;
                i += 7;
            }
        }
        return sum;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    /** 0 plays forever. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setSpeed(float factor) {
        // Any factor is taken here. The library throws IllegalArgumentException for a factor that
        // is zero, negative or NaN.
        speed = factor;
    }

    public long getDuration() {
        return durationMs;
    }

    public void start() {
        if (running || recycled) {
            return;
        }
        running = true;
        loopsPlayed = 0;
        schedule();
    }

    public void stop() {
        running = false;
        mainHandler.removeCallbacks(loopEnd);
    }

    public boolean isRunning() {
        return running;
    }

    /** Goes back to the frame given; the stand-in holds one frame, so this restarts the loop count. */
    public void seekToFrame(int frameIndex) {
        loopsPlayed = 0;
    }

    public void recycle() {
        // Here this only stops the animation and sets the flag, and the bitmap is left as it is;
        // the library's recycle frees the decoder and the frame buffer.
        stop();
        recycled = true;
    }

    public boolean isRecycled() {
        return recycled;
    }

    private void schedule() {
        mainHandler.postDelayed(loopEnd, (long) (durationMs / speed));
    }
}
