/*
 * Retrofit interface for the ads repository: one call fetches an app's ad entity by its path, and
 * the other streams an icon from the icons folder.
 */
package com.telredex.ownadslib;

import com.telredex.ownadslib.model.AdEntity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface GitHubAdsRepository {

    String DEFAULT_REPO = "https://own-ads.example/repository-of-own-ads/master/";

    @GET("{appPath}")
    Call<AdEntity.AdEntityView> getAdsEntities(@Path("appPath") String appPath);

    @Streaming
    @GET("icons/{imagePath}")
    Call<ResponseBody> getImage(@Path("imagePath") String imagePath);
}
