/*
 * Reports Google Play services connection problems to the user. resolveConnectionFailure starts
 * the resolution activity when the ConnectionResult offers one, and the outcome comes back to the
 * activity under requestCode. If starting it throws, the client simply connects again and false is
 * returned. With no resolution at all, the fallback message is shown. showActivityResultError logs
 * the failed request and shows a string resource. Both error paths use the same dialog with a
 * single OK button.
 */
package com.belbelix.caseopener.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {
    private static final String TAG = "TAG_BaseGameUtils";

    /**
     * Starts the resolution of a failed connection, or shows the error when there is none
     *
     * @return true if a resolution was started
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
                                                   ConnectionResult result, int requestCode,
                                                   String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                // A SendIntentException means the resolution's pending intent was cancelled, so a
                // fresh connection attempt is made instead.
                client.connect();
                return false;
            }
        }
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /**
     * errorDescription is a string resource id; it is resolved through the activity before being
     * shown.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
        Log.e(TAG, "request " + requestCode + " failed with result " + actResp);
        showAlert(activity, activity.getString(errorDescription));
    }

    private static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
