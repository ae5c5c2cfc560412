package com.belbelix.caseopener.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.belbelix.caseopener.activities.BaseAdsActivity;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.IPLocale;
import com.belbelix.caseopener.receivers.EverydayBonusReceiver;
import com.belbelix.caseopener.services.IPLocaleService;
import com.telredex.ownadslib.OwnAdsRepository;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class Utils {
    private static final String KEY_EVERYDAY_BONUS_DAYS = "KEY_EVERYDAY_BONUS_DAYS";
    /**
     * Upper-case two-letter codes of the EU members plus Iceland, Liechtenstein and Norway.
     */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO");

    /**
     * Asks the locale service for the country of this device's address
     */
    public static Call<IPLocale> getLocale() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("caseopener.locale.url", IPLocaleService.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IPLocaleService.class)
                .getLocale();
    }

    /**
     * @return true for a country of the EU or the EEA, or when the country is unknown
     */
    public static boolean isGDPRCountry(String countryCode) {
        // Upper-casing lets "de" match "DE".
        return countryCode == null || GDPR_COUNTRIES.contains(countryCode.toUpperCase());
    }

    /**
     * Records the first run of a new day: a run of consecutive days goes on, a missed day starts it again
     *
     * @param time current time from the internet
     * @return true if it is the first run in this day
     */
    public static boolean isFirstRunInDay(long time) {
        long lastTime = Preferences.getLastTimeFromInternet();
        // -1 marks the very first run, which is stored as time 0.
        int days = lastTime == 0 ? -1 : daysBetween(lastTime, time);
        // The same day, or a clock that went back, is no new day.
        if (lastTime != 0 && days <= 0) {
            return false;
        }
        // Exactly one day later continues the run; a gap or the first run starts again at 0.
        // Example: stored 3 gives 4 the next day and 0 two days later.
        int runDays = days == 1 ? Preferences.getPrefs().getInt(KEY_EVERYDAY_BONUS_DAYS, 0) + 1 : 0;
        Preferences.getPrefs().edit().putInt(KEY_EVERYDAY_BONUS_DAYS, runDays).apply();
        Preferences.setLastTimeFromInternet(time);
        // The bonus timer is set for one day after this run.
        EverydayBonusReceiver.startTimer(time + AlarmManager.INTERVAL_DAY);
        return true;
    }

    /**
     * @return coins of today's bonus
     */
    public static int checkEverydayBonus() {
        int runDays = Preferences.getPrefs().getInt(KEY_EVERYDAY_BONUS_DAYS, 0);
        // Example: after 4 consecutive days, runDays is 4 and the bonus is START + 4 × STEP, cast
        // down to int.
        return (int) (Preferences.EVERYDAY_BONUS_START + runDays * Preferences.EVERYDAY_BONUS_STEP);
    }

    /**
     * @return calendar days from the day of the first time to the day of the second
     */
    public static int daysBetween(long from, long to) {
        // Rounding absorbs a 23- or 25-hour day across a daylight saving change. Example: 23 h /
        // 24 h = 0.96, which rounds to 1.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (double) AlarmManager.INTERVAL_DAY);
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void initOwnRepository(Context context) {
        OwnAdsRepository.init(context, context.getPackageName());
    }

    public static void share(String path, String title, String message, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void fullScreenCall(Activity activity) {
        if (activity instanceof BaseAdsActivity) {
            ((BaseAdsActivity) activity).fullScreenCall();
        }
    }

    /**
     * @return true if the permission is granted, else requests it
     */
    public static boolean checkPermission(String permission, Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Request code 0; the answer arrives in the activity's permission callback.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 0);
        return false;
    }
}
