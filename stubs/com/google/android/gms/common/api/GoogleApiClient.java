// Stand-in for Google Play services' GoogleApiClient (Play services are not served by any registry):
// the player is never signed in. connect() gets the answer the sign-in service gives a player who is not
// signed in: each OnConnectionFailedListener is called on the main looper with SIGN_IN_REQUIRED and the
// sign-in screen as resolution. No such screen exists here, so the client never becomes connected and the
// ConnectionCallbacks are never called.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    private final Context context;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting = false;

    private final Runnable signInAnswer = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            PendingIntent signInScreen = PendingIntent.getActivity(context, 0,
                    new Intent("com.google.android.gms.games.SIGN_IN"), 0);
            ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signInScreen);
            for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                listener.onConnectionFailed(result);
            }
        }
    };

    private GoogleApiClient(Context context, List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.failedListeners = failedListeners;
    }

    public void connect() {
        if (connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(signInAnswer);
    }

    public void disconnect() {
        mainHandler.removeCallbacks(signInAnswer);
        connecting = false;
    }

    /**
     * Always false here; a real client returns true once connected.
     */
    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Never called back: the client never connects. */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Ignored here; a real client connects to the APIs and scopes that were added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new ArrayList<OnConnectionFailedListener>(failedListeners));
        }
    }
}
