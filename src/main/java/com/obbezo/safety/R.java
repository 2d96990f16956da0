package com.obbezo.safety;

public final class R {
    private R() {}
    public static final class string { public static int app_name = 0x7f0b0001; private string() {} }
    public static final class style { public static int AppTheme = 0x7f0c0000; private style() {} }
    public static final class color {
        public static int zxing_viewfinder_laser = 0x7f030010;
        public static int zxing_viewfinder_mask = 0x7f030011;
        public static int zxing_possible_result_points = 0x7f03000c;
        public static int splash_green = 0x7f030007;
        public static int ic_launcher_background = 0x7f030004;
        private color() {}
    }
    public static final class drawable {
        public static int splash_emblem = 0x7f050015;
        public static int ic_launcher_foreground = 0x7f050006;
        public static int qr_btn = 0x7f050014;
        private drawable() {}
    }
    public static final class mipmap { public static int ic_launcher = 0x7f090000; public static int ic_launcher_round = 0x7f090002; public static int ic_launcher_foreground = 0x7f090001; private mipmap() {} }
    public static final class layout { public static int activity_qr = 0x7f080000; private layout() {} }
    public static final class id { public static int qrView = 0x7f06003b; public static int qrClose = 0x7f06003a; private id() {} }
    public static final class xml { public static int file_paths = 0x7f0e0000; private xml() {} }
}
