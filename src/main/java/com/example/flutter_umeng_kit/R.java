package com.example.flutter_umeng_kit;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099713;
        public static int white = 2131100441;

        private color() {
        }
    }

    public static final class id {
        public static int tv = 2131298791;

        private id() {
        }
    }

    public static final class layout {
        public static int mfr_message_layout = 2131493315;

        private layout() {
        }
    }
}
