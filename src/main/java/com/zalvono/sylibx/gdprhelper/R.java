package com.zalvono.sylibx.gdprhelper;

public final class R {
    private R() {}

    public static final class attr {
        public static final int gdprAcceptBackgroundColor = 0x7f030221;
        public static final int gdprAcceptTextColor = 0x7f030222;
        public static final int gdprAnalyticsPrefsToolbarBackground = 0x7f030223;
        public static final int gdprAnalyticsPrefsToolbarElevation = 0x7f030224;
        public static final int gdprAnalyticsPrefsToolbarNavigationIcon = 0x7f030225;
        public static final int gdprAnalyticsPrefsToolbarNavigationTint = 0x7f030226;
        public static final int gdprAnalyticsPrefsToolbarStyle = 0x7f030227;
        public static final int gdprContentTextAppearance = 0x7f030228;
        public static final int gdprDialogBackgroundColor = 0x7f030229;
        public static final int gdprLinkTextAppearance = 0x7f03022a;
        public static final int gdprSkipTextColor = 0x7f03022b;
        public static final int gdprTitleTextAppearance = 0x7f03022c;
        public static final int gdprTvIndicatorColor = 0x7f03022d;

        private attr() {}
    }

    public static final class bool {
        public static final int gdpr_light_status_bar = 0x7f040008;
        public static final int large_screen = 0x7f040009;

        private bool() {}
    }

    public static final class color {
        public static final int colorPrimary = 0x7f050044;
        public static final int gdprColorBtnRipple = 0x7f05007f;
        public static final int gdprColorSkipBtnPressed = 0x7f050080;
        public static final int gdprPrefsPageBgColor = 0x7f050081;
        public static final int gdprPrefsPageBgColorDark = 0x7f050082;
        public static final int gdprPrefsPageBgColorLight = 0x7f050083;
        public static final int gdprPrefsToolbarBg = 0x7f050084;
        public static final int gdprPrefsToolbarBgDark = 0x7f050085;
        public static final int gdprPrefsToolbarBgLight = 0x7f050086;
        public static final int gdprPrefsToolbarNaviTintColor = 0x7f050087;
        public static final int gdprPrefsToolbarNaviTintColorDark = 0x7f050088;
        public static final int gdprPrefsToolbarNaviTintColorLight = 0x7f050089;

        private color() {}
    }

    public static final class dimen {
        public static final int gdpr_analytics_prefs_toolbar_elevation = 0x7f0600b3;
        public static final int gdpr_button_font_size = 0x7f0600b4;
        public static final int gdpr_button_margin = 0x7f0600b5;
        public static final int gdpr_large_dialog_height = 0x7f0600b6;
        public static final int gdpr_large_dialog_width = 0x7f0600b7;
        public static final int gdpr_skip_button_font_size = 0x7f0600b8;

        private dimen() {}
    }

    public static final class drawable {
        public static final int gdpr_bt_radio_on_tv = 0x7f0700b4;
        public static final int gdpr_btn_accept_bg_radius_5dp = 0x7f0700b5;
        public static final int gdpr_skip_btn_bg = 0x7f0700b6;
        public static final int wizard_gdpr = 0x7f07017f;

        private drawable() {}
    }

    public static final class id {
        public static final int barrier = 0x7f080059;
        public static final int btn_ok = 0x7f080062;
        public static final int container = 0x7f080080;
        public static final int description = 0x7f080095;
        public static final int gdpr_agree = 0x7f0800d1;
        public static final int gdpr_introview = 0x7f0800d2;
        public static final int gdpr_skip = 0x7f0800d3;
        public static final int intro_content = 0x7f0800fd;
        public static final int intro_title = 0x7f080106;
        public static final int toolbar = 0x7f080228;

        private id() {}
    }

    public static final class layout {
        public static final int dialog_gdpr_dialog_tv = 0x7f0b003b;
        public static final int dialog_gdpr_layout = 0x7f0b003c;
        public static final int dialog_gdpr_layout_for_tv = 0x7f0b003d;
        public static final int gdpr_prefs_activity_layout = 0x7f0b004c;

        private layout() {}
    }

