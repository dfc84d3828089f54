package sdk.vendor.common.page.component;

import android.content.Context;
import android.view.View;

import com.qb.mon.R;

/**
 * Looks after the header of a lock-screen page (its view qb_mon_news_page_header) from attach until released.
 * Each call of getInstance gives a page its own helper.
 */
public class HeaderHelper {
    private View header;

    public static HeaderHelper getInstance() {
        return new HeaderHelper();
    }

    public void attach(Context context, View pageView) {
        header = pageView.findViewById(R.id.qb_mon_news_page_header);
    }

    void release() {
        header = null;
    }
}
