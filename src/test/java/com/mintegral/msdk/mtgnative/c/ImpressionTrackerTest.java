/*
 * Checks the impression tracker's reporting threshold and delay. Four 100×100 views are placed so
 * that all, half and 30% of their width stays inside the root, plus one GONE view. Nothing may be
 * reported at 99 ms. At 100 ms exactly one report must arrive, holding only the fully and half
 * shown views, so 30% and GONE fall below the 40% cut.
 */
package com.mintegral.msdk.mtgnative.c;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.belbelix.caseopener.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTrackerTest {

    @Test
    public void reportsViewsMoreThan40PercentOnScreenAfter100ms() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        Screens.idle();
        // The root's width is known only after layout, which the preceding idle lets run.
        int width = root.getWidth();
        View whole = add(root, 0);
        // Left margins of width − 50 and width − 30 leave 50 and 30 of the 100 pixels on screen:
        // 50% and 30%.
        View half = add(root, width - 50);
        View little = add(root, width - 30);
        View gone = add(root, 0);
        gone.setVisibility(View.GONE);
        Screens.idle();
        final List<List<View>> reports = new ArrayList<>();

        // The callback copies each list it receives, so later changes to the tracker's list cannot
        // alter what was recorded.
        new ImpressionTracker(new ArrayList<>(Arrays.asList(whole, half, little, gone)), new ImpressionTracker.a_3() {
            @Override
            public void a(ArrayList<View> impressions) {
                reports.add(new ArrayList<>(impressions));
            }
        }, new Handler(Looper.getMainLooper()));
        // Advancing 99 ms and then 1 more pins the first report to exactly 100 ms.
        Screens.idleFor(99);
        assertEquals(0, reports.size());
        Screens.idleFor(1);
        assertEquals(Arrays.asList(Arrays.asList(whole, half)), reports);
    }

    /**
     * Adds a 100×100 view at the given left margin and returns it.
     */
    private static View add(FrameLayout root, int left) {
        View view = new View(root.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.leftMargin = left;
        root.addView(view, params);
        return view;
    }
}
