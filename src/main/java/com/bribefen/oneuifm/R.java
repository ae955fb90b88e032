package com.bribefen.oneuifm;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int oneui_blue = 0x7f020006;
        public static int white = 0x7f020009;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int allow_install_unknown = 0x7f090000;
        public static int app_name = 0x7f090002;
        public static int applist_go_settings = 0x7f090003;
        public static int applist_restricted_body = 0x7f090004;
        public static int back = 0x7f090005;
        public static int browse_by_source = 0x7f090006;
        public static int cancel = 0x7f09000e;
        public static int cat_apk = 0x7f09000f;
        public static int cat_archive = 0x7f090010;
        public static int cat_audio = 0x7f090011;
        public static int cat_document = 0x7f090012;
        public static int cat_image = 0x7f090013;
        public static int cat_other = 0x7f090014;
        public static int cat_video = 0x7f090015;
        public static int clear = 0x7f090016;
        public static int close = 0x7f090017;
        public static int collapse = 0x7f09001a;
        public static int confirm = 0x7f09001b;
        public static int delete = 0x7f09001e;
        public static int delete_confirm_body = 0x7f09001f;
        public static int delete_title = 0x7f090020;
        public static int empty_apk_sub = 0x7f090022;
        public static int empty_apk_title = 0x7f090023;
        public static int empty_apps_sub = 0x7f090024;
        public static int empty_apps_title = 0x7f090025;
        public static int empty_category_sub = 0x7f090026;
        public static int empty_category_title = 0x7f090027;
        public static int empty_files_sub = 0x7f090028;
        public static int empty_files_title = 0x7f090029;
        public static int empty_recent_sub = 0x7f09002a;
        public static int empty_recent_title = 0x7f09002b;
        public static int empty_search_sub = 0x7f09002c;
        public static int empty_search_title = 0x7f09002d;
        public static int expand_all = 0x7f09002e;
        public static int follow_system = 0x7f09002f;
        public static int grant_permission = 0x7f090030;
        public static int header_title = 0x7f090031;
        public static int install_packages = 0x7f090034;
        public static int lang_label = 0x7f090035;
        public static int msg_delete_failed = 0x7f09006e;
        public static int msg_deleted = 0x7f09006f;
        public static int msg_load_failed = 0x7f090070;
        public static int msg_rename_failed = 0x7f090071;
        public static int msg_renamed = 0x7f090072;
        public static int n_files = 0x7f090073;
        public static int n_files_with_size = 0x7f090074;
        public static int n_items = 0x7f090075;
        public static int need_access_delete = 0x7f090077;
        public static int need_access_rename = 0x7f090078;
        public static int no_open_app = 0x7f090079;
        public static int no_share_app = 0x7f09007a;
        public static int open = 0x7f09007e;
        public static int open_failed = 0x7f09007f;
        public static int open_or_preview = 0x7f090080;
        public static int permission_body = 0x7f090081;
        public static int permission_title = 0x7f090082;
        public static int recent_files = 0x7f090085;
        public static int refresh_label = 0x7f090086;
        public static int rename = 0x7f090087;
        public static int rename_hint = 0x7f090088;
        public static int rename_slash_error = 0x7f090089;
        public static int rename_title = 0x7f09008a;
        public static int search_hint = 0x7f09008b;
        public static int share_cd = 0x7f09008d;
        public static int share_chooser = 0x7f09008e;
        public static int share_failed = 0x7f09008f;
        public static int source_search_hint = 0x7f090090;
        public static int source_search_none = 0x7f090091;
        public static int sources_count = 0x7f090092;
        public static int swipe_hint = 0x7f090094;
        public static int switch_view_mode = 0x7f090096;
        public static int tab_download = 0x7f090098;
        public static int tab_home = 0x7f090099;
        public static int tab_search = 0x7f09009a;
        public static int unknown_error = 0x7f09009e;
        public static int usage_banner_btn = 0x7f09009f;
        public static int usage_banner_title = 0x7f0900a0;
        public static int usage_tip_short = 0x7f0900a1;
        public static int wechat_share = 0x7f0900a2;
        public static int wechat_share_more = 0x7f0900a3;
    }

    public static final class style {
        private style() {}
        public static int OneUITheme = 0x7f0a0003;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
