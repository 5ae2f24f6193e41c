// Stand-in for the GIF drawable library (its native decoder can't load on the JVM): an ImageView for GifDrawables.
package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    /**
     * Only this constructor is here; the library's view also has the AttributeSet constructors
     * that layout inflation uses.
     */
    public GifImageView(Context context) {
        super(context);
    }
}
