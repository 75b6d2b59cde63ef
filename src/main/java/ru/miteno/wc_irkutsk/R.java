package ru.miteno.wc_irkutsk;

public final class R
{
    private R() {}

    public static final class color
    {
        public static int black = 2130837506;
        public static int ic_launcher_background = 2130837520;
        public static int purple_200 = 2130837523;
        public static int purple_500 = 2130837524;
        public static int purple_700 = 2130837525;
        public static int red = 2130837526;
        public static int teal_200 = 2130837527;
        public static int teal_700 = 2130837528;
        public static int white = 2130837531;

        private color() {}
    }

    public static final class drawable
    {
        public static int ic_launcher_background = 2130968606;
        public static int ic_launcher_foreground = 2130968607;
        public static int logo_bottom = 2130968609;
        public static int logo_top = 2130968610;

        private drawable() {}
    }

    public static final class mipmap
    {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;

        private mipmap() {}
    }

    public static final class string
    {
        public static int app_name = 2131361793;
        public static int default_web_client_id = 2131361823;
        public static int firebase_database_url = 2131361826;
        public static int gcm_defaultSenderId = 2131361827;
        public static int google_api_key = 2131361828;
        public static int google_app_id = 2131361829;
        public static int google_crash_reporting_api_key = 2131361830;
        public static int google_storage_bucket = 2131361831;
        public static int project_id = 2131361893;

        private string() {}
    }

    public static final class style
    {
        public static int Theme_WorldClassСибирь = 2131427348;

        private style() {}
    }

    public static final class xml
    {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;

        private xml() {}
    }
}
