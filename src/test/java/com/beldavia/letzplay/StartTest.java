/*
 * Starts the app the way a launcher does and checks which screen the launcher activity opens: the
 * walkthrough with no stored user token, the web app with one. Other tests use launch to follow
 * the splash screen to its next screen.
 */
package com.beldavia.letzplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as a launcher does: the manifest's launcher activity, then the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * Waits with peek, so nothing is consumed, until the activity has started another, then takes
     * that intent; it fails once await reaches its limit of 1000 tries.
     */
    static Intent launch(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Host.await(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    private Intent start() throws ClassNotFoundException {
        // The launcher activity comes from the manifest through the package manager, not from a
        // class named in the test.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Running: " + activity.getClass().getSimpleName());
        Intent next = launch(activity);
        System.out.println("Opened: " + next.getComponent().getShortClassName());
        return next;
    }

    @Test
    public void opensTheWalkthroughWithoutUserToken() throws Exception {
        assertEquals(WalkthroughActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void opensTheWebAppWithTheStoredUserToken() throws Exception {
        new Preferences(context).setUserToken("user-token");
        Intent next = start();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The token reaches the web app in the path extra.
        assertEquals("user-token", next.getStringExtra(LetzPlay.INTENT_EXTRA_KEY_PATH));
    }
}
