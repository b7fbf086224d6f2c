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
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(payload, QrCodeUtils.decodeFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(file)));
    }
}
