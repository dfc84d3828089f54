/*
 * Subclasses supply a layout, view setup and data loading. Because onViewCreated runs only after
 * onCreateView has returned, anything initView builds, such as an adapter, already exists when
 * loadData is called. Each time the view is created again, initView and loadData both run again.
 */
package com.qb.mon.internal.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qb.mon.PageDelegate;
import com.qb.mon.PageModel;
import com.qb.mon.internal.locker.LockerBaseFragment;

/**
 * A lock-screen page: inflates getLayoutId(), hands the view to initView, then (once the view is created) loadData.
 */
public abstract class BasePageFragment extends LockerBaseFragment {

    public abstract int getLayoutId();

    public abstract void initView(View view);

    public abstract void loadData();

    public abstract PageDelegate<PageModel> getPageDelegate();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }
}
