package com.belbelix.caseopener.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.services.TimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EverydayBonusTest {
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    @Test
    public void firstRunOfADayGivesABonusGrowingOverConsecutiveDays() throws Exception {
        Screens.allowSounds();
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        Screens.idle();
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 4, 12, 0);
        long day1 = calendar.getTimeInMillis();

        answerTime(day1);
        assertBonus(350f, "100");
        controller.pause().resume();
        answerTime(day1 + DAY / 3);
        assertEquals(350f, Preferences.getMoney(), 0f);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        long[] days = {1, 2, 4};
        float[] money = {500f, 700f, 800f};
        String[] bonus = {"150", "200", "100"};
        for (int i = 0; i < days.length; i++) {
            controller.pause().resume();
            answerTime(day1 + days[i] * DAY - 3600000);
            assertBonus(money[i], bonus[i]);
        }

        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(day1 + 4 * DAY - 3600000 + DAY, alarm.triggerAtTime);
        controller.pause().stop().destroy();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Preferences.setLastTimeFromInternet(System.currentTimeMillis());
        fire(alarm.operation);
        assertEquals(0, shadowOf(notifications).size());
        Preferences.setLastTimeFromInternet(System.currentTimeMillis() - DAY);
        fire(alarm.operation);
        assertEquals(1, shadowOf(notifications).size());
    }

    private static void fire(PendingIntent operation) throws Exception {
        operation.send();
        Screens.idle();
    }

    static void answerTime(long time) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(TimeService.class.getName()));
        ResultReceiver receiver = intent.getParcelableExtra("EXTRA_PARAM_RESULT_RECEIVER");
        Bundle bundle = new Bundle();
        bundle.putLong(TimeService.RESULT_PARAM_TIME, time);
        receiver.send(TimeService.RESULT_CODE_GET_TIME, bundle);
        Screens.idle();
    }

    private static void assertBonus(float money, String bonus) {
        assertEquals(money, Preferences.getMoney(), 0f);
        TextView message = (TextView) Screens.latestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_everyday_bonus_message, bonus),
                message.getText().toString());
    }
}
