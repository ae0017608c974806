/*
 * Checks the privacy policy screen in both of its modes. Opened for a result from the login
 * screen, it asks for acceptance; opened from the walkthrough, it offers only back. Accept and
 * back are judged by the result code they set and by the screen finishing.
 */
package com.beldavia.letzplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /** The policy as the login screen opens it, with the accept button. */
    private PrivacyPolicyActivity fromLogin() {
        // The login screen is built directly, and btn_enter with empty fields still opens the
        // policy.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.findViewById(R.id.btn_enter).performClick();
        return Host.open(shadowOf(login).getNextStartedActivity());
    }

    /** The policy as the walkthrough opens it, without the accept button. */
    private PrivacyPolicyActivity fromWalkthrough() {
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walkthrough.findViewById(R.id.txt_politica).performClick();
        return Host.open(shadowOf(walkthrough).getNextStartedActivity());
    }

    @Test
    public void acceptReturnsOkAndShowsTheFormattedPolicy() {
        PrivacyPolicyActivity policy = fromLogin();
        String text = ((TextView) policy.findViewById(R.id.txt_privacy_policy)).getText().toString();
        assertTrue(text.startsWith("Privacy policy"));
        // No '<' left means the markup in the policy text was rendered rather than shown as raw
        // tags.
        assertFalse(text.contains("<"));
        assertEquals(View.VISIBLE, policy.findViewById(R.id.txt_do_you_accept).getVisibility());
        policy.findViewById(R.id.btn_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        assertTrue(policy.isFinishing());

        // A second screen is needed because the first one is already finishing after accept.
        PrivacyPolicyActivity again = fromLogin();
        again.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutAcceptOnlyBackIsLeft() {
        PrivacyPolicyActivity policy = fromWalkthrough();
        assertEquals(View.GONE, policy.findViewById(R.id.txt_do_you_accept).getVisibility());
        assertEquals(View.GONE, policy.findViewById(R.id.btn_accept).getVisibility());
        // With the accept button gone, the bottom of the scroll view is tied to the top of
        // btn_back, so the text reaches down to the only button left.
        ConstraintLayout.LayoutParams scroll = (ConstraintLayout.LayoutParams) policy.findViewById(R.id.scroll_privacy).getLayoutParams();
        assertEquals(R.id.btn_back, scroll.bottomToTop);
        policy.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(policy).getResultCode());
    }

    @Test
    public void privacyAndTermsOpensTheBrowser() {
        PrivacyPolicyActivity policy = fromWalkthrough();
        // txt_privacy_and_terms hands its address to a browser through ACTION_VIEW instead of
        // loading it in the app.
        policy.findViewById(R.id.txt_privacy_and_terms).performClick();
        Intent browser = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LetzPlay.URL_ABOUT_PRIVACY, browser.getDataString());
    }
}
