/*
 * Tests how a stored profile is read back. It covers defaults for unusable text, fields derived
 * from the type, icon correction, and a full JSON round trip.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BusinessProfileTest {
    @Test
    public void fromJsonFallsBackToDefaultsAndFillsGaps() {
        // Null, blank and truncated JSON all give the default restaurant profile with an empty
        // name.
        for (String unusable : new String[] {null, "  ", "{\"businessName\": \"Lotus\", oops"}) {
            BusinessProfile profile = BusinessProfile.fromJson(unusable);
            assertEquals("", profile.businessName);
            assertEquals("Restaurant", profile.businessType);
            assertEquals("food", profile.billingMode);
        }
        // Only the name, type, subtitle and address are given. The icon and mode come from the
        // dental type, the given subtitle and address come back empty, and the missing footer gets
        // its default.
        BusinessProfile partial = BusinessProfile.fromJson("{\"businessName\": \"Smile Care\","
                + " \"businessType\": \"Dental clinic\", \"subtitle\": \"Fresh billing\","
                + " \"address\": \"Business address\"}");
        assertEquals("Smile Care", partial.businessName);
        assertEquals("dental", partial.businessIcon);
        assertEquals("appointment", partial.billingMode);
        assertEquals("", partial.subtitle);
        assertEquals("", partial.address);
        assertEquals("Thank you. Visit again.", partial.footer);
        // A stored mode wins over the one the type suggests.
        assertEquals("project",
                BusinessProfile.fromJson("{\"businessType\": \"Dental clinic\", \"billingMode\": \"project\"}").billingMode);
    }

    @Test
    public void normalizedIconForTypeOverridesFlourMillsAndRederivesUnchosenIcons() {
        // A flour mill type replaces even a chosen bakery icon.
        assertEquals("flour_mill", BusinessProfile.normalizedIconForType("Atta Chakki", "bakery"));
        // Restaurant, blank, home business and null icons count as unchosen and are re-derived
        // from the type. When the type matches nothing, the result is home business.
        assertEquals("hardware", BusinessProfile.normalizedIconForType("Hardware store", "restaurant"));
        assertEquals("hardware", BusinessProfile.normalizedIconForType("Hardware store", " "));
        assertEquals("food_truck", BusinessProfile.normalizedIconForType("Food Truck", "home_business"));
        assertEquals("home_business", BusinessProfile.normalizedIconForType("Gift Corner", null));
        // A specific chosen icon is kept even when the type points elsewhere.
        assertEquals("bakery", BusinessProfile.normalizedIconForType("Hardware store", "bakery"));
    }

    @Test
    public void toJsonAndFromJsonRoundTrip() {
        // Every field is set to a non-default value, so comparing the two JSON strings checks that
        // each one survives.
        BusinessProfile profile = new BusinessProfile();
        profile.businessName = "Clay Works";
        profile.businessType = "Pottery Workshop";
        profile.businessIcon = "hardware";
        profile.billingMode = "project";
        profile.subtitle = "Hand made";
        profile.phone = "98450 12345";
        profile.address = "12 Market Road";
        profile.footer = "Come back soon";
        profile.reviewUrl = "https://example.org/review";
        profile.reviewQrEnabled = true;
        profile.paymentQrPayload = "upi://pay?pa=clay@bank";
        profile.paymentQrEnabled = true;
        BusinessProfile copy = BusinessProfile.fromJson(profile.toJson());
        assertEquals(profile.toJson(), copy.toJson());
        assertTrue(copy.paymentQrEnabled);
    }
}
