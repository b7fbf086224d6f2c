/*
 * Picks one of four billing modes (food, appointment, project, retail) for a business profile and
 * builds a set of final fields holding the wording for the first order step, the payment step, the
 * customer or client step, the item step and the receipt labels in that mode. forProfile is the
 * entry point. It normalizes the profile's saved mode and hands it to one of four private
 * factories, and two of those tailor the first-step options to an exact business type. modeForType
 * derives a mode from free-text type and icon key when none is saved. modeTitle and
 * modeDescription supply display text per mode. An unknown mode falls back to retail, while a null
 * profile falls back to food.
 */
package com.soldelin.receipts;

import java.util.Locale;

final class BusinessFlow {
    /**
     * These strings are written into saved profiles as billingMode and compared with equals, so
     * changing a value would stop previously stored modes from matching.
     */
    static final String RETAIL = "retail";
    static final String FOOD = "food";
    static final String APPOINTMENT = "appointment";
    static final String PROJECT = "project";

    final String mode;
    final String documentNoun;
    final String transactionNoun;
    final String partyNoun;
    final String stepOneEyebrow;
    final String stepOneTitle;
    final String stepOneDescription;
    final String stepOneLabel;
    /**
     * Choices offered on the first step, kept by reference as the factory built them; each factory
     * call builds a fresh array.
     */
    final String[] stepOneOptions;
    final String paymentTitle;
    final String paymentDescription;
    final String paymentLabel;
    final String[] paymentOptions;
    /**
     * Each factory sets this to the first entry of paymentOptions ("Cash", or "Due now" for
     * projects).
     */
    final String defaultPayment;
    final String partyTitle;
    final String partyDescription;
    /**
     * True for appointment and project flows, false for food and retail, where naming the customer
     * is optional.
     */
    final boolean partyRequired;
    final String partyNameHint;
    final String partyContactHint;
    final String itemSingular;
    final String itemPlural;
    final String itemStepTitle;
    final String itemStepDescription;
    final String noteHint;
    final String receiptTypeLabel;
    final String receiptPaymentLabel;
    final String receiptPartyLabel;
    final String receiptContactLabel;

    /**
     * Only the four private factories call this, passing arguments positionally in field order;
     * since nearly all parameters are Strings, swapping two of them still compiles, so match each
     * factory call against this list when editing.
     */
    private BusinessFlow(
            String mode,
            String documentNoun,
            String transactionNoun,
            String partyNoun,
            String stepOneEyebrow,
            String stepOneTitle,
            String stepOneDescription,
            String stepOneLabel,
            String[] stepOneOptions,
            String paymentTitle,
            String paymentDescription,
            String paymentLabel,
            String[] paymentOptions,
            String defaultPayment,
            String partyTitle,
            String partyDescription,
            boolean partyRequired,
            String partyNameHint,
            String partyContactHint,
            String itemSingular,
            String itemPlural,
            String itemStepTitle,
            String itemStepDescription,
            String noteHint,
            String receiptTypeLabel,
            String receiptPaymentLabel,
            String receiptPartyLabel,
            String receiptContactLabel
    ) {
        this.mode = mode;
        this.documentNoun = documentNoun;
        this.transactionNoun = transactionNoun;
        this.partyNoun = partyNoun;
        this.stepOneEyebrow = stepOneEyebrow;
        this.stepOneTitle = stepOneTitle;
        this.stepOneDescription = stepOneDescription;
        this.stepOneLabel = stepOneLabel;
        this.stepOneOptions = stepOneOptions;
        this.paymentTitle = paymentTitle;
        this.paymentDescription = paymentDescription;
        this.paymentLabel = paymentLabel;
        this.paymentOptions = paymentOptions;
        this.defaultPayment = defaultPayment;
        this.partyTitle = partyTitle;
        this.partyDescription = partyDescription;
        this.partyRequired = partyRequired;
        this.partyNameHint = partyNameHint;
        this.partyContactHint = partyContactHint;
        this.itemSingular = itemSingular;
        this.itemPlural = itemPlural;
        this.itemStepTitle = itemStepTitle;
        this.itemStepDescription = itemStepDescription;
        this.noteHint = noteHint;
        this.receiptTypeLabel = receiptTypeLabel;
        this.receiptPaymentLabel = receiptPaymentLabel;
        this.receiptPartyLabel = receiptPartyLabel;
        this.receiptContactLabel = receiptContactLabel;
    }

