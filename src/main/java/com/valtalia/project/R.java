package com.valtalia.project;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034221;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_red = 2131165306;
        public static int dot_green = 2131165341;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_notification = 2131165363;
        public static int ic_widget_compose = 2131165366;
        public static int ic_widget_mic = 2131165367;
        public static int ic_widget_mic_active = 2131165368;
        public static int ic_widget_pause = 2131165369;
        public static int ic_widget_play = 2131165370;
        public static int splash = 2131165445;
        public static int widget_ai_bg = 2131165449;
        public static int widget_ai_bg_active = 2131165450;
        public static int widget_ai_bg_active_pulse = 2131165451;
        public static int widget_bg = 2131165452;
        public static int widget_bg_light = 2131165453;
    }

    public static final class id {
        private id() {}
        public static int activity_dot = 2131230787;
        public static int activity_item_root = 2131230788;
        public static int activity_name = 2131230789;
        public static int activity_task = 2131230790;
        public static int mail_date = 2131230943;
        public static int mail_item_root = 2131230944;
        public static int mail_preview = 2131230945;
        public static int mail_sender = 2131230946;
        public static int mail_subject = 2131230947;
        public static int section_title = 2131231086;
        public static int task_check = 2131231137;
        public static int task_date = 2131231138;
        public static int task_item_root = 2131231139;
        public static int task_name = 2131231140;
        public static int task_timer = 2131231141;
        public static int task_timer_btn = 2131231142;
        public static int widget_activity_empty = 2131231193;
        public static int widget_activity_list = 2131231194;
        public static int widget_activity_root = 2131231195;
        public static int widget_activity_title = 2131231196;
        public static int widget_ai_bg = 2131231197;
        public static int widget_ai_label = 2131231198;
        public static int widget_ai_mic = 2131231199;
        public static int widget_ai_root = 2131231200;
        public static int widget_mail_badge = 2131231201;
        public static int widget_mail_compose = 2131231202;
        public static int widget_mail_empty = 2131231203;
        public static int widget_mail_list = 2131231204;
        public static int widget_mail_root = 2131231205;
        public static int widget_mail_title = 2131231206;
        public static int widget_tasks_empty = 2131231207;
        public static int widget_tasks_list = 2131231208;
        public static int widget_tasks_root = 2131231209;
        public static int widget_tasks_title = 2131231210;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int widget_activity = 2131427440;
        public static int widget_activity_item = 2131427441;
        public static int widget_ai = 2131427442;
        public static int widget_mail = 2131427443;
        public static int widget_mail_item = 2131427444;
        public static int widget_mail_item_unread = 2131427445;
        public static int widget_task_item = 2131427446;
        public static int widget_task_section = 2131427447;
        public static int widget_tasks = 2131427448;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {}
        public static int chat_sound = 2131689472;
        public static int notification_sound = 2131689474;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755073;
        public static int default_web_client_id = 2131755074;
        public static int gcm_defaultSenderId = 2131755081;
        public static int google_api_key = 2131755082;
        public static int google_app_id = 2131755083;
        public static int google_crash_reporting_api_key = 2131755084;
        public static int google_storage_bucket = 2131755085;
        public static int package_name = 2131755191;
        public static int project_id = 2131755197;
        public static int title_activity_main = 2131755205;
        public static int widget_activity_desc = 2131755206;
        public static int widget_ai_desc = 2131755207;
        public static int widget_mail_desc = 2131755208;
        public static int widget_mail_personal_desc = 2131755209;
        public static int widget_tasks_desc = 2131755210;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int widget_activity_info = 2131951618;
        public static int widget_ai_info = 2131951619;
        public static int widget_mail_info = 2131951620;
        public static int widget_mail_personal_info = 2131951621;
        public static int widget_tasks_info = 2131951622;
    }
}
