package com.jalmera.gurumusic;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int gm_bg = 0x7f050046;
    }

    public static final class id {
        private id() {}
        public static int progressBar = 0x7f08008b;
        public static int webView = 0x7f0800d4;
        public static int swipeRefresh = 0x7f0800b2;
        public static int offlineLayout = 0x7f080083;
        public static int retryButton = 0x7f080090;

        // Native Ad Layout IDs
        public static int native_ad_view = 0x7f08007b;
        public static int ad_app_icon = 0x7f08003b;
        public static int ad_body = 0x7f08003c;
        public static int ad_call_to_action = 0x7f08003d;
        public static int ad_headline = 0x7f08003e;

        // Splash and banner containers
        public static int splashLayout = 0x7f0800aa;
        public static int adBannerContainer = 0x7f08003a;

    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int native_ad_banner = 0x7f0b0025;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int offline_title = 0x7f0e004f;
        public static int offline_subtitle = 0x7f0e004e;
        public static int retry = 0x7f0e0051;
        public static int gcm_defaultSenderId = 0x7f0e003b;
        public static int google_api_key = 0x7f0e003c;
        public static int google_app_id = 0x7f0e003d;
        public static int google_crash_reporting_api_key = 0x7f0e003e;
        public static int google_storage_bucket = 0x7f0e003f;
        public static int project_id = 0x7f0e0050;
    }

    public static final class style {
        private style() {}
        public static int Theme_GuruMusic = 0x7f0f010a;
    }
}
