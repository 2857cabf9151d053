package com.evsatix.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 0x7f020000;
        public static int accent_text = 0x7f020001;
        public static int bg_bottom = 0x7f020004;
        public static int bg_top = 0x7f020005;
        public static int card = 0x7f020006;
        public static int chip = 0x7f020007;
        public static int on_accent = 0x7f02000b;
        public static int text = 0x7f02000e;
        public static int text_muted = 0x7f02000f;
        public static int track = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_screen = 0x7f040002;
        public static int bg_card = 0x7f040000;
        public static int bg_chip = 0x7f040001;
        public static int bg_sponsor = 0x7f040003;
        public static int btn_primary = 0x7f040004;
        public static int btn_secondary = 0x7f040005;
        public static int ic_play = 0x7f040008;
        public static int ic_pause = 0x7f040007;
        public static int ic_previous = 0x7f040009;
        public static int ic_next = 0x7f040006;
        public static int ic_refresh = 0x7f04000a;
        public static int ic_settings = 0x7f04000b;
        public static int logo_reversed = 0x7f04000c;
    }

    public static final class id {
        private id() {
        }

        public static int progress = 0x7f05003f;
        public static int elapsed = 0x7f05002c;
        public static int remaining = 0x7f050041;
        public static int play = 0x7f05003d;
        public static int previous = 0x7f05003e;
        public static int next = 0x7f050038;
        public static int refresh = 0x7f050040;
        public static int settings = 0x7f050045;
        public static int sponsor = 0x7f050046;
        public static int sponsorName = 0x7f050047;
        public static int status = 0x7f050048;
        public static int update = 0x7f05005c;
        public static int updateText = 0x7f05005d;
        public static int title = 0x7f05005b;
        public static int subtitle = 0x7f05004a;
        public static int logo = 0x7f050035;
        public static int report = 0x7f050042;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090000;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int automotive_app_desc = 0x7f0c0000;
    }
}
