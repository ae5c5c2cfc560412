/*
 * Tests the daily bonus that follows a time answer for TimeService. The main screen asks for time
 * by starting the service. askedTime finds that start request among the started services. Tests
 * then either answer through the request's ResultReceiver directly or run onHandleIntent against
 * no server or a local NTP responder. The bonus grows over consecutive days, and a reminder alarm
 * is scheduled one day after the last answer. That alarm posts a notification only when the stored
 * internet time is a day old.
 */
package com.belbelix.caseopener.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeServiceTest {
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    @Test
    public void firstAnswerOfADayGivesABonusGrowingOverConsecutiveDays() throws Exception {
        Screens.allowSounds();
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        Calendar calendar = Calendar.getInstance();
        // Local noon as the start, so each answer at plus one hour stays inside its own calendar
        // day.
        calendar.set(2024, Calendar.MARCH, 4, 12, 0);
        long day1 = calendar.getTimeInMillis();
        answer(day1);
        TextView message = (TextView) Screens.latestDialog().findViewById(android.R.id.message);
        // The first answer of a day shows the bonus dialog with the amount 100.
        assertEquals(controller.get().getString(R.string.dialog_everyday_bonus_message, "100"), message.getText().toString());
        // Offsets in days from day1, each answered one hour later, with the balance expected after
        // each. Offset 0 stays 350 with no new dialog (the same day pays once). Offset 1 gives
        // plus 150 for 500, and offset 2 plus 200 for 700. Offset 4 skips a day, so the bonus
        // falls back to 100 for 800.
        long[] days = {0, 1, 2, 4};
        float[] money = {350f, 500f, 700f, 800f};
        for (int i = 0; i < days.length; i++) {
            // Pausing and resuming makes the screen ask for time again, supplying the next service
            // start that answer consumes.
            controller.pause().resume();
            answer(day1 + days[i] * DAY + 3600000);
            assertEquals(money[i], Preferences.getMoney(), 0f);
            assertEquals(i + 1, ShadowDialog.getShownDialogs().size());
        }

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The reminder fires one day after the last answer: day1 + 4 days + 1 hour, plus one DAY.
        assertEquals(day1 + 5 * DAY + 3600000, alarm.triggerAtTime);
        controller.pause().stop().destroy();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a fresh internet time the alarm posts nothing; with one a day old it posts exactly
        // one notification.
        Preferences.setLastTimeFromInternet(System.currentTimeMillis());
        alarm.operation.send();
        Screens.idle();
        assertEquals(0, shadowOf(notifications).size());
        Preferences.setLastTimeFromInternet(System.currentTimeMillis() - DAY);
        alarm.operation.send();
        Screens.idle();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void noAnswerFromTheTimeServerGivesNoBonus() {
        Screens.startMain();
        Intent intent = askedTime();
        // onHandleIntent runs directly on the test thread, so the time request finishes before
        // idling.
        Robolectric.buildIntentService(TimeService.class, intent).create().get().onHandleIntent(intent);
        Screens.idle();
        // No reply means no bonus: the balance stays at its starting 250 and no dialog is shown.
        assertEquals(250f, Preferences.getMoney(), 0f);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theServersTimeIsUsedNotTheDeviceClock() throws Exception {
        final long serverTime = 1709553600000L; // 2024-03-04 12:00 UTC
        // A UDP socket on loopback port 123, the NTP port, answers one request from a separate
        // thread.
        final DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        Thread answering = new Thread() {
            @Override
            public void run() {
                try {
                    NtpV3Packet asked = new NtpV3Impl();
                    DatagramPacket request = asked.getDatagramPacket();
                    // The request's bytes are read into asked's own packet buffer, so asked then
                    // holds the client's fields.
                    server.receive(request);
                    NtpV3Packet answer = new NtpV3Impl();
                    // The reply echoes the client's transmit stamp as its originate stamp and
                    // gives serverTime as its transmit time, in server mode, version 3.
                    answer.setOriginateTimeStamp(asked.getTransmitTimeStamp());
                    answer.setMode(NtpV3Packet.MODE_SERVER);
                    answer.setVersion(NtpV3Packet.VERSION_3);
                    answer.setTransmitTime(TimeStamp.getNtpTime(serverTime));
                    DatagramPacket packet = answer.getDatagramPacket();
                    // The reply goes back to whatever address and port the request came from.
                    packet.setSocketAddress(request.getSocketAddress());
                    server.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        answering.start();
        try {
            Screens.startMain();
            Intent intent = askedTime();
            Robolectric.buildIntentService(TimeService.class, intent).create().get().onHandleIntent(intent);
            Screens.idle();
        } finally {
            // Closing in finally frees port 123 even if the test fails, and makes a receive still
            // blocked in the thread throw instead of waiting.
            server.close();
        }
        // The stored internet time must equal serverTime exactly. The 100 bonus on the 250 start
        // gives 350.
        assertEquals(serverTime, Preferences.getLastTimeFromInternet());
        assertEquals(350f, Preferences.getMoney(), 0f);
    }

    /**
     * Pulls started services one by one until it finds one addressed to TimeService. Starts
     * without a component, or for other classes, are skipped and consumed.
     */
    private static Intent askedTime() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(TimeService.class.getName()));
        return intent;
    }

    /**
     * Answers the latest time request as if the service had replied. The time goes in a Bundle
     * under RESULT_PARAM_TIME and is sent with RESULT_CODE_GET_TIME through the receiver found
     * under "EXTRA_PARAM_RESULT_RECEIVER", then the looper is idled.
     */
    private static void answer(long time) {
        Bundle bundle = new Bundle();
        bundle.putLong(TimeService.RESULT_PARAM_TIME, time);
        ((ResultReceiver) askedTime().getParcelableExtra("EXTRA_PARAM_RESULT_RECEIVER"))
                .send(TimeService.RESULT_CODE_GET_TIME, bundle);
        Screens.idle();
    }
}
