package com.pelverix.garuda;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 0x7f020002;
        public static int surface = 0x7f020011;
        public static int ic_launcher_background = 0x7f02000e;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_garuda = 0x7f040016;
        public static int ic_launcher_foreground = 0x7f040015;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int channel_ring = 0x7f0a0005;
        public static int channel_normal = 0x7f0a0001;
        public static int channel_quiet = 0x7f0a0003;
        public static int fallback_title = 0x7f0a001a;
        public static int fallback_body = 0x7f0a0019;
        public static int no_app = 0x7f0a0021;
        public static int no_connection = 0x7f0a0022;
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a001c;
        public static int channel_ring_description = 0x7f0a0006;
        public static int channel_normal_description = 0x7f0a0002;
        public static int channel_quiet_description = 0x7f0a0004;
        public static int project_id = 0x7f0a0023;
        public static int google_storage_bucket = 0x7f0a0020;
        public static int google_api_key = 0x7f0a001d;
        public static int google_app_id = 0x7f0a001e;
        public static int google_crash_reporting_api_key = 0x7f0a001f;
        private string() {}
    }

    public static final class style {
        public static int Theme_Garuda = 0x7f0b0005;
        private style() {}
    }

    public static final class raw {
        public static int keep = 0x7f090002;
        public static int garuda_horn = 0x7f090001;
        private raw() {}
    }
}
