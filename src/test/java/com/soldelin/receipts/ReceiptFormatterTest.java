/*
 * Checks ReceiptFormatter's three outputs: plain-text rows, ESC/POS printer bytes and the QR store
 * command. One shared two-line receipt drives both the text and printer tests. A small byte-search
 * helper walks the ESC/POS output in order to find the bold markers and the QR data.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ReceiptFormatterTest {
    /**
     * The business name and one item name carry non-ASCII characters. The other item's name is too
     * long to share a row with its amount, so together they exercise stripping and wrapping.
     */
    private static ReceiptData receipt() {
        ReceiptData data = new ReceiptData();
        data.businessName = "Café Lotus";
        data.orderNumber = "BM0001";
        data.addLine(new ReceiptLine("Chai ☕", 2, 20));
        data.addLine(new ReceiptLine("Paneer Tikka Family Platter Combo Deluxe", 2, 450));
        return data;
    }

    /**
     * Returns the first index at or after from where part occurs, or -1 if it does not occur.
     * Passing the previous hit as from lets a test find markers in sequence.
     */
    private static int indexOf(byte[] bytes, byte[] part, int from) {
        for (int i = from; i <= bytes.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void plainTextLaysOutRowsAndStripsNonAscii() {
        assertEquals("Rs 1250", ReceiptFormatter.money(1250));
        String text = ReceiptFormatter.buildPlainText(receipt());
        // The é is dropped, not replaced, so the centred header reads "Caf Lotus".
        assertTrue(text.startsWith("                   Caf Lotus\n"));
        // Stripping the emoji also leaves no trailing space, so "2 x Chai" and its amount 2 × 20 =
        // 40 fit on one row.
        assertTrue(text.contains("\n2 x Chai                                   Rs 40\n"));
        // A name too long for the row takes a line of its own. The unit price and the amount 2 ×
        // 450 = 900 follow on the next row.
        assertTrue(text.contains("\n2 x Paneer Tikka Family Platter Combo Deluxe\n"
                + "@Rs 450                                   Rs 900\n"));
        // 40 + 900 = 940. With no discount set, no Discount row is printed.
        assertTrue(text.contains("TOTAL                                     Rs 940"));
        assertFalse(text.contains("Discount"));

        ReceiptData discounted = receipt();
        discounted.discount = 40;
        // A discount prints as a negative amount on the row directly above TOTAL.
        assertTrue(ReceiptFormatter.buildPlainText(discounted)
                .contains("Discount                                  -Rs 40\nTOTAL"));
    }

    @Test
    public void dailySummaryUsesSalesWording() {
        ReceiptData summary = receipt();
        summary.dailySummary = true;
        summary.lineLabel = "Product";
        summary.discount = 40;
        summary.addMetric("SALES TOTALS", "");
        summary.addMetric("Net sales", "Rs 900");
        String text = ReceiptFormatter.buildPlainText(summary);
        // A metric with an empty value prints as a bare heading. A labelled metric is laid out
        // like an item row.
        assertTrue(text.contains("SALES TOTALS\nNet sales                                 Rs 900\n"));
        // In a daily summary the column header uses lineLabel. Gross sales is the subtotal 940,
        // Discounts is -40, and NET SALES 940 - 40 = 900 takes the place of the TOTAL row.
        assertTrue(text.contains("Product sales                              Gross"));
        assertTrue(text.contains("Gross sales                               Rs 940"));
        assertTrue(text.contains("Discounts                                 -Rs 40"));
        assertTrue(text.contains("NET SALES                                 Rs 900"));
        assertFalse(text.contains("TOTAL "));
    }

    @Test
    public void escPosOpensWithResetAndBoldsOnlyTheTotalAfterTheHeader() throws Exception {
        byte[] bytes = ReceiptFormatter.buildEscPosBytes(receipt());
        // ESC @, the printer initialise command, must be the very first two bytes.
        assertArrayEquals(new byte[] {0x1B, '@'}, Arrays.copyOf(bytes, 2));
        byte[] boldOn = {0x1B, 'E', 1};
        byte[] boldOff = {0x1B, 'E', 0};
        // The first bold on/off pair belongs to the header. The next pair must wrap exactly the
        // TOTAL row, and total + 3 skips the three-byte bold-on command itself.
        int header = indexOf(bytes, boldOn, 0);
        int headerEnd = indexOf(bytes, boldOff, header);
        int total = indexOf(bytes, boldOn, headerEnd);
        int totalEnd = indexOf(bytes, boldOff, total);
        assertEquals("TOTAL                                     Rs 940\n",
                new String(Arrays.copyOfRange(bytes, total + 3, totalEnd), StandardCharsets.US_ASCII));
        // No bold-on follows the total.
        assertEquals(-1, indexOf(bytes, boldOn, totalEnd));
        // The emoji's UTF-8 bytes never reach the printer.
        assertEquals(-1, indexOf(bytes, "☕".getBytes(StandardCharsets.UTF_8), 0));
    }

    @Test
    public void qrStoreCommandCountsThePayloadBytesPlusThree() throws Exception {
        // 297 ASCII bytes plus é, which is two bytes in UTF-8, make 299. Adding 3 gives 302, which
        // needs both length bytes: pL is 302 & 0xFF = 46 and pH is 1. The (byte) 302 cast keeps
        // just those low eight bits.
        String payload = "x".repeat(297) + "é";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The surrounding spaces are trimmed before the payload is counted and written.
        ReceiptFormatter.writeQrCode(output, "  " + payload + " ");
        byte[] bytes = output.toByteArray();
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        byte[] store = {0x1D, '(', 'k', (byte) 302, 1, '1', 'P', '0'};
        int at = indexOf(bytes, store, 0);
        // Other QR commands are written before the store command, so it is not at index 0.
        assertTrue(at > 0);
        assertArrayEquals(data, Arrays.copyOfRange(bytes, at + store.length, at + store.length + data.length));
    }
}
