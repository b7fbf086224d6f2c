/*
 * Completes a bill and taps Share PDF, then inspects the chooser intent and the file it points to.
 * It expects a one-page PDF shared as a content Uri under the app's file provider.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePdfTest {
    @Test
    public void sharePdfOffersTheWrittenBillThroughTheFileProvider() throws Exception {
        Screen screen = Screen.onboard("Cafe", "Lotus Cafe", "Masala Tea", "25");
        // A bill with Masala Tea twice, shared straight from the bill screen.
        screen.click("New bill  →").click("Continue  →").click("Continue  →").click("Skip / continue  →")
                .click("Masala Tea").click("Masala Tea").click("Continue  →")
                .click("Share PDF  ↗");

        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.soldelin.receipts.fileprovider", uri.getAuthority());

        // The test expects the file provider to serve files from shared_receipts under the cache
        // directory, so it rebuilds the path from the Uri's last segment.
        File file = new File(screen.activity.getCacheDir(), "shared_receipts/" + uri.getLastPathSegment());
        // ISO-8859-1 maps every byte to one character, so binary stream data cannot break the text
        // search.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        // Matches page objects only. The negative lookahead skips "/Type /Pages", the page tree,
        // which the \b alone would not exclude.
        Matcher pages = Pattern.compile("/Type /Page\\b(?!s)").matcher(pdf);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        assertEquals(1, count);
        assertTrue(pdf.contains("/Count 1"));
    }
}
