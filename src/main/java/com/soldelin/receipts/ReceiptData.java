/*
 * Holds one receipt or daily summary. Callers set the package-private text fields directly and add
 * lines and metrics through methods that silently drop unusable entries. The label fields start
 * with order wording and can be replaced for other business types. Subtotal and total are computed
 * on each call rather than stored, so they follow the current lines and discount.
 */
package com.soldelin.receipts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ReceiptData {
    String businessName = "";
    String businessSubtitle = "";
    String tagline = "";
    String address = "";
    String businessPhone = "";
    String footer = "Thank you. Visit again.";
    String numberLabel = "Order";
    String orderNumber = "";
    String orderedAt = "";
    String orderType = "";
    String paymentMethod = "";
    String customerName = "";
    String customerPhone = "";
    String typeLabel = "Type";
    String paymentLabel = "Payment";
    String partyLabel = "Customer";
    String contactLabel = "Phone";
    String lineLabel = "Item";
    String note = "";
    String reviewQrPayload = "";
    String paymentQrPayload = "";
    int discount = 0;
    boolean dailySummary = false;

    private final List<ReceiptLine> lines = new ArrayList<>();
    private final List<ReceiptMetric> metrics = new ArrayList<>();

    void addLine(ReceiptLine line) {
        // Lines with zero or negative quantity or a negative unit price are ignored without error.
        if (line.quantity > 0 && line.unitPrice >= 0) {
            lines.add(line);
        }
    }

    /**
     * Read-only view of the live list, so later addLine calls show through it.
     */
    List<ReceiptLine> lines() {
        return Collections.unmodifiableList(lines);
    }

    void addMetric(String label, String value) {
        // A null or blank label drops the metric; a blank value is kept.
        if (label == null || label.trim().isEmpty()) {
            return;
        }
        metrics.add(new ReceiptMetric(label, value));
    }

    List<ReceiptMetric> metrics() {
        return Collections.unmodifiableList(metrics);
    }

    int subtotal() {
        int total = 0;
        for (ReceiptLine line : lines) {
            total += line.total();
        }
        return total;
    }

    /**
     * Clamped at zero: a subtotal of 500 with a discount of 700 gives 0, not -200.
     */
    int total() {
        return Math.max(0, subtotal() - discount);
    }

    /**
     * Null, empty and whitespace-only payloads all count as no QR code.
     */
    boolean hasReviewQr() {
        return reviewQrPayload != null && !reviewQrPayload.trim().isEmpty();
    }

    boolean hasPaymentQr() {
        return paymentQrPayload != null && !paymentQrPayload.trim().isEmpty();
    }
}
