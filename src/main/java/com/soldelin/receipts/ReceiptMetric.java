/*
 * Immutable label and value pair for a receipt metric row, storing null as empty.
 */
package com.soldelin.receipts;

final class ReceiptMetric {
    final String label;
    final String value;

    ReceiptMetric(String label, String value) {
        this.label = label == null ? "" : label;
        this.value = value == null ? "" : value;
    }
}
