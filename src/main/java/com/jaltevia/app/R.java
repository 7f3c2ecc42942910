package com.jaltevia.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int althea_bg = 2131034138;
        public static int ic_launcher_background = 2131034165;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165285;
        public static int ic_launcher_monochrome = 2131165286;
        public static int ic_stat_althea = 2131165287;
        public static int launch_background = 2131165288;
        public static int splash_empty = 2131165303;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131755008;
    }
}
