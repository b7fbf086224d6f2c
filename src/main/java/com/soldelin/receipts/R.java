package com.soldelin.receipts;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_green = 2130837506;
        public static int brand_ink = 2130837507;
        public static int brand_yellow = 2130837508;
        public static int surface = 2130837513;

        private color() {
        }
    }

    public static final class drawable {
        public static int billing_customer = 2130968576;
        public static int billing_items = 2130968577;
        public static int billing_order_at_business = 2130968578;
        public static int billing_order_counter = 2130968579;
        public static int billing_order_delivery = 2130968580;
        public static int billing_order_dine_in = 2130968581;
        public static int billing_order_milestone = 2130968582;
        public static int billing_order_pickup = 2130968583;
        public static int billing_order_project = 2130968584;
        public static int billing_order_remote = 2130968585;
        public static int billing_order_retainer = 2130968586;
        public static int billing_order_salon = 2130968587;
        public static int billing_order_type = 2130968588;
        public static int billing_order_visit = 2130968589;
        public static int billing_payment = 2130968590;
        public static int billing_payment_card = 2130968591;
        public static int billing_payment_cash = 2130968592;
        public static int billing_payment_upi = 2130968593;
        public static int billing_project = 2130968594;
        public static int billing_review = 2130968595;
        public static int business_icon_auto_repair = 2130968596;
        public static int business_icon_bakery = 2130968597;
        public static int business_icon_beauty_cosmetics = 2130968598;
        public static int business_icon_boutique = 2130968599;
        public static int business_icon_cafe = 2130968600;
        public static int business_icon_clinic = 2130968601;
        public static int business_icon_construction = 2130968602;
        public static int business_icon_dental = 2130968603;
        public static int business_icon_education = 2130968604;
        public static int business_icon_electronics = 2130968605;
        public static int business_icon_fitness = 2130968606;
        public static int business_icon_flour_mill = 2130968607;
        public static int business_icon_flower_shop = 2130968608;
        public static int business_icon_food_truck = 2130968609;
        public static int business_icon_grocery = 2130968610;
        public static int business_icon_hardware = 2130968611;
        public static int business_icon_home_business = 2130968612;
        public static int business_icon_jewellery = 2130968613;
        public static int business_icon_laundry = 2130968614;
        public static int business_icon_pet_care = 2130968615;
        public static int business_icon_pharmacy = 2130968616;
        public static int business_icon_photography = 2130968617;
        public static int business_icon_restaurant = 2130968618;
        public static int business_icon_retail = 2130968619;
        public static int business_icon_salon = 2130968620;
        public static int business_icon_services = 2130968621;
        public static int business_icon_stationery = 2130968622;
        public static int business_icon_tailoring = 2130968623;
        public static int home_new_bill_hero = 2130968624;
        public static int ic_launcher = 2130968631;
        public static int ic_splash_mark = 2130968632;
        public static int onboarding_business_type = 2130968646;
        public static int onboarding_contact = 2130968647;
        public static int onboarding_counter_hero = 2130968648;
        public static int onboarding_counter_panorama_v2 = 2130968649;
        public static int onboarding_first_item = 2130968650;
        public static int onboarding_identity = 2130968651;
        public static int onboarding_printer = 2130968652;
        public static int onboarding_receipt_message = 2130968653;
        public static int receipt_qr_payment_illustration = 2130968654;
        public static int receipt_qr_review_illustration = 2130968655;
        public static int ui_icon_add = 2130968656;
        public static int ui_icon_back = 2130968657;
        public static int ui_icon_catalog = 2130968658;
        public static int ui_icon_close = 2130968659;
        public static int ui_icon_edit = 2130968660;
        public static int ui_icon_guide = 2130968661;
        public static int ui_icon_history = 2130968662;
        public static int ui_icon_printer = 2130968663;
        public static int ui_icon_qr = 2130968664;
        public static int ui_icon_search = 2130968665;
        public static int ui_icon_settings = 2130968666;
        public static int ui_icon_share = 2130968667;
        public static int ui_icon_success = 2130968668;
        public static int ui_icon_summary = 2130968669;
        public static int ui_icon_tip = 2130968670;
        public static int ui_icon_tools = 2130968671;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230721;
        public static int delete = 2131230729;
        public static int enable_payment_qr = 2131230730;
        public static int enable_review_qr = 2131230731;
        public static int reading_qr_image = 2131230732;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131296256;
        public static int AppTheme_Base = 2131296257;

        private style() {
        }
    }

    public static final class xml {
        public static int share_file_paths = 2131427328;

        private xml() {
        }
    }
}
