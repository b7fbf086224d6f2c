package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Test
    public void firstRunSetupStoresTheProfileAndFirstItemAndOpensHome() {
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
        assertEquals("General", catalog.get(0).category);
    }
}
