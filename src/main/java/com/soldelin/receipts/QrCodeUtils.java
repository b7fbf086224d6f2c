/*
 * Turns text into a QR code bitmap and reads QR text back out of an image picked by URI, using the
 * ZXing library. Both directions pass the text through cleanPayload, so the same trimming and the
 * MAX_PAYLOAD_LENGTH limit apply to what is encoded and to what a scan returns. Decoding opens the
 * image through the content resolver and shrinks it with scaleDown when its longer side exceeds
 * 1600 pixels. It then converts the image to luminance and asks ZXing for QR codes only. The
 * source bitmap and any scaled copy are recycled before decodeFromUri returns or throws.
 */
package com.soldelin.receipts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

final class QrCodeUtils {
    /**
     * Counted in chars of the trimmed String, not in encoded bytes; ReceiptFormatter's own check
     * for printed QR codes uses the same limit.
     */
    static final int MAX_PAYLOAD_LENGTH = 1_200;

    private QrCodeUtils() {
    }

    /**
     * size is both width and height in pixels and must be positive; a code that needs more pixels
     * gives a larger square. An empty or over-long payload throws IllegalArgumentException before
     * any encoding.
     */
    static Bitmap createBitmap(String payload, int size) throws WriterException {
        String cleanPayload = cleanPayload(payload);
        // Error correction level M and a two-module quiet zone; naming UTF-8 makes non-ASCII text
        // encode as UTF-8 rather than the writer's default.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix matrix = new QRCodeWriter().encode(
                cleanPayload, BarcodeFormat.QR_CODE, size, size, hints);
        // A code with more modules than size comes back larger; the bitmap keeps all of it.
        size = matrix.getWidth();
        // Row-major array: module (x, y) lands at y * size + x, set modules become black and the
        // rest, including the margin, white.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int row = y * size;
            for (int x = 0; x < size; x++) {
                pixels[row + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 matches the int colours written above, and setPixels uses size as the stride
        // because each row is exactly size pixels.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    static String decodeFromUri(Context context, Uri uri) throws IOException, NotFoundException {
        Bitmap source;
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(input);
        }
        // BitmapFactory returns null for data it cannot decode, such as a non-image file, and that
        // case is reported as an IOException.
        if (source == null) {
            throw new IOException("The selected image could not be opened.");
        }
        // Capping the longer side bounds the pixel array below: a 4000 by 3000 photo is decoded at
        // 1600 by 1200, needing 1,920,000 ints instead of 12,000,000.
        Bitmap bitmap = scaleDown(source, 1_600);
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource luminance = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(luminance));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // TRY_HARDER spends more time for a better chance on photos, and restricting formats
            // to QR_CODE keeps other barcode types out; when no code is found, decode throws
            // NotFoundException.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
            Result result = new MultiFormatReader().decode(binary, hints);
            // Decoded text goes through the same checks as encoding, so a blank or over-long code
            // throws IllegalArgumentException here.
            return cleanPayload(result.getText());
        } finally {
            // When scaleDown returned the original, bitmap and source are the same object, so only
            // the single recycle below runs for it.
            if (bitmap != source) {
                bitmap.recycle();
            }
            source.recycle();
        }
    }

    /**
     * Null counts as empty, and whitespace is trimmed before both checks: a blank string is
     * rejected, while 1,200 chars followed by five spaces pass as 1,200.
     */
    static String cleanPayload(String payload) {
        String clean = payload == null ? "" : payload.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("QR content is empty.");
        }
        if (clean.length() > MAX_PAYLOAD_LENGTH) {
            throw new IllegalArgumentException("QR content is too long.");
        }
        return clean;
    }

    /**
     * Returns source itself when it already fits, so callers compare references before recycling
     * both.
     */
    private static Bitmap scaleDown(Bitmap source, int maxSide) {
        int width = source.getWidth();
        int height = source.getHeight();
        int largestSide = Math.max(width, height);
        if (largestSide <= maxSide) {
            return source;
        }
        // Keeps the aspect ratio; Math.max(1, ...) stops a thin image from rounding to zero, e.g.
        // 10000 by 2 at maxSide 1600 gives scale 0.16, height 0.32, rounded to 0 and raised to 1.
        float scale = maxSide / (float) largestSide;
        return Bitmap.createScaledBitmap(
                source,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                true);
    }
}
