/*
 * Base activity that runs every screen in fullscreen immersive mode and initialises the Appodeal
 * ad SDK. It also opens a Flurry session in onStart, closes it in onStop, and checks GDPR consent
 * until the consent screen has been handled. onCreate calls checkGDPR and then initAd. onStart
 * creates the Handler that the show methods post to, and onStop clears and drops it, so posted or
 * delayed work is discarded when the screen stops. Only one activity at a time owns the static
 * Appodeal callbacks, and subclasses can supply their own interstitial listener through
 * getAdListener.
 */
package com.belbelix.caseopener.activities;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.gdpr.ActivityGDPR;
import com.belbelix.caseopener.model.IPLocale;
import com.belbelix.caseopener.utils.Utils;
import com.flurry.android.FlurryAgent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseAdsActivity extends AppCompatActivity
{
    protected final String TAG = "TAG_" + getClass().getSimpleName();
    /**
     * Exists only between onStart and onStop; getHandler returns null outside that window.
     */
    private Handler handler;
    // the activity whose callbacks Appodeal holds
    private static BaseAdsActivity adCallbacksActivity;

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // The consent lookup is asynchronous, so initAd below runs with whatever consent flag
        // Preferences already holds, not with the result of this check.
        checkGDPR();
        initAd();
    }

    @CallSuper
    @Override
    protected void onStart() {
        super.onStart();
        handler = new Handler();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        fullScreenCall();
    }

    @CallSuper
    @Override
    protected void onStop() {
        // Passing null removes every pending runnable, including delayed retries queued by
        // subclasses, before the handler is discarded.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        // Clears the SDK callbacks only if this activity still owns them; if a newer activity has
        // already run initAd, destroying an older one must not wipe the newer one's listeners.
        if (adCallbacksActivity == this) {
            adCallbacksActivity = null;
            Appodeal.setInterstitialCallbacks(null);
            Appodeal.setRewardedVideoCallbacks(null);
        }
        super.onDestroy();
    }

    /**
     * Init Appodeal sdk
     */
    private void initAd() {
        Appodeal.disableLocationPermissionCheck();
        // interstitial and rewarded video
        Appodeal.setAutoCache(131, true);
        Appodeal.setTesting(false);
        // Ownership is recorded before registering callbacks so that onDestroy of this instance
        // can later tell whether they are still its own.
        adCallbacksActivity = this;
        Appodeal.setInterstitialCallbacks(getAdListener());
        Appodeal.setRewardedVideoCallbacks(new BaseRewardedVideoCallbacks());
        Appodeal.setBannerViewId(R.id.banner_view);
        Appodeal.disableNetwork(this, "vungle");
        // interstitial, banner view and rewarded video
        Appodeal.initialize(this, getString(R.string.appodeal_id),
                195, Preferences.isGDPRAccepted());
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isInterstitialLoaded() {
        return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }

    public boolean isRewardedVideoLoaded() {
        return Appodeal.isLoaded(128);
    }

    /**
     * Returns true when the show has been scheduled on the handler, not when the ad has appeared;
     * returns false if nothing is cached or the user has turned ads off.
     */
    public boolean showInterstitial() {
        if (isInterstitialLoaded() && Preferences.isShowAds()) {
            // Posting defers the show to a later main-thread message instead of running it inside
            // the caller.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "show interstitial");
                    Appodeal.show(BaseAdsActivity.this, Appodeal.INTERSTITIAL);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike showInterstitial, this ignores the show-ads preference and instead requires a network
     * connection; true again only means the show was posted.
     */
    public boolean showRewardedVideoOrInterstitial() {
        if (!isInternetAvailable()) return false;
        if (!Appodeal.isLoaded(131)) return false;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "show rewarded or interstitial video");
                Appodeal.show(BaseAdsActivity.this, 131);
            }
        });
        return true;
    }

    public boolean showRewardedVideo() {
        if (!isRewardedVideoLoaded()) return false;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "show rewarded video");
                Appodeal.show(BaseAdsActivity.this, 128);
            }
        });
        return true;
    }

    public void fullScreenCall() {
        // Immersive sticky mode exists only from KitKat, so older versions just hide the
        // navigation bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Sticky immersive keeps the navigation bar hidden after the user swipes it back in,
            // instead of leaving it shown.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    protected void showBanner() {
        Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    protected void hideBanner() {
        Appodeal.hide(this, Appodeal.BANNER_VIEW);
    }

    @CallSuper
    public boolean isInternetAvailable() {
        // A missing ConnectivityManager counts as offline.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (conMgr == null)
            return false;
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A network that is still connecting already counts as available.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Override point: subclasses return their own listener to react to interstitial events; the
     * default only logs.
     */
    protected BaseInterVideoCallbacks getAdListener() {
        return new BaseInterVideoCallbacks();
    }

    /**
     * Only logs each interstitial event and takes no further action.
     */
    protected class BaseInterVideoCallbacks implements InterstitialCallbacks
    {
        private static final String TAG = "TAG_InterstitialVideo";

        @Override
        public void onInterstitialLoaded(boolean b) {
            Log.i(TAG, "onInterstitialLoaded");
        }

        @Override
        public void onInterstitialFailedToLoad() {
            Log.i(TAG, "onInterstitialFailedToLoad");
        }

        @Override
        public void onInterstitialShown() {
            Log.i(TAG, "onInterstitialShown");
        }

        @Override
        public void onInterstitialClicked() {
            Log.i(TAG, "onInterstitialClicked");
        }

        @Override
        public void onInterstitialClosed() {
            Log.i(TAG, "onInterstitialClosed");
        }

        @Override
        public void onInterstitialExpired() {
            Log.i(TAG, "onInterstitialExpired");
        }
    }

    /**
     * Only logs each rewarded-video event; no reward is granted from these callbacks.
     */
    protected class BaseRewardedVideoCallbacks implements RewardedVideoCallbacks
    {
        public static final String TAG = "TAG_NonSkippableVideo";

        @Override
        public void onRewardedVideoLoaded(boolean b) {
            Log.i(TAG, "onRewardedVideoLoaded " + b);
        }

        @Override
        public void onRewardedVideoFailedToLoad() {
            Log.i(TAG, "onRewardedVideoFailedToLoad");
        }

        @Override
        public void onRewardedVideoShown() {
            Log.i(TAG, "onNonSkippableVideoShown");
        }

        @Override
        public void onRewardedVideoFinished(double v, String s) {
            Log.i(TAG, "onRewardedVideoFinished " + v + " " + s);
        }

        @Override
        public void onRewardedVideoClosed(boolean b) {
            Log.i(TAG, "onNonSkippableVideoClosed " + b);
        }

        @Override
        public void onRewardedVideoExpired() {
            Log.i(TAG, "onRewardedVideoExpired");
        }

        @Override
        public void onRewardedVideoClicked() {
            Log.i(TAG, "onRewardedVideoClicked");
        }
    }

    private void checkGDPR() {
        // Exits early once the consent screen has been handled; if reading that flag throws, the
        // check is skipped for this launch instead of crashing the activity.
        try {
            if (Preferences.isGDPRShown()) return;
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        //Check location
        Utils.getLocale().enqueue(new Callback<IPLocale>() {
            @Override
            public void onResponse(Call<IPLocale> call, Response<IPLocale> response) {
                // Outside GDPR countries, consent is stored as both accepted and shown, so later
                // launches skip the lookup; inside them, the consent screen decides.
                if (response.isSuccessful() && response.body() != null) {
                    IPLocale locale = response.body();
                    Log.i(TAG, "Locale " + locale.country + " " + locale.countryCode);
                    if (Utils.isGDPRCountry(locale.countryCode)) {
                        startActivity(new Intent(BaseAdsActivity.this, ActivityGDPR.class));
                    } else {
                        Preferences.setGDPRAccept(true);
                        Preferences.setGDPRShown(true);
                    }
                } else {
                    // A failed or empty response is treated like a GDPR country, so the user is
                    // sent to the consent screen.
                    Log.e(TAG, "Locale response isn't successful or body is null!");
                    failCase();
                }
            }

            @Override
            public void onFailure(Call<IPLocale> call, Throwable t) {
                // A network or parsing failure also ends at the consent screen, through failCase.
                Log.e(TAG, "Locale response is Failure! " + t.getMessage());
                t.printStackTrace();
                failCase();
            }

            /**
             * Shows the consent screen when the country couldn't be determined
             */
            public void failCase() {
                startActivity(new Intent(BaseAdsActivity.this, ActivityGDPR.class));
            }
        });
    }
}
