/*
 * Checks that ReceiptData keeps only billable lines, clamps its total at zero when the discount
 * exceeds the subtotal, and stores only labelled metrics.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReceiptDataTest {
    @Test
    public void dropsEmptyAndNegativeLinesAndNeverTotalsBelowZero() {
        ReceiptData data = new ReceiptData();
        data.addLine(new ReceiptLine("Tea", 2, 20));
        data.addLine(new ReceiptLine("Nothing", 0, 20));
        data.addLine(new ReceiptLine("Refund", 1, -50));
        data.addLine(new ReceiptLine("Water", 1, 0));
        // Two of the four lines survive. The kept lines add to 40, which is Tea's 2 × 20 plus a
        // line worth nothing, so the Refund line at -50 cannot be among them.
        assertEquals(2, data.lines().size());
        assertEquals(40, data.subtotal());
        data.discount = 15;
        assertEquals(25, data.total());
        data.discount = 70;
        // 40 - 70 would be -30. The total stops at 0 instead, where the previous discount of 15
        // gave 40 - 15 = 25.
        assertEquals(0, data.total());
    }

    @Test
    public void blankMetricLabelsAreIgnored() {
        ReceiptData data = new ReceiptData();
        data.addMetric(" ", "Rs 10");
        data.addMetric(null, "Rs 10");
        data.addMetric("Net sales", null);
        // The blank and null labels are rejected. The null value is kept as an empty string.
        assertEquals(1, data.metrics().size());
        assertEquals("", data.metrics().get(0).value);
    }
}
