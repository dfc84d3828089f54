/*
 * Shows a lock-screen page with a clock, the date and weekday, a shimmering text and one native
 * express ad. initView finds the views, creates the shimmer and registers a screen-on receiver.
 * loadData then registers a per-minute time-tick receiver, fills in the time, starts the shimmer
 * and requests an ad; onDestroy unregisters both receivers. Clicking the ad finishes the host
 * locker. Once an ad has been shown, each screen-on requests another, subject to a five-second
 * throttle shared by all instances. Window insets become the main container's top and bottom
 * padding.
 */
package com.qb.mon.internal.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.app.base.core.feature.lock.LockerActivity;
import com.qb.adsdk.callback.AdLoadListener;
import com.qb.adsdk.callback.AdNativeExpressResponse;
import com.qb.mon.AppHolder;
import com.qb.mon.DimenUtil;
import com.qb.mon.EventStats;
import com.qb.mon.LogUtil;
import com.qb.mon.PageDelegate;
import com.qb.mon.R;
import com.romainpiel.shimmer.ShimmerTextView;
import com.qb.mon.internal.news.BasePageFragment;

import com.qb.adsdk.AdLoader;
import com.qb.adsdk.AdRequestBuilder;
import com.romainpiel.shimmer.Shimmer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Use the {@link LockerMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LockerMainFragment extends BasePageFragment {
    /**
     * Static and used by formatTime. HH gives 24-hour time such as 14:05, while hh in the next
     * format gives 02:05 for the same moment.
     */
    private static SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static SimpleDateFormat hour12Format = new SimpleDateFormat("hh:mm", Locale.getDefault());

    private TextView timeView;
    private TextView dateView;
    private ViewGroup adContainer;
    private View mainContainer;
    private ShimmerTextView shimmerTextView;
    private Shimmer shimmer;

    private boolean adShown = false;

    /**
     * Reused by updateTime on every refresh.
     */
    private Calendar calendar = GregorianCalendar.getInstance();
    private SimpleDateFormat weekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
    /**
     * Gives the month and day followed by 日; updateTime appends three spaces and the weekday from
     * weekFormat.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMMd日", Locale.getDefault());

    public TimeTickReceiver timeTickReceiver;
    public BroadcastReceiver screenOnReceiver;
    /**
     * Static, so the throttle in loadAd applies across every instance of this fragment.
     */
    public static long lastAdLoadTime;

    public LockerMainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LockerMainFragment.
     */
    public static LockerMainFragment newInstance() {
        Bundle args = new Bundle();

        LockerMainFragment fragment = new LockerMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static Shimmer createShimmer() {
        Shimmer shimmer = new Shimmer();
        shimmer.setDuration(2000);
        shimmer.setStartDelay(1000);
        return shimmer;
    }

    /**
     * Only TIME_TICK refreshes the clock; any other action is ignored.
     */
    public void onTimeTick(final String action) {
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_TIME_TICK)) {
            updateTime();
        }
    }

    /**
     * Inner, non-static receiver so it can call onTimeTick on its fragment; loadData registers it
     * at runtime.
     */
    public class TimeTickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                onTimeTick(action);
            }
        }
    }

    /**
     * Does nothing when the host is not a LockerActivity, including when getActivity returns null.
     */
    private void dismissLocker() {
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity instanceof LockerActivity) {
            ((LockerActivity)fragmentActivity).finishLocker();
        }
    }

    private void loadAd() {
        // at most one request every 5 seconds
        if (System.currentTimeMillis() - lastAdLoadTime< 5000) {
            return;
        }
        // The time is stamped before the request, so a request that fails or returns nothing still
        // blocks the next one. For example, a load at t=0 blocks a screen-on at t=3000 and allows
        // one at t=6000.
        lastAdLoadTime = System.currentTimeMillis();
        // Width comes from AppHolder.contentWidth(30), -2.0F is passed as the height, and count 1
        // asks for a single ad.
        AdRequestBuilder adRequest = AdRequestBuilder.create()
                .size(AppHolder.contentWidth(30), -2.0F)
                .count(1)
                .build();
        AdLoader.loadNativeExpress(AppHolder.getContext(), "l0401_mon", adRequest,
                new AdLoadListener<List<AdNativeExpressResponse>>() {
                    @Override
                    public void onLoaded(List<AdNativeExpressResponse> adNativeExpressResponses) {
                        LogUtil.log("loadAdCache.onLoaded----------------------");
                        // Only the first response in the list is used.
                        AdNativeExpressResponse adNativeExpressResponse = null;
                        if (adNativeExpressResponses != null && !adNativeExpressResponses.isEmpty()) {
                            adNativeExpressResponse = adNativeExpressResponses.get(0);
                        }
                        if (adNativeExpressResponse == null) {
                            if (adContainer != null) {
                                adContainer.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }
                        // When the activity is gone or finishing, the loaded ad is handed to
                        // storeToCache instead of being shown.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            LogUtil.log("loadAdCache.onLoaded getActivity().isFinishing()----------------------");
                            adNativeExpressResponse.storeToCache();
                            return;
                        }
                        adNativeExpressResponse.show(adContainer, new AdNativeExpressResponse.AdNativeExpressInteractionListener() {
                            @Override
                            public void onAdClick() {
                                dismissLocker();
                                EventStats.onEvent("lockscreen_applock_lockpage_l_click");
                            }

                            @Override
                            public void onAdDismiss(AdNativeExpressResponse adResponse) {
                                if (adContainer != null) {
                                    adContainer.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onAdShow() {
                                // adShown is set only after an ad was shown. Until then, turning
                                // the screen on does not reload an ad.
                                adShown = true;
                            }

                            @Override
                            public void onAdShowError(int code, String message) {

                            }
                        });
                    }

                    @Override
                    public void onError(String adId, int code, String message) {
                        LogUtil.log("loadAdCache.onError---------------------- " + message);
                        if (adContainer != null) {
                            adContainer.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }


    /**
     * Either view may still be null before initView runs, so each is updated on its own.
     */
    private void updateTime() {
        if (timeView != null) {
            timeView.setText(formatTime(getContext(), System.currentTimeMillis()));
        }
        if (dateView != null) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            dateView.setText(dateFormat.format(calendar.getTime())+ "   " + weekFormat.format(calendar.getTime()));
        }
    }

    /**
     * Reads the system 12/24-hour setting. Only the exact value "12" selects the 12-hour format. A
     * null or any other value falls back to 24-hour time, and so does an exception from the
     * 12-hour formatter.
     */
    public static String formatTime(Context context, long timeMillis) {
        if ("12".equals(Settings.System.getString(context.getContentResolver(),
                Settings.System.TIME_12_24))) {
            try {
                return hour12Format.format(timeMillis);
            } catch (Exception ignore) {
            }
        }
        return hourMinuteFormat.format(timeMillis);
    }

    /**
     * Only creates the receiver, and only once; initView registers it.
     */
    private void registerScreenOnReceiver() {
        if (screenOnReceiver == null) {
            screenOnReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent == null ? null : intent.getAction();
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        // A screen-on reloads only after onAdShow has set adShown, and loadAd may
                        // still skip the request within five seconds of the last one.
                        if (adShown) {
                            loadAd();
                        }
                    }
                }
            };
        }
    }

    private void applyShadow(TextView textView, float ratio) {
        // Radius, dx and dy all equal 2dp times ratio: 4px each for ratio 1 at density 2, and
        // 2.8px for ratio 0.7. The colour is translucent black.
        float shadowRadius = DimenUtil.dp2px(textView.getContext(), 2.0F) * ratio;
        textView.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, 0xAF000000);
    }

    @Override
    public boolean applyInsets(WindowInsets windowInsets) {
        super.applyInsets(windowInsets);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            // The bottom padding clears the bottom inset plus 8dp but never goes below 16dp. At
            // density 2, a 48px inset gives max(32, 64)=64px.
            int bottomViewHeight = Math.max(
                    DimenUtil.dp2px(AppHolder.getContext(), 16.0F),
                    windowInsets.getSystemWindowInsetBottom() + DimenUtil.dp2px(AppHolder.getContext(), 8.0F));
            // Returns true only when the padding actually changes. If mainContainer is still null
            // or the padding already matches, false is returned, and LockerBaseFragment keeps the
            // insets pending for the next onViewCreated or onResume.
            if (mainContainer != null && (windowInsets.getSystemWindowInsetTop() != mainContainer.getPaddingTop() || bottomViewHeight != mainContainer.getPaddingBottom())) {
                mainContainer.setPadding(mainContainer.getPaddingLeft(), windowInsets.getSystemWindowInsetTop(), mainContainer.getPaddingRight(), bottomViewHeight);
                mainContainer.requestLayout();
                return true;
            }
        }
        // Also reached below API 20, where the inset getters are not called.
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.qb_mon_fragment_locker_main;
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if it exists and a context is available.
        if (timeTickReceiver != null && getContext() != null) {
            getContext().unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }
        if (shimmer != null) {
            shimmer.cancel();
        }
        if (screenOnReceiver != null && getContext() != null) {
            getContext().unregisterReceiver(screenOnReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void loadData() {
        // TIME_TICK is registered at most once per fragment. loadData relies on initView having
        // created shimmer.
        if (timeTickReceiver == null && getContext() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            timeTickReceiver = new TimeTickReceiver();
            getContext().registerReceiver(timeTickReceiver, intentFilter);
        }

        updateTime();
        shimmer.start(shimmerTextView);
        loadAd();

    }

    @Override
    public void initView(View view) {
        timeView = view.findViewById(R.id.tv_time);
        dateView = view.findViewById(R.id.tv_date_week);
        applyShadow(timeView, 1f);
        applyShadow(dateView, 0.7f);

        adContainer = view.findViewById(R.id.ad_container);

        shimmerTextView = view.findViewById(R.id.shimmer_text_view);
        shimmerTextView.setClickable(false);
        shimmer = createShimmer();
        mainContainer = view.findViewById(R.id.qb_mon_main_page_container);

        // The filter carries only SCREEN_ON. registerScreenOnReceiver must create the receiver
        // before it can be registered on the context here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerScreenOnReceiver();
        if (getContext() != null && screenOnReceiver != null) {
            getContext().registerReceiver(screenOnReceiver, intentFilter);
        }
    }

    @Override
    public PageDelegate getPageDelegate() {
        // This page supplies no page delegate.
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs the visibility change.
        LogUtil.log("LockerFragment#setUserVisibleHint: {}" + isVisibleToUser);
    }
}
