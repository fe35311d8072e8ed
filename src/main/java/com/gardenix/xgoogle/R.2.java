package com.gardenix.xgoogle;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_ic_notification = 2131165420;
    }

    public static final class string {
        private string() {}

        public static int achievement = 2131755041;
        public static int achievement_arrogant_toast_text = 2131755042;
        public static int achievement_humble_toast_text = 2131755043;
        public static int achievement_leet_toast_text = 2131755044;
        public static int achievement_prime_toast_text = 2131755045;
        public static int achievements_exception = 2131755046;
        public static int app_id = 2131755164;
        public static int app_name = 2131755165;
        public static int choose_difficulty = 2131755193;
        public static int clear = 2131755194;
        public static int com_crashlytics_android_build_id = 2131755195;
        public static int default_web_client_id = 2131755251;
        public static int digit0 = 2131755256;
        public static int digit1 = 2131755257;
        public static int digit2 = 2131755258;
        public static int digit3 = 2131755259;
        public static int digit4 = 2131755260;
        public static int digit5 = 2131755261;
        public static int digit6 = 2131755262;
        public static int digit7 = 2131755263;
        public static int digit8 = 2131755264;
        public static int digit9 = 2131755265;
        public static int easy = 2131755268;
        public static int easy_mode_explanation = 2131755269;
        public static int firebase_database_url = 2131755276;
        public static int game_services_project_id = 2131755278;
        public static int gcm_defaultSenderId = 2131755280;
        public static int google_api_key = 2131755281;
        public static int google_app_id = 2131755282;
        public static int google_crash_reporting_api_key = 2131755283;
        public static int google_storage_bucket = 2131755284;
        public static int hard = 2131755285;
        public static int hard_mode_explanation = 2131755286;
        public static int initial_input = 2131755288;
        public static int leaderboards_exception = 2131755289;
        public static int ok = 2131755308;
        public static int players_exception = 2131755310;
        public static int project_id = 2131755311;
        public static int see_your_progress = 2131755321;
        public static int show_achievements = 2131755326;
        public static int show_leaderboards = 2131755327;
        public static int sign_in_to_upload_this_score = 2131755328;
        public static int sign_in_why = 2131755329;
        public static int sign_out = 2131755330;
        public static int signed_out_greeting = 2131755331;
        public static int signin_other_error = 2131755332;
        public static int status_exception_error = 2131755334;
        public static int title_activity_main = 2131755337;
        public static int what_score_do_you_deserve = 2131755343;
        public static int you_are_signed_in = 2131755345;
        public static int you_win = 2131755346;
        public static int your_progress_will_be_uploaded = 2131755347;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131951619;
    }
}
