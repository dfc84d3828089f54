// Stand-in for the tab-indicator library's navigator, as the lock-screen SDK names it (com.qb.mon): the
// adapter's titles in a horizontally scrolling row, its indicator drawn under them, and the row scrolled
// so that the current title sits at the pivot.
package com.qb.mon;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CommonNavigator extends FrameLayout {
    private final HorizontalScrollView scroller;
    private final FrameLayout content;
    private final LinearLayout titleRow;
    private final List<View> titles = new ArrayList<>();
    private IPagerIndicator indicator;
    private float scrollPivotX = 0.5f;
    private int position;
    private float offset;

    public CommonNavigator(Context context) {
        super(context);
        scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setFillViewport(true);
        content = new FrameLayout(context);
        titleRow = new LinearLayout(context);
        content.addView(titleRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        scroller.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Where the current title is kept, as a fraction of the navigator's width. */
    public void setScrollPivotX(float scrollPivotX) {
        this.scrollPivotX = scrollPivotX;
    }

    /**
     * Titles and indicator are built only here: unlike the library's navigator, which rebuilds
     * them when its adapter calls notifyDataSetChanged, a change shows only after setAdapter is
     * called again.
     */
    public void setAdapter(IndicatorAdapter adapter) {
        titleRow.removeAllViews();
        titles.clear();
        if (indicator != null) content.removeView((View) indicator);
        for (int i = 0; i < adapter.getCount(); i++) {
            View title = (View) adapter.createTitleView(getContext(), i);
            titleRow.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            titles.add(title);
        }
        indicator = adapter.createIndicator(getContext());
        content.addView((View) indicator, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onPageScrolled(0, 0f);
    }

    /** The pager is at position, moved by offset (0..1) toward the next page. */
    public void onPageScrolled(int position, float offset) {
        this.position = position;
        this.offset = offset;
        for (int i = 0; i < titles.size(); i++) {
            float fraction = i == position ? 1 - offset : i == position + 1 ? offset : 0f;
            ((IPagerTitleView) titles.get(i)).onSelectionChanged(fraction);
        }
        if (indicator != null) indicator.onPageScrolled(titles, position, offset);
        // Always scrolls to the pivot; the library does this only while follow-touch is on, which
        // is its default.
        scrollToPivot();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scrollToPivot();
    }

    private void scrollToPivot() {
        if (position < 0 || position >= titles.size() || getWidth() == 0) return;
        float from = center(position);
        float to = position + 1 < titles.size() ? center(position + 1) : from;
        scroller.scrollTo((int) (from + (to - from) * offset - getWidth() * scrollPivotX), 0);
    }

    private float center(int index) {
        View title = titles.get(index);
        return (title.getLeft() + title.getRight()) / 2f;
    }
}
