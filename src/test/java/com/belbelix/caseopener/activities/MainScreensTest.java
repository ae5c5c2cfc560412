/*
 * Walks the main navigation of the app: each drawer entry and its title, the back button on
 * sub-screens, the consent check on first start against a mock location service, the consent
 * screen itself, and the four-tab activity with its inventory page. Each helper start builds a
 * fresh MainMenuActivity, and the current screen is read from the fragment in the container, so
 * every assertion follows an idled looper. The lookup URL comes from a system property that the
 * consent test points at a MockWebServer and puts back afterwards.
 */
package com.belbelix.caseopener.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.*;
import com.belbelix.caseopener.fragments.exchange.ChoiceExchangeTypeFragment;
import com.belbelix.caseopener.fragments.exchange.GooglePlayExchangeFragment;
import com.belbelix.caseopener.gdpr.ActivityGDPR;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * subScreen must already be current. The helper checks that it shows the back icon and label,
     * that the menu button returns to the parent, and that the icon and label switch back to the
     * menu ones.
     */
    private static void backTo(MainMenuActivity activity, Class<?> subScreen, Class<?> to) {
        ImageView menu = (ImageView) activity.findViewById(R.id.button_menu);
        assertEquals(subScreen, Screens.current(activity).getClass());
        TextView word = (TextView) activity.findViewById(R.id.label_button_menu);
        assertEquals(R.drawable.button_back, shadowOf(menu.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.label_button_back), word.getText().toString());
        Screens.click(activity, R.id.button_menu);
        assertEquals(to, Screens.current(activity).getClass());
        assertEquals(R.drawable.button_menu, shadowOf(menu.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.label_button_menu), word.getText().toString());
    }

    @Test
    public void drawerOpensEachScreenAndBackReturns() {
        MainMenuActivity activity = Screens.startMain();
        Class<?>[] screens = {CasesFragment.class, InventoryFragment.class, ContractsFragment.class,
                JackpotFragment.class, ChoiceExchangeTypeFragment.class, RanksFragment.class, InfoFragment.class};
        String[] titles = {"Cases", "Inventory", "Contracts", "Jackpot", "Exchange", "Ranks", "Info"};
        // Visits entries 1 to 6 and ends on 0, so the cases entry is reached from another screen
        // and not only as the start screen. Both arrays are indexed by menu position.
        for (int i : new int[]{1, 2, 3, 4, 5, 6, 0}) {
            Screens.openMenu(activity, i);
            assertEquals(screens[i], Screens.current(activity).getClass());
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.label_title)).getText().toString());
        }

        ((GridView) activity.findViewById(R.id.grid_cases)).performItemClick(null, 0, 0);
        Screens.idle();
        backTo(activity, DetailCaseFragment.class, CasesFragment.class);
        // The jackpot add button is looked up in the fragment's own view, because R.id.button_add
        // also exists in the activity header as the add-money button.
        Screens.openMenu(activity, 3);
        Screens.current(activity).getView().findViewById(R.id.button_add).performClick();
        Screens.idle();
        backTo(activity, JackpotSelectFragment.class, JackpotFragment.class);
        Screens.openMenu(activity, 4);
        Screens.click(activity, R.id.button_google_play_services);
        backTo(activity, GooglePlayExchangeFragment.class, ChoiceExchangeTypeFragment.class);
    }

    /**
     * Starts the main menu and polls for the location lookup: at most 100 rounds of 50 ms real
     * sleep plus a looper idle, about 5 s. It returns the class name of the first activity
     * started. It returns null once Preferences records consent as shown with no activity started,
     * or when the rounds run out.
     */
    private static String startedAfterLookup() throws InterruptedException {
        MainMenuActivity activity = Screens.startMain();
        for (int i = 0; i < 100 && !Preferences.isGDPRShown(); i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                return started.getComponent().getClassName();
            }
            Thread.sleep(50);
            Screens.idle();
        }
        return null;
    }

    @Test
    public void firstStartAsksConsentInEuropeOrWhenLookupFails() throws Exception {
        // Before the property points at the mock server, the lookup is expected to fail, and a
        // failure alone leads to the consent screen.
        assertEquals(ActivityGDPR.class.getName(), startedAfterLookup());
        MockWebServer server = new MockWebServer();
        String before = System.getProperty("caseopener.locale.url");
        try {
            // The three responses are served in order, one per start: a country in the EU, a
            // failed lookup, and a country outside the EU.
            server.enqueue(new MockResponse().setBody("{\"country\":\"Germany\",\"countryCode\":\"DE\"}"));
            server.enqueue(new MockResponse().setBody("{\"status\":\"fail\",\"message\":\"private range\"}"));
            server.enqueue(new MockResponse().setBody("{\"country\":\"Canada\",\"countryCode\":\"CA\"}"));
            System.setProperty("caseopener.locale.url", server.url("/").toString());
            assertEquals(ActivityGDPR.class.getName(), startedAfterLookup());
            assertEquals(ActivityGDPR.class.getName(), startedAfterLookup());
            // Sending the player to the consent screen does not itself mark consent as shown.
            assertFalse(Preferences.isGDPRShown());
            // The answer from outside the EU starts no activity, and consent is recorded as shown
            // and accepted.
            assertNull(startedAfterLookup());
            assertTrue(Preferences.isGDPRShown() && Preferences.isGDPRAccepted());
            // Once consent is settled, a later start makes no lookup. After a short real wait for
            // any late request, the server count stays at 3.
            Screens.startMain();
            Thread.sleep(300);
            assertEquals(3, server.getRequestCount());
        } finally {
            System.setProperty("caseopener.locale.url", before);
            server.shutdown();
        }
    }

    @Test
    public void consentScreenStoresTheChoice() {
        // Yes finishes the screen with consent shown and accepted. No finishes it shown but not
        // accepted, overwriting the earlier yes because Preferences is shared by both activities.
        ActivityGDPR agree = Robolectric.buildActivity(ActivityGDPR.class).setup().get();
        agree.findViewById(R.id.tv_yes).performClick();
        assertTrue(agree.isFinishing() && Preferences.isGDPRShown() && Preferences.isGDPRAccepted());
        ActivityGDPR disagree = Robolectric.buildActivity(ActivityGDPR.class).setup().get();
        disagree.findViewById(R.id.tv_no).performClick();
        assertTrue(disagree.isFinishing() && Preferences.isGDPRShown());
        assertFalse(Preferences.isGDPRAccepted());
    }

    @Test
    public void tabsScreenShowsFourPagesAndRefreshesInventory() {
        // The tabs activity is built directly rather than through startMain, so the media shadow
        // has to be set up by hand first.
        Screens.allowSounds();
        MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        Screens.idle();
        // The first child of the tabs view holds one text view per tab, and they are read in order
        // to check the labels.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            tabs.append(((TextView) strip.getChildAt(i)).getText()).append(' ');
        }
        assertEquals("Cases Inventory Contracts Info ", tabs.toString());

        // Adds one item of gun type 5 priced 2, then sets the static isUpdate flag so the
        // inventory page reloads from the database when shown.
        GunType gun = DBHelper.getRead().get(GunType.class, 5L);
        DBHelper.getWrite().put(new Inventory(gun, GunState.FACTORY_NEW, 2f, false));
        InventoryFragment.isUpdate = true;
        strip.getChildAt(1).performClick();
        Screens.idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertEquals(R.drawable.selected_item_background, // the selected tab looks selected
                shadowOf(strip.getChildAt(1).getBackground().getCurrent()).getCreatedFromResId());
        assertEquals(1, ((GridView) activity.findViewById(R.id.grid_guns)).getAdapter().getCount());

        // A second, cheaper item (1 against 2) is added. Leaving the tab and coming back reloads
        // the grid with both items.
        DBHelper.getWrite().put(new Inventory(gun, GunState.FACTORY_NEW, 1f, false));
        InventoryFragment.isUpdate = true;
        strip.getChildAt(0).performClick();
        Screens.idle();
        strip.getChildAt(1).performClick();
        Screens.idle();
        GridView grid = (GridView) activity.findViewById(R.id.grid_guns);
        // The second item is selected, then the pager moves to page 3 and back. The sell dialog
        // names price 2.00, the first item's price, which shows that the selection was reset.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(3, false); // the inventory page leaves the pager
        Screens.idle();
        strip.getChildAt(1).performClick(); // and comes back showing its first item
        Screens.idle();
        // The fragment is found by the tag FragmentPagerAdapter gives page 1 ("android:switcher:"
        // plus the container id plus the position), so the sell button clicked is the one on the
        // inventory page.
        activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1")
                .getView().findViewById(R.id.button_sell).performClick();
        Screens.idle();
        assertEquals(activity.getString(R.string.dialog_sell_description, gun.name, "2.00"),
                ((TextView) Screens.latestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
