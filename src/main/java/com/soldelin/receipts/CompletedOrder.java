/*
 * A finished sale record holding the order details, stored totals, the rendered receipt text and
 * the item lines, with conversion to and from JSONObject. toJson writes every field plus a "lines"
 * array of name, quantity and unit price. fromJson reads each key with a default when missing. It
 * skips line entries that are not objects, have an empty name or have a quantity of zero or less.
 * total and itemCount are stored values, not recomputed from lines.
 */
package com.soldelin.receipts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CompletedOrder {
    String orderNumber = "";
    long completedAt = 0L;
    String completedAtLabel = "";
    int total = 0;
    int itemCount = 0;
    String paymentMethod = "";
    String orderType = "";
    String customerName = "";
    String customerPhone = "";
    String note = "";
    int discount = 0;
    String receiptText = "";
    /**
     * Final reference that callers fill directly; fromJson adds only lines that pass its filter.
     */
    final List<ReceiptLine> lines = new ArrayList<>();

    /**
     * JSONException from put is not handled here; the caller decides what a failed write means.
     */
    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("orderNumber", orderNumber);
        object.put("completedAt", completedAt);
        object.put("completedAtLabel", completedAtLabel);
        object.put("total", total);
        object.put("itemCount", itemCount);
        object.put("paymentMethod", paymentMethod);
        object.put("orderType", orderType);
        object.put("customerName", customerName);
        object.put("customerPhone", customerPhone);
        object.put("note", note);
        object.put("discount", discount);
        object.put("receiptText", receiptText);
        JSONArray linesArray = new JSONArray();
        for (ReceiptLine line : lines) {
            JSONObject lineObject = new JSONObject();
            lineObject.put("name", line.name);
            lineObject.put("quantity", line.quantity);
            lineObject.put("unitPrice", line.unitPrice);
            linesArray.put(lineObject);
        }
        object.put("lines", linesArray);
        return object;
    }

    /**
     * The object must be non-null. Missing or mistyped keys fall back to empty strings or zero
     * instead of failing.
     */
    static CompletedOrder fromJson(JSONObject object) {
        CompletedOrder order = new CompletedOrder();
        order.orderNumber = object.optString("orderNumber", "");
        order.completedAt = object.optLong("completedAt", 0L);
        order.completedAtLabel = object.optString("completedAtLabel", "");
        order.total = object.optInt("total", 0);
        order.itemCount = object.optInt("itemCount", 0);
        order.paymentMethod = object.optString("paymentMethod", "");
        order.orderType = object.optString("orderType", "");
        order.customerName = object.optString("customerName", "");
        order.customerPhone = object.optString("customerPhone", "");
        order.note = object.optString("note", "");
        order.discount = object.optInt("discount", 0);
        order.receiptText = object.optString("receiptText", "");
        JSONArray linesArray = object.optJSONArray("lines");
        if (linesArray != null) {
            for (int index = 0; index < linesArray.length(); index++) {
                JSONObject lineObject = linesArray.optJSONObject(index);
                if (lineObject == null) {
                    continue;
                }
                String name = lineObject.optString("name", "");
                int quantity = lineObject.optInt("quantity", 0);
                int unitPrice = lineObject.optInt("unitPrice", 0);
                // A line needs a non-empty name and a positive quantity to be kept; unitPrice is
                // not checked, so a zero price survives. For example, {"name":"Tea","quantity":0}
                // is dropped.
                if (!name.isEmpty() && quantity > 0) {
                    order.lines.add(new ReceiptLine(name, quantity, unitPrice));
                }
            }
        }
        return order;
    }
}
