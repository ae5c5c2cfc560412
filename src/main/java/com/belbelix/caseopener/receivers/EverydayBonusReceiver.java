/*
 * Reacts to the everyday-bonus alarm by posting a notification that opens the main menu. It does
 * so only when the day count is exactly 1. The count is taken between the last internet time
 * stored in Preferences and the device clock, and the notification plays the jackpot sound.
 */
package com.belbelix.caseopener.receivers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.utils.Utils;

public class EverydayBonusReceiver extends BaseReceiver {

    public static void startTimer(long triggerAtMillis) {
        startTimer(triggerAtMillis, EVERYDAY_BONUS_RECEIVER_INTENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts carrying any other action are ignored.
        if (!action.equals(EVERYDAY_BONUS_RECEIVER_INTENT)) {
            return;
        }

        long timeInMillis = Preferences.getLastTimeFromInternet();
        int daysBetween = Utils.daysBetween(timeInMillis, System.currentTimeMillis());
        // A result of exactly 1 posts the notification, while 0 or 2 and more post nothing. If the
        // receiver does not fire on that day, no reminder is shown.
        if (daysBetween == 1) {//tell user about new everyday bonus if it's the first day that user can take this bonus
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, getMainActivityIntent(context), 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon_notify_bonus)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setColor(0xFFFFB400)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.everyday_bonus_notification));

            notifyPush(context, builder, EVERYDAY_BONUS_NOTIFY_ID, R.raw.jackpot_sound);
        }
    }
}
