/*
 * Holds constants shared across the app: web addresses opened from the screens, keys for intent
 * extras, and the notification channel id and message data keys.
 */
package com.beldavia.letzplay;

public final class LetzPlay {

    //region Web urls
    public static final String URL_APP_BASE = "https://app.courtbooking.example";
    /**
     * Opened from the login screen's txtDes3 link.
     */
    public static final String URL_HOME = "https://courtbooking.example/";
    public static final String URL_APP_LOGIN = "https://app.courtbooking.example/login";
    public static final String URL_APP_HOME = "https://app.courtbooking.example/home";
    /**
     * Opened from the login screen's txtDes1 link.
     */
    public static final String URL_UNABLE_TO_ACCESS = "https://courtbooking.example/nao-consigo-acessar";
    /**
     * Opened from the login screen's txtDes2 link.
     */
    public static final String URL_CREATE_ACCOUNT = "https://courtbooking.example/create-account";
    public static final String URL_ABOUT_COOKIES = "https://courtbooking.example/about/cookies";
    /**
     * Opened from the privacy screen's privacy-and-terms link.
     */
    public static final String URL_ABOUT_PRIVACY = "https://courtbooking.example/about/privacy";
    public static final String URL_TERMS_OF_SERVICE = "https://courtbooking.example/about/tos";
    //endregion

    //region Intent extra keys
    public static final String INTENT_EXTRA_KEY_SHOW_ACCEPT_BUTTON = "show_accept_button";
    /**
     * MainActivity stores the login token under this key when it starts WebActivity.
     */
    public static final String INTENT_EXTRA_KEY_PATH = "path";
    public static final String INTENT_EXTRA_KEY_NOTIFICATION_PATH = "notification_path";
    //endregion

    //region Notification keys
    public static final String NOTIFICATION_CHANNEL_ID = "letzplay";
    public static final String MESSAGE_DATA_KEY_BODY = "body";
    public static final String MESSAGE_DATA_KEY_TITLE = "title";
    public static final String MESSAGE_DATA_KEY_BADGE = "badge";
    public static final String MESSAGE_DATA_KEY_NOTIFICATION_URL = "notification_url";
    //endregion


}
