/*
 * Drives the billing screens through the Screen helper by clicking labelled buttons and typing
 * into hinted fields. It then checks the visible text and what AppStore saved. The totals below
 * imply these prices: Tea 20, Coffee 40 and Sandwich 80.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillTest {
    @Test
    public void completedBillIsSavedNumberedAndCountedOnHome() {
        Screen screen = Screen.cafe();
        // Tea twice and Sandwich once make one Tea line of quantity 2, and a subtotal of 2 × 20 +
        // 80 = 120.
        screen.click("New bill  →").click("Takeaway").click("Continue  →").click("Card").click("Continue  →")
                .type("Customer name", "Asha").click("Skip / continue  →")
                .click("Tea").click("Tea").click("Sandwich").click("Continue  →")
                .type("Kitchen note or bill note", "Less sugar").type("Discount in rupees", "500");
        // A discount of 500 is over the 120 subtotal, so the cap shown is the whole subtotal.
        assertTrue(screen.shows("Maximum discount is Rs 120."));
        // With the discount still over the cap, completing is refused and no save confirmation
        // opens.
        screen.click("Complete order  →");
        assertFalse(screen.shows("Save without printing?"));

        // A discount of 10 gives 120 − 10 = 110, and the last click confirms the save.
        screen.type("Discount in rupees", "10").click("Complete order  →").click("Complete");
        AppStore store = new AppStore(screen.activity);
        List<CompletedOrder> orders = store.loadCompletedOrders();
        assertEquals(1, orders.size());
        CompletedOrder order = orders.get(0);
        // The first bill is numbered BM0001, and the counter moves on to 2.
        assertEquals("BM0001", order.orderNumber);
        assertEquals(110, order.total);
        assertEquals(10, order.discount);
        // The item count adds quantities, 2 + 1 = 3, rather than counting the two lines.
        assertEquals(3, order.itemCount);
        assertEquals("Card", order.paymentMethod);
        assertEquals("Takeaway", order.orderType);
        assertEquals("Asha", order.customerName);
        assertEquals("Less sugar", order.note);
        assertEquals("Tea", order.lines.get(0).name);
        assertEquals(2, order.lines.get(0).quantity);
        assertEquals("Sandwich", order.lines.get(1).name);
        assertEquals(2, store.nextOrderNumber());
        // Home now shows the day's total of 110.
        assertTrue(screen.shows("Today at a glance"));
        assertTrue(screen.shows("Rs 110"));

        // The next bill's preview already shows BM0002, taken from the advanced counter.
        screen.newBillItems().click("Coffee").click("Continue  →").click("Preview");
        assertTrue(screen.shows("BM0002"));
    }

    @Test
    public void appointmentBillNeedsTheCustomerName() {
        // A salon setup bills in appointment mode, where the customer is required. Three continues
        // reach that step with the name left empty.
        Screen screen = Screen.onboard("Salon", "Glow Salon", "Haircut", "300");
        screen.click("New bill  →").click("Continue  →").click("Continue  →").click("Continue  →");
        assertEquals("Add the customer name to continue.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.shows("Who is the appointment for?"));
        screen.type("Customer name", "Meera").click("Continue  →");
        assertTrue(screen.shows("Add the services"));
    }

    @Test
    public void quickAddKeepsAnItemOnThisBillOrSavesItToTheCatalog() {
        // The setup catalog holds one item, so a quick-add item saved to the catalog lands at
        // index 1.
        Screen screen = Screen.onboard("Cafe", "Lotus Cafe", "Masala Tea", "25").newBillItems();
        // The checks run on the name first, then on a price above zero.
        screen.click("Quick add").click("Add item");
        assertTrue(screen.shows("Enter a item name."));
        screen.type("Item name", "Gift Wrap").type("Price in rupees", "0").click("Add item");
        assertTrue(screen.shows("Enter a price greater than Rs 0."));
        screen.type("Price in rupees", "15").click("Add item");
        assertTrue(screen.shows("ADDED JUST FOR THIS BILL"));
        assertTrue(screen.shows("Gift Wrap"));

        // The save toggle also writes the item into the stored catalog for this business type.
        screen.click("Quick add").type("Item name", "Cookie").type("Price in rupees", "30")
                .click("Save this item to the catalog").click("Add item");
        List<MenuItem> catalog = new AppStore(screen.activity).loadCatalog("Cafe");
        assertEquals(2, catalog.size());
        assertEquals("Cookie", catalog.get(1).name);
        assertEquals(30, catalog.get(1).price);
        screen.click("Cookie");
        screen.click("Continue  →");
        // Rs 75 is 15 for the wrap plus 30 twice for the cookie: quick add put one on the bill,
        // and the catalog tap added another.
        assertTrue(screen.shows("Total          Rs 75"));
    }

    @Test
    public void clearOnTheReviewStepEmptiesTheBill() {
        Screen screen = Screen.cafe().newBillItems();
        screen.click("Tea").click("Coffee").click("Continue  →");
        assertTrue(screen.shows("Total          Rs 60"));
        // The second Clear confirms. Afterwards the total is zero and completing is disabled.
        screen.click("Clear").click("Clear");
        assertTrue(screen.shows("Your bill is ready for its first item"));
        assertTrue(screen.shows("Total          Rs 0"));
        assertFalse(screen.text("Complete order  →").isEnabled());
    }

    @Test
    public void previewShowsThePrintedReceipt() {
        Screen screen = Screen.cafe().newBillItems();
        // Two Teas and a Coffee give 2 × 20 + 40 = 80 on the printed layout.
        screen.click("Tea").click("Tea").click("Coffee").click("Continue  →").click("Preview");
        assertTrue(screen.shows("Printed receipt"));
        String receipt = screen.texts();
        assertTrue(receipt.contains("Lotus Cafe"));
        assertTrue(receipt.contains("2 x Tea"));
        assertTrue(receipt.contains("1 x Coffee"));
        assertTrue(receipt.contains("Rs 80"));
        screen.click("Done viewing  →");
        assertTrue(screen.shows("Anything else for this bill?"));
    }
}
