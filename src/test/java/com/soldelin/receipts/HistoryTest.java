/*
 * Completes bills through the screens, then checks the history list, the saved-bill view, editing
 * under the same number and the day summary.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Test
    public void historyListsNewestFirstAndOpensTheStoredReceipt() {
        // The second bill is 40 + 80 = 120, and the first, two Teas, is 40.
        Screen screen = Screen.cafe().completeBill("Tea", "Tea").completeBill("Coffee", "Sandwich");
        screen.clickAction("Previous bills");
        String list = screen.texts();
        // The list shows the newer bill first.
        assertTrue(list.indexOf("BM0002") < list.indexOf("BM0001"));
        assertTrue(list.contains("Rs 120"));
        screen.click("BM0001");
        assertTrue(screen.shows("Saved bill"));
        // Stored history is also newest first, so index 1 is BM0001, and its detail view shows the
        // saved receipt text.
        assertTrue(screen.shows(new AppStore(screen.activity).loadCompletedOrders().get(1).receiptText));
    }

    @Test
    public void editingASavedBillUpdatesItUnderTheSameNumber() {
        Screen screen = Screen.cafe().completeBill("Tea", "Coffee").completeBill("Cake Slice");
        screen.clickAction("Previous bills").click("BM0001").click("Edit bill");
        assertTrue(screen.shows("Edit BM0001"));
        // Adding a Tea to a Tea-and-Coffee bill makes 2 × 20 + 40 = 80 over three items.
        screen.click("Menu items").click("Tea").click("Save & review  →").click("Save correction  →")
                .click("Save correction");

        AppStore store = new AppStore(screen.activity);
        List<CompletedOrder> orders = store.loadCompletedOrders();
        assertEquals(2, orders.size());
        // The edit keeps its number and its place in history. The counter stays at 3, so no number
        // is used up.
        assertEquals("BM0001", orders.get(1).orderNumber);
        assertEquals(80, orders.get(1).total);
        assertEquals(3, orders.get(1).itemCount);
        assertTrue(orders.get(1).receiptText.contains("2 x Tea"));
        assertEquals(3, store.nextOrderNumber());
    }

    @Test
    public void todaysSummaryShowsTotalsAcrossSavedBills() {
        Screen screen = Screen.cafe().completeBill("Tea", "Tea").completeBill("Sandwich");
        screen.clickAction("Today’s summary");
        assertTrue(screen.shows("Today’s summary"));
        String summary = screen.texts();
        // Two cash bills of 40 and 80 give 120 gross. With no discount, net equals gross, and item
        // counts are summed across bills.
        assertTrue(summary.contains("Cash - 2 bills                            Rs 120"));
        assertTrue(summary.contains("Gross sales                               Rs 120"));
        assertTrue(summary.contains("Net sales                                 Rs 120"));
        assertTrue(summary.contains("2 x Tea"));
        assertTrue(summary.contains("1 x Sandwich"));
    }
}
