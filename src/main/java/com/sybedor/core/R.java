package com.sybedor.core;

public final class R {
    private R() {
    }


    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131034165;
        public static int colorPrimary = 2131034166;
        public static int colorPrimaryDark = 2131034167;
    }


    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
    }


    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492867;
    }


    public static final class string {
        private string() {
        }

        public static int app_name = 2131689501;
    }


    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131755016;
    }


}
