package com.example.kevinware;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034690;
        public static final int purple_500 = 2131034691;
        public static final int purple_700 = 2131034692;
        public static final int teal_200 = 2131034706;
        public static final int teal_700 = 2131034707;
        public static final int white = 2131034713;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165287;
        public static final int ic_launcher_foreground = 2131165288;
        public static final int mega_kevin = 2131165314;
        public static final int paper = 2131165338;
        public static final int rock = 2131165339;
        public static final int rock2 = 2131165340;
        public static final int scissors = 2131165341;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btnConnect = 2131230818;
        public static final int btnHost = 2131230819;
        public static final int btnQuit = 2131230820;
        public static final int btnRestart = 2131230821;
        public static final int imgBtnPaper = 2131230949;
        public static final int imgBtnRock = 2131230950;
        public static final int imgBtnScissors = 2131230951;
        public static final int imgPlayer1 = 2131230952;
        public static final int imgPlayer2 = 2131230953;
        public static final int lstHosts = 2131230977;
        public static final int txtResult = 2131231196;
        public static final int txtTitle = 2131231197;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_KevinWare = 2131755540;

        private style() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
