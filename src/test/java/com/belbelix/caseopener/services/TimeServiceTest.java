package com.belbelix.caseopener.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.database.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeServiceTest {

    @Test
    public void noAnswerFromTheTimeServerGivesNoBonus() {
        Screens.startMain();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(TimeService.class.getName()));

        Robolectric.buildIntentService(TimeService.class, intent).create().get().onHandleIntent(intent);
        Screens.idle();

        assertEquals(0L, Preferences.getLastTimeFromInternet());
        assertEquals(250f, Preferences.getMoney(), 0f);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
