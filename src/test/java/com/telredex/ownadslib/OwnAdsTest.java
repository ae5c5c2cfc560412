/*
 * Robolectric tests of the own-ads flow: starting the main screen starts OwnAdsService, runService
 * runs that service's work on the test thread, and the tests then check which icon files exist and
 * what the own-ads title and grid show. The first test serves the app list and icons from a
 * MockWebServer named by the ownads.repo.url system property. The second test leaves the property
 * unset and expects nothing stored and both views gone.
 */
package com.telredex.ownadslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnAdsTest {
    private static final String ICON_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Test
    public void fetchedAppsAreKeptAndShownInCasesAndJackpot() throws Exception {
        MockWebServer server = new MockWebServer();
        String apps = "";
        for (String name : new String[]{"a", "b", "c", "d"}) {
            apps += (apps.isEmpty() ? "" : ",") + "{\"package_id\":\"com.example." + name
                    + "\",\"app_name\":\"App\",\"icon\":\"" + name + ".png\"}";
        }
        // Responses are served in order: the app list, then one per icon a, b, c, d; b gets the
        // 404, which is why b.png must be absent later.
        server.enqueue(new MockResponse().setBody("{\"entity_name\":\"promo\",\"ad_apps\":[" + apps + "]}"));
        server.enqueue(icon());
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(icon());
        server.enqueue(icon());
        server.start();
        // The service is expected to take its base URL from this property; the earlier value is
        // put back in finally.
        String old = System.setProperty("ownads.repo.url", server.url("/").toString());
        try {
            Screens.startMain();
            runService();
            // The first request must be the list request on the app's package path.
            assertEquals("/com.belbelix.caseopener", server.takeRequest().getPath());
        } finally {
            System.setProperty("ownads.repo.url", old);
            server.shutdown();
        }
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(app.getFileStreamPath("b.png").exists());
        assertTrue(app.getFileStreamPath("c.png").exists());
        // Clears the static entity this run filled, so the next screen cannot take its ads from
        // that field.
        ReflectionHelpers.setStaticField(OwnAdsRepository.class, "sCurrentAdEntity", null);

        MainMenuActivity activity = Screens.startMain();
        GridView grid = (GridView) activity.findViewById(R.id.ad_app_grid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_own_ads).getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Three of four apps: b was dropped because its icon answered 404, and the grid lays them
        // out in three columns.
        assertEquals(3, grid.getCount());
        assertEquals(3, grid.getNumColumns());
        // With b gone, position 1 is app c, so the click opens c's market page.
        grid.performItemClick(null, 1, 1);
        assertEquals("market://details?id=com.example.c", shadowOf(activity).getNextStartedActivity().getDataString());

        // The next jackpot is set a minute ahead, and menu 3 must then still show the ad grid.
        Preferences.setNextJackpotTime(System.currentTimeMillis() + 60000);
        Screens.openMenu(activity, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_app_grid).getVisibility());
        Screens.openMenu(activity, 0);
    }

    @Test
    public void noAnswerFromTheRepositoryStoresNothing() {
        MainMenuActivity activity = Screens.startMain();
        runService();
        assertNull(OwnAdsRepository.getAdEntity());
        assertEquals(View.GONE, activity.findViewById(R.id.title_own_ads).getVisibility());
        Preferences.setNextJackpotTime(System.currentTimeMillis() + 60000);
        Screens.openMenu(activity, 3);
        assertEquals(View.GONE, activity.findViewById(R.id.ad_app_grid).getVisibility());
        Screens.openMenu(activity, 0);
    }

    private static MockResponse icon() {
        return new MockResponse().setBody(new Buffer().write(ByteString.decodeBase64(ICON_PNG)));
    }

    /**
     * Skips other started services until it reaches the OwnAdsService intent, then builds that
     * service and calls onHandleIntent directly, so its network and file work ends before the
     * asserts.
     */
    private static void runService() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(OwnAdsService.class.getName()));
        Robolectric.buildIntentService(OwnAdsService.class, intent).create().get().onHandleIntent(intent);
    }
}
