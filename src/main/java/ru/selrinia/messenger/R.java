package ru.selrinia.messenger;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050043;
        public static int splash_background = 0x7f050060;
        public static int splash_background_light = 0x7f050061;
        private color() {}
    }

    public static final class drawable {
        public static int bg_call_action_accept = 0x7f070050;
        public static int bg_call_action_reject = 0x7f070051;
        public static int bg_call_avatar_circle = 0x7f070052;
        public static int bg_call_pulse_ring = 0x7f070053;
        public static int bg_incoming_call = 0x7f070054;
        public static int bg_incoming_scrim = 0x7f070055;
        public static int ic_call_answer = 0x7f070075;
        public static int ic_call_answer_white = 0x7f070079;
        public static int ic_call_decline = 0x7f07007a;
        public static int ic_call_decline_white = 0x7f07007c;
        public static int ic_call_notification = 0x7f07007d;
        public static int ic_launcher_background = 0x7f07007e;
        public static int ic_launcher_foreground = 0x7f07007f;
        public static int ic_stat_notify = 0x7f070080;
        public static int splash = 0x7f070090;
        public static int splash_light = 0x7f070091;
        private drawable() {}
    }

    public static final class id {
        public static int incomingCallAnswer = 0x7f08006b;
        public static int incomingCallAppLabel = 0x7f08006c;
        public static int incomingCallAvatar = 0x7f08006d;
        public static int incomingCallAvatarImage = 0x7f08006e;
        public static int incomingCallBackdrop = 0x7f08006f;
        public static int incomingCallName = 0x7f080070;
        public static int incomingCallPulse1 = 0x7f080071;
        public static int incomingCallPulse2 = 0x7f080072;
        public static int incomingCallReject = 0x7f080073;
        public static int incomingCallScrim = 0x7f080074;
        public static int incomingCallType = 0x7f080075;
        private id() {}
    }

    public static final class layout {
        public static int activity_incoming_call = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int gcm_defaultSenderId = 0x7f0e0038;
        public static int google_api_key = 0x7f0e0039;
        public static int google_app_id = 0x7f0e003a;
        public static int google_crash_reporting_api_key = 0x7f0e003b;
        public static int google_storage_bucket = 0x7f0e003c;
        public static int incoming_call_accept = 0x7f0e003d;
        public static int incoming_call_audio = 0x7f0e003e;
        public static int incoming_call_decline = 0x7f0e003f;
        public static int incoming_call_video = 0x7f0e0040;
        public static int package_name = 0x7f0e0042;
        public static int project_id = 0x7f0e0043;
        public static int title_activity_main = 0x7f0e0046;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        public static int AppTheme_NoActionBarLaunchLight = 0x7f0f0008;
        public static int AppTheme_NoActionBarLight = 0x7f0f0009;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        private xml() {}
    }
}
