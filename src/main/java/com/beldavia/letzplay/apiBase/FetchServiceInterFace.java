/*
 * Declares Retrofit POST endpoints for login, signup and device-info upload, each returning an
 * RxJava Observable that emits the converted response body.
 */
package com.beldavia.letzplay.apiBase;

import com.beldavia.letzplay.bean.LoginBean;
import com.beldavia.letzplay.bean.LoginRequestBean;

import io.reactivex.rxjava3.core.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FetchServiceInterFace  {

    @POST("login")
    Observable<LoginBean> login(@Body Map<String,Object> data);


    @POST(" ")
    Observable<LoginBean> signup(@Body LoginRequestBean data);

    @POST("u/device-info")
    Observable<String> uploadDeviceinfo(@Body Map<String,Object> data);

}
