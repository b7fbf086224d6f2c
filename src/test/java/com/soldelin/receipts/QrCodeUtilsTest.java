/*
 * Tests the QR helpers: the limits on payload cleaning, and that a generated bitmap scans back to
 * its text, including a long link drawn small.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeUtilsTest {
    @Test
    public void cleanPayloadTrimsAndRefusesEmptyOrOverLongText() {
        // Outer whitespace, including a newline, is trimmed. Blank or null text is refused, and
        // 1200 characters pass while 1201 do not.
        assertEquals("upi://pay", QrCodeUtils.cleanPayload("  upi://pay \n"));
        assertThrows(IllegalArgumentException.class, () -> QrCodeUtils.cleanPayload(" "));
        assertThrows(IllegalArgumentException.class, () -> QrCodeUtils.cleanPayload(null));
        assertEquals(1200, QrCodeUtils.cleanPayload("q".repeat(1200)).length());
        assertThrows(IllegalArgumentException.class, () -> QrCodeUtils.cleanPayload("q".repeat(1201)));
    }

    @Test
    public void createdBitmapDecodesBackToTheSameText() throws Exception {
        String payload = "upi://pay?pa=lotus@bank&pn=Lotus%20Cafe&am=110";
        Bitmap bitmap = QrCodeUtils.createBitmap(payload, 240);
        assertEquals(240, bitmap.getWidth());
        assertEquals(payload, decode(bitmap));
        // The PDF draws its QR codes at 108 px, fewer than a long link's modules; the scan here
        // sees it enlarged, one module to four pixels.
        String longLink = "https://reviews.example.com/lotus-cafe?ref=" + "receipt".repeat(150);
        // The link is a 43-character prefix plus 7 × 150 = 1050 characters, 1093 in all, which is
        // under the 1200 limit.
        Bitmap small = QrCodeUtils.createBitmap(longLink, 108);
        // Scaling without filtering copies whole pixels, so module edges stay sharp for the scan.
        assertEquals(longLink, decode(Bitmap.createScaledBitmap(small, small.getWidth() * 4, small.getHeight() * 4, false)));
    }

    /**
     * Saves the bitmap as a PNG temp file and decodes it with decodeFromUri through a file Uri.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return QrCodeUtils.decodeFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
    }
}
