/*
 * Checks the web app screen that the splash screen opens when a user token is stored. It covers
 * the start address and device info, how links, finished pages and errors are handled, the back
 * key, the notification permission rationale and file uploads. setUp stores a user token and a
 * push token, and open follows the splash screen to the screen it starts, so every test begins as
 * a launch by a logged-in user.
 */
package com.beldavia.letzplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beldavia.letzplay.apistub.ApiServer;
import com.github.dhaval2404.imagepicker.ImagePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;
import java.util.Map;

/** The web app screen, opened by the splash screen for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * The stored user token goes in the path, followed by the push token, app version and device
     * fields; spaces in the model become underscores, so manufacturer "X" with model "Y Z" gives
     * device_model=X_Y_Z.
     */
    private static final String START = "https://app.courtbooking.example/token/user-token?fcm_token=push-token"
            + "&app_version=1.8+21&device_kind=1&device_os=android_" + Build.VERSION.RELEASE
            + "&device_model=" + (Build.MANUFACTURER + "_" + Build.MODEL).replaceAll(" ", "_");
    private Preferences preferences;

    @Before
    public void setUp() {
        Host.start();
        preferences = new Preferences(RuntimeEnvironment.getApplication());
        // Both tokens go into START, and the user token makes the splash screen open the web app.
        preferences.setUserToken("user-token");
        preferences.setXToken("push-token");
    }

    /** Opens the splash screen, with the extras that a notification's tap gives it, and the screen it opens. */
    static WebActivity open(Intent splash) {
        return Host.open(StartTest.launch(Robolectric.buildActivity(SplashActivity.class, splash).setup().get()));
    }

    static ShadowWebView web(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webview_load_password));
    }

    /**
     * Logging out empties the user token and replaces the web screen with the login screen.
     */
    private static void assertLogsOut(WebActivity screen) {
        assertEquals("", new Preferences(screen).getUserToken());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadsTheStartAddressAndSendsTheDeviceInfo() throws Exception {
        ApiServer api = Host.api();
        try {
            WebActivity screen = open(new Intent());
            assertEquals(START, web(screen).getLastLoadedUrl());
            // The device info is sent off the main thread, so the test waits until the server
            // holds an entry under the push token.
            Host.await(() -> api.getDeviceInfo("push-token") != null);
            Map<String, String> info = api.getDeviceInfo("push-token");
            assertTrue(info.get("user[device_info_model]").contains(Build.MODEL));
        } finally {
            api.stop();
        }
        // With Wi-Fi disconnected, opening the screen shows the connection toast.
        Host.network(false);
        open(new Intent());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPushWithoutAnAppAddressFallsBackToTheStartAddress() {
        // A notification_path outside the app's address, or a null one, gives START; only an app
        // address is loaded as given.
        assertEquals(START, web(open(new Intent().putExtra("notification_path", "https://elsewhere.example/x"))).getLastLoadedUrl());
        assertEquals(START, web(open(new Intent().putExtra("notification_path", (String) null))).getLastLoadedUrl());
        String app = "https://app.courtbooking.example/bookings/7";
        assertEquals(app, web(open(new Intent().putExtra("notification_path", app))).getLastLoadedUrl());
    }

    @Test
    public void linksStayLeaveOrLogOut() {
        WebActivity screen = open(new Intent());
        WebView view = screen.findViewById(R.id.webview_load_password);
        WebViewClient client = web(screen).getWebViewClient();
        // false keeps the app's own address inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://app.courtbooking.example/bookings"));

        // An intent: address is handled outside the WebView: the started intent carries its https
        // form and a set package.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://play.google.com/store/apps/details?id=com.beldavia.letzplay#Intent"));
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.beldavia.letzplay", store.getDataString());

        // Foreign sites open outside, even where the address holds the app's own
        for (String foreign : new String[]{"https://maps.example/court", "https://maps.example/?back=https://app.courtbooking.example",
                "https://app.courtbooking.example.maps.example/court"}) {
            // The third address starts with the app's host but is a different host, so the check
            // compares whole hosts, not prefixes or substrings.
            assertTrue(client.shouldOverrideUrlLoading(view, foreign));
            assertEquals(foreign, shadowOf(screen).getNextStartedActivity().getDataString());
        }

        Host.network(false);
        // Offline, the home address is still taken over but only shows the connection toast, and
        // the screen stays.
        assertTrue(client.shouldOverrideUrlLoading(view, LetzPlay.URL_APP_HOME));
        assertEquals(screen.getString(R.string.connection_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        Host.network(true);

        assertTrue(client.shouldOverrideUrlLoading(view, LetzPlay.URL_APP_HOME));
        assertLogsOut(screen);
    }

    @Test
    public void finishedPagesAndErrors() {
        WebActivity screen = open(new Intent());
        WebView view = screen.findViewById(R.id.webview_load_password);
        WebViewClient client = web(screen).getWebViewClient();
        // A finished login page loads nothing new, so the last loaded address is still START.
        client.onPageFinished(view, LetzPlay.URL_APP_LOGIN);
        assertEquals(START, web(screen).getLastLoadedUrl());
        client.onPageFinished(view, "https://app.courtbooking.example/bookings");
        // Any other finished page runs a script that hands the page's HTML to the HtmlViewer
        // interface.
        assertTrue(web(screen).getLastLoadedUrl().startsWith("javascript:HtmlViewer.showHTML("));

        WebActivity.MyJavaScriptInterface page = (WebActivity.MyJavaScriptInterface) web(screen).getJavascriptInterface("HtmlViewer");
        // A body with authenticated true leaves the screen open; false, further down, logs out.
        page.showHTML("<html><body>{\"authenticated\":true}</body></html>");
        assertFalse(screen.isFinishing());

        // A load error hides the WebView and shows txt_wrong plus a dialog whose message is the
        // error description.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", START);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_wrong).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        page.showHTML("<html><body>{\"authenticated\":false}</body></html>");
        assertLogsOut(screen);
    }

    @Test
    public void backGoesBackInThePage() {
        WebActivity screen = open(new Intent());
        web(screen).pushEntryToHistory("https://app.courtbooking.example/bookings");
        web(screen).pushEntryToHistory("https://app.courtbooking.example/bookings/7");
        // With history to go back to, back moves the page back once instead of finishing the
        // screen.
        screen.onBackPressed();
        assertEquals(1, web(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    /** Moves the saved moment of the last rationale 15 days back. */
    private static void fifteenDaysPass() {
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("tennis_share", Context.MODE_PRIVATE);
        // 0 is read if no moment was saved; 15 days are 1,296,000,000 ms.
        long moment = file.getLong("last_requested_notification_moment", 0);
        file.edit().putLong("last_requested_notification_moment", moment - TimeUnit.DAYS.toMillis(15)).apply();
    }

    /**
     * Runs the main looper 3 s, long enough for the rationale to show. getShownDialogs counts
     * every dialog shown in the test, so callers pass how many came before and get null when no
     * new one appeared; after the first rationale, the next call passes 1.
     */
    private static Dialog rationaleAfterThreeSeconds(int dialogsBefore) {
        open(new Intent());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return ShadowDialog.getShownDialogs().size() > dialogsBefore ? ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void asksForTheNotificationsPermissionEveryFifteenDays() {
        AlertDialog rationale = (AlertDialog) rationaleAfterThreeSeconds(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_rationale_dialog_message),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Declining makes no permission request, so the count stays 0, and a second open right
        // away shows nothing.
        click(rationale, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(rationale.isShowing());
        assertEquals(0, preferences.getNumberOfNotificationPermissionRequests());
        assertNull(rationaleAfterThreeSeconds(1));

        // After 15 days the rationale comes back; accepting it requests POST_NOTIFICATIONS and
        // counts the request.
        fifteenDaysPass();
        WebActivity screen = open(new Intent());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, preferences.getNumberOfNotificationPermissionRequests());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Consumed so that later checks on this shadow do not see it.
        shadowOf(screen).getNextStartedActivity(); // the system's permission screen

        fifteenDaysPass();
        // Once a request has been made, 15 days alone bring no rationale; it returns only when the
        // system says one should be shown.
        assertNull(rationaleAfterThreeSeconds(2));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(rationaleAfterThreeSeconds(2).isShowing());
        fifteenDaysPass();
        // With the permission granted no rationale comes, even after 15 days.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(rationaleAfterThreeSeconds(3));
    }

    @Test
    public void fileUploadGoesThroughTheImagePicker() {
        WebActivity screen = open(new Intent());
        // A one-slot holder the file callback writes into, since a lambda cannot assign a local
        // variable.
        Uri[][] chosen = new Uri[1][];
        Uri photo = Uri.parse("content://media/external/images/1");

        choose(screen, chosen, 0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An OK camera result passes its data address to the page as a one-element array.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen[0][0]);

        choose(screen, chosen, 1);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.EMPTY));
        // Uri.EMPTY as the gallery's data reaches the page as null, not as an array.
        assertNull(chosen[0]);

        choose(screen, chosen, 1);
        Intent failed = shadowOf(screen).getNextStartedActivityForResult().intent;
        // An ImagePicker error shows the text of the extra.error extra as a toast.
        shadowOf(screen).receiveResult(failed, ImagePicker.RESULT_ERROR, new Intent().putExtra("extra.error", "No camera"));
        assertEquals("No camera", ShadowToast.getTextOfLatestToast());

        // Pre-filled, so a null afterwards proves that the negative button called back with null.
        chosen[0] = new Uri[]{photo};
        web(screen).getWebChromeClient().onShowFileChooser(null, uris -> chosen[0] = uris, null);
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(chosen[0]);
    }

    /** A dialog hands a button's click on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The page asks for a file; the user picks an entry of the picker dialog. */
    private static void choose(WebActivity screen, Uri[][] chosen, int entry) {
        web(screen).getWebChromeClient().onShowFileChooser(null, uris -> chosen[0] = uris, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button acts on the checked entry; entry 0 led to the camera and entry 1 to
        // the gallery in the test above.
        dialog.getListView().setItemChecked(entry, true);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }
}
