/*
 * Drives the login and signup screens through Robolectric against a local ApiServer that each test
 * starts in setUp and stops in tearDown. Each screen is reached by tapping a walkthrough button,
 * then opened with the intent the walkthrough started, so it gets the same extras it would get on
 * a device. Tapping submit opens only the privacy policy screen. The request goes out after
 * acceptAndWait taps accept there and hands the result back. Outcomes are read from the latest
 * toast, the stored user token and the next started activity.
 */
package com.beldavia.letzplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldavia.letzplay.apistub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Login and signup against the API stand-in, each screen opened from the walkthrough. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ApiServer api;
    private Preferences preferences;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Host.start first points the app at a closed local port; this call starts a new ApiServer
        // on a free port and points the app at it instead.
        api = Host.api();
        // Gives the test the user token that the screens store, so results can be checked without
        // reading the UI.
        preferences = new Preferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stops this test's server; the next test starts its own in setUp.
        api.stop();
    }

    /**
     * T is fixed only by the caller's variable, so a button that opens some other screen fails
     * with a ClassCastException at the assignment.
     */
    private <T extends Activity> T fromWalkthrough(int button) {
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walkthrough.findViewById(button).performClick();
        return Host.open(shadowOf(walkthrough).getNextStartedActivity());
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Accepts the privacy policy and waits for the request that it sends. */
    private static void acceptAndWait(Activity screen) {
        // The screen's submit has already queued the policy screen; answer opens it, taps accept
        // and feeds the result code and data back to the waiting screen.
        Host.answer(screen, R.id.btn_accept);
        // await checks the condition before running the looper, so it returns at once if the bar
        // is already hidden; otherwise it idles the main looper in 100 ms steps and gives up after
        // 1000 tries.
        Host.await(() -> screen.findViewById(R.id.progressbar).getVisibility() == View.GONE);
    }

    /**
     * Submits the given credentials and accepts the policy; the screen is returned so callers can
     * read its toast and started activity.
     */
    private MainActivity logIn(String login, String password) {
        MainActivity screen = fromWalkthrough(R.id.btn_entrar);
        type(screen, R.id.edt_login, login);
        type(screen, R.id.edt_password, password);
        screen.findViewById(R.id.btn_enter).performClick();
        acceptAndWait(screen);
        return screen;
    }

    /**
     * Fills every field with valid values and checks the checkbox without submitting, so each test
     * can blank or change one thing before tapping signup.
     */
    private SignupActivity fillSignup() {
        SignupActivity screen = fromWalkthrough(R.id.btn_signup);
        type(screen, R.id.edt_name, "Ana");
        type(screen, R.id.edt_surname, "Silva");
        type(screen, R.id.edt_email, "ana@example.com");
        type(screen, R.id.edt_password, "secret");
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        return screen;
    }

    /**
     * The web app must be started with the user token in the INTENT_EXTRA_KEY_PATH extra, and the
     * form screen must be finishing.
     */
    private static void assertOpensWebApp(Activity screen, String token) {
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(token, web.getStringExtra(LetzPlay.INTENT_EXTRA_KEY_PATH));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNewAccountCanLogIn() {
        SignupActivity signup = fillSignup();
        type(signup, R.id.edt_email, "first@example.com");
        signup.findViewById(R.id.btn_signup).performClick();
        type(signup, R.id.edt_email, "ana@example.com");
        acceptAndWait(signup);
        String token = preferences.getUserToken();
        assertFalse(token.isEmpty());
        assertOpensWebApp(signup, token);
        // Clears the stored token so the checks below see only what the login attempts store.
        preferences.setUserToken(null);

        MainActivity wrong = logIn("ana@example.com", "wrong");
        // A wrong password gives the login_failed toast, leaves the token empty and starts no
        // activity.
        assertEquals(wrong.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", preferences.getUserToken());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        MainActivity login = logIn("ana@example.com", "secret");
        // Logging in with the right password yields the same token that signup received.
        assertEquals(token, preferences.getUserToken());
        assertOpensWebApp(login, token);
    }

    @Test
    public void loginSendsNothingWithoutAcceptOrNetwork() {
        MainActivity login = fromWalkthrough(R.id.btn_entrar);
        // With empty fields the enter button still opens the policy screen; backing out with
        // btn_back sends no request, so the bar stays hidden and no toast appears.
        login.findViewById(R.id.btn_enter).performClick();
        Host.answer(login, R.id.btn_back);
        assertEquals(View.GONE, login.findViewById(R.id.progressbar).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        // Wi-Fi now reports disconnected, and mobile data stays off.
        Host.network(false);
        login.findViewById(R.id.btn_enter).performClick();
        acceptAndWait(login);
        // The fields are still empty, yet the toast is about the connection.
        assertEquals(login.getString(R.string.connection_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signupNeedsEveryFieldAndANewEmail() {
        SignupActivity signup = fillSignup();
        // Blanks one field at a time and restores it afterwards, so in each round only that field
        // is missing.
        for (int field : new int[]{R.id.edt_name, R.id.edt_surname, R.id.edt_email, R.id.edt_password}) {
            EditText edit = signup.findViewById(field);
            String text = edit.getText().toString();
            edit.setText("");
            signup.findViewById(R.id.btn_signup).performClick();
            // No started activity means the policy screen was not opened, so no request can
            // follow.
            assertNull(shadowOf(signup).getNextStartedActivity());
            edit.setText(text);
        }
        ((CheckBox) signup.findViewById(R.id.checkbox)).setChecked(false);
        // With every field filled, an unchecked checkbox alone blocks signup too.
        signup.findViewById(R.id.btn_signup).performClick();
        assertNull(shadowOf(signup).getNextStartedActivity());

        SignupActivity first = fillSignup();
        first.findViewById(R.id.btn_signup).performClick();
        acceptAndWait(first);
        // Clearing the token lets the empty-token check below tell the failed second signup apart
        // from the first.
        preferences.setUserToken(null);
        SignupActivity taken = fillSignup();
        // Same name, email and password as the account just made, so this signup must fail with
        // login_failed.
        taken.findViewById(R.id.btn_signup).performClick();
        acceptAndWait(taken);
        assertEquals(taken.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", preferences.getUserToken());

        // Offline, the connection toast appears even though this email is already taken.
        Host.network(false);
        SignupActivity offline = fillSignup();
        offline.findViewById(R.id.btn_signup).performClick();
        acceptAndWait(offline);
        assertEquals(offline.getString(R.string.connection_not_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Expects an ACTION_VIEW intent for exactly this address, to be handled outside the app.
     */
    private static void assertBrowser(Activity screen, int link, String url) {
        screen.findViewById(link).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void loginLinks() {
        MainActivity login = fromWalkthrough(R.id.btn_entrar);
        assertBrowser(login, R.id.txt_des_1, LetzPlay.URL_UNABLE_TO_ACCESS);
        assertBrowser(login, R.id.txt_des_2, LetzPlay.URL_CREATE_ACCOUNT);
        assertBrowser(login, R.id.txt_des_3, LetzPlay.URL_HOME);
        // line_signup switches to signup and finishes the login screen rather than leaving it
        // below.
        login.findViewById(R.id.line_signup).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A fresh login screen is built because the one above is already finishing.
        MainActivity back = fromWalkthrough(R.id.btn_entrar);
        back.findViewById(R.id.txt_des_voltar).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void signupLinks() {
        SignupActivity signup = fromWalkthrough(R.id.btn_signup);
        ShadowActivity shadow = shadowOf(signup);
        assertBrowser(signup, R.id.line2, "https://courtbook.example/about/tos");
        assertBrowser(signup, R.id.line4, "https://courtbook.example/about/cookies");
        assertBrowser(signup, R.id.txt_nao, "https://courtbook.example/nao-consigo-acessar");
        // line3 opens the policy while signup stays open; line1 opens login and finishes signup.
        signup.findViewById(R.id.line3).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        signup.findViewById(R.id.line1).performClick();
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(signup.isFinishing());
        // A fresh signup screen is built because the one above is already finishing.
        SignupActivity back = fromWalkthrough(R.id.btn_signup);
        back.findViewById(R.id.txt_des_voltar).performClick();
        assertTrue(back.isFinishing());
    }
}
