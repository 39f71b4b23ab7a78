/*
 * Describes the update server's one HTTP call and keeps a single Retrofit client for it, built
 * lazily on the first getInstance. Gson turns the JSON into the HttpResponse envelope, and the
 * call comes back as an RxJava 2 Observable that does nothing until it is subscribed.
 */
package com.belnemex.yi.api;

import com.belnemex.yi.AppBuildConfig;
import com.belnemex.yi.bean.VersionCheckBean;
import com.belnemex.yi.http.HttpResponse;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RetrofitApi {

    @GET("version/check")
    Observable<HttpResponse<VersionCheckBean>> versionCheck(@Query("type") String type);

    static RetrofitApi getInstance() {
        return Holder.INSTANCE;
    }

    class Holder {
        static final RetrofitApi INSTANCE = new Retrofit.Builder()
                .baseUrl(AppBuildConfig.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(RetrofitApi.class);
    }
}
