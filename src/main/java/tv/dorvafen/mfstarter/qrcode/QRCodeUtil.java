/*
 * Encodes a string as a QR code with ZXing and draws it into an ARGB_8888 bitmap, black for set
 * modules and white elsewhere. Null content or any encoding failure returns null instead of
 * throwing.
 */
package tv.dorvafen.mfstarter.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

import tv.dorvafen.mfstarter.utils.Logger;

public class QRCodeUtil {
    public static Bitmap encodeBitmap(final String str, int width, int height, final int margin) {
        if (str == null) {
            Logger.i("MFLink-QRCodeUtil", "encode as bitmap failed. content is null");
            return null;
        }
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        // The margin is the quiet zone that ZXing adds around the code, measured in modules.
        hints.put(EncodeHintType.MARGIN,margin);

        BitMatrix qrCodeBitmatrix = null;
        try {
            // The bitmap below is sized from the returned matrix, not from width and height.
            qrCodeBitmatrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            Logger.w("MFLink-QRCodeUtil", "encode as bitmap failed. WriterException");
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            Logger.w("MFLink-QRCodeUtil", "encode as bitmap failed. IllegalArgumentException");
            e.printStackTrace();
            return null;
        }
        if (qrCodeBitmatrix == null) {
            Logger.w("MFLink-QRCodeUtil", "encode as bitmap failed. encode content into bit matrix failed");
            return null;
        }
        //-----------------创建图片----------------------------
        int pixelWidth = qrCodeBitmatrix.getWidth();
        int pixelHeight = qrCodeBitmatrix.getHeight();
        // Rows are laid out one after another: in a 3-pixel-wide matrix, x=1, y=2 lands at index
        // 2*3+1 = 7.
        int[] qrCodePixels = new int[pixelWidth * pixelHeight];  //二维数组转换成一维数组（一直横着排）
        for (int y = 0; y < pixelHeight; y++) {
            for (int x = 0; x < pixelWidth; x++) {
                if (qrCodeBitmatrix.get(x, y)) {
                    qrCodePixels[y * pixelWidth + x] = 0xff000000; //黑色
                } else {
                    qrCodePixels[y * pixelWidth + x] = 0xffffffff;  //白色
                }
            }
        }

        // 通过像素数组生成bitmap
        Bitmap qrCodeBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
        // The stride equals pixelWidth because the array has no padding between rows.
        qrCodeBitmap.setPixels(qrCodePixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);

        return qrCodeBitmap;
    }
}
