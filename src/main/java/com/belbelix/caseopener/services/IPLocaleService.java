/*
 * Retrofit interface that fetches an IPLocale with a GET to json, resolved against BASE_URL.
 */
package com.belbelix.caseopener.services;

import com.belbelix.caseopener.model.IPLocale;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IPLocaleService {

    String BASE_URL = "http://ip-api.com/";

    @GET("json")
    Call<IPLocale> getLocale();
}
