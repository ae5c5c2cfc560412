// Stand-in for the Mintegral ad SDK's video reporters (the SDK is not served by any registry): the ad
// network's reporting is not rebuilt, so each report is dropped.
package com.mintegral.msdk.video.module.b;

import android.content.Context;

import com.mintegral.msdk.base.entity.CampaignEx;

import java.util.Map;

public final class a_2 {
    private a_2() {
    }

    public static void a(Context context, CampaignEx campaign, int playedSeconds, int videoLength) {
    }

    public static void a(CampaignEx campaign, Map<Integer, String> advImpList, String unitId, int playedSeconds) {
    }

    public static void a(CampaignEx campaign, String unitId) {
    }

    public static void b(Context context, CampaignEx campaign) {
    }

    public static void c(Context context, CampaignEx campaign) {
    }

    public static void e(Context context, CampaignEx campaign) {
    }
}
