/*
 * Persists the app's settings, business profile, order counter, selected printer address, order
 * history and item catalog in one private SharedPreferences file, storing the profile, history and
 * catalog as JSON text. Getters read straight from preferences and setters write through apply(),
 * so the object caches nothing. Order history is read in full, changed in memory and written back
 * whole, newest first and capped at 200 entries. The catalog falls back to a preset list chosen by
 * business type whenever the stored text is blank, unparsable or yields no usable item.
 */
package com.soldelin.receipts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppStore {
    private static final String PREFS = "soldelin_prefs";
    private static final String KEY_ONBOARDED = "onboarded";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_NEXT_ORDER = "next_order_number";
    private static final String KEY_CATALOG = "catalog";
    private static final String KEY_SELECTED_PRINTER = "selected_printer";
    private static final String KEY_BLUETOOTH_PERMISSION_REQUESTED = "bluetooth_permission_requested";
    private static final String KEY_ORDER_HISTORY = "order_history";
    /**
     * Cap applied on every history write; because new orders are inserted at index 0, the entries
     * dropped past 200 are the oldest ones.
     */
    private static final int MAX_SAVED_ORDERS = 200;

    private final SharedPreferences prefs;

    AppStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean isOnboarded() {
        return prefs.getBoolean(KEY_ONBOARDED, false);
    }

    void setOnboarded(boolean onboarded) {
        prefs.edit().putBoolean(KEY_ONBOARDED, onboarded).apply();
    }

    BusinessProfile loadProfile() {
        // An empty string is passed when no profile was saved, so BusinessProfile.fromJson decides
        // how a missing profile is handled.
        return BusinessProfile.fromJson(prefs.getString(KEY_PROFILE, ""));
    }

    void saveProfile(BusinessProfile profile) {
        prefs.edit().putString(KEY_PROFILE, profile.toJson()).apply();
    }

    int nextOrderNumber() {
        // Defaults to 1 before any number has been saved; reading does not advance it, so the
        // caller must save the next value itself.
        return prefs.getInt(KEY_NEXT_ORDER, 1);
    }

    void saveNextOrderNumber(int next) {
        prefs.edit().putInt(KEY_NEXT_ORDER, next).apply();
    }

    String selectedPrinterAddress() {
        return prefs.getString(KEY_SELECTED_PRINTER, "");
    }

    void saveSelectedPrinterAddress(String address) {
        prefs.edit().putString(KEY_SELECTED_PRINTER, address).apply();
    }

    void clearSelectedPrinter() {
        prefs.edit().remove(KEY_SELECTED_PRINTER).apply();
    }

    boolean wasBluetoothPermissionRequested() {
        return prefs.getBoolean(KEY_BLUETOOTH_PERMISSION_REQUESTED, false);
    }

    void markBluetoothPermissionRequested() {
        prefs.edit().putBoolean(KEY_BLUETOOTH_PERMISSION_REQUESTED, true).apply();
    }

    List<CompletedOrder> loadCompletedOrders() {
        List<CompletedOrder> orders = new ArrayList<>();
        String raw = prefs.getString(KEY_ORDER_HISTORY, "");
        // A missing or whitespace-only history gives a new empty list rather than an error.
        if (raw == null || raw.trim().isEmpty()) {
            return orders;
        }

        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                CompletedOrder order = CompletedOrder.fromJson(array.getJSONObject(i));
                // Entries whose order number comes back empty are dropped, which also keeps them
                // out of the next rewrite.
                if (!order.orderNumber.isEmpty()) {
                    orders.add(order);
                }
            }
        } catch (JSONException e) {
            // Any parse failure discards the whole history for this read; a later save then
            // overwrites the stored text with only the orders it adds.
            return new ArrayList<>();
        }
        return orders;
    }

    void saveCompletedOrder(CompletedOrder order) {
        List<CompletedOrder> orders = loadCompletedOrders();
        // The newest order goes to the front; if the list already holds 200, persisting drops the
        // last one.
        orders.add(0, order);
        persistCompletedOrders(orders);
    }

    void updateCompletedOrder(CompletedOrder order) {
        List<CompletedOrder> orders = loadCompletedOrders();
        boolean replaced = false;

        for (int i = 0; i < orders.size(); i++) {
            // Matches on order number only; the first match wins and any later entry with the same
            // number stays unchanged.
            if (orders.get(i).orderNumber.equals(order.orderNumber)) {
                orders.set(i, order);
                replaced = true;
                break;
            }
        }

        if (!replaced) {
            // An unknown order number is treated as a new order and placed first, the same as
            // saveCompletedOrder.
            orders.add(0, order);
        }

        persistCompletedOrders(orders);
    }

    private void persistCompletedOrders(List<CompletedOrder> orders) {
        JSONArray array = new JSONArray();
        // Example: 205 loaded orders give end = 200, so indices 200 to 204 are not written and are
        // gone after this call.
        int end = Math.min(orders.size(), MAX_SAVED_ORDERS);
        for (int i = 0; i < end; i++) {
            try {
                array.put(orders.get(i).toJson());
            } catch (JSONException ignored) {
                // Keep previous orders even if one old row becomes invalid.
            }
        }
        // The whole array replaces the stored history in a single write.
        prefs.edit().putString(KEY_ORDER_HISTORY, array.toString()).apply();
    }

    List<MenuItem> loadCatalog(String businessType) {
        String raw = prefs.getString(KEY_CATALOG, "");
        if (raw == null || raw.trim().isEmpty()) {
            // With no saved catalog the preset for the business type is returned without being
            // stored.
            return presetCatalog(businessType);
        }

        List<MenuItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String category = object.optString("category", "General");
                String name = object.optString("name", "");
                String description = object.optString("description", "");
                // These two placeholder descriptions are blanked on load, so they vanish from
                // storage the next time the catalog is saved.
                if ("Added during setup".equals(description) || "Added during billing".equals(description)) {
                    description = "";
                }
                // A missing price reads as 0; rows with a blank name or a negative price are
                // skipped.
                int price = object.optInt("price", 0);
                if (!name.trim().isEmpty() && price >= 0) {
                    items.add(new MenuItem(category, name, description, price));
                }
            }
        } catch (JSONException e) {
            return presetCatalog(businessType);
        }

        // If every stored row was rejected, the preset is returned instead of an empty catalog.
        return items.isEmpty() ? presetCatalog(businessType) : items;
    }

    void saveCatalog(List<MenuItem> items) {
        JSONArray array = new JSONArray();
        for (MenuItem item : items) {
            JSONObject object = new JSONObject();
            try {
                object.put("category", item.category);
                object.put("name", item.name);
                object.put("description", item.description);
                object.put("price", item.price);
                array.put(object);
            } catch (JSONException ignored) {
                // Skip invalid item instead of losing the whole catalog.
            }
        }
        prefs.edit().putString(KEY_CATALOG, array.toString()).apply();
    }

    void resetCatalog(String businessType) {
        // Storing the preset means later loads return it regardless of the business type they
        // pass, since a non-empty stored catalog wins.
        saveCatalog(presetCatalog(businessType));
    }

    static List<MenuItem> presetCatalog(String businessType) {
        // Comparisons are exact and case-sensitive; null becomes an empty string, which matches no
        // type and falls through to the final list.
        String type = businessType == null ? "" : businessType;
        if ("Cafe".equals(type) || "Bakery".equals(type)) {
            return list(
                    new MenuItem("Drinks", "Tea", "Hot tea", 20),
                    new MenuItem("Drinks", "Coffee", "Fresh coffee", 40),
                    new MenuItem("Snacks", "Sandwich", "Quick cafe sandwich", 80),
                    new MenuItem("Snacks", "Cake Slice", "Daily cake slice", 60),
                    new MenuItem("Meals", "Combo Meal", "Snack and drink combo", 120)
            );
        }
        if ("Retail".equals(type) || "Boutique".equals(type) || "Electronics".equals(type) || "Home Business".equals(type)) {
            return list(
                    new MenuItem("Products", "Standard Product", "Everyday product", 50),
                    new MenuItem("Products", "Premium Product", "Higher-value product", 100),
                    new MenuItem("Accessories", "Accessory", "Optional add-on", 150),
                    new MenuItem("Services", "Packing", "Packing charge", 20),
                    new MenuItem("Services", "Delivery", "Local delivery", 40)
            );
        }
        if ("Grocery".equals(type)) {
            return list(
                    new MenuItem("Staples", "Rice 1kg", "Loose rice", 60),
                    new MenuItem("Staples", "Sugar 1kg", "Packed sugar", 48),
                    new MenuItem("Fresh", "Vegetables", "Fresh produce", 50),
                    new MenuItem("Dairy", "Milk", "Daily milk", 30),
                    new MenuItem("General", "Carry Bag", "Bag charge", 5)
            );
        }
        if ("Services".equals(type) || "Salon".equals(type)) {
            return list(
                    new MenuItem("Service", "Basic Service", "Everyday service", 199),
                    new MenuItem("Service", "Premium Service", "Longer or premium service", 399),
                    new MenuItem("Add-on", "Consultation", "Initial consultation", 99),
                    new MenuItem("Add-on", "Home Visit", "Travel charge", 250),
                    new MenuItem("Fees", "Booking Deposit", "Advance payment", 100)
            );
        }
        if ("Pharmacy".equals(type)) {
            return list(
                    new MenuItem("Medicine", "Medicine", "Prescription or regular medicine", 100),
                    new MenuItem("OTC", "Pain Relief", "OTC item", 40),
                    new MenuItem("Care", "Bandage", "Care item", 30),
                    new MenuItem("Care", "Sanitizer", "Care item", 60),
                    new MenuItem("Service", "Delivery", "Delivery charge", 30)
            );
        }
        // Default list for any type not matched above, including null and empty.
        return list(
                new MenuItem("Meals", "Meal Plate", "Rice, curry, and sides", 149),
                new MenuItem("Breakfast", "Breakfast Combo", "Morning combo plate", 89),
                new MenuItem("Main", "Curry", "House curry", 99),
                new MenuItem("Main", "Fry", "Fresh fried item", 79),
                new MenuItem("Sides", "Side Dish", "Quick side", 49)
        );
    }

    /**
     * Builds a mutable ArrayList, so callers can add to or edit the preset they receive.
     */
    private static List<MenuItem> list(MenuItem... items) {
        List<MenuItem> result = new ArrayList<>();
        for (MenuItem item : items) {
            result.add(item);
        }
        return result;
    }
}
