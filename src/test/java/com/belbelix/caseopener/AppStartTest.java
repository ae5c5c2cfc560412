/*
 * Starts the main menu under Robolectric with native graphics and a fixed screen configuration,
 * checks the seeded content and header labels of the cases screen, then waits for the case art
 * before rendering the window to a PNG. The grids are read two ways: through their adapters for
 * counts and names, and through their child views to see whether each image has a drawable.
 * Drawing happens only after the art has appeared and the fade-in has been idled, so the saved
 * picture shows the settled screen.
 */
package com.belbelix.caseopener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.model.Case;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does and saves what it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStartTest {

    @Test
    public void startShowsTheCasesScreen() throws Exception {
        MainMenuActivity activity = Screens.startMain();

        assertEquals("Alpha Case", caseName(activity, R.id.grid_cases, 0));
        assertEquals(4, grid(activity, R.id.grid_cases).getCount());
        assertEquals("Cobblestone Souvenir", caseName(activity, R.id.grid_souvenirs, 0));
        assertEquals(2, grid(activity, R.id.grid_souvenirs).getCount());
        assertEquals(5, grid(activity, R.id.grid_special).getCount());
        assertEquals("$250.00", text(activity, R.id.label_money));
        assertEquals("Silver I", text(activity, R.id.rank_name));
        assertEquals("Guardian", text(activity, R.id.nick_name));
        assertEquals(activity.getString(R.string.tabs_cases), text(activity, R.id.label_title));

        // Waits at most 250 rounds of 20 ms real sleep plus 20 ms of looper time, about 5 s of
        // wall time. Sleeping lets the background decode finish, and idling runs the main-thread
        // callbacks that set the drawables.
        for (int i = 0; i < 250 && !artShown(activity); i++) { // Picasso decodes the cases' assets in the background
            Thread.sleep(20);
            Screens.idleFor(20);
        }
        assertTrue(artShown(activity));
        Screens.idleFor(300); // their fade-in

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it covers the whole window, header
        // included.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertTrue(file.length() > 0);
    }

    private static GridView grid(MainMenuActivity activity, int id) {
        return (GridView) activity.findViewById(id);
    }

    /**
     * Returns true only when every laid-out child of both the cases grid and the souvenirs grid
     * has a drawable in its image view. The special grid is not checked, and a grid with no
     * children counts as ready.
     */
    private static boolean artShown(MainMenuActivity activity) {
        for (int id : new int[]{R.id.grid_cases, R.id.grid_souvenirs}) {
            GridView grid = grid(activity, id);
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String caseName(MainMenuActivity activity, int gridId, int position) {
        // Reads the model object from the adapter, not the cell text, so the name can be checked
        // before the cell is drawn.
        return ((Case) grid(activity, gridId).getAdapter().getItem(position)).name;
    }

    private static String text(MainMenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }
}
