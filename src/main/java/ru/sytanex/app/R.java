package ru.sytanex.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_splash = 0x7f0b001e;
        public static int activity_main = 0x7f0b001d;
        public static int activity_login = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int title = 0x7f0801b3;
        public static int subtitle = 0x7f080193;
        public static int error = 0x7f0800a1;
        public static int retry = 0x7f08014f;
        public static int progress = 0x7f080147;
        public static int web = 0x7f0801d2;
        public static int offline = 0x7f080125;
        public static int refresh = 0x7f08014d;
        public static int stepPhone = 0x7f08018e;
        public static int stepCode = 0x7f08018d;
        public static int phone = 0x7f080142;
        public static int changePhone = 0x7f080061;
        public static int code = 0x7f08006b;
        public static int consent = 0x7f08006f;
        public static int consentText = 0x7f080070;
        public static int smsBtn = 0x7f080176;
        public static int verify = 0x7f0801ca;
        public static int send = 0x7f08016e;
        public static int chat = 0x7f080062;
        public static int bottom = 0x7f080056;
        public static int splashLogo = 0x7f08017d;
        private id() {}
    }

    public static final class drawable {
        public static int bg_button = 0x7f070079;
        public static int bg_input = 0x7f07007a;
        public static int cb_selector = 0x7f070084;
        public static int cb_off = 0x7f070082;
        public static int cb_on = 0x7f070083;
        public static int ic_nav_home = 0x7f07009d;
        public static int ic_nav_services = 0x7f0700a0;
        public static int ic_nav_orders = 0x7f07009e;
        public static int ic_nav_chat = 0x7f07009c;
        public static int ic_nav_bell = 0x7f07009b;
        public static int ic_nav_profile = 0x7f07009f;
        public static int logo = 0x7f0700a3;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int retry = 0x7f0f00a1;
        public static int no_network = 0x7f0f009b;
        public static int update_required = 0x7f0f00a9;
        private string() {}
    }

    public static final class color {
        public static int sytanex_green = 0x7f05002f;
        public static int sytanex_green_dark = 0x7f050030;
        public static int icon_bg = 0x7f050061;
        public static int nav_item = 0x7f0504a0;
        private color() {}
    }

    public static final class style {
        public static int Theme_SytaNex = 0x7f100223;
        public static int Theme_SytaNex_Splash = 0x7f100224;
        public static int NavLabel = 0x7f100136;
        public static int NavNoIndicator = 0x7f100137;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        private xml() {}
    }
}
