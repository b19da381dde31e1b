package com.oblatra.littleinferno;

public final class R {
    private R() {
        /* Prevent instance */
    }

    public static final class color {
        private color() {
            /* Prevent instance */
        }

        public static int ic_launcher_background = 2130837515;
    }

    public static final class layout {
        private layout() {
            /* Prevent instance */
        }

        public static int main = 2131165185;
    }

    public static final class mipmap {
        private mipmap() {
            /* Prevent instance */
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {
            /* Prevent instance */
        }

        public static int app_main = 2131361792;
        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {
            /* Prevent instance */
        }

        public static int AppTheme = 2131427328;
    }

    public static final class xml {
        private xml() {
            /* Prevent instance */
        }

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558402;
    }
}
