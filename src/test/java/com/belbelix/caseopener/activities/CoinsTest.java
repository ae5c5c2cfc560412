/*
 * Exercises the money and sound controls of the main menu: the add-money offer of a video, what is
 * said when no ad arrives, the limit on how often ads may be shown, the volume toggle, and the
 * remove-ads button. accept and message read only the most recent dialog, so each check must
 * follow directly after the action that raised it. State is shared through Preferences (money,
 * last ad time) and the shadowed connectivity service.
 */
package com.belbelix.caseopener.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.database.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CoinsTest {

    @Test
    public void addCoinsOffersAVideoAndSaysWhyNoneCame() {
        MainMenuActivity activity = Screens.startMain();
        View progress = activity.findViewById(R.id.progress_bar);
        Screens.click(activity, R.id.button_add);
        accept(activity, R.string.dialog_get_money_message);
        // At 19 s after accepting the progress bar is still shown, and by 20 s it is gone and the
        // failure dialog is up, so the ad wait ends between those two points.
        Screens.idleFor(19000);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Screens.idleFor(1000);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(activity.getString(R.string.dialog_fail_load_ads_message), message());

        // Marks the active network as disconnected, so the low-money path below fails at once and
        // never shows progress.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, false));
        // With only 1 in money, opening the first case raises the low-money dialog, which offers
        // an ad.
        Preferences.saveMoney(1f);
        openCase(activity);
        accept(activity, R.string.dialog_little_money_message);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(activity.getString(R.string.dialog_fail_load_ads_message), message());

        // Recording an ad shown 30 s ago makes the next request too early, and the expected wait
        // is 1. The chosen zone is offset from UTC by a half hour and the same wait must still
        // come out. The default zone is global to the JVM, so it is restored in finally.
        Preferences.getPrefs().edit().putLong("KEY_LAST_ADS_SHOW_TIME", System.currentTimeMillis() - 30000).apply();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Screens.click(activity, R.id.button_add);
            accept(activity, R.string.dialog_get_money_message);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(activity.getString(R.string.dialog_often_show_ads_message, "1"), message());
    }

    @Test
    public void volumeAndRemoveAdsButtons() {
        final List<MediaPlayer> players = new ArrayList<>();
        MainMenuActivity activity = Screens.startMain();
        // The listener is set after startMain, so the list holds only players created from this
        // point. Indexes 0 and 1 are the ones made while the first case opens muted.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        ImageView volume = (ImageView) activity.findViewById(R.id.button_volume_enabled);
        Screens.click(activity, R.id.button_volume_enabled);
        assertEquals(R.drawable.icon_volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());
        openCase(activity);
        // With volume off, the players are prepared but never started.
        assertEquals(State.PREPARED, shadowOf(players.get(0)).getState());
        assertEquals(State.PREPARED, shadowOf(players.get(1)).getState());

        Screens.click(activity, R.id.button_volume_enabled);
        assertEquals(R.drawable.icon_volume_up, shadowOf(volume.getDrawable()).getCreatedFromResId());
        Screens.click(activity, R.id.case_image);
        openCase(activity);
        // With volume back on, the next player created plays through to completion.
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(players.get(2)).getState());

        Screens.click(activity, R.id.button_remove_ads);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_view).getVisibility());
    }

    /**
     * Taps the first case, gives the detail screen 2 s of looper time, then clicks button_review.
     * In these tests that click either plays the opening sounds or raises the low-money dialog.
     */
    private static void openCase(MainMenuActivity activity) {
        ((GridView) activity.findViewById(R.id.grid_cases)).performItemClick(null, 0, 0);
        Screens.idleFor(2000);
        Screens.click(activity, R.id.button_review);
    }

    /**
     * Fails unless the latest dialog shows the text of messageId. It then presses the positive
     * button and idles so that the follow-up dialog or action runs.
     */
    private static void accept(MainMenuActivity activity, int messageId) {
        assertEquals(activity.getString(messageId), message());
        ((AlertDialog) Screens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private static String message() {
        return ((TextView) Screens.latestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
