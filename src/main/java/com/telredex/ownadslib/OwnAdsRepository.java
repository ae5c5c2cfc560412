/*
 * Holds the latest ad entity. init keeps the default preferences and starts the background update
 * through OwnAdsService. setAdEntity, called by that service, saves the entity as JSON and caches
 * it in memory, and getAdEntity returns the cached copy or parses the saved JSON. init must run
 * before either of these, since both use sharedPreferences.
 */
package com.telredex.ownadslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.telredex.ownadslib.model.AdEntity;

public class OwnAdsRepository {

    private static final String KEY_AD_ENTITIES = "KEY_AD_ENTITIES";

    private static AdEntity sCurrentAdEntity;

    private static SharedPreferences sharedPreferences;

    /**
     * @param appPath path of the application's entry in the ads repository.
     */
    public static void init(Context context, String appPath) {

        Log.i("OwnAdsRepository", "appPathKey " + appPath);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        OwnAdsService.setAppPathKey(appPath);

        OwnAdsService.startUpdateAdEntities(context);
    }

    /**
     * Synchronized on the class together with getAdEntity, so a write from the service thread and
     * a read don't interleave.
     */
    protected static synchronized void setAdEntity(AdEntity adEntity) {

        Gson gson = new Gson();
        String res = gson.toJson(adEntity);
        sharedPreferences.edit().putString(KEY_AD_ENTITIES, res).apply();
        sCurrentAdEntity = adEntity;
    }


    public static synchronized AdEntity getAdEntity() {

        // Gives null until a first update has been saved.
        if (!sharedPreferences.contains(KEY_AD_ENTITIES)) {
            return null;
        }

        if (sCurrentAdEntity != null) {
            return sCurrentAdEntity;
        }

        String res = sharedPreferences.getString(KEY_AD_ENTITIES, "");
        Gson gson = new Gson();
        AdEntity adEntity;
        try {
            adEntity = gson.fromJson(res, AdEntity.class);
        } catch (Throwable e) {
            e.printStackTrace();
            adEntity = null;
        }

        sCurrentAdEntity = adEntity;

        return adEntity;
    }

}
