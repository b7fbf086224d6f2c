/*
 * Runs first-run setup through the screens and checks the stored profile and catalog. It covers
 * the standard path, a searched-for or custom business type, and replaying setup from settings
 * over existing data.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Test
    public void firstRunSetupStoresTheProfileAndFirstItemAndOpensHome() {
        // The helper also fills in the phone, address and footer, which are checked below.
        Screen screen = Screen.onboard("Cafe", "Lotus Cafe", "Masala Tea", "25");

        assertTrue(screen.shows("Lotus Cafe"));
        assertTrue(screen.shows("Today at a glance"));
        AppStore store = new AppStore(screen.activity);
        assertTrue(store.isOnboarded());
        BusinessProfile profile = store.loadProfile();
        assertEquals("Lotus Cafe", profile.businessName);
        assertEquals("Cafe", profile.businessType);
        assertEquals("98450 12345", profile.phone);
        assertEquals("12 Market Road", profile.address);
        assertEquals("Come back soon", profile.footer);
        List<MenuItem> catalog = store.loadCatalog(profile.businessType);
        assertEquals(1, catalog.size());
        assertEquals("Masala Tea", catalog.get(0).name);
        assertEquals(25, catalog.get(0).price);
        // A first item typed during setup gets the General category.
        assertEquals("General", catalog.get(0).category);
    }

    @Test
    public void businessTypeSearchAndCreateYourOwn() {
        Screen screen = Screen.start().click("Set up my counter  →");
        // A query with no match shows the hint to create a custom type.
        screen.type("Search restaurant, salon, retail…", "zzz");
        assertTrue(screen.shows("No match found. Choose “Create your own” below."));
        // An empty custom type is refused.
        screen.click("Create your own").click("Use this type");
        assertTrue(screen.shows("Enter a business type."));
        // The custom type keeps the chosen icon and billing mode instead of values derived from
        // its words.
        screen.type("e.g. Repair studio or flower shop", "Pottery Workshop")
                .clickDescribed("Business icon hardware").click("Projects & professional work")
                .click("Use this type");
        // The no-match hint is gone once the custom type is used.
        assertFalse(screen.shows("No match found."));
        screen.finishSetup("Clay Works", "Glaze Firing", "900");

        BusinessProfile profile = new AppStore(screen.activity).loadProfile();
        assertEquals("Pottery Workshop", profile.businessType);
        assertEquals("hardware", profile.businessIcon);
        assertEquals("project", profile.billingMode);
        // Project mode shows invoice wording on home and asks for a client on the party step.
        screen.click("New invoice  →").click("Continue  →").click("Continue  →");
        assertTrue(screen.shows("Who is this invoice for?"));
        assertTrue(screen.field("Client or company name").isShown());
    }

    @Test
    public void replaySetupFromSettingsAndBackToSettings() {
        Screen screen = Screen.onboard("Cafe", "Lotus Cafe", "Masala Tea", "25");
        // Replaying setup and then backing out returns to settings.
        screen.clickDescribed("Settings").click("Review guided setup").click("Review setup");
        assertTrue(screen.shows("Billing made simple."));
        screen.click("Back to settings");
        assertTrue(screen.shows("Manage your business, catalog, receipts, and printer."));

        // The replay changes only the name, and the item step lists the saved catalog instead of
        // asking for a first item.
        screen.click("Review guided setup").click("Review setup").click("Set up my counter  →")
                .click("Continue  →").type("Business name", "Lotus Tea House").click("Continue  →")
                .click("Continue  →").click("Continue  →");
        assertTrue(screen.shows("Your saved items"));
        screen.click("Continue  →").click("Skip printer & finish  →");
        assertTrue(screen.shows("Lotus Tea House"));
        // Finishing keeps the existing catalog and stores the new name.
        AppStore store = new AppStore(screen.activity);
        assertEquals("Lotus Tea House", store.loadProfile().businessName);
        assertEquals("Masala Tea", store.loadCatalog("Cafe").get(0).name);
    }
}
