/*
 * Renders a string as a QR code bitmap, using the ZXing encoder at error-correction level Q.
 */
package de.brinobex.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

public class QRCodeHelper {

    /**
     * Modules with a value above 0 get full alpha and the others zero alpha, since an ALPHA_8
     * bitmap stores only alpha. With scale 10, a 21x21 matrix yields 210x210 pixels. Scale must be
     * positive for createBitmap, and the method returns null if encoding fails.
     */
    public static Bitmap getQRCodeBitmap(String data, int scale) {
        Bitmap image = null;
        try {
            ByteMatrix matrix = Encoder.encode(data, ErrorCorrectionLevel.Q).getMatrix();
            int xWidth = matrix.getWidth();
            int xHeight = matrix.getHeight();
            image = Bitmap.createBitmap(xWidth * scale, xHeight * scale, Bitmap.Config.ALPHA_8);
            // each module of the QR matrix becomes a scale x scale block of pixels
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // Dividing by scale maps pixel (37, 5) at scale 10 to module (3, 0).
                    image.setPixel(x, y, matrix.get((int) Math.floor(x / (double) scale), (int) Math.floor(y / (double) scale)) > 0 ? Color.WHITE : Color.TRANSPARENT);
                }
            }
        }
        catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        return image;
    }
}
