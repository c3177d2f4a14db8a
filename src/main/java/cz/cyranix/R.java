package cz.cyranix;

public final class R {
    private R() {}                           // Třída není určena k vytváření instancí.

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001d;
        public static int a11y_desc = 0x7f0e0000;
    }

    public static final class mipmap {
        private mipmap() {}                 // Třída je pouze jmenný prostor

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int ic_bg = 0x7f05003f;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f07004f;
        public static int ic_notify = 0x7f07006f;
        public static int ic_fg = 0x7f07006d;
        public static int ic_logo = 0x7f07006e;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service = 0x7f110000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f0005;
        public static int FullScreen = 0x7f0f00a2;
    }
}
