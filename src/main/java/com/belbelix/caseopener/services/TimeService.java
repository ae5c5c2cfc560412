/*
 * IntentService that asks an NTP server for the current time and returns it through a
 * ResultReceiver supplied by the caller. startActionGetTime packs the receiver into an intent and
 * starts the service. onHandleIntent runs on the worker thread and checks the action and the
 * receiver. handleActionGetTime then performs the UDP query and sends RESULT_CODE_GET_TIME with
 * the time under RESULT_PARAM_TIME.
 */
package com.belbelix.caseopener.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TimeService extends IntentService {
    private static final String ACTION_GET_TIME = "com.belbelix.caseopener.services.action.ACTION_GET_TIME";

    private static final String EXTRA_PARAM_RESULT_RECEIVER = "EXTRA_PARAM_RESULT_RECEIVER";

    public static final int RESULT_CODE_GET_TIME = 1;
    public static final String RESULT_PARAM_TIME = "RESULT_PARAM_TIME";

    private static final String TAG = TimeService.class.getSimpleName();
    private static final String TIME_SERVER = "0.pool.ntp.org";

    public TimeService() {
        super(TAG);
    }

    public static void startActionGetTime(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, TimeService.class);
        intent.setAction(ACTION_GET_TIME);
        intent.putExtra(EXTRA_PARAM_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_TIME.equals(action)) {
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_PARAM_RESULT_RECEIVER);
                // With no receiver there is nowhere to deliver the result, so the query is
                // skipped.
                if (receiver != null)
                    handleActionGetTime(receiver);
            }
        }
    }

    private void handleActionGetTime(ResultReceiver receiver) {
        // The value stays 0 if any step fails, so callers get 0 rather than an error. For example,
        // a host that does not answer within the 10000 ms timeout yields 0.
        long returnTime = 0;
        NTPUDPClient timeClient = new NTPUDPClient();
        timeClient.setDefaultTimeout(10000);
        try {
            timeClient.open();
            // When the system property caseopener.time.server is set, it overrides the default
            // pool host.
            InetAddress inetAddress = InetAddress.getByName(System.getProperty("caseopener.time.server", TIME_SERVER));
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // The server's transmit timestamp is converted to Java milliseconds, with no
            // correction for network delay.
            returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //server time
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                timeClient.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putLong(RESULT_PARAM_TIME, returnTime);

        // Sending result back to the caller
        receiver.send(RESULT_CODE_GET_TIME, bundle);

    }

}
