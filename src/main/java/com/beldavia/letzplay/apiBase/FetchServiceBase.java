package com.beldavia.letzplay.apiBase;

import android.content.Context;

import com.beldavia.letzplay.LetzPlay;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit client of the service's API. The system property letzplay.api.url points it
 * at another server, such as the stand-in in stubs/api.
 */
public class FetchServiceBase {
    public static final String PROPERTY_API_URL = "letzplay.api.url";

    public FetchServiceInterFace getFetcherService(Context context) {
        // Scalars comes first, so that Observable<String> gets the plain text; Gson takes the beans.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(PROPERTY_API_URL, LetzPlay.URL_APP_BASE + "/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
        return retrofit.create(FetchServiceInterFace.class);
    }
}
