package com.drabevik.hydra.android;

public final class R {
    private R(){}

    public static final class drawable {
        private drawable(){}

        public static int back = 2131165266;
        public static int btn_cancel_bgr = 2131165267;
        public static int btn_cancel_bgr_p = 2131165268;
        public static int bulb = 2131165277;
        public static int camera_perm_must_resize = 2131165278;
        public static int cardio = 2131165279;
        public static int caution = 2131165280;
        public static int close = 2131165281;
        public static int font_cam = 2131165301;
        public static int front_cam = 2131165302;
        public static int hard_press = 2131165305;
        public static int heart = 2131165306;
        public static int help = 2131165307;
        public static int history = 2131165308;
        public static int learn_more = 2131165315;
        public static int more = 2131165316;
        public static int off = 2131165330;
        public static int on = 2131165333;
        public static int our_apps = 2131165334;
        public static int pin = 2131165335;
        public static int pin_promo = 2131165336;
        public static int plus_icon = 2131165337;
        public static int profile = 2131165338;
        public static int rear_cam = 2131165339;
        public static int refresh = 2131165340;
        public static int rest = 2131165341;
        public static int sensor = 2131165342;
        public static int share = 2131165343;
        public static int sitting_dude = 2131165344;
        public static int sound_off = 2131165345;
        public static int sound_on = 2131165346;
        public static int start = 2131165347;
        public static int start_tip = 2131165348;
        public static int tick_box = 2131165350;
        public static int tick_icon = 2131165351;
        public static int tut_hiw_must_resize = 2131165354;
        public static int tut_warning_must_resize = 2131165355;
        public static int warmup = 2131165356;
        public static int xtreme = 2131165357;
    }

    public static final class style {
        private style(){}

        public static int BaseTheme = 2131689633;
        public static int MainTheme = 2131689634;
    }

    public static final class raw {
        private raw(){}

        public static int beat = 2131558400;
    }

    public static final class string {
        private string(){}

        public static int activity_cardio = 2131623963;
        public static int activity_rest = 2131623964;
        public static int activity_warmup = 2131623965;
        public static int activity_xtreme = 2131623966;
        public static int add_profile = 2131623967;
        public static int app_name = 2131623969;
        public static int ask_location_for_measurements = 2131623970;
        public static int autostop = 2131623971;
        public static int bpm = 2131623972;
        public static int camera = 2131623980;
        public static int choose_action = 2131623981;
        public static int choose_activity = 2131623982;
        public static int close = 2131623983;
        public static int default_web_client_id  = 2131624003;
        public static int delete = 2131624004;
        public static int delete_measurement_q = 2131624005;
        public static int delete_p = 2131624006;
        public static int discard = 2131624007;
        public static int disclaimer = 2131624008;
        public static int edit = 2131624009;
        public static int enable = 2131624010;
        public static int error = 2131624011;
        public static int error_no_camera = 2131624012;
        public static int export_error = 2131624013;
        public static int finding_location = 2131624017;
        public static int firebase_database_url = 2131624018;
        public static int flash = 2131624019;
        public static int front = 2131624020;
        public static int gcm_defaultSenderId = 2131624021;
        public static int gdpr = 2131624022;
        public static int google_api_key  = 2131624023;
        public static int google_app_id  = 2131624024;
        public static int google_crash_reporting_api_key  = 2131624025;
        public static int google_storage_bucket  = 2131624026;
        public static int history = 2131624027;
        public static int hr_ago = 2131624028;
        public static int hrs_ago = 2131624029;
        public static int items_in_history = 2131624030;
        public static int just_now = 2131624031;
        public static int location = 2131624032;
        public static int location_permission_explanation = 2131624033;
        public static int measure = 2131624034;
        public static int measure_problem_1 = 2131624035;
        public static int measure_problem_2 = 2131624036;
        public static int measure_problem_3 = 2131624037;
        public static int measure_problem_4 = 2131624038;
        public static int measure_problem_title = 2131624039;
        public static int message_bright_place = 2131624040;
        public static int message_finger = 2131624041;
        public static int message_hard_press = 2131624042;
        public static int message_stand_still = 2131624043;
        public static int mins_ago = 2131624044;
        public static int more = 2131624045;
        public static int name = 2131624046;
        public static int no_measurements = 2131624050;
        public static int off = 2131624054;
        public static int on = 2131624063;
        public static int open = 2131624064;
        public static int our_apps = 2131624065;
        public static int permission_explanation_body_message = 2131624066;
        public static int permission_explanation_body_title = 2131624067;
        public static int permission_explanation_camera_message = 2131624068;
        public static int profile = 2131624069;
        public static int project_id = 2131624070;
        public static int rear = 2131624071;
        public static int remove = 2131624072;
        public static int remove_location = 2131624073;
        public static int remove_location_sure = 2131624074;
        public static int reset = 2131624075;
        public static int reset_p = 2131624076;
        public static int s_d = 2131624084;
        public static int save = 2131624085;
        public static int save_location = 2131624086;
        public static int sensor = 2131624088;
        public static int share = 2131624089;
        public static int sounds = 2131624090;
        public static int start = 2131624091;
        public static int start_tip = 2131624092;
        public static int stop = 2131624094;
        public static int support = 2131624095;
        public static int title_bright_place = 2131624096;
        public static int title_hard_press = 2131624097;
        public static int title_stand_still = 2131624098;
        public static int tut_button_camera = 2131624099;
        public static int tut_button_got_it = 2131624100;
        public static int tut_button_sensor = 2131624101;
        public static int tut_learn_more = 2131624102;
        public static int tut_message_camera = 2131624103;
        public static int tut_message_disclaimer = 2131624104;
        public static int tut_message_disclaimer2 = 2131624105;
        public static int tut_message_hiw_h1 = 2131624106;
        public static int tut_message_hiw_h2 = 2131624107;
        public static int tut_message_sensor = 2131624108;
        public static int tut_title_how_it_works = 2131624109;
        public static int tut_title_warning = 2131624110;
        public static int tut_title_welcome = 2131624111;
        public static int unable_address = 2131624112;
        public static int unable_to_find_location = 2131624113;
        public static int used = 2131624114;
        public static int view = 2131624115;
        public static int welcome_back = 2131624117;
        public static int yesterday = 2131624118;
    }

    public static final class mipmap {
        private mipmap(){}

        public static int ic_launcher = 2131492864;
    }

    public static final class xml {
        private xml(){}

        public static int filepaths = 2131820544;
    }
}
