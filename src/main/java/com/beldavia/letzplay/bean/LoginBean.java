package com.beldavia.letzplay.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson body of the login and signup answers. A missing token means the request failed.
 */
public class LoginBean {

    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
