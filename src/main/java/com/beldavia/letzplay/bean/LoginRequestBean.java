/*
 * Carries the signup fields for the signup endpoint, where Gson annotations give each field a
 * bracketed wire key of the form user[...]. The key names are fixed strings, so a value renamed
 * here changes only the Java side, while changing a key string changes what the server receives.
 * The getters and setters only read and write their matching fields, and no check runs on any
 * value.
 */
package com.beldavia.letzplay.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginRequestBean {

    @SerializedName("user[last_name]")
    @Expose
    private String userLastName;
    /**
     * Unset fields stay null, and Gson's default is to leave null fields out of the JSON.
     */
    @SerializedName("user[token]")
    @Expose
    private String userToken;
    @SerializedName("user[device_name]")
    @Expose
    private String userDeviceName;
    @SerializedName("user[email]")
    @Expose
    private String userEmail;
    @SerializedName("user[device_os]")
    @Expose
    private String userDeviceOs;
    @SerializedName("user[first_name]")
    @Expose
    private String userFirstName;
    @SerializedName("user[password]")
    @Expose
    private String userPassword;

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getUserDeviceName() {
        return userDeviceName;
    }

    public void setUserDeviceName(String userDeviceName) {
        this.userDeviceName = userDeviceName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserDeviceOs() {
        return userDeviceOs;
    }

    public void setUserDeviceOs(String userDeviceOs) {
        this.userDeviceOs = userDeviceOs;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

}
