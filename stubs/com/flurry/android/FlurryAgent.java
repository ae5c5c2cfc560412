// Stand-in for the Flurry analytics SDK (the served versions lack onStartSession(Context, String)):
// nothing is sent anywhere; events are only written to the log when logging was enabled.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = false;
    private static int logLevel = Log.WARN;

    private FlurryAgent() {
    }

    public static final class Builder {
        private boolean logEnabled = false;
        private int logLevel = Log.WARN;

        public Builder withLogEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        /**
         * The argument is ignored here, while Flurry's builder uses it to switch crash capture on
         * or off.
         */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            this.logLevel = level;
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            FlurryAgent.logLevel = logLevel;
            log(Log.INFO, "init " + apiKey);
        }
    }

    public static void onStartSession(Context context, String apiKey) {
        log(Log.DEBUG, "start session");
    }

    public static void onEndSession(Context context) {
        log(Log.DEBUG, "end session");
    }

    /**
     * Only logs locally; Flurry's logEvent records the event for its analytics service.
     */
    public static void logEvent(String eventId) {
        log(Log.INFO, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log(Log.INFO, "event " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable error) {
        if (logEnabled && Log.ERROR >= logLevel) {
            Log.e(TAG, "error " + errorId + ": " + message, error);
        }
    }

    private static void log(int priority, String message) {
        if (logEnabled && priority >= logLevel) {
            Log.println(priority, TAG, message);
        }
    }
}
