/*
 * Checks how the store loads the catalog, the history and the order counter. It plants raw strings
 * in the store's preferences file to reach fallbacks that a normal save never writes. Robolectric
 * supplies the application context, and each test gets a fresh store.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppStore store = new AppStore(context);

    /**
     * Writes straight to the preferences file the store reads. Commit is synchronous, so the very
     * next load sees the value.
     */
    private void raw(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("soldelin_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).commit();
    }

    private static CompletedOrder order(String number, int total) {
        CompletedOrder order = new CompletedOrder();
        order.orderNumber = number;
        order.total = total;
        return order;
    }

    @Test
    public void catalogFallsBackToThePresetAndDropsInvalidItems() {
        int grocery = AppStore.presetCatalog("Grocery").size();
        // Four unusable values: blank, an empty array, cut-off JSON, and an array whose only items
        // fail (a blank name and a negative price). Each must give back the whole preset.
        for (String unusable : new String[] {"", "[]", "[{\"name\": oops", "[{\"name\": \" \"}, {\"name\": \"Tea\", \"price\": -1}]"}) {
            raw("catalog", unusable);
            List<MenuItem> items = store.loadCatalog("Grocery");
            assertEquals(grocery, items.size());
            assertEquals("Rice 1kg", items.get(0).name);
        }
        // The blank name and the negative price are dropped. A missing category, description or
        // price is filled in, and the order is kept, so two of the four items survive.
        raw("catalog", "[{\"name\": \"\", \"price\": 5}, {\"name\": \"Tea\", \"price\": -1},"
                + " {\"name\": \"Water\", \"description\": \"Added during setup\"},"
                + " {\"category\": \"Drinks\", \"name\": \"Lassi\", \"description\": \"Sweet\", \"price\": 40}]");
        List<MenuItem> items = store.loadCatalog("Grocery");
        assertEquals(2, items.size());
        assertEquals("General", items.get(0).category);
        assertEquals("", items.get(0).description);
        assertEquals(0, items.get(0).price);
        assertEquals("Lassi", items.get(1).name);
        assertEquals(AppStore.presetCatalog("Unknown").get(0).name, AppStore.presetCatalog(null).get(0).name);
    }

    @Test
    public void historyKeepsTheNewest200FirstAndUpdatesByNumber() {
        // Saving 201 orders against a cap of 200 drops the oldest, BM1. That leaves BM201 first
        // and BM2 at index 199.
        for (int i = 1; i <= 201; i++) {
            store.saveCompletedOrder(order("BM" + i, i));
        }
        List<CompletedOrder> orders = store.loadCompletedOrders();
        assertEquals(200, orders.size());
        assertEquals("BM201", orders.get(0).orderNumber);
        assertEquals("BM2", orders.get(199).orderNumber);

        // An update replaces in place. Newest first puts BM150 at 201 − 150 = 51, and the count
        // stays 200.
        store.updateCompletedOrder(order("BM150", 999));
        orders = store.loadCompletedOrders();
        assertEquals(200, orders.size());
        assertEquals(999, orders.get(51).total);
        // BM1 was already dropped, yet updating it makes it reappear at the front.
        store.updateCompletedOrder(order("BM1", 5));
        assertEquals("BM1", store.loadCompletedOrders().get(0).orderNumber);

        // One non-object entry empties the whole history instead of being skipped.
        raw("order_history", "[{\"orderNumber\": \"BM1\"}, 7]");
        assertTrue(store.loadCompletedOrders().isEmpty());
    }

    @Test
    public void nextOrderNumberStartsAtOneAndKeepsWhatIsSaved() {
        assertEquals(1, store.nextOrderNumber());
        store.saveNextOrderNumber(42);
        // A second store instance reads 42, so the counter is persisted rather than held in
        // memory.
        assertEquals(42, new AppStore(context).nextOrderNumber());
    }
}
