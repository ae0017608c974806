/*
 * Shows five walkthrough pages in a ViewPager with an indicator, plus actions to log in, sign up,
 * open an external site or view the privacy policy. Every page starts with page 1 text, and each
 * page selection calls setData on the shown fragment with its 1-based number to swap in that
 * page's text. The navigation taps start other activities without finishing this one, so Back
 * returns here.
 */
package com.beldavia.letzplay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import it.xabaras.android.viewpagerindicator.widget.ViewPagerIndicator;

public class WalkthroughActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private ViewPagerIndicator viewPagerIndicator;
    private TextView btnLogin, btnSignup, txtLink, txtPolitica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        viewPager = findViewById(R.id.viewpager);
        viewPagerIndicator = findViewById(R.id.viewPagerIndicator);
        btnLogin = findViewById(R.id.btn_entrar);
        btnSignup = findViewById(R.id.btn_signup);
        txtLink = findViewById(R.id.txt_link);
        txtPolitica = findViewById(R.id.txt_politica);

        init();

        initControlValue();
    }

    private void initControlValue() {
        // Unlike the login row in SignupActivity, this does not finish, so Back from MainActivity
        // comes back to the walkthrough.
        btnLogin.setOnClickListener(view -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        });
        btnSignup.setOnClickListener(view -> {
            Intent intent = new Intent(this, SignupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        });
        txtLink.setOnClickListener(view -> {
            try {
                // Caught for the same reason as in SignupActivity: with no browser to handle the
                // intent, the tap only prints the exception.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://courtbook.example/"));
                startActivity(browserIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        txtPolitica.setOnClickListener(view -> {
            // Starts the policy screen without the accept-button extra and ignores any result.
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(intent);
        });
    }

    private void init() {
        // Five identical fragments are added; their text differs only after onPageSelected calls
        // setData on them.
        HomeViewPagerAdapter adapter = new HomeViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new WalkthroughFragment(), "");
        adapter.addFragment(new WalkthroughFragment(), "");
        adapter.addFragment(new WalkthroughFragment(), "");
        adapter.addFragment(new WalkthroughFragment(), "");
        adapter.addFragment(new WalkthroughFragment(), "");
        // A limit of 5 keeps the views of every page alive once created, so a fragment keeps the
        // text setData gave it when swiped away and back.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);
        viewPagerIndicator.initWithViewPager(viewPager);
        // The listener is added after this call, so no onPageSelected fires for page 0; its text
        // comes from the fragment's onCreateView.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page indices are 0-based and setData takes 1-based positions: for example, page
                // 2 calls setData(3). After a restart the pager shows the fragments restored from
                // saved state, not the ones made above, so setData goes to the one it holds there.
                WalkthroughFragment shown = (WalkthroughFragment) adapter.instantiateItem(viewPager, position);
                // There is no default branch, so a position outside 0 to 4 changes nothing.
                switch(position){
                    case 0:{
                        shown.setData(1);
                        break;
                    }
                    case 1:{
                        shown.setData(2);
                        break;
                    }
                    case 2:{
                        shown.setData(3);
                        break;
                    }
                    case 3:{
                        shown.setData(4);
                        break;
                    }
                    case 4:{
                        shown.setData(5);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
