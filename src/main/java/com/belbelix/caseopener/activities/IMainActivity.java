/*
 * Declares what a main screen offers: money checks and updates, achievement progress, Google API
 * client and sign-in state, and the player's portrait and name.
 */
package com.belbelix.caseopener.activities;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public interface IMainActivity {

    boolean checkMoney(float price);

    void addMoney(float price);

    void incrementAchieve(int achieveRes, int count);

    void unlockAchieve(int achieveRes);

    GoogleApiClient getGoogleApiClient();

    boolean isGoogleApiSignedIn();

    Uri getPortraitUri();

    String getName();

    void updateMoney();
}
