/*
 * Tests saved-order JSON: a full round trip, and the rules for dropping bad lines.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class CompletedOrderTest {
    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        CompletedOrder order = new CompletedOrder();
        order.orderNumber = "BM0007";
        order.completedAt = 1_700_000_000_000L;
        order.completedAtLabel = "14 Nov, 10:13 PM";
        order.total = 110;
        order.itemCount = 3;
        order.paymentMethod = "UPI";
        order.orderType = "Takeaway";
        order.customerName = "Asha";
        order.customerPhone = "98450";
        order.note = "Less sugar";
        order.discount = 10;
        order.receiptText = "receipt";
        order.lines.add(new ReceiptLine("Tea", 2, 20));
        order.lines.add(new ReceiptLine("Sandwich", 1, 80));
        CompletedOrder copy = CompletedOrder.fromJson(order.toJson());
        // Comparing the serialized strings checks every written field and the order of the lines.
        assertEquals(order.toJson().toString(), copy.toJson().toString());
    }

    @Test
    public void linesWithoutANameOrQuantityAreDropped() throws Exception {
        // Lines with an empty name, a zero quantity, or no object form are dropped, while a zero
        // unit price is allowed. A missing payment method reads as empty text.
        CompletedOrder order = CompletedOrder.fromJson(new JSONObject("{\"orderNumber\": \"BM0001\", \"lines\": ["
                + "{\"name\": \"\", \"quantity\": 2, \"unitPrice\": 20},"
                + "{\"name\": \"Tea\", \"quantity\": 0, \"unitPrice\": 20},"
                + "\"not a line\","
                + "{\"name\": \"Water\", \"quantity\": 1, \"unitPrice\": 0}]}"));
        assertEquals(1, order.lines.size());
        assertEquals("Water", order.lines.get(0).name);
        assertEquals("", order.paymentMethod);
    }
}
