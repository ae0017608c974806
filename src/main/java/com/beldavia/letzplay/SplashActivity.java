/*
 * Picks the first real screen at launch after a short splash. It clears the badge count and asks
 * Firebase Messaging for a token, storing it only when none is saved. Once that task completes,
 * whether it succeeded or not, a 1.5-second timer opens WebActivity when a user token is stored,
 * otherwise WalkthroughActivity.
 */
package com.beldavia.letzplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;

import com.google.firebase.messaging.FirebaseMessaging;

public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    ConstraintLayout constrain;
    ImageView imgSplash;
    Preferences preferences;
    // Splash screen timer
    private final int SPLASH_DISPLAY_LENGTH = 1500;
    /**
     * The no-argument constructor binds this Handler to the looper of the thread creating the
     * activity, the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ButterKnife.bind(this);
        preferences = new Preferences(this);
        // The badge count is reset to 0 on every launch through this screen.
        CommonUtils.setBadgeCount(getApplicationContext(), 0);

        constrain = findViewById(R.id.constrain);
        imgSplash = findViewById(R.id.img_splash);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // A token already saved is kept; the fetched one is stored only when the saved
                // value is null or empty.
                if (preferences.getXToken() == null || preferences.getXToken().isEmpty())
                    preferences.setXToken(task.getResult());
            }
            // Called outside the success check so a failed token fetch still moves the app on.
            startCountDownTimer();
        });
    }

    private void startCountDownTimer() {
        // The Task completion listener runs on the main thread, and this Handler posts to the
        // main looper. onDestroy drops the post, so leaving with Back opens no next screen.
        handler.postDelayed(() -> {
            startNextActivity();
            // close this activity
            finish();
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // delayed start.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startNextActivity() {
        Log.d(TAG, "Path: " + preferences.getPushPath());
        Log.d(TAG, "FCM Token: " + preferences.getXToken());
        // A non-empty user token, as saved after a successful signup, skips the walkthrough and is
        // passed to WebActivity as its path.
        if (preferences.getUserToken() != null && !preferences.getUserToken().isEmpty()) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(LetzPlay.INTENT_EXTRA_KEY_PATH, preferences.getUserToken());
            // getExtras returns null when the launch intent carries no extras, so it is checked
            // before looking for the notification path, which is forwarded only when present.
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey(LetzPlay.INTENT_EXTRA_KEY_NOTIFICATION_PATH))
                intent.putExtra(LetzPlay.INTENT_EXTRA_KEY_NOTIFICATION_PATH,
                        getIntent().getExtras().getString(LetzPlay.INTENT_EXTRA_KEY_NOTIFICATION_PATH));
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, WalkthroughActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }
}
