/*
 * Shows a tabbed news pager for eleven fixed categories, with a scrolling title indicator above
 * it. initView finds the views, attaches the header and slider helpers and builds the indicator.
 * loadData then creates one NewsPageFragment per category and installs the pager adapter, and
 * onDestroy releases both helpers. Tapping a title switches the pager to that title's page. Window
 * insets become the header's top padding and the slider's bottom margin.
 */
package com.qb.mon.internal.locker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.qb.mon.AppHolder;
import com.qb.mon.ColorTransitionTitle;
import com.qb.mon.CommonNavigator;
import com.qb.mon.IndicatorAdapter;
import com.qb.mon.IPagerIndicator;
import com.qb.mon.IPagerTitleView;
import com.qb.mon.LinePagerIndicator;
import com.qb.mon.LogUtil;
import com.qb.mon.PageDelegate;
import com.qb.mon.PageModel;
import com.qb.mon.R;
import com.qb.mon.internal.news.BasePageFragment;
import com.qb.mon.internal.news.NewsPageFragment;
import com.qb.mon.internal.news.NewsPagerAdapter;
import com.qb.mon.magicindicator.MagicIndicator;

import sdk.vendor.common.page.component.HeaderHelper;
import sdk.vendor.common.page.component.ResourceReleaser;
import sdk.vendor.common.page.component.SliderHelper;
import com.qb.mon.DimenUtil;
import sdk.vendor.common.indicator.IndicatorBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockerNewsFragment extends BasePageFragment {

    private MagicIndicator indicator;
    private ViewPager viewPager;
    private View sliderView;
    private View pageHeader;
    private HeaderHelper headerHelper;
    private SliderHelper sliderHelper;
    /**
     * Display titles, paired by index with titleKeys. Both arrays must keep the same length,
     * because loadData reads titleKeys at each index of titles.
     */
    private String[] titles = {"头条", "国内", "国际", "娱乐", "体育", "军事", "科技", "财经", "游戏", "汽车", "健康"};
    private String[] titleKeys = {"top", "guonei", "guoji", "yule", "tiyu", "junshi", "keji", "caijing", "youxi", "qiche", "jiankang"};
    /**
     * Fixed-size list backed by titles; the indicator adapter takes its count and tab texts from
     * it.
     */
    private List<String> titleList = Arrays.asList(titles);
    /**
     * Filled by loadData and handed to NewsPagerAdapter.
     */
    private List<Fragment> pageFragments = new ArrayList<>();


    public LockerNewsFragment() {
        // Required empty public constructor
    }

    public static LockerNewsFragment newInstance() {
        return new LockerNewsFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.qb_mon_fragment_locker_news;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        LogUtil.log("NewsFragment#onActivityCreated: ");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtil.log("NewsFragment#onCreate: ");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.log("NewsFragment#onCreateView: ");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helpers obtained in initView are released after the fragment's own destroy has run.
        ResourceReleaser.release(headerHelper);
        ResourceReleaser.release(sliderHelper);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        LogUtil.log("NewsFragment#onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void loadData() {
        for (int i = 0; i < titles.length; i++) {
            // Builds one page per category; for example, index 0 pairs 头条 with the key top.
            pageFragments.add(NewsPageFragment.newInstance(titles[i], titleKeys[i]));
        }
        // A limit equal to the page count (11) keeps every created news page alive, so swiping
        // back does not rebuild it.
        viewPager.setOffscreenPageLimit(titles.length);
        // The child fragment manager ties the news pages to this fragment's lifecycle.
        viewPager.setAdapter(new NewsPagerAdapter(getChildFragmentManager(), pageFragments));
    }

    @Override
    public void initView(View view) {
        indicator = view.findViewById(R.id.qb_mon_magic_news_indicator);
        viewPager = view.findViewById(R.id.qb_mon_news_view_pager);
        sliderView = view.findViewById(R.id.qb_mon_news_slider);
        pageHeader = view.findViewById(R.id.qb_mon_news_page_header);
        headerHelper = HeaderHelper.getInstance();
        // Both helpers attach to the root view with the current context before the indicator is
        // built.
        headerHelper.attach(getContext(), view);
        sliderHelper = SliderHelper.getInstance();
        sliderHelper.attach(getContext(), view);
        initIndicator();
    }

    private void initIndicator() {
        indicator.setBackgroundColor(getResources().getColor(R.color.fragment_indicator_bg_color));
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setScrollPivotX(0.65f);
        commonNavigator.setAdapter(new IndicatorAdapter() {
            @Override
            public int getCount() {
                // The count follows titleList, giving one tab per title.
                return titleList == null ? 0 : titleList.size();
            }

            @Override
            public IPagerIndicator createIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(getResources().getDimension(R.dimen.fragment_indicator_line_height));
                indicator.setLineWidth(getResources().getDimension(R.dimen.fragment_indicator_line_width));
                indicator.setRoundRadius(getResources().getDimension(R.dimen.fragment_indicator_line_radius));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                indicator.setColors(getResources().getColor(R.color.qb_mon_news_indicator_selected_color));
                return indicator;
            }

            @Override
            public IPagerTitleView createTitleView(Context context, final int index) {
                ColorTransitionTitle simplePagerTitleView = new ColorTransitionTitle(context);
                simplePagerTitleView.setText(titleList.get(index));
                simplePagerTitleView.setTextSize(getResources().getDimension(R.dimen.fragment_indicator_text_size));
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.fragment_indicator_normal_color));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.qb_mon_news_indicator_selected_color));
                // index is captured per title, so a tap jumps the pager to that title's page.
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(index);
                    }
                });

                return simplePagerTitleView;
            }
        });
        indicator.setNavigator(commonNavigator);
        IndicatorBinder.bind(indicator, viewPager);
    }

    @Override
    public PageDelegate<PageModel> getPageDelegate() {
        return null;
    }

    @Override
    /**
     *
     * @return true： 处理插入事件完毕，不再重试了
     */
    public boolean applyInsets(WindowInsets windowInsets) {
        super.applyInsets(windowInsets);

        // A 16dp floor for the slider's bottom margin, used on every API level.
        int baseBottomMargin = DimenUtil.dp2px(AppHolder.getContext(), 16.0F);
        // Starts true on API 20 and above and becomes needReApply when the slider margin is
        // unchanged. Below API 20 it stays false, so the base class keeps the insets pending.
        boolean ret = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
        boolean needReApply = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // The header's top padding follows the top inset. A change here sets needReApply,
            // which becomes the return value when the slider needs no change.
            if (pageHeader != null && windowInsets.getSystemWindowInsetTop() != pageHeader.getPaddingTop()) {
                pageHeader.setPadding(pageHeader.getPaddingLeft(), windowInsets.getSystemWindowInsetTop(), pageHeader.getPaddingRight(), pageHeader.getPaddingBottom());
                pageHeader.requestLayout();
                needReApply = true;
            }
            Log.i("locker_dev", "onApplyWindowInsets windowInsets.getSystemWindowInsetBottom " + windowInsets.getSystemWindowInsetBottom());
            // At density 2, a 48px bottom inset gives max(32, 48+16)=64px, and a zero inset gives
            // max(32, 16)=32px.
            int bottomViewHeight = Math.max(baseBottomMargin, windowInsets.getSystemWindowInsetBottom() + DimenUtil.dp2px(AppHolder.getContext(), 8.0F));
            if (sliderView != null && ((ViewGroup.MarginLayoutParams)sliderView.getLayoutParams()).bottomMargin != bottomViewHeight) {
                ((ViewGroup.MarginLayoutParams)sliderView.getLayoutParams()).bottomMargin = bottomViewHeight;
                sliderView.requestLayout();
            } else {
                // Reached when the slider is null or already has the right margin. It returns true
                // only if the header changed; otherwise false keeps the insets pending for a
                // retry.
                ret = needReApply;
            }
        } else {
            // Below API 20 no inset values are read, and the slider simply gets the 16dp floor.
            if (sliderView != null && ((ViewGroup.MarginLayoutParams) sliderView.getLayoutParams()).bottomMargin != baseBottomMargin) {
                ((ViewGroup.MarginLayoutParams) sliderView.getLayoutParams()).bottomMargin = baseBottomMargin;
                sliderView.requestLayout();
            }
        }
        return ret;
    }
}
