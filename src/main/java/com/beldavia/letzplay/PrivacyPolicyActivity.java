/*
 * Shows the bundled privacy policy, read as HTML from a raw resource, with a link to the online
 * policy. When started with the show-accept extra set to true, it also shows a question and an
 * accept button. Accept finishes with RESULT_OK and the back button with RESULT_CANCELED, and the
 * caller reads that as its result.
 */
package com.beldavia.letzplay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private boolean showAcceptButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // Without the extra the field stays false, so the question and accept button stay hidden.
        if (getIntent() != null && getIntent().hasExtra(LetzPlay.INTENT_EXTRA_KEY_SHOW_ACCEPT_BUTTON)) {
            showAcceptButton = getIntent().getBooleanExtra(LetzPlay.INTENT_EXTRA_KEY_SHOW_ACCEPT_BUTTON, false);
        }
        setupViews();
    }

    private void setupViews() {
        TextView txtPrivacy = findViewById(R.id.txt_privacy_policy);
        InputStream inputStream = getResources().openRawResource(R.raw.privacy_policy);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            // Reads one byte at a time until read returns -1 at the end of the stream.
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }

            // Decodes the collected bytes with the platform default charset.
            String contents = byteArrayOutputStream.toString();
            inputStream.close();
            byteArrayOutputStream.close();

            if (contents != null)
                txtPrivacy.setText(HtmlCompat.fromHtml(contents, HtmlCompat.FROM_HTML_MODE_LEGACY));
        } catch (IOException e) {
            // A read failure is only logged and leaves the text view empty. The links and buttons
            // below are still set up.
            e.printStackTrace();
        }

        findViewById(R.id.txt_privacy_and_terms).setOnClickListener(v -> {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LetzPlay.URL_ABOUT_PRIVACY));
                startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.txt_do_you_accept).setVisibility(showAcceptButton ? View.VISIBLE : View.GONE);
        // Both buttons finish through finishWithResult, so the caller gets an explicit result code
        // from either one.
        findViewById(R.id.btn_back).setOnClickListener(v -> finishWithResult(Activity.RESULT_CANCELED));
        Button btnAccept = findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(v -> finishWithResult(Activity.RESULT_OK));
        btnAccept.setVisibility(showAcceptButton ? View.VISIBLE : View.GONE);
        if (!showAcceptButton) {
            // Without the accept button, anchor the scroll view's bottom to the back button
            ConstraintLayout layout = findViewById(R.id.cl_parent);
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            set.connect(R.id.scroll_privacy, ConstraintSet.BOTTOM, R.id.btn_back, ConstraintSet.TOP, 0);
            set.applyTo(layout);
        }
    }

    /**
     * Sets the result before finish so the launching activity receives it.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
