package com.belbelix.caseopener.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
        Preferences.setOpenedCases(45);
        MainMenuActivity activity = Screens.startMain();
        Screens.openMenu(activity, 5);
        ListView list = (ListView) activity.findViewById(R.id.list_ranks);
        assertEquals(Rank.values().length, list.getCount());
        assertEquals(Rank.SILVER_III.ordinal(), list.getCheckedItemPosition());
        for (Rank rank : Rank.values()) {
            View row = list.getAdapter().getView(rank.ordinal(), null, list);
            assertEquals(activity.getString(rank.titleId), ((TextView) row.findViewById(R.id.text)).getText().toString());
            assertEquals(activity.getString(R.string.rank_cases_needed, rank.rangeUp),
                    ((TextView) row.findViewById(R.id.text_cases)).getText().toString());
            assertMarked(rank == Rank.SILVER_III, row);
        }
    }

    private static void assertMarked(boolean marked, View row) {
        int background = row.getBackground() == null ? 0 : shadowOf(row.getBackground()).getCreatedFromResId();
        if (marked) {
            assertEquals(R.drawable.selected_item_background, background);
        } else {
            assertNotEquals(R.drawable.selected_item_background, background);
        }
    }

    private static ResolveInfo app(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Main";
        return info;
    }

    private static String clickAndGetUri(MainMenuActivity activity, int id) {
        Screens.click(activity, id);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void infoOpensMarketPolicyAndConsent() {
        Preferences.setGDPRShown(true);
        MainMenuActivity activity = Screens.startMain();
        Screens.openMenu(activity, 6);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            Screens.idle();
        }
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.belbelix.caseopener";
        String market = "market://details?id=com.belbelix.caseopener";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), app("browser"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy")), app("browser"));
        assertEquals(web, clickAndGetUri(activity, R.id.button_review));
        assertEquals("https://privacy.example/policy", clickAndGetUri(activity, R.id.button_policy_privacy));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), app("market"));
        assertEquals(market, clickAndGetUri(activity, R.id.button_review));

        Screens.click(activity, R.id.button_gdpr);
        assertEquals(ActivityGDPR.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
