package com.telredex.ownadslib;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131558449;

        private string() {
        }
    }
}
