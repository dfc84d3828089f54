/*
 * Shows one news channel as a plain list. newInstance stores the title and channel key as
 * arguments, and initView binds an ArrayAdapter over the fragment's own news list. loadData asks
 * NewsRepository for that key's news and replaces the list's contents on success. The adapter and
 * the fragment share one backing list, so refilling it and notifying is enough to redraw.
 */
package com.qb.mon.internal.news;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.qb.mon.LogUtil;
import com.qb.mon.PageDelegate;
import com.qb.mon.PageModel;
import com.qb.mon.R;

import java.util.ArrayList;
import java.util.List;

import app.keepalive.base.Callback;
import app.remote.NewsRepository;
import app.remote.model.NewsEntity;

/**
 * The news of one channel (its key, e.g. "top") from the server, in a plain list.
 */
public class NewsPageFragment extends BasePageFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_KEY = "key";

    /**
     * This is the adapter's backing list. It is final and filled in place, because the adapter
     * holds this very reference.
     */
    private final List<NewsEntity> news = new ArrayList<>();
    private ArrayAdapter<NewsEntity> adapter;

    /**
     * Title and key travel as arguments rather than constructor fields, so they survive the
     * framework recreating the fragment.
     */
    public static Fragment newInstance(String title, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_KEY, key);
        NewsPageFragment fragment = new NewsPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.qb_mon_fragment_news_page;
    }

    @Override
    public void initView(View view) {
        // super.getView inflates or reuses qb_mon_item_news and puts the item's toString() in
        // qb_mon_news_title. The override then overwrites that title and fills the source line
        // with source, two spaces and time.
        adapter = new ArrayAdapter<NewsEntity>(view.getContext(), R.layout.qb_mon_item_news, R.id.qb_mon_news_title, news) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                NewsEntity entity = getItem(position);
                ((TextView) item.findViewById(R.id.qb_mon_news_title)).setText(entity.getTitle());
                ((TextView) item.findViewById(R.id.qb_mon_news_source)).setText(entity.getSource() + "  " + entity.getTime());
                return item;
            }
        };
        ((ListView) view.findViewById(R.id.qb_mon_news_list)).setAdapter(adapter);
    }

    @Override
    public void loadData() {
        LogUtil.log("NewsPageFragment#loadData: " + getArguments().getString(ARG_TITLE));
        new NewsRepository().loadNews(getArguments().getString(ARG_KEY), new Callback<List<NewsEntity>>() {
            @Override
            public void onSuccess(List<NewsEntity> data) {
                // Clear then addAll replaces the contents rather than appending, so a second load
                // does not duplicate items. An empty result empties the list.
                news.clear();
                news.addAll(data);
                adapter.notifyDataSetChanged();
            }

            // Failures and errors do nothing, so the list keeps whatever it showed before, which
            // is empty on the first load.
            @Override
            public void onFail(String msg) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public PageDelegate<PageModel> getPageDelegate() {
        return null;
    }
}
