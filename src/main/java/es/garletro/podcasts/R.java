package es.garletro.podcasts;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f060058;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0f0005;

        public static int AppTheme_NoActionBar = 0x7f0f0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;

        public static int custom_url_scheme = 0x7f0e0063;

        public static int package_name = 0x7f0e00ae;

        public static int title_activity_main = 0x7f0e00b1;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0800d2;

        public static int ic_launcher_foreground = 0x7f0800d3;

        public static int splash = 0x7f080207;

    }

    public static final class xml {
        private xml() {
        }

        public static int automotive_app_desc = 0x7f110000;

        public static int config = 0x7f110001;

        public static int file_paths = 0x7f110002;
    }
}
