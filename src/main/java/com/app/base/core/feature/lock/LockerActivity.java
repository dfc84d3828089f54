/*
 * Sets up a transparent full-screen window over the wallpaper and a three-page ViewPager whose
 * adapter records each instantiated fragment in pages. applyInsets hands the last insets reported
 * by LockerRootFrameLayout to the fragment at the current page. It is called whenever either half
 * of that pair appears: new insets, a newly instantiated current page, or a newly selected page.
 */
package com.app.base.core.feature.lock;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qb.mon.R;
import com.qb.mon.internal.locker.LockerBaseFragment;
import com.qb.mon.internal.locker.LockerBlankFragment;
import com.qb.mon.internal.locker.LockerMainFragment;
import com.qb.mon.internal.locker.LockerNewsFragment;
import com.qb.mon.internal.locker.LockerRootFrameLayout;

/**
 * The lock screen, over the wallpaper: the blank, main (shown first) and news pages side by side. Reaching the
 * blank page closes it; the window insets go to the page shown.
 */
public class LockerActivity extends FragmentActivity {
    private static final int PAGE_BLANK = 0;
    private static final int PAGE_MAIN = 1;

    /**
     * Its length makes getCount three; entries stay null until the pager instantiates that page.
     */
    private final LockerBaseFragment[] pages = new LockerBaseFragment[3];
    private ViewPager viewPager;
    /**
     * Null until the root layout first reports insets; applyInsets does nothing before then.
     */
    private WindowInsets lastInsets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // These layout flags let content draw under the status and navigation bars, which is why
        // the pages need the window insets passed on.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        setContentView(R.layout.qb_mon_activity_locker);

        viewPager = findViewById(R.id.qb_mon_locker_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == PAGE_BLANK ? LockerBlankFragment.newInstance()
                        : position == PAGE_MAIN ? LockerMainFragment.newInstance() : LockerNewsFragment.newInstance();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // the pager may hand back restored pages, so the ones it shows are kept here
                pages[position] = (LockerBaseFragment) super.instantiateItem(container, position);
                // The insets may have arrived before this page existed, so the current page
                // receives them as soon as it is created.
                if (position == viewPager.getCurrentItem()) {
                    applyInsets();
                }
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        // Set without animation before the listener is added, so this initial move to the main
        // page never reaches onPageSelected.
        viewPager.setCurrentItem(PAGE_MAIN, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping to the blank page ends the activity; any other page gets the current
                // insets.
                if (position == PAGE_BLANK) {
                    finishLocker();
                } else {
                    applyInsets();
                }
            }
        });
        ((LockerRootFrameLayout) findViewById(R.id.qb_mon_locker_root)).setWindowInsetsChangeListener(insets -> {
            lastInsets = insets;
            applyInsets();
        });
    }

    private void applyInsets() {
        // Indexed by the current item, so a page not yet created is skipped here and served later
        // from instantiateItem.
        LockerBaseFragment page = pages[viewPager.getCurrentItem()];
        if (page != null && lastInsets != null) {
            page.setPendingInsets(lastInsets);
        }
    }

    public void finishLocker() {
        finish();
    }
}
