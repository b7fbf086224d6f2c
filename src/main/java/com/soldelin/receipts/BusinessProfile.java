/*
 * Holds a business's identity and receipt settings, starting from fixed defaults, and converts
 * them to and from a JSON string. fromJson begins with a default profile and overlays each stored
 * key. It derives the icon from the business type and saved icon. When no billingMode is stored,
 * it asks BusinessFlow.modeForType for one from that type and icon. Malformed JSON gives a fresh
 * default profile, never a partly filled one. copy and toJson handle the same thirteen fields that
 * fromJson reads, so a new field must be added to all three.
 */
package com.soldelin.receipts;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class BusinessProfile {
    static final String DEFAULT_APP_NAME = "SoldeLin";

    /**
     * These defaults agree with the food/"Restaurant" fallback BusinessFlow uses for a null
     * profile.
     */
    String appName = DEFAULT_APP_NAME;
    String businessName = "";
    String businessType = "Restaurant";
    String businessIcon = "restaurant";
    String billingMode = BusinessFlow.FOOD;
    String subtitle = "";
    String phone = "";
    String address = "";
    String footer = "Thank you. Visit again.";
    String reviewUrl = "";
    boolean reviewQrEnabled = false;
    String paymentQrPayload = "";
    boolean paymentQrEnabled = false;

    /**
     * An inferred flour-mill icon overrides any saved icon in normalizedIconForType.
     */
    private static final String FLOUR_MILL_ICON = "flour_mill";

    static BusinessProfile defaults() {
        return new BusinessProfile();
    }

    static BusinessProfile fromJson(String json) {
        BusinessProfile profile = defaults();
        // Null, empty or whitespace-only input means nothing was saved, so the untouched defaults
        // are returned.
        if (json == null || json.trim().isEmpty()) {
            return profile;
        }
        try {
            JSONObject object = new JSONObject(json);
            profile.appName = object.optString("appName", DEFAULT_APP_NAME);
            profile.businessName = object.optString("businessName", profile.businessName);
            profile.businessType = object.optString("businessType", profile.businessType);
            // A missing icon reads as "", which normalizedIconForType treats as unset and replaces
            // with one inferred from the type.
            String savedIcon = object.optString("businessIcon", "");
            profile.businessIcon = normalizedIconForType(profile.businessType, savedIcon);
            // The icon must be resolved before this line, because the derived mode used when
            // billingMode is absent depends on it; a stored billingMode is taken as-is without
            // normalizing.
            profile.billingMode = object.optString(
                    "billingMode", BusinessFlow.modeForType(profile.businessType, profile.businessIcon)
            );
            profile.subtitle = object.optString("subtitle", profile.subtitle);
            profile.phone = object.optString("phone", "");
            profile.address = object.optString("address", profile.address);
            profile.footer = object.optString("footer", profile.footer);
            profile.reviewUrl = object.optString("reviewUrl", "");
            profile.reviewQrEnabled = object.optBoolean("reviewQrEnabled", false);
            profile.paymentQrPayload = object.optString("paymentQrPayload", "");
            profile.paymentQrEnabled = object.optBoolean("paymentQrEnabled", false);
            // These exact stored strings are treated as unset and cleared to empty.
            if ("Fresh billing".equals(profile.subtitle)) {
                profile.subtitle = "";
            }
            if ("Business address".equals(profile.address)) {
                profile.address = "";
            }
        } catch (JSONException ignored) {
            return defaults();
        }
        return profile;
    }

    /**
     * Field-by-field copy; all fields are Strings or booleans, so the copy can be changed without
     * affecting this profile.
     */
    BusinessProfile copy() {
        BusinessProfile copy = new BusinessProfile();
        copy.appName = appName;
        copy.businessName = businessName;
        copy.businessType = businessType;
        copy.businessIcon = businessIcon;
        copy.billingMode = billingMode;
        copy.subtitle = subtitle;
        copy.phone = phone;
        copy.address = address;
        copy.footer = footer;
        copy.reviewUrl = reviewUrl;
        copy.reviewQrEnabled = reviewQrEnabled;
        copy.paymentQrPayload = paymentQrPayload;
        copy.paymentQrEnabled = paymentQrEnabled;
        return copy;
    }

    String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("appName", appName);
            object.put("businessName", businessName);
            object.put("businessType", businessType);
            object.put("businessIcon", businessIcon);
            object.put("billingMode", billingMode);
            object.put("subtitle", subtitle);
            object.put("phone", phone);
            object.put("address", address);
            object.put("footer", footer);
            object.put("reviewUrl", reviewUrl);
            object.put("reviewQrEnabled", reviewQrEnabled);
            object.put("paymentQrPayload", paymentQrPayload);
            object.put("paymentQrEnabled", paymentQrEnabled);
        } catch (JSONException ignored) {
            // Should a put fail, "{}" is returned, which fromJson reads back as a default profile.
            return "{}";
        }
        return object.toString();
    }

    /**
     * Tries the keyword inference first. Otherwise it lower-cases the type, turns spaces into
     * underscores and looks for an exact known key, so "Food Truck" becomes "food_truck". Anything
     * unmatched, or null, becomes "home_business". The input is not trimmed here, so surrounding
     * spaces prevent a match.
     */
    private static String defaultIconForType(String type) {
        if (type == null) return "home_business";
        String inferred = inferredIconForType(type);
        if (!inferred.isEmpty()) return inferred;
        String value = type.toLowerCase(Locale.US).replace(' ', '_');
        if ("restaurant".equals(value)) return "restaurant";
        if ("cafe".equals(value)) return "cafe";
        if ("retail".equals(value)) return "retail";
        if ("grocery".equals(value)) return "grocery";
        if ("bakery".equals(value)) return "bakery";
        if ("salon".equals(value)) return "salon";
        if ("services".equals(value)) return "services";
        if ("pharmacy".equals(value)) return "pharmacy";
        if ("food_truck".equals(value)) return "food_truck";
        if ("boutique".equals(value)) return "boutique";
        if ("electronics".equals(value)) return "electronics";
        return "home_business";
    }

    /**
     * A flour-mill type always gets its icon. Otherwise a saved icon is kept unless it is blank,
     * "restaurant" or "home_business", and in those cases the type decides. Examples: type "Dental
     * care" with saved "restaurant" gives "dental"; type "Cafe" with saved "" infers nothing, so
     * defaultIconForType gives "cafe".
     */
    static String normalizedIconForType(String type, String savedIcon) {
        String inferred = inferredIconForType(type);
        if (FLOUR_MILL_ICON.equals(inferred)) return inferred;
        if (savedIcon == null || savedIcon.trim().isEmpty()
                || "restaurant".equals(savedIcon) || "home_business".equals(savedIcon)) {
            return inferred.isEmpty() ? defaultIconForType(type) : inferred;
        }
        return savedIcon;
    }

    /**
     * The first matching line wins, so order matters: "vet clinic" becomes pet_care before the
     * clinic line is reached, and "dental clinic" becomes dental. No match, or null, returns "".
     */
    static String inferredIconForType(String type) {
        if (type == null) return "";
        String value = type.trim().toLowerCase(Locale.US);
        if (containsAny(value, "flour mill", "atta chakki", "grain mill")) return FLOUR_MILL_ICON;
        if (containsAny(value, "hardware", "tool shop", "building supplies")) return "hardware";
        if (containsAny(value, "stationery", "stationary shop", "bookstore", "book shop")) return "stationery";
        if (containsAny(value, "pet shop", "pet care", "veterinary", "vet clinic")) return "pet_care";
        if (containsAny(value, "gym", "fitness", "yoga", "pilates")) return "fitness";
        if (containsAny(value, "dentist", "dental")) return "dental";
        if (containsAny(value, "clinic", "doctor", "medical centre", "medical center", "diagnostic lab")) return "clinic";
        if (containsAny(value, "auto repair", "car repair", "garage", "mechanic", "tyre shop", "tire shop")) return "auto_repair";
        if (containsAny(value, "flower shop", "florist", "floral")) return "flower_shop";
        if (containsAny(value, "jewellery", "jewelry", "goldsmith")) return "jewellery";
        if (containsAny(value, "laundry", "dry clean", "laundromat")) return "laundry";
        if (containsAny(value, "tailor", "tailoring", "alteration", "sewing studio")) return "tailoring";
        if (containsAny(value, "photography", "photo studio", "camera shop")) return "photography";
        if (containsAny(value, "school", "tuition", "tutor", "education", "coaching centre", "coaching center")) return "education";
        if (containsAny(value, "construction", "contractor", "builder")) return "construction";
        if (containsAny(value, "cosmetic", "makeup", "beauty store", "skincare")) return "beauty_cosmetics";
        return "";
    }

    /**
     * Same first-match substring test as BusinessFlow's helper; needles are lower case to match
     * the lowered value.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }
}
