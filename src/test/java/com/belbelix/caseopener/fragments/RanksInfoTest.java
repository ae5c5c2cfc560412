/*
 * Checks the ranks list (menu entry 5) and the info screen (menu entry 6). The ranks test builds
 * every row through the adapter and checks its text and which row is highlighted. The info test
 * registers which view URIs can be resolved, then checks which links the review, privacy and
 * consent buttons start.
 */
package com.belbelix.caseopener.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.gdpr.ActivityGDPR;
import com.belbelix.caseopener.model.types.Rank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RanksInfoTest {

    @Test
    public void ranksListEveryRankAndMarkThePlayers() {
        // With 45 opened cases, the player's rank is SILVER_III.
        Preferences.setOpenedCases(45);
        MainMenuActivity activity = Screens.startMain();
        Screens.openMenu(activity, 5);
        ListView list = (ListView) activity.findViewById(R.id.list_ranks);
        assertEquals(Rank.values().length, list.getCount());
        assertEquals(Rank.SILVER_III.ordinal(), list.getCheckedItemPosition());
        for (Rank rank : Rank.values()) {
            // Rows are built through getView so every rank is checked, including ones not laid out
            // on screen.
            View row = list.getAdapter().getView(rank.ordinal(), null, list);
            String text = ((TextView) row.findViewById(R.id.text)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.text_cases)).getText();
            // Each row shows the rank title and the case count at which the rank ends.
            assertEquals(activity.getString(rank.titleId) + " / " + rank.rangeUp + " cases opened", text);
            if (rank == Rank.SILVER_III) {
                assertEquals(R.drawable.selected_item_background, shadowOf(row.getBackground()).getCreatedFromResId());
            } else {
                assertNull(row.getBackground());
            }
        }
    }

    private static void canOpen(MainMenuActivity activity, String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app.for." + uri.substring(0, 6);
        info.activityInfo.name = info.activityInfo.packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private static Intent click(MainMenuActivity activity, int id) {
        Screens.click(activity, id);
        // Returns the intent that the click started, or null if none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void infoOpensMarketPolicyAndConsent() {
        // Marking the consent screen as already shown keeps it from being started on launch.
        Preferences.setGDPRShown(true);
        MainMenuActivity activity = Screens.startMain();
        Screens.openMenu(activity, 6);
        // Any intents started while opening the screen are drained so that later reads see only
        // the button clicks.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            Screens.idle();
        }
        // From here on, starting an activity for an intent with no resolver fails, which makes
        // canOpen matter.
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.belbelix.caseopener";
        String market = "market://details?id=com.belbelix.caseopener";
        canOpen(activity, web);
        canOpen(activity, "https://privacy.example/policy");
        // While only the web URL resolves, review opens the store's web page.
        assertEquals(web, click(activity, R.id.button_review).getDataString());
        assertEquals("https://privacy.example/policy", click(activity, R.id.button_policy_privacy).getDataString());
        canOpen(activity, market);
        // Once the market URI resolves as well, review switches to it.
        assertEquals(market, click(activity, R.id.button_review).getDataString());
        assertEquals(ActivityGDPR.class.getName(), click(activity, R.id.button_gdpr).getComponent().getClassName());
    }
}
