// Stand-in for the Mintegral ad SDK's campaign (the SDK is not served by any registry): an ad campaign with
// its video length (seconds) and its impression-tracking urls keyed by played second.
package com.mintegral.msdk.base.entity;

import java.util.Map;

public class CampaignEx {
    private final int videoLength;
    private final Map<Integer, String> advImpList;

    public CampaignEx(int videoLength, Map<Integer, String> advImpList) {
        this.videoLength = videoLength;
        this.advImpList = advImpList;
    }

    public Map<Integer, String> getAdvImpList() {
        return advImpList;
    }

    public int getVideoLength() {
        return videoLength;
    }
}
