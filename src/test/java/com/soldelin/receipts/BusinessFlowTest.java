/*
 * Unit tests for how a business type and a stored mode pick one of four billing modes. They also
 * cover the labels, nouns and payment options each mode brings.
 */
package com.soldelin.receipts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BusinessFlowTest {
    @Test
    public void modeForTypeChecksFoodThenAppointmentThenProjectKeywordsBeforeTheIcon() {
        // Words in the type outrank the icon. A catering type with a salon icon still bills as
        // food, and a design agency with a cafe icon bills as project.
        assertEquals("food", BusinessFlow.modeForType("Catering Studio", "salon"));
        assertEquals("appointment", BusinessFlow.modeForType("Therapy Studio", "services"));
        assertEquals("project", BusinessFlow.modeForType("Design Agency", "cafe"));
        // Matching trims the type, ignores case and works with no icon.
        assertEquals("appointment", BusinessFlow.modeForType(" SALON ", null));
        // A type with no keyword falls back to the icon. With neither a keyword nor an icon, the
        // mode is retail.
        assertEquals("project", BusinessFlow.modeForType("Gift Corner", "electronics"));
        assertEquals("appointment", BusinessFlow.modeForType("Gift Corner", "salon"));
        assertEquals("food", BusinessFlow.modeForType("Gift Corner", "food_truck"));
        assertEquals("retail", BusinessFlow.modeForType("Gift Corner", "retail"));
        assertEquals("retail", BusinessFlow.modeForType(null, null));
    }

    @Test
    public void normalizedModeKeepsOnlyTheFourExactModes() {
        // Only the exact lowercase names are kept. A capitalised "Food", or null, becomes retail.
        assertEquals("project", BusinessFlow.normalizedMode("project"));
        assertEquals("retail", BusinessFlow.normalizedMode("Food"));
        assertEquals("retail", BusinessFlow.normalizedMode(null));
    }

    /**
     * Builds a profile with only the type and the stored mode set, so each case shows what those
     * two fields decide.
     */
    private static BusinessFlow flow(String type, String mode) {
        BusinessProfile profile = new BusinessProfile();
        profile.businessType = type;
        profile.billingMode = mode;
        return BusinessFlow.forProfile(profile);
    }

    @Test
    public void forProfileGivesEachModeItsOptionsAndDefaultPayment() {
        // A null profile is treated as a restaurant: food mode, Cash by default and no required
        // customer.
        BusinessFlow restaurant = BusinessFlow.forProfile(null);
        assertEquals("food", restaurant.mode);
        assertArrayEquals(new String[] {"Dine-in", "Takeaway", "Delivery"}, restaurant.stepOneOptions);
        assertEquals("Cash", restaurant.defaultPayment);
        assertFalse(restaurant.partyRequired);
        // Within food mode, the step-one labels still vary by type.
        assertArrayEquals(new String[] {"Walk-up", "Pickup", "Delivery"}, flow("Food Truck", "food").stepOneOptions);
        assertArrayEquals(new String[] {"Counter", "Pickup", "Delivery"}, flow("Bakery", "food").stepOneOptions);

        assertArrayEquals(new String[] {"At salon", "Home visit", "Remote"}, flow("Salon", "appointment").stepOneOptions);
        // A clinic gets generic appointment labels and, unlike the restaurant, requires the
        // customer.
        BusinessFlow clinic = flow("Clinic", "appointment");
        assertArrayEquals(new String[] {"At business", "Client visit", "Remote"}, clinic.stepOneOptions);
        assertTrue(clinic.partyRequired);

        // Project mode renames the bill and the customer, and swaps payment methods for terms,
        // defaulting to due now.
        BusinessFlow project = flow("Agency", "project");
        assertEquals("invoice", project.documentNoun);
        assertEquals("client", project.partyNoun);
        assertArrayEquals(new String[] {"Project", "Milestone", "Retainer"}, project.stepOneOptions);
        assertArrayEquals(new String[] {"Due now", "Net 15", "Net 30"}, project.paymentOptions);
        assertEquals("Due now", project.defaultPayment);

        // An unknown stored mode becomes retail rather than being re-derived from the cafe type,
        // and retail sells products.
        BusinessFlow retail = flow("Cafe", "unknown");
        assertEquals("retail", retail.mode);
        assertArrayEquals(new String[] {"Counter", "Pickup", "Delivery"}, retail.stepOneOptions);
        assertEquals("product", retail.itemSingular);
    }
}
