// Stand-in for the tab-indicator library's title contract, as the lock-screen SDK names it (com.qb.mon).
package com.qb.mon;

public interface IPagerTitleView {
    /** How selected the title is: 0 not at all, 1 fully, values between while the pager scrolls. */
    void onSelectionChanged(float fraction);
}
