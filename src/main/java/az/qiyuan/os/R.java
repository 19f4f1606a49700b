package az.qiyuan.os;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
        public static final int qo_accent = 0x7f010001;
        public static final int qo_accent_fill = 0x7f010002;
        public static final int qo_accent_pressed = 0x7f010003;
        public static final int qo_accent_text = 0x7f010004;
        public static final int qo_accent_tint = 0x7f010005;
        public static final int qo_bg = 0x7f010006;
        public static final int qo_danger = 0x7f010007;
        public static final int qo_danger_text = 0x7f010008;
        public static final int qo_danger_tint = 0x7f010009;
        public static final int qo_focus_ring = 0x7f01000a;
        public static final int qo_line = 0x7f01000b;
        public static final int qo_on_selected_pill = 0x7f01000c;
        public static final int qo_on_warning = 0x7f01000d;
        public static final int qo_scrim = 0x7f01000e;
        public static final int qo_selected_pill = 0x7f01000f;
        public static final int qo_success = 0x7f010010;
        public static final int qo_success_text = 0x7f010011;
        public static final int qo_success_tint = 0x7f010012;
        public static final int qo_surface1 = 0x7f010013;
        public static final int qo_surface2 = 0x7f010014;
        public static final int qo_surface3 = 0x7f010015;
        public static final int qo_text = 0x7f010016;
        public static final int qo_text2 = 0x7f010017;
        public static final int qo_text3 = 0x7f010018;
        public static final int qo_toggle_knob_off = 0x7f010019;
        public static final int qo_toggle_knob_on = 0x7f01001a;
        public static final int qo_warning = 0x7f01001b;
        public static final int qo_warning_text = 0x7f01001c;
        public static final int qo_warning_tint = 0x7f01001d;

        private color() {
        }
    }

    public static final class drawable {
        public static final int car_a06 = 0x7f020000;
        public static final int car_q07 = 0x7f020001;
        public static final int flag_az = 0x7f020002;
        public static final int flag_gb = 0x7f020003;
        public static final int flag_ru = 0x7f020004;
        public static final int flag_tr = 0x7f020005;
        public static final int ic_launcher_foreground = 0x7f020006;
        public static final int ic_launcher_monochrome = 0x7f020007;
        public static final int ic_qo_add = 0x7f020008;
        public static final int ic_qo_apps = 0x7f020009;
        public static final int ic_qo_back = 0x7f02000a;
        public static final int ic_qo_car = 0x7f02000b;
        public static final int ic_qo_check = 0x7f02000c;
        public static final int ic_qo_close = 0x7f02000d;
        public static final int ic_qo_delete = 0x7f02000e;
        public static final int ic_qo_developer = 0x7f02000f;
        public static final int ic_qo_display = 0x7f020010;
        public static final int ic_qo_expand = 0x7f020011;
        public static final int ic_qo_forward = 0x7f020012;
        public static final int ic_qo_gesture_back = 0x7f020013;
        public static final int ic_qo_gesture_home = 0x7f020014;
        public static final int ic_qo_gesture_recents = 0x7f020015;
        public static final int ic_qo_gesture_split_panel = 0x7f020016;
        public static final int ic_qo_gesture_switch_app = 0x7f020017;
        public static final int ic_qo_gesture_throw = 0x7f020018;
        public static final int ic_qo_gestures = 0x7f020019;
        public static final int ic_qo_hint = 0x7f02001a;
        public static final int ic_qo_home = 0x7f02001b;
        public static final int ic_qo_info = 0x7f02001c;
        public static final int ic_qo_install = 0x7f02001d;
        public static final int ic_qo_keyboard = 0x7f02001e;
        public static final int ic_qo_open = 0x7f02001f;
        public static final int ic_qo_permission = 0x7f020020;
        public static final int ic_qo_power = 0x7f020021;
        public static final int ic_qo_reset = 0x7f020022;
        public static final int ic_qo_running = 0x7f020023;
        public static final int ic_qo_settings = 0x7f020024;
        public static final int ic_qo_support = 0x7f020025;
        public static final int ic_qo_swipe_up = 0x7f020026;
        public static final int ic_qo_time = 0x7f020027;
        public static final int ic_qo_translate = 0x7f020028;
        public static final int ic_qo_update = 0x7f020029;
        public static final int ic_qo_usb_debug = 0x7f02002a;
        public static final int ic_qo_voice = 0x7f02002b;
        public static final int ic_qo_warning = 0x7f02002c;
        public static final int ic_qo_windows = 0x7f02002d;
        public static final int qiyuan_lockup_dark = 0x7f02002e;
        public static final int qiyuan_lockup_light = 0x7f02002f;
        public static final int qiyuan_symbol = 0x7f020030;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
        public static final int OverlayTheme = 0x7f040001;

        private style() {
        }
    }
}
