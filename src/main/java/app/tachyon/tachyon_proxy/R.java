package app.tachyon.tachyon_proxy;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f040004;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f060011;

        public static int ic_shortcut_connect = 0x7f060012;

        public static int ic_shortcut_desync = 0x7f060013;

        public static int ic_shortcut_disconnect = 0x7f060014;

        public static int ic_tachyon_bolt = 0x7f060015;

        public static int launch_background = 0x7f060016;

        public static int tv_banner = 0x7f060024;

        public static int widget_bg = 0x7f060025;
    }

    public static final class id {
        private id() {}

        public static int widget_root = 0x7f07005d;

        public static int widget_server = 0x7f07005e;

        public static int widget_status = 0x7f07005f;

        public static int widget_toggle_btn = 0x7f070060;

        public static int widget_traffic = 0x7f070061;
    }

    public static final class layout {
        private layout() {}

        public static int tachyon_widget = 0x7f090009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;

        public static int notification_channel_description = 0x7f0b0009;

        public static int notification_channel_name = 0x7f0b000a;

        public static int notification_text = 0x7f0b000b;

        public static int notification_title = 0x7f0b000c;

        public static int shortcut_connect_long = 0x7f0b000d;

        public static int shortcut_connect_short = 0x7f0b000e;

        public static int shortcut_desync_long = 0x7f0b000f;

        public static int shortcut_desync_short = 0x7f0b0010;

        public static int shortcut_disconnect_long = 0x7f0b0011;

        public static int shortcut_disconnect_short = 0x7f0b0012;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f0c0000;

        public static int NormalTheme = 0x7f0c0001;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0e0000;

        public static int shortcuts = 0x7f0e0001;

        public static int tachyon_widget_info = 0x7f0e0002;
    }
}
