/*
 * Checks the walkthrough's five pages, its page indicator, its adapter and its links. setUp
 * reaches the walkthrough the way a user does, through the splash screen with no user token
 * stored, and opens it with the intent the splash screen started.
 */
package com.beldavia.letzplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import it.xabaras.android.viewpagerindicator.widget.ViewPagerIndicator;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {
    private WalkthroughActivity activity;

    @Before
    public void setUp() {
        Host.start();
        // If the splash screen opened any other screen, the cast to WalkthroughActivity fails
        // here.
        activity = Host.open(StartTest.launch(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }

    @Test
    public void eachPageShowsItsTextAndTheIndicatorFollows() {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        ViewPagerIndicator indicator = activity.findViewById(R.id.viewPagerIndicator);
        int[] titles = {R.string.title_page1, R.string.title_page2, R.string.title_page3, R.string.title_page4, R.string.title_page5};
        int[] messages = {R.string.message_page1, R.string.message_page2, R.string.message_page3, R.string.message_page4, R.string.message_page5};
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, indicator.getChildCount());
        // The pager starts on page 0, so going from the last page back to the first makes every
        // step, page 0 included, a real page change.
        for (int page = 4; page >= 0; page--) {
            pager.setCurrentItem(page);
            Host.await(() -> true);
            // The text is read from the page fragment's own view, taken from the adapter by
            // position.
            View view = ((HomeViewPagerAdapter) pager.getAdapter()).getItem(page).getView();
            assertEquals(activity.getString(titles[page]), ((TextView) view.findViewById(R.id.txt_title)).getText().toString());
            assertEquals(activity.getString(messages[page]), ((TextView) view.findViewById(R.id.txt_description)).getText().toString());
            // Only the dot at the current page may be selected, and it must be.
            for (int dot = 0; dot < 5; dot++) assertEquals(dot == page, indicator.getChildAt(dot).isSelected());
        }
    }

    @Test
    public void aRestoredWalkthroughStillSwitchesItsPages() {
        ActivityController<WalkthroughActivity> controller = Robolectric.buildActivity(WalkthroughActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        // recreate saves and restores the activity as a configuration change would, and
        // controller.get() then returns the new one.
        controller.recreate();
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(3);
        Host.await(() -> true);
        // Item 3 shows title_page4, while title_page3 belongs to item 2, the neighbor the pager
        // keeps attached, so both titles must be among the pager's children.
        assertTrue(shows(pager, R.string.title_page3));
        assertTrue(shows(pager, R.string.title_page4));
    }

    /**
     * Scans the page views the pager has attached, not the adapter; every child must hold a
     * txt_title.
     */
    private static boolean shows(ViewGroup pager, int title) {
        for (int page = 0; page < pager.getChildCount(); page++) {
            TextView text = pager.getChildAt(page).findViewById(R.id.txt_title);
            if (pager.getContext().getString(title).equals(text.getText().toString())) return true;
        }
        return false;
    }

    @Test
    public void removingAPageDropsItsTitle() {
        HomeViewPagerAdapter adapter = new HomeViewPagerAdapter(activity.getSupportFragmentManager());
        for (String title : new String[]{"first", "second", "third"}) adapter.addFragment(new WalkthroughFragment(), title);
        // Removing index 1 shifts the later page down, and its title moves with it.
        adapter.removeFragment(1);
        assertEquals(2, adapter.getCount());
        assertEquals("third", adapter.getPageTitle(1));
    }

    @Test
    public void linksOpenTheirScreensAndStayBelowThem() {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btn_entrar).performClick();
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_signup).performClick();
        assertEquals(SignupActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.txt_link).performClick();
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://courtbook.example/", browser.getDataString());
        activity.findViewById(R.id.txt_politica).performClick();
        Intent policy = shadow.getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        // The false default lets the check pass whether the extra is absent or false.
        assertFalse(policy.getBooleanExtra(LetzPlay.INTENT_EXTRA_KEY_SHOW_ACCEPT_BUTTON, false));
        // All four links start their screens on top and leave the walkthrough open beneath them.
        assertFalse(activity.isFinishing());
    }
}
