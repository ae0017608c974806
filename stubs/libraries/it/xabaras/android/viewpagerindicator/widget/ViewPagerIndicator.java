/*
 * Draws one oval dot per adapter page, dark gray for the current page and light gray for the rest,
 * recoloured on each page change; the pager's adapter must be set first.
 */
package it.xabaras.android.viewpagerindicator.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the view pager indicator library, which no registry here serves: a row of dots, one
 * for each page of the pager's adapter, the current page's dot selected and darker.
 */
public class ViewPagerIndicator extends LinearLayout {
    private static final int DOT_SIZE_DP = 8;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void initWithViewPager(ViewPager viewPager) {
        removeAllViews();
        int size = Math.round(DOT_SIZE_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(view, params);
        }
        select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setSelected(i == position);
            ((GradientDrawable) view.getBackground()).setColor(i == position ? Color.DKGRAY : Color.LTGRAY);
        }
    }
}
