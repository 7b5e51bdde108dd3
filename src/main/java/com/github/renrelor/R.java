package com.github.renrelor;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131099743;
        public static int colorPrimary = 2131099744;
        public static int colorPrimaryDark = 2131099745;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165266;
        public static int activity_vertical_margin = 2131165267;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_pause = 2131231148;
        public static int ic_play_arrow = 2131231149;
        public static int ic_skip_next_off = 2131231152;
        public static int ic_skip_next_on = 2131231153;
        public static int ic_skip_prev_off = 2131231154;
        public static int ic_skip_prev_on = 2131231155;

        private drawable() {
        }
    }

    public static final class id {
        public static int button = 2131296668;
        public static int progress = 2131298156;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492896;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623961;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820630;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886089;

        private style() {
        }
    }
}
