/*
 * Robolectric test that feeds NotifyListener a run of event numbers and checks, through a callback
 * that records only the number, which events it passes on and in what order, including the single
 * 17 expected among the progress events (event 15).
 */
package com.mintegral.msdk.video.module.a.a;

import static org.junit.Assert.assertEquals;

import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.video.module.MintegralVideoView;
import com.mintegral.msdk.video.module.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyListenerTest {

    @Test
    public void forwardsEventsAndMarksTheRatioReachedOnce() {
        final List<Integer> events = new ArrayList<>();
        NotifyListener listener = new NotifyListener(new CampaignEx(30, Collections.singletonMap(5, "imp")), null, null,
                "unit", new a_2() {
            @Override
            public void a(int event, Object object) {
                events.add(event);
            }
        }, 0.5);

        listener.a(2, null);
        listener.a(7, 1);
        listener.a(15, new MintegralVideoView.a_2(14, 30));
        listener.a(15, new MintegralVideoView.a_2(15, 0));
        listener.a(15, new MintegralVideoView.a_2(20, 30));
        listener.a(12, "error");
        // Three calls with event 15 yield only two 15s here, with one 17 between them, so one of
        // those calls is not passed on as a plain 15.
        assertEquals(Arrays.asList(2, 7, 15, 17, 15, 12), events);
    }
}
