/*
 * Renders text as a QR code bitmap of the requested pixel size. The zxing matrix is copied row by
 * row into an ARGB array, opaque black for set modules and opaque white otherwise.
 */
package mobi.dorvaza.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCodes {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    public static Bitmap encode(String data, int width, int height) throws WriterException {
        BitMatrix bitMatrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // The array is row-major: pixel (x, y) sits at y * width + x.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap qrCode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        qrCode.setPixels(pixels, 0, width, 0, 0, width, height);
        return qrCode;
    }
}
