/*
 * Runs the login screen. The enter button first shows the privacy policy with an accept button,
 * and only an accepted result sends the login request. The request posts the typed credentials, a
 * stored token and the device's Android ID. A non-empty token in the reply is saved through
 * Preferences and passed to WebActivity, which replaces the whole task. Other links open web pages
 * in a browser or switch to signup.
 */
package com.beldavia.letzplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.beldavia.letzplay.apiBase.FetchServiceBase;
import com.beldavia.letzplay.bean.LoginBean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private EditText edtLogin, edtPassword;
    private TextView btnEnter;
    private TextView txtDes1, txtDes2, txtDes3;
    private LinearLayout linearLayoutSignup;
    private TextView textViewVoltar;
    /**
     * Holds the subscription of the running login request, and each new login attempt replaces it.
     */
    public Disposable subscription;
    private ProgressBar progressBar;
    /**
     * Registered in setValue during onCreate, because result launchers must be registered before
     * the activity starts. startPrivacyActivity launches it.
     */
    private ActivityResultLauncher<Intent> arlPrivacy;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hides the status bar for this screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setValue();
    }

    private void setValue() {
        this.context = this;
        edtLogin = findViewById(R.id.edt_login);
        edtPassword = findViewById(R.id.edt_password);
        btnEnter = findViewById(R.id.btn_enter);
        txtDes1 = findViewById(R.id.txt_des_1);
        txtDes2 = findViewById(R.id.txt_des_2);
        txtDes3 = findViewById(R.id.txt_des_3);
        linearLayoutSignup = findViewById(R.id.line_signup);
        textViewVoltar = findViewById(R.id.txt_des_voltar);
        progressBar = findViewById(R.id.progressbar);

        txtDes1.setOnClickListener(view -> {
            processOnClick(LetzPlay.URL_UNABLE_TO_ACCESS);
        });

        txtDes2.setOnClickListener(view -> {
            processOnClick(LetzPlay.URL_CREATE_ACCOUNT);
        });

        txtDes3.setOnClickListener(view -> {
            processOnClick(LetzPlay.URL_HOME);
        });

        btnEnter.setOnClickListener(view -> {

            startPrivacyActivity();
        });

        // The signup screen replaces this one, and finish keeps back navigation from returning
        // here.
        linearLayoutSignup.setOnClickListener(view -> {
            Intent i = new Intent(MainActivity.this, SignupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            finish();
        });

        textViewVoltar.setOnClickListener(view -> {
            finish();
        });

        // Log in only after the privacy policy has been accepted
        arlPrivacy = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) callLoginApi();
                });
    }

    /**
     * Opens the address in an external viewer. Any failure, such as no app able to handle the
     * address, is only logged.
     */
    private void processOnClick(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startPrivacyActivity() {
        Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
        // True makes PrivacyPolicyActivity show its accept button. That button's RESULT_OK reaches
        // the launcher callback registered in setValue.
        intent.putExtra(LetzPlay.INTENT_EXTRA_KEY_SHOW_ACCEPT_BUTTON, true);
        arlPrivacy.launch(intent);
    }

    private void callLoginApi() {
        // Without a connection no request is made, and a toast tells the user.
        if (CommonUtils.isInternetOn(context)) {
            Map<String, Object> map = new HashMap<>();
            map.put("user[login]", edtLogin.getText().toString());
            map.put("user[password]", edtPassword.getText().toString());

            final Preferences preferences = new Preferences(MainActivity.this);
            // getXToken returns an empty string when nothing is stored, and then the fixed
            // fallback value is sent instead.
            map.put("user[token]",
                    (preferences.getXToken() != null && !preferences.getXToken().isEmpty()) ?
                            preferences.getXToken() :
                            "123456789");
            // The device's Android ID is sent as the device name.
            @SuppressLint("HardwareIds")
            String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            map.put("user[device_name]", android_id);
            map.put("user[device_os]", "1");

            // Nothing is sent until the observable is subscribed below.
            Observable<LoginBean> observable = new FetchServiceBase().getFetcherService(context).login(map);

            progressBar.setVisibility(View.VISIBLE);
            // The request runs on a new background thread, and results come back on the main
            // thread so the callbacks can touch views and start activities.
            subscription = observable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loginBean -> {
                        progressBar.setVisibility(View.GONE);
                        // A reply with no token or an empty one counts as a failed login and
                        // leaves the user on this screen.
                        if (loginBean.getToken() != null && !loginBean.getToken().isEmpty()) {
                            preferences.setUserToken(loginBean.getToken());
                            Intent i = new Intent(context, WebActivity.class);
                            // The token itself is passed as the path extra.
                            i.putExtra(LetzPlay.INTENT_EXTRA_KEY_PATH, loginBean.getToken());
                            startActivity(i);
                            // Closes this activity and the ones below it in the task, so back from
                            // WebActivity does not return to the login screen.
                            finishAffinity();
                        } else {
                            Toast.makeText(context, R.string.login_failed, Toast.LENGTH_LONG).show();
                        }
                    }, e -> {
                        // Network or parse errors hide the spinner, are logged and tell the user.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    });
        } else {
            Toast.makeText(context, R.string.connection_not_found, Toast.LENGTH_LONG).show();
        }
    }
}
