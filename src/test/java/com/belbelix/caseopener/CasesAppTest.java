/*
 * Checks that the app's default uncaught-exception handler ends the process with status 1,
 * schedules a restart of the main menu, and that the restarted menu shows a crash note. A
 * temporary SecurityManager turns the exit into an exception the test can catch, and the previous
 * manager is restored in finally.
 */
package com.belbelix.caseopener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.belbelix.caseopener.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CasesAppTest {

    @Test
    @SuppressWarnings("removal")
    public void crashRestartsMainMenuWithTheNote() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit inside the handler, and the message carries the
                // status for the check below.
                throw new SecurityException("exit " + status);
            }

            // All other permission checks pass, so only exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        boolean exited = false;
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        } catch (SecurityException e) {
            exited = e.getMessage().equals("exit 1");
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(exited);

        // Robolectric only records the restart intent and does not start it, so the test builds
        // the activity from that same intent to see what the handler passed on.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), restart.getComponent().getClassName());
        Screens.allowSounds();
        Robolectric.buildActivity(MainMenuActivity.class, restart).setup();
        assertEquals("Ooops...Sorry :)",
                ((TextView) Screens.latestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
