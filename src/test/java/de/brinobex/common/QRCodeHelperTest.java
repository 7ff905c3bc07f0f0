package de.brinobex.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeHelperTest {

    @Test
    public void eachModuleBecomesAScaledWhiteOrTransparentBlock() throws Exception {
        ByteMatrix matrix = Encoder.encode("Abfallkalender", ErrorCorrectionLevel.Q).getMatrix();
        Bitmap bitmap = QRCodeHelper.getQRCodeBitmap("Abfallkalender", 3);
        assertEquals(matrix.getWidth() * 3, bitmap.getWidth());
        assertEquals(matrix.getHeight() * 3, bitmap.getHeight());
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                int alpha = matrix.get(x, y) > 0 ? 255 : 0;
                assertEquals(alpha, Color.alpha(bitmap.getPixel(x * 3, y * 3)));
                assertEquals(alpha, Color.alpha(bitmap.getPixel(x * 3 + 2, y * 3 + 2)));
            }
        }
    }
}
