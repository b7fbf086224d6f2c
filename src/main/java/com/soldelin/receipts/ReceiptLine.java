package com.soldelin.receipts;

/**
 * One row of a bill: a name, how many and the price of one.
 */
final class ReceiptLine {
    final String name;
    final int quantity;
    final int unitPrice;

    ReceiptLine(String name, int quantity, int unitPrice) {
        this.name = name;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
    }

    int total() {
        return quantity * unitPrice;
    }
}
