/*
 * Handles video player events as a subclass of k, sends one-time reports through the static
 * methods of video.module.b.a_2, and then passes every event on to f.a. The flags j, i, h, k and l
 * each make their report fire only once per listener. When the inherited flag a is false, events
 * 2, 6, 7 and 16 send nothing, while 11, 12, 13 and 15 act either way. Event 15 carries play
 * progress, and the first time progress reaches ratio times the video length it is passed on as
 * event 17.
 */
package com.mintegral.msdk.video.module.a.a;

import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.video.module.MintegralVideoView;

import java.util.Map;

public class NotifyListener extends k {
    private boolean k;
    private boolean i;
    private boolean h;
    private boolean j;
    private boolean l = false;
    /**
     * Fraction of the video length that must be played before event 15 becomes 17; the default 1.0
     * means the whole length.
     */
    protected double ratio = 1.0D;
    /**
     * Loaded only when a is true; otherwise it stays null and event 15 passes null on.
     */
    private Map<Integer, String> advImpList;

    public NotifyListener(CampaignEx campaignEx, com.mintegral.msdk.videocommon.b.d unitCtrl,
                          com.mintegral.msdk.videocommon.download.a_2 adPage, String unitId,
                          com.mintegral.msdk.video.module.a.a_2 obj, double ratio) {
        super(campaignEx, adPage, unitCtrl, unitId, obj);
        if (this.a) {
            this.advImpList = campaignEx.getAdvImpList();
        }

        this.ratio = ratio;
    }

    @Override
    public void a(int event, Object object) {
        try {
            int playSec;
            int videoLength;
            switch (event) {
                case 2:
                case 6:
                    if (!this.a) {
                        break;
                    }

                    // Events 2, 6 and 16 share j, so whichever arrives first reports and the
                    // others skip.
                    if (!this.j) {
                        this.j = true;
                        d();
                        com.mintegral.msdk.video.module.b.a_2.e(com.mintegral.msdk.base.controller.a_2.d().h(), this.b);
                    }
                    break;
                // These events cause no action here and are only passed on below.
                case 1:
                case 3:
                case 4:
                case 5:
                case 8:
                case 9:
                case 10:
                case 14:
                default:
                    break;
                case 7:
                    if (this.a) {
                        if (object == null || !(object instanceof Integer)) {
                            break;
                        }

                        // Value 2 and value 1 each fire their own report once; any other value
                        // fires nothing.
                        playSec = (Integer) object;
                        if (playSec == 2) {
                            if (!this.i) {
                                this.i = true;
                                com.mintegral.msdk.video.module.b.a_2.b(com.mintegral.msdk.base.controller.a_2.d().h(), this.b);
                            }
                        } else if (playSec == 1 && !this.h) {
                            this.h = true;
                            com.mintegral.msdk.video.module.b.a_2.c(com.mintegral.msdk.base.controller.a_2.d().h(), this.b);
                        }
                    }
                    break;
                case 11:
                case 13:
                    // 11 and 13 share a case but take separate branches.
                    if (event == 13) {
                        b();
                        c();
                    } else {
                        com.mintegral.msdk.videocommon.download.c.getInstance().b(false);
                        d();
                    }
                    break;
                case 12:
                    if (object != null && object instanceof String) {
                        a((String) object);
                    }

                    // These steps run for every event 12, whether or not it carried a string.
                    d();
                    b();
                    c();
                    g();
                    com.mintegral.msdk.videocommon.download.c.getInstance().b(false);
                    break;
                case 15:
                    f();
                    e();
                    playSec = 0;
                    videoLength = 0;
                    if (object != null && object instanceof MintegralVideoView.a_2) {
                        playSec = ((MintegralVideoView.a_2) object).a;
                        videoLength = ((MintegralVideoView.a_2) object).b;
                    }

                    // If the object was not an a_2, both values stay 0 and the length comes from
                    // the campaign instead.
                    if (videoLength == 0 && this.b != null) {
                        videoLength = this.b.getVideoLength();
                    }
                    com.mintegral.msdk.video.module.b.a_2.a(com.mintegral.msdk.base.controller.a_2.d().h(), this.b, playSec, videoLength);
                    com.mintegral.msdk.video.module.b.a_2.a(this.b, this.advImpList, this.e, playSec);
                    if (!this.k) {
                        this.k = true;
                        com.mintegral.msdk.video.module.b.a_2.a(this.b, this.e);
                    }

                    // Example: with ratio 0.5 and videoLength 30 the threshold is 15.0, so playSec
                    // 14 stays event 15 and playSec 15 switches to 17 once. If the length is 0 the
                    // threshold is 0, so the first event 15 switches.
                    if (this.l || playSec < videoLength * this.ratio) {
                        break;
                    }

                    // once the played part reaches the ratio, the event is passed on as 17
                    this.l = true;
                    event = 17;
                    break;
                case 16:
                    if (this.a) {
                        if (!this.j) {
                            this.j = true;
                            d();
                            com.mintegral.msdk.video.module.b.a_2.e(com.mintegral.msdk.base.controller.a_2.d().h(), this.b);
                        }
                    }
                    break;
            }

            // Passes on every event, possibly rewritten to 17. An exception in any earlier step
            // goes to the catch and skips this call.
            f.a(event, object);
        } catch (Throwable ex) {
            com.mintegral.msdk.base.utils.g.c("NotifyListener", ex.getMessage(), ex);
        }

    }
}
