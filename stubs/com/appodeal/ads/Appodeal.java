// Stand-in for the Appodeal ads SDK (not served by any registry): no ad ever loads;
// only the banner view the app names is shown and hidden.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;

    private static int bannerViewId = View.NO_ID;

    private Appodeal() {
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setTesting(boolean testing) {
    }

    // No ad ever loads, so these callbacks are never called.
    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
    }

    public static void setBannerViewId(int viewId) {
        bannerViewId = viewId;
    }

    public static void disableNetwork(Context context, String network) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
    }

    /**
     * Always false here; the SDK returns true once an ad of that type is cached.
     */
    public static boolean isLoaded(int adTypes) {
        return false;
    }

    /**
     * Shows the banner view when asked for BANNER_VIEW; every other ad type has nothing loaded.
     *
     * @return true if something was shown
     */
    public static boolean show(Activity activity, int adTypes) {
        if ((adTypes & BANNER_VIEW) == 0) {
            return false;
        }
        View banner = bannerView(activity);
        if (banner == null) {
            return false;
        }
        banner.setVisibility(View.VISIBLE);
        return true;
    }

    public static void hide(Activity activity, int adTypes) {
        if ((adTypes & BANNER_VIEW) == 0) {
            return;
        }
        View banner = bannerView(activity);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    public static void onResume(Activity activity, int adTypes) {
    }

    private static View bannerView(Activity activity) {
        if (activity == null || bannerViewId == View.NO_ID) {
            return null;
        }
        return activity.findViewById(bannerViewId);
    }
}
