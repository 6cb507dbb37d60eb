package com.bradefen.ane.multipickgallery;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int loading=0x7f020001;
        public static final int one_finger_swipe=0x7f020002;
    }
    public static final class id {
        public static final int btn_launch=0x7f060001;
        public static final int btn_permissions=0x7f060002;
        public static final int btn_test=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040002;
        public static final int hello=0x7f040000;
        public static final int test=0x7f040001;
    }
    public static final class style {
        public static final int Theme_MyTitleBar=0x7f050000;
    }
}
