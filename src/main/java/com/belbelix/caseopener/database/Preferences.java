/*
 * Static wrapper around the default SharedPreferences holding app-wide player state: money
 * balance, opened case count, rank, first-time flags, settings and JSON-encoded lists. Every call
 * resolves the preferences through CasesApp.getAppContext(), so the application context must be
 * available first. Writes use apply(), which updates the in-memory values at once and writes to
 * disk in the background. saveMoney also sends a local UPDATE_MONEY_EVENT broadcast so screens can
 * refresh the balance, and the stored rank only ever moves upward through tryUpgradeRank.
 */
package com.belbelix.caseopener.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.types.Rank;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Preferences {

    /**
     * START_MONEY doubles as the balance returned when none has been stored yet;
     * NEW_APP_REWARD_MONEY is what the database migration sets after copying old inventory.
     */
    public static final float NEW_APP_REWARD_MONEY = 1000;
    public static final float REVIEW_MONEY = 250;
    public static final float START_MONEY = 250;
    public static final float EVERYDAY_BONUS_START = 100;
    public static final float EVERYDAY_BONUS_STEP = 50;
    public static final float VIDEO_ADS_COST = 125;

    private static final String KEY_GDPR_SHOWN = "KEY_GDPR_SHOWN";
    private static final String KEY_GDPR_ACCEPT = "KEY_GDPR_ACCEPT";
    public static final String UPDATE_MONEY_EVENT = "com.lightside.cases2.UPDATE_MONEY_EVENT";

    private static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String KEY_IS_SHOW_ADS = "KEY_IS_SHOW_ADS";
    private static final String KEY_MONEY_ONLY_SELL = "KEY_MONEY_ONLY_SELL";
    private static final String KEY_MONEY = "KEY_MONEY";
    private static final String KEY_NEXT_JACKPOT_TIME = "KEY_NEXT_JACKPOT_TIME";
    private static final String KEY_RANK = "KEY_RANK";
    private static final String KEY_CASES_COUNTER = "KEY_CASES_COUNTER";
    /**
     * Prefix joined to a caller-supplied title, giving one flag per title.
     */
    private static final String KEY_IS_FIRST_TIME = "KEY_IS_FIRST_TIME_";
    private static final String KEY_VOLUME_ENABLED = "KEY_VOLUME_ENABLED";
    /**
     * The stored key string differs from the constant name; changing it would orphan times already
     * saved.
     */
    private static final String KEY_LAST_TIME_FROM_INTERNET = "KEY_STOP_SESSION";

    public static float getMoney() {
        return getPrefs().getFloat(KEY_MONEY, START_MONEY);
    }

    /**
     * Overwrites the balance, so callers compute the new total themselves; the broadcast carries
     * no extras, so receivers must re-read getMoney.
     */
    public static void saveMoney(float money) {
        getPrefs().edit().putFloat(KEY_MONEY, money).apply();
        Intent intent = new Intent(UPDATE_MONEY_EVENT);
        LocalBroadcastManager.getInstance(CasesApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Returns the new running total: with 40 stored and money 10, it stores and returns 50.
     */
    public static float incrementGetOnlySellMoney(float money) {
        float total = getPrefs().getFloat(KEY_MONEY_ONLY_SELL, 0f) + money;
        getPrefs().edit().putFloat(KEY_MONEY_ONLY_SELL, total).apply();
        return total;
    }

    public static float getOnlySellMoney() {
        return getPrefs().getFloat(KEY_MONEY_ONLY_SELL, 0f);
    }

    public static long getNextJackpotTime() {
        return getPrefs().getLong(KEY_NEXT_JACKPOT_TIME, 0L);
    }

    public static void setNextJackpotTime(long millisecond) {
        getPrefs().edit().putLong(KEY_NEXT_JACKPOT_TIME, millisecond).apply();
    }

    public static void setOpenedCases(int count) {
        getPrefs().edit().putInt(KEY_CASES_COUNTER, count).apply();
    }

    public static int getOpenedCases() {
        return getPrefs().getInt(KEY_CASES_COUNTER, 0);
    }

    /**
     * Same read, add one, write pattern as above, returning the new count.
     */
    public static int incrementOpenedCases() {
        int count = getOpenedCases() + 1;
        getPrefs().edit().putInt(KEY_CASES_COUNTER, count).apply();
        return count;
    }

    public static Rank getRank() {
        // The first call seeds the rank from the opened case count and stores it; later calls read
        // the stored enum name, with SILVER_I only as the getString fallback.
        if (!getPrefs().contains(KEY_RANK)) {
            Rank rank = Rank.calcRank(getOpenedCases());
            getPrefs().edit().putString(KEY_RANK, rank.name()).apply();
            return rank;
        }
        return Rank.valueOf(getPrefs().getString(KEY_RANK, Rank.SILVER_I.name()));
    }

    /**
     * Compares enum ordinals, so only a strictly higher rank shows the toast, is stored and
     * returns true; an equal or lower computed rank leaves the stored one unchanged.
     */
    public static boolean tryUpgradeRank(int openedCases) {
        Rank previousRank = getRank();
        Rank prestigeRank = Rank.calcRank(openedCases);
        if (prestigeRank.ordinal() > previousRank.ordinal()) {
            showUpgradeRankMessage(prestigeRank);
            getPrefs().edit().putString(KEY_RANK, prestigeRank.name()).apply();
            return true;
        }
        return false;
    }

    /**
     * Stays true until isFirstTimeSet is called with the same title.
     */
    public static boolean isFirstTimeGet(String titleForFirstShowFlag) {
        String keyFirst = KEY_IS_FIRST_TIME + titleForFirstShowFlag;
        return getPrefs().getBoolean(keyFirst, true);
    }

    public static void isFirstTimeSet(String titleForFirstShowFlag) {
        String keyFirst = KEY_IS_FIRST_TIME + titleForFirstShowFlag;
        getPrefs().edit().putBoolean(keyFirst, false).apply();
    }

    public static boolean isVolumeEnabled() {
        return getPrefs().getBoolean(KEY_VOLUME_ENABLED, true);
    }

    public static void setVolumeEnabled(boolean value) {
        getPrefs().edit().putBoolean(KEY_VOLUME_ENABLED, value).apply();
    }

    public static void setUserName(String uniqueUserName) {
        getPrefs().edit().putString(KEY_USER_NAME, uniqueUserName).apply();
    }

    public static String getUserName() {
        return getPrefs().getString(KEY_USER_NAME, "Unknown");
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(CasesApp.getAppContext());
    }

    /**
     * Stores the list as one JSON string under the caller's key.
     */
    public static <T> void saveList(ArrayList<T> list, String prefKey) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        getPrefs().edit().putString(prefKey, json).apply();
    }

    /**
     * A missing key gives an empty list; the parameterized type makes Gson build itemClass
     * instances instead of generic maps.
     */
    public static <T> List<T> loadList(String prefsKey, Class<T> itemClass) {
        List<T> list;
        if (!getPrefs().contains(prefsKey)) {
            return new ArrayList<T>();
        }
        String json = getPrefs().getString(prefsKey, null);
        Gson gson = new Gson();
        Type type = TypeToken.getParameterized(List.class, itemClass).getType();
        list = gson.fromJson(json, type);
        return list;
    }

    public static void setLastTimeFromInternet(long currentTimeMillis) {
        getPrefs().edit().putLong(KEY_LAST_TIME_FROM_INTERNET, currentTimeMillis).apply();
    }

    public static long getLastTimeFromInternet() {
        return getPrefs().getLong(KEY_LAST_TIME_FROM_INTERNET, 0L);
    }

    private static void showUpgradeRankMessage(Rank prestigeRank) {
        Context context = CasesApp.getAppContext();
        String rankName = context.getString(prestigeRank.titleId);
        Toast toast = Toast.makeText(context, context.getString(R.string.new_rank_message, rankName),
                Toast.LENGTH_LONG);
        // Centres the message only when the toast view is a ViewGroup whose first child is a
        // TextView; otherwise the toast is shown unchanged.
        if (toast.getView() instanceof ViewGroup && ((ViewGroup) toast.getView()).getChildCount() > 0) {
            ViewGroup viewGroup = ((ViewGroup) toast.getView());
            if (viewGroup.getChildAt(0) instanceof TextView) {
                TextView tv = (TextView) viewGroup.getChildAt(0);
                tv.setGravity(Gravity.CENTER);

            }
        }
        toast.show();
    }

    public static void setIsShowAds(boolean isShowAds) {
        getPrefs().edit().putBoolean(KEY_IS_SHOW_ADS, isShowAds).apply();
    }

    /**
     * Ads default to on until setIsShowAds stores a value.
     */
    public static boolean isShowAds() {
        return getPrefs().getBoolean(KEY_IS_SHOW_ADS, true);
    }

    public static void setGDPRShown(boolean shown){
        getPrefs().edit().putBoolean(KEY_GDPR_SHOWN, shown).apply();
    }

    /**
     * Both consent flags default to false until they are explicitly set.
     */
    public static boolean isGDPRShown() {
        return getPrefs().getBoolean(KEY_GDPR_SHOWN, false);
    }

    public static void setGDPRAccept(boolean accept){
        getPrefs().edit().putBoolean(KEY_GDPR_ACCEPT, accept).apply();
    }

    public static boolean isGDPRAccepted() {
        return getPrefs().getBoolean(KEY_GDPR_ACCEPT, false);
    }
}
