package com.zalvenia.re4;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_cheats = 2130837504;
        public static int ic_controls = 2130837505;
        public static int ic_developer = 2130837506;
        public static int ic_display = 2130837507;
        public static int ic_experimental = 2130837508;
        public static int ic_folder = 2130837509;
        public static int ic_graphics = 2130837510;
        public static int ic_help = 2130837511;
        public static int ic_home = 2130837512;
        public static int ic_language = 2130837513;
        public static int ic_logout = 2130837514;
        public static int ic_move = 2130837515;
        public static int ic_performance = 2130837516;
        public static int ic_play = 2130837517;
        public static int ic_power = 2130837518;
        public static int ic_restart = 2130837519;
        public static int ic_save = 2130837520;
        public static int ic_stop = 2130837521;
        public static int ic_system = 2130837522;
        public static int ic_textures = 2130837523;
        public static int ic_whatsnew = 2130837524;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_foreground = 2130903041;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2130968576;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131034112;
        public static int GameTheme = 2131034113;

        private style() {
        }
    }

    public static final class xml {
        public static int game_mode_config = 2131099648;
        public static int network_security_config = 2131099649;

        private xml() {
        }
    }
}
