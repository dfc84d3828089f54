// Stand-in for the tab-indicator library's indicator contract, as the lock-screen SDK names it (com.qb.mon).
package com.qb.mon;

import android.view.View;

import java.util.List;

public interface IPagerIndicator {
    /** The titles in their row; the pager is at position, moved by offset (0..1) toward the next page. */
    void onPageScrolled(List<View> titles, int position, float offset);
}
