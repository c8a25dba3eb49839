package com.ralrerel.demo;

public final class R {
    private R() {}

    public static final class layout {
        public static int widget_daily_listening = 0x7f090013;

        private layout() {}
    }

    public static final class id {
        public static int widget_root = 0x7f070093;
        public static int widget_title = 0x7f070094;
        public static int widget_progress = 0x7f070092;
        public static int widget_checkin = 0x7f070091;

        private id() {}
    }

    public static final class drawable {
        public static int widget_background = 0x7f050065;
        public static int ic_launcher = 0x7f050057;

        private drawable() {}
    }

    public static final class string {
        public static int widget_header = 0x7f0b003f;
        public static int widget_description = 0x7f0b003e;
        public static int app_name = 0x7f0b0001;

        private string() {}
    }

    public static final class xml {
        public static int demo_listening_widget_info = 0x7f0e0000;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;

        private style() {}
    }
}
