/*
 * Hosts a WebView for the web app, building its first address either from a notification path that
 * points at the app host or from a token extra combined with the stored push token and device
 * details. The WebViewClient keeps app-host links inside the view and sends the app's own store
 * link to the Play Store app. Other links go to an external app, and loading the home address
 * returns to MainActivity with the user token cleared. After each page load, a script passes the
 * page HTML to the HtmlViewer bridge, which logs out the same way when the page reports that it is
 * not authenticated. Page file-chooser requests wait in two callback fields until onActivityResult
 * delivers the picked image or resetFilePathCallback answers them with null. A delayed check,
 * cancelled in onStop, may ask for the notification permission.
 */
package com.beldavia.letzplay;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.beldavia.letzplay.apiBase.FetchServiceBase;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebActivity extends AppCompatActivity {

    private static final String TAG = "WebActivity";
    private Context context;
    /**
     * Address loaded first; it stays empty when the intent has neither a usable notification path
     * nor a path extra, and then an empty address is loaded.
     */
    private String path = "";
    /**
     * Read once from Preferences.getXToken in onCreate; it fills the start address and is the
     * preferred token in uploadDeviceinfo.
     */
    private String fcmToken = "";

    /**
     * Placeholders in order: path extra, push token, version name joined by '+' to the version
     * code (name 2.1 with code 30 gives 2.1+30), OS release, and manufacturer_model.
     */
    private static final String URL_APP_START = "https://app.courtbooking.example/token/%s?fcm_token=%s&app_version=%s+%d&device_kind=1&device_os=android_%s&device_model=%s";

    /**
     * isAppUrl compares against this host ignoring case, so it decides which links stay inside the
     * WebView.
     */
    private static final String APP_HOST = "app.courtbooking.example";

    /**
     * Matched in onActivityResult to pick out the image picker result.
     */
    private static final int REQUEST_CODE_IMAGE_PICKER = 2404;
    /**
     * Passed to requestPermissions; no result handler in this class checks it.
     */
    private static final int REQUEST_CODE_CHECK_NOTIFICATION_PERMISSION = 1606;

    private WebView webview;

    TextView txtWrong;

    /**
     * Runs the delayed permission check; its queue is emptied in onStop and in showHTML so the
     * check never fires after leaving.
     */
    private Handler handlerCheckNotifications = new Handler();

    private Preferences preferences;

    /**
     * Pending chooser callbacks, single-Uri for the older chooser entry points and Uri[] for
     * onShowFileChooser; each is answered at most once and then set to null.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        context = this;

        preferences = new Preferences(this);
        fcmToken = preferences.getXToken();

        // A notification path wins only if it points at the app host; otherwise the path extra,
        // when present, is formatted into the start address.
        if (getIntent().getExtras() != null) {
            final String notificationPath = getIntent().getExtras().getString(LetzPlay.INTENT_EXTRA_KEY_NOTIFICATION_PATH);
            if (isAppUrl(notificationPath)) {
                path = notificationPath;
            } else if (getIntent().getExtras().containsKey(LetzPlay.INTENT_EXTRA_KEY_PATH)) {
                // Locale.US keeps the %d version code in plain ASCII digits; spaces in the model
                // become underscores, so manufacturer "A b" and model "C d" give "A_b_C_d".
                path = String.format(Locale.US, URL_APP_START
                        , getIntent().getExtras().getString(LetzPlay.INTENT_EXTRA_KEY_PATH)
                        , fcmToken
                        , BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE
                        , Build.VERSION.RELEASE
                        , (Build.MANUFACTURER + "_" + Build.MODEL).replaceAll(" ", "_"));
            }
        }

        webview = findViewById(R.id.webview_load_password);
        txtWrong = findViewById(R.id.txt_wrong);

        loadWebApp();

        // Asks about notifications 3000 ms after creation, after the page has started loading;
        // onStop cancels it if the user leaves sooner.
        handlerCheckNotifications.postDelayed(this::checkNotificationsPermission, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a picked image is delivered first and only
        // callbacks left unanswered, such as after a dismissed picker, get null here.
        resetFilePathCallback();
    }

    private void loadWebApp() {

        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        // Scale 1 with overview mode and a wide viewport starts the page zoomed out to fit the
        // screen width; pinch zoom stays on without the on-screen buttons.
        webview.setInitialScale(1);
        webview.getSettings().setLoadWithOverviewMode(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT);
        webview.getSettings().setUseWideViewPort(true);
        // Remote debugging of page content is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);


        // One dialog is reused for every load error; onReceivedError replaces its title and
        // message before showing it.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                txtWrong.setVisibility(View.GONE);

                // When offline, a toast is shown and true is returned, so the WebView loads
                // nothing.
                if (CommonUtils.isInternetOn(context)) {
                    String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object

                    // Reaching the home address counts as logout: the user token is cleared,
                    // MainActivity starts and this activity finishes.
                    if (url.equals(LetzPlay.URL_APP_HOME)) {

                        preferences.setUserToken(null);

                        Intent intent = new Intent(context, MainActivity.class);
                        startActivity(intent);
                        finish();

                        return true;
                    } else if (isAppUrl(url)) {
                        // open inside webview
                        return false;
                    } else if (url.startsWith("intent://play.google.com/store/apps/details?id=" + appPackageName)) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            intent.setPackage("com.android.vending");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    } else {
                        // Starting the view intent throws when no app can handle the address; the
                        // error is only printed and the WebView still does not load it.
                        try {
                            //open any other URL in a external browser
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                } else {
                    Toast.makeText(context, R.string.connection_not_found, Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, final String url) {

                Log.d(TAG, "URLFinish: " + url);

                // The view is hidden while loading and shown again when a page finishes.
                webview.setVisibility(View.VISIBLE);
                txtWrong.setVisibility(View.GONE);

                // When the login address finishes, the view stays hidden and the start address is
                // loaded again.
                if (url.equals(LetzPlay.URL_APP_LOGIN)) {
                    webview.setVisibility(View.GONE);
                    webview.loadUrl(path);
                } else {
                    // Sends the whole document as one string to the HtmlViewer bridge, where
                    // showHTML checks it for the unauthenticated marker.
                    webview.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }


            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Swaps the WebView for the error text and shows the failure description in the
                // shared dialog.
                webview.setVisibility(View.GONE);
                txtWrong.setVisibility(View.VISIBLE);
                alertDialog.setTitle(getString(R.string.error));
                alertDialog.setMessage(description);
                alertDialog.show();
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            // These openFileChooser overloads are not overrides of the public WebChromeClient API;
            // each stores the single-Uri callback and opens the picker dialog.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                mUploadMessage = uploadMsg;
                onImageClick();

            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

                mUploadMessage = uploadMsg;
                onImageClick();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){

                mUploadMessage = uploadMsg;
                onImageClick();

            }
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                try {
                    // A still-pending callback gets null before being replaced, so the earlier
                    // request is answered.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;

                    onImageClick();
                } catch (IllegalStateException e) {
                    mFilePathCallback = filePathCallback;

                    onImageClick();
                }

                // Returning true tells the WebView that the app handles the chooser and will
                // answer filePathCallback.
                return true;
            }

        });


        Log.d(TAG, "URlLoad: " + path);
        // The view stays hidden until onPageFinished shows it; the bridge is registered under the
        // name that the injected script calls.
        webview.loadUrl(path);
        webview.setVisibility(View.GONE);
        MyJavaScriptInterface htmlViewer = new MyJavaScriptInterface(this);
        webview.addJavascriptInterface(htmlViewer, "HtmlViewer");
        htmlViewer.uploadDeviceinfo();

    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView history first and closes the activity only when there is
        // no page to go back to.
        if (webview.canGoBack()) {
            webview.goBack();
            Log.d(TAG, "URL Back: " + webview.getUrl());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        handlerCheckNotifications.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy call");
        // Clears the stored push path so a later launch does not reuse it.
        preferences.setPushPath(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the image picker result is handled; other request codes fall through.
        switch (requestCode) {
            case REQUEST_CODE_IMAGE_PICKER:
                if (resultCode == Activity.RESULT_OK) {
                    // Missing data yields a null uri, so nothing is answered here and onResume
                    // later answers the pending callbacks with null.
                    final Uri uri = data != null ? data.getData() : null;
                    if (null != uri) {
                        // Uri.EMPTY is compared by reference, and an empty result cancels both
                        // callbacks.
                        if (Uri.EMPTY != uri) {
                            if (mUploadMessage != null) {
                                mUploadMessage.onReceiveValue(uri);
                                mUploadMessage = null;
                            }

                            if (mFilePathCallback != null) {
                                mFilePathCallback.onReceiveValue(new Uri[]{uri});
                                mFilePathCallback = null;
                            }
                        } else {
                            resetFilePathCallback();
                        }
                    }
                } else if (resultCode == ImagePicker.RESULT_ERROR) {
                    Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void checkNotificationsPermission() {
        // Only on Android 13 and later, and only while POST_NOTIFICATIONS is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this,
                        POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            final boolean shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, POST_NOTIFICATIONS);

            // Asks when the system suggests a rationale or no request was made yet, and only if
            // preferences allow another ask; the moment is saved whenever the dialog shows, while
            // the request count rises only on yes.
            if ((shouldShowRequestPermissionRationale || !preferences.hasAlreadyRequestedNotificationPermission()) &&
                    preferences.shouldAskForNotificationPermission()) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.notification_rationale_dialog_message)
                        .setNegativeButton(R.string.no,
                                (dialog, id) -> dialog.dismiss())
                        .setPositiveButton(R.string.yes,
                                (dialog, id) -> {
                                    preferences.increaseNotificationPermissionRequests();
                                    requestPermissions(new String[]{POST_NOTIFICATIONS},
                                            REQUEST_CODE_CHECK_NOTIFICATION_PERMISSION);
                                });
                // Create the AlertDialog object and show it
                builder.create().show();
                preferences.saveLastNotificationRationaleMoment();
            }
        }
    }


    /**
     * Non-static so the bridge can reach the handler, preferences, fcmToken and context of the
     * activity.
     */
    class MyJavaScriptInterface {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // A plain substring match on the page HTML; a match cancels the pending permission
            // check, clears the user token and returns to MainActivity.
            if (html.contains("{\"authenticated\":false}")) {
                handlerCheckNotifications.removeCallbacksAndMessages(null);
                new Preferences(ctx).setUserToken(null);

                Intent intent = new Intent(ctx, MainActivity.class);
                ctx.startActivity(intent);
                ((Activity) ctx).finish();
            }
        }

        /**
         * Builds a form map of device fields and posts it with the best token available, once per
         * loadWebApp call.
         */
        private void uploadDeviceinfo() {

            if (CommonUtils.isInternetOn(context)) {
                Map<String, Object> map = new HashMap<>();

                String reqString = Build.MANUFACTURER
                        + " " + Build.MODEL + " " + Build.VERSION.RELEASE
                        + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();

                Log.d(TAG, "reqString: " + reqString);

                map.put("user[device_info_manufacturer]", reqString);
                map.put("user[device_info_model]", reqString);
                map.put("user[device_info_version_release]", reqString);
                map.put("user[device_info_version_release_name]", reqString);

                // Token order: the fcmToken field, then a fresh getXToken read, then a fixed
                // value.
                if (fcmToken != null && !fcmToken.isEmpty()) {
                    map.put("user[token]", fcmToken);
                } else if (preferences.getXToken() != null && !preferences.getXToken().isEmpty()) {
                    map.put("user[token]", preferences.getXToken());
                } else {
                    map.put("user[token]", "123456789");
                }

                // The request runs on a new thread and its outcome is only logged on the main
                // thread; failures are not retried.
                new FetchServiceBase()
                        .getFetcherService(context)
                        .uploadDeviceinfo(map)

                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            Log.d(TAG, "uploadDeviceinfo " + response);
                        }, throwable -> {
                            Log.d(TAG, "uploadDeviceinfo - Erro ao enviar os dados");
                            throwable.printStackTrace();
                        });
            } else {
                Toast.makeText(context, R.string.connection_not_found, Toast.LENGTH_LONG).show();
            }


        }

    }

    /**
     * Offers camera or gallery, preselecting the first item; OK starts ImagePicker, whose result
     * returns through onActivityResult.
     */
    public void onImageClick() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_image_picker_title)
                .setSingleChoiceItems(R.array.image_picker, 0, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    final ListView lw = ((AlertDialog) dialog).getListView();
                    final int selectedPosition = lw.getCheckedItemPosition();
                    // Position 0 opens the camera and 1 opens the gallery; any other position
                    // starts nothing, and the callbacks wait for onResume.
                    switch (selectedPosition) {
                        case 0: {
                            ImagePicker.with(this)
                                    .cameraOnly()
                                    .start();
                            break;
                        }
                        case 1: {
                            ImagePicker.with(this)
                                    .galleryOnly()
                                    .start();
                            break;
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // Cancel and back-dismiss both answer the page with null so its chooser is
                    // released.
                    resetFilePathCallback();
                })
                .setOnCancelListener(dialog -> {
                    resetFilePathCallback();
                })
                .show();
    }

    /**
     * Null yields false; a link counts as the app's only with an http or https scheme in any case
     * and the app host, so an intent scheme link or a relative path with no scheme yields false.
     */
    private static boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && APP_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Answers each pending callback with null and clears it, so calling it again does nothing.
     */
    private void resetFilePathCallback() {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
    }
}
