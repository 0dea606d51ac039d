package com.garvavo.ultrasound;

public final class R {
    private R() {
    }

    public static final class array {
        public static int bundled_libs = 0x7f030000;
        public static int load_local_libs = 0x7f030001;
        public static int qt_libs = 0x7f030002;

        private array() {
        }
    }

    public static final class drawable {
        public static int icon = 0x7f080058;
        public static int logo = 0x7f080059;
        public static int splash_bg = 0x7f080067;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnOk = 0x7f090053;
        public static int container = 0x7f090061;
        public static int txtInfo = 0x7f09011a;
        public static int txtInfoTitle = 0x7f09011b;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_self_test = 0x7f0c001c;

        private layout() {
        }
    }

    public static final class string {
        public static int android_ver = 0x7f0d001b;
        public static int app_name = 0x7f0d001c;
        public static int bundle_local_qt_libs = 0x7f0d001d;
        public static int fail = 0x7f0d0020;
        public static int fatal_error_msg = 0x7f0d0021;
        public static int hide_next_time = 0x7f0d0022;
        public static int inches = 0x7f0d0023;
        public static int ok = 0x7f0d0025;
        public static int otg_not_enable = 0x7f0d0026;
        public static int ram_size = 0x7f0d0028;
        public static int screen_res = 0x7f0d0029;
        public static int screen_size = 0x7f0d002a;
        public static int selftest_info = 0x7f0d002c;
        public static int storage_size = 0x7f0d002e;
        public static int success = 0x7f0d002f;
        public static int system_libs_prefix = 0x7f0d0031;
        public static int title_activity_self_test = 0x7f0d0032;
        public static int use_local_qt_libs = 0x7f0d0033;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AppCompat_Translucent = 0x7f0e012a;
        public static int apptheme = 0x7f0e0180;

        private style() {
        }
    }

    public static final class xml {
        public static int device_filter = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int qtprovider_paths = 0x7f100002;

        private xml() {
        }
    }
}
