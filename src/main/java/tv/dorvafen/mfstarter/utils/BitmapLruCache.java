/*
 * Keeps decoded bitmaps keyed by string, and both the capacity given to the constructor and each
 * entry's size are counted in kilobytes, so the two must use the same unit.
 */
package tv.dorvafen.mfstarter.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap memory cache whose size is counted in kilobytes.
 */
final class BitmapLruCache extends LruCache<String, Bitmap> {
	BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@SuppressLint("NewApi")
	protected int getBitmapSizeKb(String url, Bitmap bitmap) {
        // Integer division rounds down, so a bitmap under 1024 bytes counts as zero towards the
        // limit.
        return bitmap.getByteCount() / 1024;
	}

	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(String key, Bitmap value) {
		return getBitmapSizeKb(key, value);
	}
}
