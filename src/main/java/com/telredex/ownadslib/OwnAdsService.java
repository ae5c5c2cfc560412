/*
 * IntentService that downloads the ad list for the configured app path and its icons, then hands
 * the result to OwnAdsRepository. OwnAdsRepository.init sets the static appPathKey and then calls
 * startUpdateAdEntities, which throws if no key is set. onCreate builds the Retrofit client.
 * onHandleIntent runs on the service's worker thread, fetches the entity, saves each icon to
 * private storage, and stores an AdEntity that holds only the apps whose icon was saved.
 */
package com.telredex.ownadslib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telredex.ownadslib.model.AdAppInfo;
import com.telredex.ownadslib.model.AdEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OwnAdsService extends IntentService {

    private final String TAG = getClass().getSimpleName();
    private GitHubAdsRepository gitHubAdsRepository;

    /**
     * Static so it persists between the static start call and the service instance that reads it.
     */
    private static String appPathKey;
    private static final String ACTION_UPDATE_AD_ENTITIES = "com.telredex.ownadslib.servises.action.UPDATE_AD_ENTITIES";

    public OwnAdsService() {
        super("OwnAdsService");
    }

    protected static void setAppPathKey(String appPathKey) {
        OwnAdsService.appPathKey = appPathKey;
    }

    public static void startUpdateAdEntities(Context context) {
        if (appPathKey == null) {
            throw new RuntimeException("APP PATH KEY doesn't set!");
        }
        Intent intent = new Intent(context, OwnAdsService.class);
        intent.setAction(ACTION_UPDATE_AD_ENTITIES);
        // A failure to start is printed and swallowed, so no update runs and the stored entity
        // stays as it was.
        try {
            context.startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gitHubAdsRepository = new Retrofit.Builder()
                .baseUrl(System.getProperty("ownads.repo.url", GitHubAdsRepository.DEFAULT_REPO))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GitHubAdsRepository.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_UPDATE_AD_ENTITIES.equals(intent.getAction())) {
            updateAdEntities();
        }
    }

    private void updateAdEntities() {

        AdEntity.AdEntityView adEntityView = null;
        try {
            // execute() blocks, which is allowed on the worker thread. A failed call, or a
            // response with no body, leaves adEntityView null and ends the update without touching
            // stored data.
            Response<AdEntity.AdEntityView> response = gitHubAdsRepository.getAdsEntities(appPathKey).execute();
            adEntityView = response.body();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (adEntityView == null) {
            return;
        }

        ArrayList<AdAppInfo> adAppInfoArrayList = downloadIcons(adEntityView);

        AdEntity adEntity = new AdEntity(adEntityView.entity_name, adAppInfoArrayList);
        OwnAdsRepository.setAdEntity(adEntity);

        Log.d(TAG, "own ads is ready");
    }

    private ArrayList<AdAppInfo> downloadIcons(AdEntity.AdEntityView adEntityView) {
        ArrayList<AdAppInfo> adAppInfoArrayList = new ArrayList<>();
        for (AdAppInfo.AdAppInfoView appInfoView : adEntityView.ad_apps) {
            //download icon

            InputStream input = null;
            OutputStream output = null;

            try {

                Response<ResponseBody> response = gitHubAdsRepository.getImage(appInfoView.icon).execute();
                // Only successful responses count, so an app whose icon fails is left out: with 3
                // apps and the second icon failing, the list holds 2.
                if (response.isSuccessful()) {
                    input = response.body().byteStream();
                    // The icon path is used as the file name, so a name with a path separator
                    // makes openFileOutput throw, and the catch skips that app.
                    output = openFileOutput(appInfoView.icon, MODE_PRIVATE);
                    copy(input, output);
                    adAppInfoArrayList.add(appInfoView.getModel());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return adAppInfoArrayList;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream: a 2500-byte icon takes
     * reads of 1024, 1024 and 452. Neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
