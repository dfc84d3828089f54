package sdk.vendor.common.page.component;

import android.content.Context;
import android.view.View;

import com.qb.mon.R;

/**
 * Looks after the slider of a lock-screen page (its view qb_mon_news_slider) from attach until released.
 * Each call of getInstance gives a page its own helper.
 */
public class SliderHelper {
    private View slider;

    public static SliderHelper getInstance() {
        return new SliderHelper();
    }

    public void attach(Context context, View pageView) {
        slider = pageView.findViewById(R.id.qb_mon_news_slider);
    }

    void release() {
        slider = null;
    }
}
