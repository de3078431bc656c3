package com.zalvovan.pan.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int push_icon = 2131165613;

        private drawable() {
        }
    }

    public static final class string {
        public static final int default_web_client_id = 2131624054;
        public static final int emailauth_client_id = 2131624055;
        public static final int facebook_app_id = 2131624058;
        public static final int fb_login_protocol_scheme = 2131624062;
        public static final int firebase_database_url = 2131624064;
        public static final int gcm_defaultSenderId = 2131624066;
        public static final int google_api_key = 2131624069;
        public static final int google_app_id = 2131624070;
        public static final int google_crash_reporting_api_key = 2131624071;
        public static final int google_storage_bucket = 2131624072;
        public static final int project_id = 2131624191;
        public static final int twitter_consumer_key = 2131624219;
        public static final int twitter_consumer_secret = 2131624220;
        public static final int GOOGLE_CLIENT_ID = 2131623936;
        public static final int gms_app_id = 2131624068;
        public static final int GOOGLE_CLIENT_SECRET = 2131623937;

        private string() {
        }
    }

    public static final class style {
        public static final int UnityThemeSelector = 2131689817;

        private style() {
        }
    }

    public static final class xml {
        public static final int filepaths = 2131820544;
        public static final int nmconfiguration = 2131820546;
        public static final int nmplugin = 2131820547;
        public static final int network_security_config = 2131820545;

        private xml() {
        }
    }
}
