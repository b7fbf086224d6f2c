package com.soldelin.receipts;

/**
 * One catalog entry. Equality is identity: two items with the same fields stay distinct keys.
 */
final class MenuItem {
    final String category;
    final String name;
    final String description;
    final int price;

    MenuItem(String category, String name, String description, int price) {
        this.category = category;
        this.name = name;
        this.description = description;
        this.price = price;
    }
}
