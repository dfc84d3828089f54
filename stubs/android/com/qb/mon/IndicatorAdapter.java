// Stand-in for the tab-indicator library's navigator adapter, as the lock-screen SDK names it (com.qb.mon):
// it makes the titles and the indicator that CommonNavigator lays out.
package com.qb.mon;

import android.content.Context;

public abstract class IndicatorAdapter {
    public abstract int getCount();

    /** Must be a View. */
    public abstract IPagerIndicator createIndicator(Context context);

    /** Must be a View. */
    public abstract IPagerTitleView createTitleView(Context context, int index);
}
