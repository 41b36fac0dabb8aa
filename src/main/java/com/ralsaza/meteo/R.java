package com.ralsaza.meteo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837515;
        public static int teal_700 = 2130837516;
        public static int white = 2130837519;
        public static int black = 2130837506;
        public static int splash_bg = 2130837514;
    }

    public static final class drawable {
        private drawable() {}
        public static int back = 2130968576;
    }

    public static final class style {
        private style() {}
        public static int Theme_MeteoInformer = 2131361802;
        public static int Theme_MeteoInformer_Splash = 2131361803;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
}
