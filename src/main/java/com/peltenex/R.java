package com.peltenex;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int push_left_in=0x7f040002;
        public static final int push_left_out=0x7f040003;
        public static final int push_right_in=0x7f040004;
        public static final int push_right_out=0x7f040005;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int back_disable=0x7f020001;
        public static final int battery_0=0x7f020002;
        public static final int battery_2=0x7f020003;
        public static final int battery_3=0x7f020004;
        public static final int battery_low=0x7f020005;
        public static final int btn_back=0x7f020006;
        public static final int btn_back_disable=0x7f020007;
        public static final int btn_connect=0x7f020008;
        public static final int btn_connect_disable=0x7f020009;
        public static final int btn_mode=0x7f02000a;
        public static final int btn_mode_disable=0x7f02000b;
        public static final int btn_mode_photo=0x7f02000c;
        public static final int btn_mode_photo_select=0x7f02000d;
        public static final int btn_mode_video=0x7f02000e;
        public static final int btn_mode_video_select=0x7f02000f;
        public static final int btn_modebar_close=0x7f020010;
        public static final int btn_photo=0x7f020011;
        public static final int btn_photo_disable=0x7f020012;
        public static final int btn_photo_rec=0x7f020013;
        public static final int btn_video=0x7f020014;
        public static final int btn_video_disable=0x7f020015;
        public static final int btn_video_rec=0x7f020016;
        public static final int button_bg=0x7f020017;
        public static final int camera_select=0x7f020018;
        public static final int close=0x7f020019;
        public static final int conn_disable=0x7f02001a;
        public static final int conn_wifi=0x7f02001b;
        public static final int controlbar_bg=0x7f02001c;
        public static final int etting_disable=0x7f02001d;
        public static final int ic_launcher=0x7f02001e;
        public static final int ic_oem=0x7f02001f;
        public static final int isaw_144=0x7f020020;
        public static final int isaw_57=0x7f020021;
        public static final int isaw_booting=0x7f020022;
        public static final int isaw_booting_hor=0x7f020023;
        public static final int isaw_connect_bg=0x7f020024;
        public static final int level_list_btn_action=0x7f020025;
        public static final int level_list_btn_video=0x7f020026;
        public static final int level_list_play_mode=0x7f020027;
        public static final int login_h=0x7f020028;
        public static final int login_v=0x7f020029;
        public static final int mode_disable=0x7f02002a;
        public static final int mode_photo=0x7f02002b;
        public static final int mode_video=0x7f02002c;
        public static final int not_support=0x7f02002d;
        public static final int not_support_new=0x7f02002e;
        public static final int not_support_old=0x7f02002f;
        public static final int oem_booting=0x7f020030;
        public static final int oem_booting_hor=0x7f020031;
        public static final int oem_connect_bg=0x7f020032;
        public static final int photo_off=0x7f020033;
        public static final int photo_on=0x7f020034;
        public static final int play_mode=0x7f020035;
        public static final int quick_mode_photo=0x7f020036;
        public static final int quick_mode_video=0x7f020037;
        public static final int rec=0x7f020038;
        public static final int recording=0x7f020039;
        public static final int sd=0x7f02003a;
        public static final int sd_no=0x7f02003b;
        public static final int selector_btn_change_mode=0x7f02003c;
        public static final int selector_btn_connect=0x7f02003d;
        public static final int selector_btn_disp_back=0x7f02003e;
        public static final int selector_btn_photo=0x7f02003f;
        public static final int selector_btn_photo_mode=0x7f020040;
        public static final int selector_btn_video=0x7f020041;
        public static final int selector_btn_video_mode=0x7f020042;
        public static final int selector_txt_connect=0x7f020043;
        public static final int setting=0x7f020044;
        public static final int setting_disable=0x7f020045;
        public static final int streaming_not_support=0x7f020046;
        public static final int text_click_btn=0x7f020047;
        public static final int text_connect=0x7f020048;
        public static final int text_not_connect=0x7f020049;
        public static final int text_please_connect=0x7f02004a;
        public static final int video_off=0x7f02004b;
        public static final int video_on=0x7f02004c;
        public static final int video_select=0x7f02004d;
        public static final int wifi_bg=0x7f02004e;
        public static final int wifi_siginal_weak=0x7f02004f;
        public static final int wifi_signal_weak=0x7f020050;
    }
    public static final class id {
        public static final int action=0x7f09000a;
        public static final int action_settings=0x7f090015;
        public static final int back=0x7f090009;
        public static final int close=0x7f090014;
        public static final int connWifi=0x7f09000d;
        public static final int conrtolbar=0x7f090008;
        public static final int controller=0x7f090006;
        public static final int controllerLayer=0x7f090003;
        public static final int controllerSwitcher=0x7f090005;
        public static final int home=0x7f09000c;
        public static final int intro=0x7f090010;
        public static final int mjpegNotifyer=0x7f090001;
        public static final int mjpegViewer=0x7f090002;
        public static final int modeChange=0x7f09000b;
        public static final int modeSwitcher=0x7f090007;
        public static final int modes=0x7f090011;
        public static final int notiWifi=0x7f09000e;
        public static final int photo=0x7f090013;
        public static final int recodingIndication=0x7f090004;
        public static final int version=0x7f09000f;
        public static final int video=0x7f090012;
        public static final int viewSwitcher=0x7f090000;
    }
    public static final class layout {
        public static final int av_intro=0x7f030000;
        public static final int av_viewer=0x7f030001;
        public static final int df_progress=0x7f030002;
        public static final int include_controller=0x7f030003;
        public static final int include_home=0x7f030004;
        public static final int include_intro=0x7f030005;
        public static final int include_mode_switcher=0x7f030006;
    }
    public static final class menu {
        public static final int av__intro=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int THEME_PROGRESS=0x7f070002;
    }
}
