package com.seltalia.pondy;

public final class R {
    private R() {}

    public static final class color {
        public static int ink = 0x7f040012;
        public static int muted = 0x7f040013;
        public static int page_bg = 0x7f040016;
        public static int card_bg = 0x7f040006;
        public static int soft_blue = 0x7f040017;
        public static int stroke = 0x7f040018;
        public static int teal = 0x7f040019;
        public static int teal_dark = 0x7f04001a;
        public static int teal_tint = 0x7f04001b;
        private color() {}
    }

    public static final class drawable {
        public static int budget_gradient = 0x7f060000;
        public static int card_surface = 0x7f060001;
        public static int icon_tile = 0x7f06001a;
        public static int teal_button = 0x7f060027;
        private drawable() {}
    }

    public static final class id {
        public static int appRoot = 0x7f070028;
        public static int bottomNavigation = 0x7f07002c;
        public static int contentContainer = 0x7f070033;
        public static int headerContainer = 0x7f070038;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f090000;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0002;
        public static int trip_name = 0x7f0b0022;
        public static int trip_code = 0x7f0b0021;
        public static int default_web_client_id = 0x7f0b0016;
        public static int gcm_defaultSenderId = 0x7f0b001a;
        public static int google_api_key = 0x7f0b001b;
        public static int google_app_id = 0x7f0b001c;
        public static int google_crash_reporting_api_key = 0x7f0b001d;
        public static int google_storage_bucket = 0x7f0b001e;
        public static int project_id = 0x7f0b001f;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        private style() {}
    }
}
