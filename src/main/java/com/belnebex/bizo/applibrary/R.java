package com.belnebex.bizo.applibrary;

public final class R {
    public static final class drawable {
        public static final int ads_close=0x7f020000;
        public static final int color_effect=0x7f020002;
        public static final int coloreffect=0x7f020003;
        public static final int et=0x7f020024;
        public static final int eteacher=0x7f020025;
        public static final int eyecolor=0x7f020026;
        public static final int ic_launcher=0x7f020029;
        public static final int komornik=0x7f020031;
        public static final int movie_booth=0x7f02003a;
    }
    public static final class id {
        public static final int ads_close_button=0x7f060015;
        public static final int ads_image=0x7f060014;
        public static final int more_apps_bannersLayout=0x7f060027;
        public static final int rate_rating=0x7f06002b;
        public static final int rate_text=0x7f06002a;
    }
    public static final class layout {
        public static final int ads_window=0x7f030000;
        public static final int more_apps=0x7f030004;
        public static final int rate_dialog=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f040020;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080004;
        public static final int AppTheme=0x7f080005;
    }
}
