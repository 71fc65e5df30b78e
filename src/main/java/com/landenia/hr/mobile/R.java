package com.landenia.hr.mobile;

public final class R {

    private R() {}
    
    public static final class color {
        private color() {}
        
        public static int cdv_splashscreen_background = 2131099692;
    }

    public static final class drawable {
        private drawable() {}
        
        public static int ic_action_next_item = 2131230859;
        public static int ic_action_previous_item = 2131230860;
        public static int ic_action_remove = 2131230862;
        public static int ic_cdv_splashscreen = 2131230863;
    }

    public static final class string {
        private string() {}
        
        public static int SUMUP_API_KEY = 2131951616;
        public static int activity_name = 2131951656;
        public static int app_name = 2131951657;
        public static int launcher_name = 2131951665;
    }

    public static final class style {
        private style() {}
        
        public static int Theme_App_SplashScreen = 2132017597;
    }

    public static final class xml {
        private xml() {}
        
        public static int apkupdater_paths = 2132148224;
        public static int cdv_core_file_provider_paths = 2132148225;
        public static int config = 2132148226;
        public static int device_admin = 2132148227;
    }

    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 2131755008;
    }
}
