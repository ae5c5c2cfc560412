/*
 * Shared base for the main screens, layered on the ad activity. It keeps the coin balance in
 * Preferences and shows it, and connects to Google Play Games for the player's name, portrait and
 * achievements. In-app purchases go through a PurchaseHelper that reports back to this activity.
 * Subclasses must call initBaseViews after setting their layout, because the click handler, money
 * label and purchase callback use the views it binds. The coin dialog drives the reward flow:
 * confirming it enforces a two-minute gap between reward ads, checks the network, then shows an ad
 * at once or after a single 20-second wait, and credits coins when the show is scheduled.
 * updateUserInfo is an empty hook, called once Games connects.
 */
package com.belbelix.caseopener.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.AnyRes;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.utils.BaseGameUtils;
import com.belbelix.caseopener.utils.PurchaseHelper;
import com.belbelix.caseopener.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;

public abstract class BaseMainActivity extends BaseAdsActivity
        implements View.OnClickListener, IMainActivity, PurchaseHelper.IPurchaseListener,
                    PurchaseHelper.IPurchaseLoadedListener, GoogleApiClient.ConnectionCallbacks
{
    /**
     * Preferences key for the time the last coin-reward ad was scheduled; a missing value reads as
     * 0, so the first request is never throttled.
     */
    private static final String KEY_LAST_ADS_SHOW_TIME = "KEY_LAST_ADS_SHOW_TIME";
    /**
     * How long to wait, once, for an ad to finish loading before reporting that none is available.
     */
    private static final int ADS_VIDEO_LOADING_WAIT = 1000 * 20; // 20s
    /**
     * Minimum gap between two coin-reward ads.
     */
    private static final int ADS_TIMEOUT            = 1000 * 60 * 2; // 2m
    /**
     * Request code for the sign-in resolution; onActivityResult watches for it to reset the guard
     * flag and reconnect.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Used when opening the achievements screen; its result is not acted on.
     */
    private static final int RC_UNUSED = 5001;

    private View buttonAchievements, buttonAddMoney, progressBar, buttonRemoveAds;
    private TextView moneyLabel;
    private ImageView buttonVolumeEnabled;

    /**
     * Restores the fullscreen flags each time one of this class's dialogs is dismissed.
     */
    protected DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            fullScreenCall();
        }
    };
    private GoogleApiClient googleApiClient;
    private PurchaseHelper purchaseHelper;
    /**
     * True while a sign-in resolution is open; it stops later connection failures from starting
     * another resolution until RC_SIGN_IN comes back.
     */
    private boolean mResolvingConnectionFailure = false;

    private DialogInterface.OnClickListener littleCoinsOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            long lastTimeShowAds = Preferences.getPrefs().getLong(KEY_LAST_ADS_SHOW_TIME, 0L);
            // Worked example: if the last ad was 30 s ago, 30000 < 120000, so msTime = 120000 -
            // 30000 = 90000 ms remain and the wait message is shown.
            if (System.currentTimeMillis() - lastTimeShowAds < BaseMainActivity.ADS_TIMEOUT) {
                long msTime = BaseMainActivity.ADS_TIMEOUT + lastTimeShowAds - System.currentTimeMillis();
                showFailOftenAdsMessage(msTime);
            } else if (!isInternetAvailable()) {
                showFailLoadAdsMessage();
            } else if (showRewardedVideoOrInterstitial()) {
                onShowed();
            } else {
                // Nothing is cached yet, so the spinner is shown and the ad is tried exactly once
                // more after ADS_VIDEO_LOADING_WAIT; the retry is dropped if the activity stops
                // first, since onStop clears the handler.
                progressBar.setVisibility(View.VISIBLE);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may be finishing when the delay ends, in which case nothing
                        // is shown.
                        if (!isFinishing() && progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            if (showRewardedVideoOrInterstitial()) {
                                onShowed();
                            } else {
                                showFailLoadAdsMessage();
                            }
                        }
                    }
                }, ADS_VIDEO_LOADING_WAIT);
            }
        }

        // Credits the reward as soon as the show is posted, not from the video callbacks; the time
        // saved here is what the two-minute check above reads.
        private void onShowed() {
            Preferences.getPrefs().edit().putLong(KEY_LAST_ADS_SHOW_TIME, System.currentTimeMillis()).apply();
            FlurryAgent.logEvent("show_rewarded_for_coins");
            addMoney(Preferences.VIDEO_ADS_COST);
            // Counts only when signed in to Games; otherwise incrementAchieve does nothing.
            incrementAchieve(R.string.achievement_economist, 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity serves as both the purchase listener and the purchase-loaded listener for
        // the helper.
        purchaseHelper = new PurchaseHelper(this, this, this);

        Log.i(TAG, "onCreate");
            // Connects to Games at once; failures go to the listener below, which may launch a
            // sign-in resolution with RC_SIGN_IN.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult result) {
                            Log.i(TAG, "onConnectionFailed(): connection to Google APIs\n" + result.toString());
                            // Skips the failure while an earlier resolution is still open, so only
                            // one sign-in flow runs at a time.
                            if (mResolvingConnectionFailure) {
                                return;
                            }

                            // The helper's return value becomes the guard flag; onActivityResult
                            // clears it when RC_SIGN_IN returns.
                            mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(BaseMainActivity.this,
                                    googleApiClient, result, RC_SIGN_IN, getString(R.string.signin_other_error));
                        }
                    })
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .build();
            googleApiClient.connect();

        Utils.initOwnRepository(this);
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "isShowAds " + Preferences.isShowAds());
        // The banner is resumed and shown only while the stored flag says ads are on;
        // purchasedList sets that flag.
        if (Preferences.isShowAds()) {
            Appodeal.onResume(this, Appodeal.BANNER_VIEW);
            showBanner();
        }
    }

    @CallSuper
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        Player currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
        Log.i(TAG, "current user " + currentPlayer.getName());

        // Passes the Games portrait and name to the subclass hook; both getters fall back to local
        // defaults if the client is not connected.
        updateUserInfo(getPortraitUri(), getName());
    }

    protected void updateUserInfo(Uri uri, String name) {
    }

    @CallSuper
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended(): connection to Google APIs");
        // Reconnects immediately after a suspension.
        googleApiClient.connect();
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        onDismissListener = null;
        littleCoinsOkListener = null;
        // Stops the purchase helper and disconnects Games before the base class releases the ad
        // callbacks.
        purchaseHelper.stop();
        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            googleApiClient.disconnect();
        }
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the purchase helper first, whatever the request code, so purchase
        // flows started here can complete.
        purchaseHelper.onResultActivity(requestCode, resultCode, intent);

        if (requestCode == RC_SIGN_IN) {
            // The resolution has returned either way, so a new connection failure may start
            // another one.
            mResolvingConnectionFailure = false;
            Log.i(TAG, "RC_SIGN_IN Result code " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // Reconnects only if no connection is already active or under way.
                if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            } else {
                BaseGameUtils.showActivityResultError(this, requestCode, resultCode, R.string.signin_other_error);
            }
        }
    }

    /**
     * Button click listener
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_achievements: {
                // When not signed in, connecting again lets onConnectionFailed offer the sign-in
                // flow instead of opening achievements.
                if (isGoogleApiSignedIn()) {
                    startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), RC_UNUSED);
                } else if (googleApiClient != null) {
                    googleApiClient.connect();
                }
                break;
            }
            case R.id.button_add:
                showGetCoinsMessage();
                break;
            case R.id.button_volume_enabled:
                // Flips the saved volume flag and shows the matching icon.
                boolean enabled = !Preferences.isVolumeEnabled();
                Preferences.setVolumeEnabled(enabled);
                buttonVolumeEnabled.setImageResource(enabled ? R.drawable.icon_volume_up : R.drawable.icon_volume_off);
                break;
            case R.id.button_remove_ads:
                // Starts buying the ad-removal product; the helper receives the billing result
                // through onActivityResult.
                purchaseHelper.purchase(getString(R.string.product_disable_ads));
                break;
        }
    }

    /**
     * Binds the shared views; call after the layout is set
     */
    protected void initBaseViews() {
        // Each id below must exist in the subclass layout, or findViewById returns null and the
        // calls that follow throw.
        moneyLabel = (TextView) findViewById(R.id.label_money);
        buttonAddMoney = findViewById(R.id.button_add);
        progressBar = findViewById(R.id.progress_bar);
        buttonAchievements = findViewById(R.id.button_achievements);
        buttonVolumeEnabled = (ImageView) findViewById(R.id.button_volume_enabled);
        buttonVolumeEnabled.setImageResource(Preferences.isVolumeEnabled() ? R.drawable.icon_volume_up : R.drawable.icon_volume_off);
        buttonRemoveAds = findViewById(R.id.button_remove_ads);
        // Stays hidden until purchasedList runs, and that method also ends by hiding it.
        buttonRemoveAds.setVisibility(View.GONE);

        buttonAddMoney.setOnClickListener(this);
        buttonAchievements.setOnClickListener(this);
        buttonVolumeEnabled.setOnClickListener(this);
        buttonRemoveAds.setOnClickListener(this);

        // Shows the stored balance as soon as the label is bound.
        updateMoney();
    }

    /**
     * Check connection to Google games api
     *
     * @return true if service is connected
     */
    @Override
    public boolean isGoogleApiSignedIn() {
        return googleApiClient != null && googleApiClient.isConnected();
    }

    @Override
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    @Override
    public void incrementAchieve(int idRes, int increment) {
        // Ignored when not signed in, so progress made then is never sent to Games.
        if (isGoogleApiSignedIn())
            Games.Achievements.increment(googleApiClient, getString(idRes), increment);
    }

    @Override
    public void unlockAchieve(int idRes) {
        if (isGoogleApiSignedIn())
            Games.Achievements.unlock(googleApiClient, getString(idRes));
    }

    /**
     * Get current user icon uri
     */
    @Override
    public Uri getPortraitUri() {
        if (isGoogleApiSignedIn()) {
            return Games.Players.getCurrentPlayer(googleApiClient).getIconImageUri();
        } else {
            // Falls back to the bundled unknown_icon drawable, as a resource uri.
            return getUriToDrawable(this, R.drawable.unknown_icon);
        }
    }

    /**
     * Get current user name
     */
    @Override
    public String getName() {
        if (isGoogleApiSignedIn()) {
            return Games.Players.getCurrentPlayer(googleApiClient).getDisplayName();
        } else {
            // Fallback display name when not signed in.
            return "Guardian";
        }
    }

    // Builds an android.resource uri for a resource id.
    public static final Uri getUriToDrawable(@NonNull Context context,
                                             @AnyRes int drawableId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getResources().getResourcePackageName(drawableId)
                + '/' + context.getResources().getResourceTypeName(drawableId)
                + '/' + context.getResources().getResourceEntryName(drawableId));
    }

    /**
     * Show current user money
     */
    @Override
    public void updateMoney() {
        // Two decimals in the default locale: 12.5 shows as 12.50, or 12,50 where a comma is the
        // decimal mark.
        String money = String.format("%.2f", Preferences.getMoney());
        moneyLabel.setText(getString(R.string.label_money, money));
    }

    /**
     * Check that player has enough money
     */
    @Override
    public boolean checkMoney(float itemPrice) {
        // An exact match is enough: a balance of 10 covers a price of 10; when it is short, the
        // coin dialog opens and false is returned.
        boolean enough = Preferences.getMoney() >= itemPrice;
        if (!enough) {
            showLittleCoinsMessage();
        }
        return enough;
    }

    @Override
    public void addMoney(float count) {
        // Read-modify-write of the stored balance, and a negative count subtracts; the label is
        // not refreshed here, so updateMoney must run to show the new value.
        Preferences.saveMoney(Preferences.getMoney() + count);
    }

    /**
     * Show message with offer to get money when user tapped "Add money button"
     */
    private void showGetCoinsMessage() {
        FlurryAgent.logEvent("show_get_coins_message");
        showGetCoinsDialog(R.string.dialog_get_money_message);
    }

    /**
     * Show message with offer to get money when user tapped on item and don't have enough money
     */
    private void showLittleCoinsMessage() {
        FlurryAgent.logEvent("show_little_coins_message");
        showGetCoinsDialog(R.string.dialog_little_money_message);
    }

    /**
     * Both coin prompts share this dialog; only OK starts the reward flow, while Cancel just
     * closes it and the dismiss listener restores fullscreen.
     */
    private void showGetCoinsDialog(int messageRes) {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_get_money_title)
                .setMessage(messageRes)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, littleCoinsOkListener)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    private void showFailLoadAdsMessage() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_fail_load_ads_title)
                .setMessage(R.string.dialog_fail_load_ads_message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    private void showFailOftenAdsMessage(long msTime) {
        String message;
        // When less than a minute is left, a fixed message is used; otherwise the remaining time
        // is shown in minutes.
        if (msTime < 60 * 1000) {
            message = getString(R.string.dialog_often_show_ads_minute);
        } else {
            // Formatting the duration as a UTC time with pattern "m" gives its whole minutes
            // within the hour: 90000 ms is 00:01:30 UTC, which prints "1"; with the two-minute
            // gap, this branch only gets 60000 to 119999 ms, so it prints 1.
            SimpleDateFormat format = new SimpleDateFormat("m");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            message = getString(R.string.dialog_often_show_ads_message, format.format(new Date(msTime)));
        }

        new AlertDialog.Builder(this).setTitle(R.string.dialog_often_show_ads_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    @Override
    public void purchasedList(List<String> purchases, Inventory.Product product) {
        // Ads stay on unless the ad-removal product is owned; onResume and showInterstitial check
        // the flag stored here.
        boolean isShowAds = !product.isPurchased(getString(R.string.product_disable_ads));
        Log.i(TAG, "Disable ADS " + !isShowAds);
        Preferences.setIsShowAds(isShowAds);
        if (isShowAds) {
            buttonRemoveAds.setVisibility(View.VISIBLE);
            showBanner();
        } else {
            buttonRemoveAds.setVisibility(View.GONE);
            hideBanner();
        }
        // the remove-ads button is kept hidden
        buttonRemoveAds.setVisibility(View.GONE);
    }

    @Override
    public void alreadyPurchased() {
    }

    @Override
    public void onError(int response, Exception e) {
    }

    @Override
    public void onSuccess(Purchase purchase) {
    }

    @Override
    public void errorBillingNotSupported() {

    }
}
