/*
 * Checks that the cases screen fills its grids from the database and that special cases open only
 * when the player's rank allows it. The opened-case count is stored before start, so the lock
 * icons reflect that rank. A tap on a locked case raises a dialog naming its quality and the rank
 * it needs, and a tap on an open case moves to the detail screen.
 */
package com.belbelix.caseopener.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.types.CaseType;
import com.belbelix.caseopener.model.types.Rank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CasesFragmentTest {

    @Test
    public void gridsComeFromTheDatabaseAndSpecialCasesAreLockedByRank() {
        // Setting the count to the upper bound of GN_I unlocks the first two special cases and
        // leaves the other three locked, as the loop below asserts.
        Preferences.setOpenedCases(Rank.GN_I.rangeUp);
        MainMenuActivity activity = Screens.startMain();

        assertEquals(names(CaseType.CASES), shown(activity, R.id.grid_cases));
        assertEquals(names(CaseType.SOUVENIRS), shown(activity, R.id.grid_souvenirs));
        GridView special = (GridView) activity.findViewById(R.id.grid_special);
        for (int i = 0; i < 5; i++) {
            assertEquals(i <= 1 ? View.GONE : View.VISIBLE, special.getChildAt(i).findViewById(R.id.lock).getVisibility());
        }

        tap(special, 3);
        String message = ((TextView) Screens.latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(activity.getString(R.string.dialog_not_available_quality_case_message,
                activity.getString(R.string.gun_quality_red), activity.getString(R.string.rank_legendary_eagle)), message);
        assertTrue(Screens.current(activity) instanceof CasesFragment);

        tap(special, 1);
        assertTrue(Screens.current(activity) instanceof DetailCaseFragment);
        assertEquals("Purple", ((TextView) activity.findViewById(R.id.case_name)).getText().toString());
    }

    static void tap(GridView grid, int position) {
        // Passes the row view and the adapter's item id so the listener gets the same arguments as
        // a real tap.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        Screens.idle();
    }

    /**
     * Collects the names of one case type in query order, which must match the order the grid
     * shows.
     */
    private static List<String> names(CaseType type) {
        List<String> names = new ArrayList<>();
        for (Case c : DBHelper.getRead().query(Case.class).list()) {
            if (c.type == type) {
                names.add(c.name);
            }
        }
        return names;
    }

    /**
     * Reads only the children that are laid out, so it covers the items that fit on screen.
     */
    private static List<String> shown(Activity activity, int gridId) {
        GridView grid = (GridView) activity.findViewById(gridId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }
}
