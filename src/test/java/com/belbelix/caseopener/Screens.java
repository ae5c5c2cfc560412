/*
 * Helpers shared by the UI tests for starting the main menu, tapping views and drawer entries, and
 * running the main looper. Each action that posts work (start, menu tap, click) idles the main
 * looper afterwards, so the caller sees the settled screen. allowSounds must run before any
 * activity creates a MediaPlayer.
 */
package com.belbelix.caseopener;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import com.belbelix.caseopener.activities.MainMenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Drives the app as a player would: starts it, opens menu items, runs the main looper.
 */
public final class Screens {

    private Screens() {
    }

    /** Lets MediaPlayer.create play the app's sounds in the host */
    public static void allowSounds() {
        // Answers every data source with a default MediaInfo, so the shadow knows any sound the
        // app loads.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
    }

    public static MainMenuActivity startMain() {
        allowSounds();
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps the drawer menu item at a position (0 cases … 6 info) */
    public static void openMenu(MainMenuActivity activity, int position) {
        ListView menu = (ListView) activity.findViewById(R.id.list_slider_menu);
        // No row view is passed, and the position doubles as the row id.
        menu.performItemClick(null, position, position);
        idle();
    }

    /**
     * Returns the fragment in R.id.container, or null when there is none. The cast is unchecked,
     * so a wrong type surfaces as a ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T current(Activity activity) {
        return (T) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    public static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void idle() {
        // idle runs the tasks already due without moving the fake clock. idleFor advances the
        // clock, so delayed posts that fall due in that span also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
