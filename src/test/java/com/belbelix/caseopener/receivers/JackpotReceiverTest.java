/*
 * Follows the jackpot broadcast from receipt to the opened screen. With the only activity paused
 * and stopped, a broadcast must post a notification whose tap intent reopens the main menu at the
 * jackpot position. Once that screen is in front the notification is cleared, and a second
 * broadcast posts nothing. Both activity controllers are destroyed at the end.
 */
package com.belbelix.caseopener.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.fragments.JackpotFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class JackpotReceiverTest {

    @Test
    public void readyJackpotNotifiesWhileAppIsAwayAndOpensJackpot() {
        Screens.allowSounds();
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The first activity is paused and stopped so the broadcast arrives while no screen is in
        // front.
        ActivityController<MainMenuActivity> left = Robolectric.buildActivity(MainMenuActivity.class).setup();
        left.pause().stop();

        app.sendBroadcast(new Intent(BaseReceiver.JACKPOT_RECEIVER_INTENT));
        Screens.idle();
        Notification notification = notifications.getNotification(BaseReceiver.JACKPOT_NOTIFY_ID);
        assertEquals(app.getString(R.string.jackpot_ready_notification), shadowOf(notification).getContentText());
        // The pending intent's saved intent must target MainMenuActivity and carry POS_JACKPOT
        // under KEY_POSITION; the fallback 0 only applies if the extra is absent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainMenuActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MainMenuActivity.POS_JACKPOT, open.getIntExtra(MainMenuActivity.KEY_POSITION, 0));

        // Launching with that same intent must land on JackpotFragment and remove the posted
        // notification.
        ActivityController<MainMenuActivity> opened = Robolectric.buildActivity(MainMenuActivity.class, open).setup();
        Screens.idle();
        assertTrue(Screens.current(opened.get()) instanceof JackpotFragment);
        assertNull(notifications.getNotification(BaseReceiver.JACKPOT_NOTIFY_ID));
        // A repeat broadcast while the jackpot screen is open must not post the notification
        // again.
        app.sendBroadcast(new Intent(BaseReceiver.JACKPOT_RECEIVER_INTENT));
        Screens.idle();
        assertNull(notifications.getNotification(BaseReceiver.JACKPOT_NOTIFY_ID));

        opened.pause().stop().destroy();
        left.destroy();
    }
}
