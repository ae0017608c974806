/*
 * Reports whether the device has a connected Wi-Fi or mobile network, and sets or clears the
 * launcher icon badge through ShortcutBadger.
 */
package com.beldavia.letzplay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.leolin.shortcutbadger.ShortcutBadger;

public class CommonUtils {

    /**
     * Goes through every network that ConnectivityManager reports. A connected WIFI or MOBILE
     * entry sets its flag, and other network types are ignored.
     */
    public static boolean isInternetOn(Context context) {

        boolean internet = false;
        boolean mobile = false;

        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] info = conMgr.getAllNetworkInfo();

            for (NetworkInfo i : info) {
                if (i.getTypeName().equalsIgnoreCase("WIFI"))
                    if (i.isConnected())
                        internet = true;
                if (i.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (i.isConnected())
                        mobile = true;

            }
        } catch (Exception ex) {
            // Assume a connection when the network state can't be read
            internet = true;
        }

        // One flag is enough for true; with no connected network of either type the result is
        // false.
        if (internet || mobile) {
            return true;
        } else {
            return false;
        }
    }

    public static void setBadgeCount(Context context, int count) {
        // A count of zero or below removes the badge instead of showing a number.
        if (count > 0) {
            ShortcutBadger.applyCount(context, count);
        } else {
            ShortcutBadger.removeCount(context);
        }
    }
}