    static BusinessFlow forProfile(BusinessProfile profile) {
        // A null profile gets food and "Restaurant", the same values a default BusinessProfile
        // starts with. A saved mode outside the four constants becomes retail through
        // normalizedMode.
        String mode = profile == null ? FOOD : normalizedMode(profile.billingMode);
        String type = profile == null ? "Restaurant" : profile.businessType;
        // Each known mode returns from its own branch; anything left, which after normalizing can
        // only be retail, reaches the final return.
        if (FOOD.equals(mode)) {
            return food(type);
        }
        if (APPOINTMENT.equals(mode)) {
            return appointment(type);
        }
        if (PROJECT.equals(mode)) {
            return project();
        }
        return retail();
    }

    // The typed business description is checked first; the icon key is only a fallback.
    static String modeForType(String type, String icon) {
        // A null type becomes "", which no text check matches, so only the icon can decide. The
        // first matching group wins: "Spa cafe" hits the food group before the appointment group,
        // and "Design salon" is appointment before "design" is seen. Matching is by substring, so
        // "accountant" hits "account" and gives project.
        String value = type == null ? "" : type.trim().toLowerCase(Locale.US);
        if (value.equals("restaurant")
                || value.equals("cafe")
                || value.equals("bakery")
                || value.equals("food truck")
                || containsAny(value, "restaurant", "cafe", "coffee", "bakery", "food", "catering")) {
            return FOOD;
        }
        if (value.equals("salon")
                || containsAny(value, "salon", "spa", "clinic", "therapy", "trainer", "tutor", "appointment")) {
            return APPOINTMENT;
        }
        // Project also catches the "services" and "electronics" icons here, ahead of the salon and
        // food icon checks below, so those two icons beat any later icon rule but not food or
        // appointment text.
        if (value.equals("services")
                || containsAny(value, "software", "agency", "consult", "account", "legal", "design",
                "marketing", "developer", "freelance", "repair", "studio", "professional")
                || "services".equals(icon)
                || "electronics".equals(icon)) {
            return PROJECT;
        }
        if ("salon".equals(icon)) {
            return APPOINTMENT;
        }
        // Icon keys use underscores ("food_truck") whereas the typed text above uses a space
        // ("food truck").
        if ("restaurant".equals(icon)
                || "cafe".equals(icon)
                || "bakery".equals(icon)
                || "food_truck".equals(icon)) {
            return FOOD;
        }
        return RETAIL;
    }

    /**
     * The comparison is exact and case-sensitive: null, "", or "Food" all come back as retail.
     */
    static String normalizedMode(String mode) {
        if (FOOD.equals(mode) || RETAIL.equals(mode) || APPOINTMENT.equals(mode) || PROJECT.equals(mode)) {
            return mode;
        }
        return RETAIL;
    }

    /**
     * Accepts unnormalized input; null or any unknown string gets the retail wording, the same as
     * the fallback in normalizedMode.
     */
    static String modeTitle(String mode) {
        if (FOOD.equals(mode)) return "Food & counter orders";
        if (APPOINTMENT.equals(mode)) return "Appointments & visits";
        if (PROJECT.equals(mode)) return "Projects & professional work";
        return "Products & retail sales";
    }

    static String modeDescription(String mode) {
        if (FOOD.equals(mode)) return "Menu items, service style and quick payments";
        if (APPOINTMENT.equals(mode)) return "Named customers, services and visit location";
        if (PROJECT.equals(mode)) return "Clients, milestones, retainers and payment terms";
        return "Products, pickup, delivery and counter sales";
    }

