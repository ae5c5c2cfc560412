// Stand-in for the Mintegral ad SDK's base video listener (the SDK is not served by any registry): keeps
// the campaign, unit id and the listener it passes every event on to; the SDK's own reporting (a(String),
// b() ... g()) is not rebuilt and does nothing.
package com.mintegral.msdk.video.module.a.a;

import com.mintegral.msdk.base.entity.CampaignEx;

public class k implements com.mintegral.msdk.video.module.a.a_2 {
    /** True when a campaign was given. */
    protected boolean a;
    protected CampaignEx b;
    /** The ad unit id. */
    protected String e;
    /** The listener events are passed on to. */
    protected com.mintegral.msdk.video.module.a.a_2 f;

    public k(CampaignEx campaign, com.mintegral.msdk.videocommon.download.a_2 adPage,
             com.mintegral.msdk.videocommon.b.d unitSetting, String unitId,
             com.mintegral.msdk.video.module.a.a_2 listener) {
        this.a = campaign != null;
        this.b = campaign;
        this.e = unitId;
        this.f = listener;
    }

    @Override
    public void a(int event, Object object) {
        if (f != null) {
            f.a(event, object);
        }
    }

    protected void a(String url) {
    }

    protected void b() {
    }

    protected void c() {
    }

    protected void d() {
    }

    protected void e() {
    }

    protected void f() {
    }

    protected void g() {
    }
}
