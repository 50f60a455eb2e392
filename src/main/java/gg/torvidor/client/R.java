package gg.torvidor.client;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_Seer = 0x7f0b000a;

        public static int Theme_Seer_Fullscreen = 0x7f0b000b;

        private style() {}
    }

    public static final class color {
        public static int seer_cyan = 0x7f020008;
        public static int seer_blue = 0x7f020007;
        public static int seer_bg = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int art_cover_snapshot = 0x7f040004;
        public static int art_cover_26_1 = 0x7f040001;
        public static int art_cover_26_2 = 0x7f040002;
        public static int art_cover_26_3 = 0x7f040003;
        public static int art_hero = 0x7f040006;
        public static int art_news_1 = 0x7f040007;
        public static int art_news_2 = 0x7f040008;
        public static int art_news_3 = 0x7f040009;
        public static int art_empty_friends = 0x7f040005;
        public static int seer_logo = 0x7f04001d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;

        private mipmap() {}
    }

    public static final class font {
        public static int inter_variable = 0x7f050000;

        private font() {}
    }
}
