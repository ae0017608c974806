/*
 * Feeds Firebase messages to the app's messaging service the way Firebase would, then checks the
 * notification, the launcher badge and where a tap leads. setUp registers a launcher for the home
 * intent and the badge broadcast, so badge updates go out as broadcasts the test can read back.
 * The service is found through the package manager, by the messaging event that the manifest
 * declares.
 */
package com.beldavia.letzplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.beldavia.letzplay.apistub.ApiServer;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Action of the badge broadcast answered by the launcher registered in setUp; badge() looks
     * for it among the app's sent broadcasts.
     */
    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // A home screen whose launcher takes ShortcutBadger's badge broadcast
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher("Home"));
        packages.addResolveInfoForIntent(new Intent(BADGE_UPDATE), launcher("BadgeReceiver"));
    }

    /**
     * Both entries share one package, so the home activity and the badge receiver belong to the
     * same launcher.
     */
    private static ResolveInfo launcher(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.launcher";
        info.activityInfo.name = "com.example.launcher." + name;
        return info;
    }

    /** The count of the launcher's latest badge broadcast. */
    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the end so the latest broadcast counts; a broadcast without badge_count reads
        // as -1.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE_UPDATE.equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        throw new AssertionError("no badge broadcast");
    }

    /** Delivers data to the service that the manifest declares for Firebase's messaging event, as Firebase would. */
    private FirebaseMessagingService service() throws ClassNotFoundException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Takes the first service that answers the event; if the manifest declared none, get(0)
        // throws and the test fails here.
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        return (FirebaseMessagingService) Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
    }

    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        // Arguments are key, value pairs: message("badge", "4") puts badge=4 in the bundle, and an
        // odd count throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void aMessageShowsItsNotificationWhoseTapOpensItsAddress() throws Exception {
        // A notification is shown only with this permission granted; the next test leaves it out
        // and sees none.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With a stored user token the splash screen opens the web app, which the tap check at the
        // end needs.
        new Preferences(app).setUserToken("user-token");
        String address = "https://app.courtbooking.example/bookings/7";
        service().onMessageReceived(message("title", "Game tonight", "body", "Court 3 at 20:00", "badge", "4",
                "notification_url", address));
        assertEquals(4, badge());
        assertNotNull(notifications.getNotificationChannel(LetzPlay.NOTIFICATION_CHANNEL_ID));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Game tonight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Court 3 at 20:00", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.baseline_sports_tennis_24, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.colorPrimary), notification.color);

        // The tap leads to the splash screen, not the web app; the address reaches the web app
        // only after the splash screen passes it on.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        WebActivity web = WebTest.open(tap);
        assertEquals(address, WebTest.web(web).getLastLoadedUrl());
    }

    @Test
    public void badgeDefaultsToOneNeedsNoPermissionAndTheSplashClearsIt() throws Exception {
        // "many" is not a number, so the badge falls back to 1; with no permission nothing is
        // shown, yet the badge broadcast still goes out.
        service().onMessageReceived(message("title", "Game tonight", "badge", "many"));
        assertEquals(1, badge());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Opening the splash screen sends a badge broadcast with count 0.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(0, badge());
    }

    @Test
    public void aNewPushTokenIsKeptAndSent() throws Exception {
        service().onNewToken("new-push-token");
        Preferences preferences = new Preferences(app);
        assertEquals("new-push-token", preferences.getXToken());
        preferences.setUserToken("user-token");
        // onNewToken has already stored the token; the app's API address points at this server
        // only from here on.
        ApiServer api = Host.api();
        try {
            WebActivity web = WebTest.open(new Intent());
            String start = WebTest.web(web).getLastLoadedUrl();
            // The trailing & checks that the value ends there, so a longer token with the same
            // start would not pass.
            assertTrue(start.contains("fcm_token=new-push-token&"));
            // The device info arrives off the main thread, so the test waits for it; stop runs in
            // finally even if the wait times out.
            Host.await(() -> api.getDeviceInfo("new-push-token") != null);
        } finally {
            api.stop();
        }
    }
}