    public static final class string {
        public static final int eula_url_china = 0x7f10009d;
        public static final int eula_url_global = 0x7f10009e;
        public static final int lib_gdpr_disable_effect_next_launch = 0x7f1000bc;
        public static final int lib_gdpr_eula_link = 0x7f1000bd;
        public static final int lib_gdpr_must_accept_to_use_app = 0x7f1000be;
        public static final int lib_gdpr_privacy_link = 0x7f1000bf;
        public static final int lib_gdpr_tos_btn_accept = 0x7f1000c0;
        public static final int lib_gdpr_tos_btn_cn_udc_accept = 0x7f1000c1;
        public static final int lib_gdpr_tos_btn_not_agree_for_now = 0x7f1000c2;
        public static final int lib_gdpr_tos_btn_skip = 0x7f1000c3;
        public static final int lib_gdpr_tos_content = 0x7f1000c4;
        public static final int lib_gdpr_tos_content_cn = 0x7f1000c5;
        public static final int lib_gdpr_tos_link = 0x7f1000c6;
        public static final int lib_gdpr_tos_scroll_down_btn = 0x7f1000c7;
        public static final int lib_gdpr_tos_title = 0x7f1000c8;
        public static final int lib_gdpr_tv_tos_content = 0x7f1000c9;
        public static final int lib_gdpr_tv_tos_content_cn = 0x7f1000ca;
        public static final int lib_gdpr_udc_option_cn_desc = 0x7f1000cb;
        public static final int lib_gdpr_udc_option_desc = 0x7f1000cc;
        public static final int lib_gdpr_udc_option_title = 0x7f1000cd;
        public static final int lib_gdpr_udc_page_title = 0x7f1000ce;
        public static final int privacy_url_china = 0x7f100151;
        public static final int privacy_url_global = 0x7f100152;
        public static final int str_back = 0x7f10017a;
        public static final int str_cancel = 0x7f10017b;
        public static final int str_close = 0x7f100182;
        public static final int str_delete = 0x7f100184;
        public static final int str_done = 0x7f100186;
        public static final int str_no = 0x7f1001a2;
        public static final int str_no_items = 0x7f1001a3;
        public static final int str_ok = 0x7f1001a6;
        public static final int str_open_setting = 0x7f1001a8;
        public static final int str_remove = 0x7f1001ab;
        public static final int str_yes = 0x7f1001b4;

        private string() {}
    }

    public static final class style {
        public static final int Base_Button_GDPR_Agree = 0x7f110014;
        public static final int Base_GDPRPhoneTheme_DialogWhenLarge = 0x7f110021;
        public static final int Base_GDPRTabletTheme_DialogWhenLarge = 0x7f110022;
        public static final int Base_GDPRTheme_DialogWhenLarge = 0x7f110023;
        public static final int Base_GDPR_AnalyticsPrefs_Theme = 0x7f110018;
        public static final int Base_GDPR_AnalyticsPrefs_Theme_Dark = 0x7f110019;
        public static final int Base_GDPR_AnalyticsPrefs_Theme_Light = 0x7f11001a;
        public static final int Base_GDPR_AnalyticsPrefs_ToolbarStyle = 0x7f11001b;
        public static final int Base_GDPR_AnalyticsPrefs_ToolbarStyle_Dark = 0x7f11001c;
        public static final int Base_GDPR_AnalyticsPrefs_ToolbarStyle_Light = 0x7f11001d;
        public static final int Base_GDPR_TextAppearance_Content = 0x7f11001e;
        public static final int Base_GDPR_TextAppearance_Link = 0x7f11001f;
        public static final int Base_GDPR_TextAppearance_Title = 0x7f110020;
        public static final int Base_Theme_GDPR_AlertDialog_Udc = 0x7f11006a;
        public static final int Base_Theme_GDPR_Dialog = 0x7f11006b;
        public static final int Button_GDPR_Agree_Radius = 0x7f110133;
        public static final int Button_GDPR_Skip = 0x7f110134;
        public static final int GDPR_AlertDialog_ButtonStyle = 0x7f11013a;
        public static final int GDPR_AnalyticsPrefs_Theme = 0x7f11013b;
        public static final int GDPR_AnalyticsPrefs_Theme_Dark = 0x7f11013c;
        public static final int GDPR_AnalyticsPrefs_Theme_Light = 0x7f11013d;
        public static final int Internal_GDPR_AnalyticsPrefs_ToolbarNavigationButtonTheme = 0x7f11013e;
        public static final int Internal_GDPR_AnalyticsPrefs_ToolbarStyle = 0x7f11013f;
        public static final int Theme_GDPR_AlertDialog_Udc = 0x7f11027d;
        public static final int Theme_GDPR_Dialog = 0x7f11027e;

        private style() {}
    }

    public static final class xml {
        public static final int gdpr_prefs_analytics_setting = 0x7f130353;

        private xml() {}
    }
}
