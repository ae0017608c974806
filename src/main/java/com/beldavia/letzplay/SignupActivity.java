/*
 * Signs up a new account from a form of first name, surname, email and password plus a checkbox. A
 * signup tap that passes the local checks opens PrivacyPolicyActivity with an accept button, and
 * only a RESULT_OK reply from it sends the form to the signup endpoint. A non-empty token in the
 * reply is saved, WebActivity opens with it as its path, and the task's activities below are
 * closed. The other rows open MainActivity or external pages in a browser.
 */
package com.beldavia.letzplay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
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
import com.beldavia.letzplay.bean.LoginRequestBean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SignupActivity extends AppCompatActivity {
    private LinearLayout login, linearTermsOfService, linearPrivacyPolicy, linearCookies;
    private TextView textViewNao, textViewVoltar, btnSignup;
    private ProgressBar progressBar;
    private EditText edtEmail, edtName, edtSurname, edtPassword;
    private CheckBox checkbox;
    /**
     * Holds the subscription for the latest signup request; each call to callSignupApi replaces
     * it.
     */
    public Disposable subscription;
    /**
     * Registered in initControlValue during onCreate, because the activity-result library requires
     * registration before the activity reaches the started state.
     */
    private ActivityResultLauncher<Intent> arlPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // init must run first: the listeners below are attached to the view fields it fills, which
        // are null before it.
        init();
        initControlValue();
    }

    private void initControlValue() {
        // Finishing after starting MainActivity means Back from there does not return to this
        // form.
        login.setOnClickListener(view -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        });
        linearTermsOfService.setOnClickListener(view -> processOnClick("https://courtbook.example/about/tos"));
        // This reply also arrives through arlPrivacy, so a RESULT_OK from this view-only launch
        // starts the signup call just as the accept flow does.
        linearPrivacyPolicy.setOnClickListener(view -> startPrivacyActivity(false));
        linearCookies.setOnClickListener(view -> processOnClick("https://courtbook.example/about/cookies"));
        textViewNao.setOnClickListener(view -> processOnClick("https://courtbook.example/nao-consigo-acessar"));
        textViewVoltar.setOnClickListener(view -> finish());
        btnSignup.setOnClickListener(view -> {
            // All four fields must be non-empty and the box ticked, or the tap does nothing and
            // shows no message; isEmpty checks length only, so a field of spaces, for example "
            // ", passes.
            if (!TextUtils.isEmpty(edtName.getText().toString()) && !TextUtils.isEmpty(edtSurname.getText().toString())
                    && !TextUtils.isEmpty(edtEmail.getText().toString()) && !TextUtils.isEmpty(edtPassword.getText().toString())
                    && checkbox.isChecked()) {
                startPrivacyActivity(true);
            }
        });

        arlPrivacy = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any other code, such as RESULT_CANCELED after Back, leaves the form as it is
                    // and sends no request.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        callSignupApi();
                    }
                });
    }

    private void startPrivacyActivity(boolean showAcceptButton) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        // Tells the policy screen whether to show its accept button; only the signup path passes
        // true.
        intent.putExtra(LetzPlay.INTENT_EXTRA_KEY_SHOW_ACCEPT_BUTTON, showAcceptButton);
        arlPrivacy.launch(intent);
    }

    private void processOnClick(String uri) {
        // startActivity throws ActivityNotFoundException when no app handles the view intent; it
        // is caught and printed, so the tap then has no visible effect.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(browserIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Field values are read here, when the policy result arrives, not when the signup button was
     * tapped.
     */
    private void callSignupApi() {
        // With no connection the only outcome is the connection_not_found toast; no request is
        // built.
        if (CommonUtils.isInternetOn(this)) {
            LoginRequestBean loginRequestBean = new LoginRequestBean();
            loginRequestBean.setUserEmail(edtEmail.getText().toString());
            loginRequestBean.setUserFirstName(edtName.getText().toString());
            loginRequestBean.setUserLastName(edtSurname.getText().toString());
            loginRequestBean.setUserPassword(edtPassword.getText().toString());
            Preferences preferences = new Preferences(this);
            // The XToken is the messaging token SplashActivity stores; when none is stored, a
            // fixed fallback string is sent instead.
            if (preferences.getXToken() != null && !preferences.getXToken().isEmpty())
                loginRequestBean.setUserToken(preferences.getXToken());
            else
                loginRequestBean.setUserToken("123456789");
            // The device name field carries the device's ANDROID_ID.
            loginRequestBean.setUserDeviceName(Settings.Secure.getString(
                    getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            loginRequestBean.setUserDeviceOs("1");

            FetchServiceBase fetchServiceBase = new FetchServiceBase();
            Observable<LoginBean> observable = fetchServiceBase.getFetcherService(this).signup(loginRequestBean);
            // Shown before subscribing; both the success and error callbacks hide it again.
            progressBar.setVisibility(View.VISIBLE);
            // The request runs on a new background thread and its results come back on the main
            // thread, so the callbacks can touch views and show toasts.
            subscription = observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                                progressBar.setVisibility(View.GONE);
                                // A null or empty token counts as a failed signup; a valid one
                                // becomes the stored user token that SplashActivity checks on the
                                // next launch.
                                if (response.getToken() != null && !response.getToken().isEmpty()) {
                                    preferences.setUserToken(response.getToken());
                                    Intent intent = new Intent(SignupActivity.this, WebActivity.class);
                                    intent.putExtra(LetzPlay.INTENT_EXTRA_KEY_PATH, response.getToken());
                                    startActivity(intent);
                                    // finishAffinity closes this activity and those below it in
                                    // the task, so Back from WebActivity does not return to signup
                                    // or the walkthrough.
                                    finishAffinity();
                                } else {
                                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
                                }
                            },
                            error -> {
                                // Errors hide the progress bar, log and tell the user.
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                                error.printStackTrace();
                            });
        } else
            Toast.makeText(this, R.string.connection_not_found, Toast.LENGTH_LONG).show();
    }

    /**
     * Binds every view field from the layout; it needs setContentView to have run, or findViewById
     * returns null.
     */
    private void init() {
        login = findViewById(R.id.line1);
        linearTermsOfService = findViewById(R.id.line2);
        linearPrivacyPolicy = findViewById(R.id.line3);
        linearCookies = findViewById(R.id.line4);
        textViewNao = findViewById(R.id.txt_nao);
        textViewVoltar = findViewById(R.id.txt_des_voltar);
        progressBar = findViewById(R.id.progressbar);
        btnSignup = findViewById(R.id.btn_signup);
        edtName = findViewById(R.id.edt_name);
        edtSurname = findViewById(R.id.edt_surname);
        edtPassword = findViewById(R.id.edt_password);
        edtEmail = findViewById(R.id.edt_email);
        checkbox = findViewById(R.id.checkbox);
    }
}
