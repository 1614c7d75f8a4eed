package com.mirodex.sc01remote;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2130968582;
        public static int pctge_mark = 2130968596;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131230721;
    }

    public static final class style {
        private style() {}

        public static int Theme_Sc01Remote = 2131296266;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131427328;
    }
}
