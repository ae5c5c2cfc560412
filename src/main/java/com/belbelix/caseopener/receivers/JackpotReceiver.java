/*
 * Reacts to the jackpot alarm by posting a notification that opens the main menu at the jackpot
 * position. Nothing is posted while MainMenuActivity reports that it is running. startTimer
 * schedules the alarm through the base class with the jackpot action.
 */
package com.belbelix.caseopener.receivers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;

public class JackpotReceiver extends BaseReceiver {

    public static void startTimer(long triggerAtMillis) {
        startTimer(triggerAtMillis, JACKPOT_RECEIVER_INTENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals(JACKPOT_RECEIVER_INTENT)) {
            return;
        }

        // While the main menu runs, the alarm is consumed with no notification and no sound.
        if (MainMenuActivity.isRunning) return;

        // JACKPOT_NOTIFY_ID is used as the request code. This keeps this PendingIntent apart from
        // the bonus one, which uses code 0, because PendingIntent matching ignores extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, JACKPOT_NOTIFY_ID, getMainActivityIntent(context).putExtra(MainMenuActivity.KEY_POSITION, MainMenuActivity.POS_JACKPOT), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notify_jackpot)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setColor(0xFFFFB400)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.jackpot_ready_notification));

        notifyPush(context, builder, JACKPOT_NOTIFY_ID, R.raw.jackpot_sound);
    }
}