    /**
     * Options are chosen by exact, case-sensitive type: "Food Truck" gives
     * Walk-up/Pickup/Delivery, "Bakery" gives Counter/Pickup/Delivery, and anything else,
     * including null, gives Dine-in/Takeaway/Delivery.
     */
    private static BusinessFlow food(String type) {
        String[] options = "Food Truck".equals(type)
                ? new String[]{"Walk-up", "Pickup", "Delivery"}
                : "Bakery".equals(type)
                    ? new String[]{"Counter", "Pickup", "Delivery"}
                    : new String[]{"Dine-in", "Takeaway", "Delivery"};
        return new BusinessFlow(FOOD, "bill", "order", "customer",
                "STEP 1 · SERVICE", "How is this order served?", "Choose the service style for this order.",
                "Service style", options,
                "How are they paying?", "This payment is included in today’s sales summary.",
                "Payment method", new String[]{"Cash", "UPI", "Card"}, "Cash",
                "Who is this order for?", "Optional for quick sales; useful for pickup, delivery and repeat customers.",
                false, "Customer name", "Customer phone", "item", "menu items",
                "Add the ordered items", "Choose from your menu or quickly add something new.",
                "Kitchen note or bill note", "Service", "Payment", "Customer", "Phone");
    }

    private static BusinessFlow retail() {
        return new BusinessFlow(RETAIL, "bill", "sale", "customer",
                "STEP 1 · FULFILMENT", "How will they receive their purchase?",
                "Choose how this sale is fulfilled.", "Fulfilment", new String[]{"Counter", "Pickup", "Delivery"},
                "How are they paying?", "This payment is included in today’s sales summary.",
                "Payment method", new String[]{"Cash", "UPI", "Card"}, "Cash",
                "Who is this sale for?", "Optional for counter sales; useful for delivery, warranty and repeat customers.",
                false, "Customer name", "Customer phone", "product", "products",
                "Add the products", "Choose sold products or quickly add an unlisted product.",
                "Delivery, warranty or bill note", "Fulfilment", "Payment", "Customer", "Phone");
    }

    /**
     * Only the exact type "Salon" gets salon-specific locations; every other type, null included,
     * gets the generic business/client-visit pair.
     */
    private static BusinessFlow appointment(String type) {
        String[] options = "Salon".equals(type)
                ? new String[]{"At salon", "Home visit", "Remote"}
                : new String[]{"At business", "Client visit", "Remote"};
        return new BusinessFlow(APPOINTMENT, "bill", "appointment", "customer",
                "STEP 1 · VISIT", "Where will the service happen?",
                "Choose the location for this appointment or service.", "Service location", options,
                "How are they paying?", "Save the payment method with this appointment.",
                "Payment method", new String[]{"Cash", "UPI", "Card"}, "Cash",
                "Who is the appointment for?", "A customer name is required so this service can be identified later.",
                true, "Customer name", "Phone or contact", "service", "services",
                "Add the services", "Choose the services provided or add a custom service.",
                "Appointment or service note", "Visit", "Payment", "Customer", "Contact");
    }

    /**
     * The only flow whose document is an "invoice" and whose payment step lists terms rather than
     * methods, which is why its receipt payment label is "Terms".
     */
    private static BusinessFlow project() {
        return new BusinessFlow(PROJECT, "invoice", "project", "client",
                "STEP 1 · ENGAGEMENT", "What are you billing for?",
                "Choose how this client work is billed.", "Engagement", new String[]{"Project", "Milestone", "Retainer"},
                "What are the payment terms?", "These terms will appear on the client invoice.",
                "Payment terms", new String[]{"Due now", "Net 15", "Net 30"}, "Due now",
                "Who is this invoice for?", "A client name is required for professional invoices.",
                true, "Client or company name", "Client email or phone", "service", "services or milestones",
                "Add services or milestones", "Choose saved services or add a project line for this invoice.",
                "Scope, period, PO or invoice note", "Engagement", "Terms", "Client", "Contact");
    }

    /**
     * Stops at the first needle found; with no needles it returns false. Callers pass a trimmed,
     * lower-cased non-null value, and the needles are lower case, so the test is effectively
     * case-insensitive.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
