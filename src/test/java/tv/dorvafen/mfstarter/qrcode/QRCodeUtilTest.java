/*
 * Encodes a URL with QRCodeUtil.encodeBitmap, reads the bitmap's ARGB pixels, binarises them with
 * ZXing and decodes them again, expecting the same text. A null content or a negative width must
 * make encodeBitmap return null rather than throw.
 */
package tv.dorvafen.mfstarter.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a utility: no need to start the app's service
public class QRCodeUtilTest {

    @Test
    public void bitmapDecodesBackToTheUrl() throws Exception {
        String url = "http://app-1.service-a.example/bind?id=tv-42";
        Bitmap bitmap = QRCodeUtil.encodeBitmap(url, 300, 300, 1);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Row-major with stride w, so a 300 by 300 bitmap fills 90,000 entries.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // RGBLuminanceSource turns ARGB into luminance, and HybridBinarizer turns that into the
        // black and white modules the reader needs.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals(url, new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void nullOrUnencodableContentGivesNoBitmap() {
        assertNull(QRCodeUtil.encodeBitmap(null, 300, 300, 1));
        // Negative width must give null; the other arguments are the same as in the successful
        // case.
        assertNull(QRCodeUtil.encodeBitmap("text", -1, 300, 1));
    }
}
