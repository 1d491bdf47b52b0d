package com.draroria.sdk;

public final class R {

    public static final class string {
        public static final int app_name = 2131558432;
    }

    public static final class style {
        public static final int RemonAlertDialogStyle = 2131624123;
        public static final int RemonProgressTheme = 2131624124;
    }
}
