package com.torrino.live;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int u8_logo_dom_a = 2131034213;
        public static int u8_logo_dom_b = 2131034214;
        public static int u8_logo_mark  = 2131034215;
        public static int u8_logo_word  = 2131034216;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int Theme_U8Live = 2131558447;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131689472;
    }
}
