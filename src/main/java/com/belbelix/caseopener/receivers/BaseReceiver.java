/*
 * Shared base for the alarm-driven notification receivers. It schedules a one-shot RTC_WAKEUP
 * alarm that later broadcasts a given action, builds the intent that opens the main menu, and
 * posts a notification with an optional sound. Subclasses schedule through startTimer with their
 * own action constant, and in onReceive they hand a built notification to notifyPush under their
 * fixed id.
 */
package com.belbelix.caseopener.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.activities.MainMenuActivity;

public abstract class BaseReceiver extends BroadcastReceiver {
    public static final int JACKPOT_NOTIFY_ID = 1;
    public static final String JACKPOT_RECEIVER_INTENT = "com.lightside.caseopener.receiver.JACKPOT";

    public static final int EVERYDAY_BONUS_NOTIFY_ID = 2;
    public static final String EVERYDAY_BONUS_RECEIVER_INTENT = "com.lightside.caseopener.receiver.EVERYDAY_BONUS";

    protected static void startTimer(long triggerAtMillis, String receiverIntent) {
        Intent intentAlarm = new Intent(receiverIntent);
        Context appContext = CasesApp.getAppContext();
        // The intent differs only by action and the request code is 0, so each action maps to one
        // PendingIntent. AlarmManager.set with an equal PendingIntent replaces the earlier alarm,
        // which leaves at most one pending alarm per action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intentAlarm, 0);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    public static void clearAllNotifies() {
        NotificationManager notifyService = (NotificationManager) CasesApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notifyService.cancel(JACKPOT_NOTIFY_ID);
        notifyService.cancel(EVERYDAY_BONUS_NOTIFY_ID);
    }

    protected Intent getMainActivityIntent(Context context) {
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainMenuActivity instead of
        // stacking a new copy on top.
        return new Intent(context, MainMenuActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    protected void notifyPush(Context context, NotificationCompat.Builder builder, int notifyId, int soundId) {
        NotificationManager notifyService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any earlier notification with the same id is removed before the new one is posted.
        notifyService.cancel(notifyId);

        Notification notification = builder.build();
        notifyService.notify(notifyId, notification);

        // A soundId of zero or less plays nothing. Otherwise the player releases itself once
        // playback completes.
        if (soundId > 0) {
            MediaPlayer mp = MediaPlayer.create(context, soundId);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        }
    }

}
