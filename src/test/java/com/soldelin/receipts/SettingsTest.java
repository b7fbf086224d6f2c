/*
 * Robolectric tests that drive the settings screens through Screen, tapping and typing as a user
 * would. They then check both what is shown and what AppStore has saved. They cover renaming and
 * retyping the business, editing the catalog, reading QR codes from picked images, and where the
 * system back button leads. Every test starts from onboarding, so each depends on that flow ending
 * on the home screen.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Uses the first visible Spinner in the top window and selects the entry equal to type. If
     * nothing matches, the selection is unchanged. Idling afterwards lets the selection listener
     * run before the next step.
     */
    private static void chooseType(Screen screen, String type) {
        Spinner spinner = Screen.all(screen.root(), Spinner.class).get(0);
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
            }
        }
        Screen.idle();
    }

    /**
     * Reads the catalog through AppStore rather than from the screen, so assertions check what was
     * persisted.
     */
    private static List<MenuItem> catalog(Screen screen) {
        return new AppStore(screen.activity).loadCatalog("");
    }

    @Test
    public void businessSettingsRenameAndChangeTypeWithBothCatalogAnswers() {
        // Onboarding leaves a catalog of one item, Masala Tea.
        Screen screen = Screen.onboard("Cafe", "Lotus Cafe", "Masala Tea", "25");
        screen.clickDescribed("Settings").click("Edit").type("Business name", "Lotus Bakery").click("Save changes")
                .click("Done");
        assertTrue(screen.shows("Lotus Bakery"));

        screen.clickDescribed("Settings").click("Edit");
        chooseType(screen, "Grocery");
        screen.click("Save changes");
        // Changing the business type asks what to do with the existing catalog before saving.
        assertTrue(screen.shows("Update items for Grocery?"));
        screen.click("Keep my items");
        assertEquals("Grocery", new AppStore(screen.activity).loadProfile().businessType);
        // "Keep my items" saves the new type but leaves the catalog as it was.
        assertEquals("Masala Tea", catalog(screen).get(0).name);

        screen.click("Edit");
        chooseType(screen, "Pharmacy");
        // "Use suggested items" replaces the whole catalog with the Pharmacy preset, so the sizes
        // match.
        screen.click("Save changes").click("Use suggested items");
        assertEquals("Pharmacy", new AppStore(screen.activity).loadProfile().businessType);
        assertEquals(AppStore.presetCatalog("Pharmacy").size(), catalog(screen).size());
        assertEquals("Pain Relief", catalog(screen).get(1).name);
    }

    @Test
    public void catalogSettingsAddEditDeleteAndRestore() {
        Screen screen = Screen.onboard("Cafe", "Lotus Cafe", "Masala Tea", "25");
        screen.clickDescribed("Settings").click("Catalog items").click("Add item").click("Save");
        // Saving with no name shows a toast and leaves the form open, so the fields can be filled
        // in next.
        assertEquals("Enter an item name.", ShadowToast.getTextOfLatestToast());
        screen.type("Item name", "Samosa").type("Price in rupees", "15").click("Save");
        assertTrue(screen.shows("Samosa"));
        screen.click("Add item").type("Item name", "Lassi").type("Category", "Drinks")
                .type("Price in rupees", "40").click("Save");
        // Masala Tea, Samosa and Lassi make 3 items.
        assertEquals(3, catalog(screen).size());

        screen.click("Samosa");
        assertTrue(screen.shows("Edit item"));
        screen.type("Price in rupees", "18").click("Save");
        // Samosa is still at index 1 after editing, so an edit changes the item in place rather
        // than appending it.
        assertEquals(18, catalog(screen).get(1).price);
        assertTrue(screen.shows("Rs 18"));

        screen.click("Lassi").click("Delete");
        assertFalse(screen.shows("Lassi"));
        assertEquals(2, catalog(screen).size());

        screen.click("Restore suggested items").click("Replace catalog");
        // Restoring discards every custom item and loads the five suggested cafe items.
        assertEquals(5, catalog(screen).size());
        assertTrue(screen.shows("Coffee"));
        assertFalse(screen.shows("Samosa"));
    }

    @Test
    public void receiptQrSettingsSaveLinksAndReadAPickedImage() throws Exception {
        Screen screen = Screen.cafe();
        screen.clickDescribed("Settings").click("Receipt QR codes")
                .type("https://g.page/r/…/review", "g.page/lotus").click("Save QR codes");
        // A link without an http or https scheme is rejected with a toast.
        assertEquals("Enter a complete https:// or http:// review link.", ShadowToast.getTextOfLatestToast());

        screen.click("Choose QR image");
        // Choosing an image starts ACTION_OPEN_DOCUMENT for a result. The same request intent is
        // reused below to deliver a second picked file.
        Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File blank = image(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), "blank.png");
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));
        // An empty 200 × 200 bitmap holds no QR code. The image is read while the test waits, so
        // waitFor keeps the main looper running until the message appears.
        Screen.waitFor(() -> screen.shows("No readable QR code was found in that image."));

        String upi = "upi://pay?pa=lotus@bank&pn=Lotus";
        // The QR is drawn by the app's own QrCodeUtils. Decoding it must give back the exact UPI
        // string, which is then filled into the payment field.
        File qr = image(QrCodeUtils.createBitmap(upi, 300), "qr.png");
        screen.click("Choose QR image");
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qr)));
        Screen.waitFor(() -> screen.shows("Payment QR added and ready."));
        assertEquals(upi, screen.field("upi://pay?pa=yourname@bank…").getText().toString());

        screen.type("https://g.page/r/…/review", "https://g.page/r/lotus/review")
                .click(screen.activity.getString(R.string.enable_review_qr)).click("Save QR codes");
        BusinessProfile profile = new AppStore(screen.activity).loadProfile();
        assertEquals("https://g.page/r/lotus/review", profile.reviewUrl);
        assertTrue(profile.reviewQrEnabled);
        assertEquals(upi, profile.paymentQrPayload);
        assertTrue(profile.paymentQrEnabled);

        // A UPI bill of Tea and Coffee. Its preview must show both the payment and review QR
        // headings once both are enabled.
        screen.click("Done").click("New bill  →").click("Continue  →").click("UPI").click("Continue  →")
                .click("Skip / continue  →").click("Tea").click("Coffee").click("Continue  →").click("Preview");
        assertTrue(screen.shows("SCAN TO PAY"));
        assertTrue(screen.shows("LEAVE A REVIEW"));
    }

    /**
     * Writes the bitmap as a PNG temp file so it can be handed to the activity as a file Uri.
     */
    private static File image(Bitmap bitmap, String name) throws Exception {
        File file = File.createTempFile("picked", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void systemBackFollowsTheScreensRoutes() {
        Screen screen = Screen.start().click("Set up my counter  →").click("Cafe").click("Continue  →");
        // Back from the step after the business type returns to the type chooser.
        screen.back();
        assertTrue(screen.shows("Find the right fit"));
        screen.finishSetup("Lotus Cafe", "Masala Tea", "25");

        // Back from each settings subpage lands on the settings root, and back from there goes
        // home.
        screen.clickDescribed("Settings").click("Receipt printer").back();
        assertTrue(screen.shows("Manage your business, catalog, receipts, and printer."));
        screen.click("Catalog items").back().click("Edit").back();
        assertTrue(screen.shows("Manage your business, catalog, receipts, and printer."));
        screen.back();
        assertTrue(screen.shows("Today at a glance"));

        screen.newBillItems().back();
        // Back from the items step returns to the customer step, and three more backs reach home.
        assertTrue(screen.shows("Who is this order for?"));
        screen.back().back().back();
        assertTrue(screen.shows("Today at a glance"));
        assertFalse(screen.activity.isFinishing());
        screen.back();
        // Only back on the home screen finishes the activity.
        assertTrue(screen.activity.isFinishing());
    }
}
