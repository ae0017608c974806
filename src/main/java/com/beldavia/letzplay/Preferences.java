/*
 * Keeps app state in one private SharedPreferences file: the badge count, two tokens, a push path,
 * and records used to decide when to ask for the notification permission. Each accessor reopens
 * the file, and every setter commits with apply, which updates memory at once and writes to disk
 * in the background. The permission records are a request counter and a timestamp, and
 * shouldAskForNotificationPermission compares the timestamp against a fifteen-day wait.
 */
package com.beldavia.letzplay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class Preferences {
    private final static String SHARED_PREF_NAME = "tennis_share";
    private final static String KEY_BADGE_COUNT = "bcount";
    private final static String KEY_X_TOKEN = "xtoken";
    private final static String KEY_USER_TOKEN = "utoken";
    private static final String KEY_PUSH_PATH = "pushPath";
    private static final String KEY_REQUESTED_NOTIFICATION_PERMISSION =
            "requested_notification_permission";
    private static final String KEY_LAST_NOTIFICATION_RATIONALE_MOMENT =
            "last_requested_notification_moment";
    /**
     * Whole days that must pass after the last saved rationale moment before
     * shouldAskForNotificationPermission returns true.
     */
    private static final int DAYS_TO_PASS_BEFORE_ASKING_FOR_PERMISSION = 15;
    private final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    public void setBadgeCount(int count) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_BADGE_COUNT, count);
        editor.apply();
    }

    public int getBadgeCount() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns 1, not 0, when no count has been stored.
        return pref.getInt(KEY_BADGE_COUNT, 1);
    }

    public void setXToken(String token) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_X_TOKEN, token);
        editor.apply();
    }

    public String getXToken() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The string getters return an empty string rather than null when the key was never set.
        return pref.getString(KEY_X_TOKEN, "");
    }

    public void setUserToken(String token) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_USER_TOKEN, token);
        editor.apply();
    }

    public String getUserToken() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(KEY_USER_TOKEN, "");
    }

    public void setPushPath(String path) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PUSH_PATH, path);
        editor.apply();
    }

    public String getPushPath() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(KEY_PUSH_PATH, "");
    }

    public boolean hasAlreadyRequestedNotificationPermission() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // True once the counter has been increased at least once.
        return pref.getInt(KEY_REQUESTED_NOTIFICATION_PERMISSION, 0) > 0;
    }

    /**
     * Reads the stored count, 0 if absent, and writes it back plus one, so two calls on a fresh
     * install leave 2.
     */
    public void increaseNotificationPermissionRequests() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        int requests = pref.getInt(KEY_REQUESTED_NOTIFICATION_PERMISSION, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_REQUESTED_NOTIFICATION_PERMISSION, requests + 1);
        editor.apply();
    }

    public int getNumberOfNotificationPermissionRequests() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt(KEY_REQUESTED_NOTIFICATION_PERMISSION, 0);
    }

    public boolean shouldAskForNotificationPermission() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the difference covers the whole epoch and the method
        // returns true until a moment is saved.
        long lastMoment = pref.getLong(KEY_LAST_NOTIFICATION_RATIONALE_MOMENT, 0);
        long diff = System.currentTimeMillis() - lastMoment;
        // The conversion truncates toward zero: 14 days and 23 hours gives 14 and returns false,
        // while exactly 15 days gives 15 and returns true.
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return days >= DAYS_TO_PASS_BEFORE_ASKING_FOR_PERMISSION;
    }

    /**
     * Stores the current time, which restarts the fifteen-day wait checked above.
     */
    public void saveLastNotificationRationaleMoment() {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_LAST_NOTIFICATION_RATIONALE_MOMENT, System.currentTimeMillis());
        editor.apply();
    }
}
