// Stand-in for the tab-indicator library's pager helper (sdk.vendor.common.indicator): it keeps the
// indicator on the pager's position while the pager is dragged, settles or is set.
package sdk.vendor.common.indicator;

import androidx.viewpager.widget.ViewPager;

import com.qb.mon.magicindicator.MagicIndicator;

public final class IndicatorBinder {

    private IndicatorBinder() {
    }

    public static void bind(MagicIndicator indicator, ViewPager viewPager) {
        indicator.onPageScrolled(viewPager.getCurrentItem(), 0f);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int state = ViewPager.SCROLL_STATE_IDLE;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // A jump without scrolling; while scrolling, onPageScrolled moves the indicator.
                if (state == ViewPager.SCROLL_STATE_IDLE) indicator.onPageScrolled(position, 0f);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                this.state = state;
            }
        });
    }
}
