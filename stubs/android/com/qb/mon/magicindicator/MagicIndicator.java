// Stand-in for the tab-indicator library's host view, as the lock-screen SDK names it
// (com.qb.mon.magicindicator): it holds the navigator and passes the pager's position on to it.
package com.qb.mon.magicindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.qb.mon.CommonNavigator;

public class MagicIndicator extends FrameLayout {
    private CommonNavigator navigator;

    public MagicIndicator(Context context) {
        super(context);
    }

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigator(CommonNavigator navigator) {
        removeAllViews();
        this.navigator = navigator;
        addView(navigator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The pager is at position, moved by offset (0..1) toward the next page. */
    public void onPageScrolled(int position, float offset) {
        if (navigator != null) navigator.onPageScrolled(position, offset);
    }
}
