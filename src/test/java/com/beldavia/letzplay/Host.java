package com.beldavia.letzplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beldavia.letzplay.apiBase.FetchServiceBase;
import com.beldavia.letzplay.apistub.ApiServer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What Android itself does for the app, and what the tests wait on. */
final class Host {
    private Host() {
    }

    /** Android creates the app's content providers at start; Firebase starts in its provider. */
    static void start() {
        network(true);
        // No test reaches the service's real address: a closed port on this machine unless a test starts the stand-in
        System.setProperty(FetchServiceBase.PROPERTY_API_URL, "http://127.0.0.1:1/");
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.beldavia.letzplay.firebaseinitprovider");
    }

    /** Starts the API stand-in on a free loopback port and points the app at it. */
    static ApiServer api() throws IOException {
        ApiServer api = new ApiServer(0);
        System.setProperty(FetchServiceBase.PROPERTY_API_URL, api.start());
        return api;
    }

    /** Starts the activity that an intent names, as Android does for startActivity. */
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (T) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the screen that the caller started for a result, taps the button there, and hands its
     * result back to the caller.
     */
    static void answer(Activity caller, int button) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        Activity screen = open(intent);
        screen.findViewById(button).performClick();
        shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A device's networks carry their type names, Wi-Fi connected or not and mobile data off. */
    static void network(boolean wifi) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        manager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
        manager.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", name);
        return network;
    }

    /** Runs the main looper, its delayed tasks too, until the condition holds; work on other threads is waited for. */
    static void await(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 1000) throw new AssertionError("timed out");
            looper.idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
