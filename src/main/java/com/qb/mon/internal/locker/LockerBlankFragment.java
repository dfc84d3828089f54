package com.qb.mon.internal.locker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qb.mon.R;

/**
 * Fragment that only shows a fixed layout and keeps no state of its own.
 */
public class LockerBlankFragment extends LockerBaseFragment {

    public LockerBlankFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LockerBlankFragment.
     */
    public static LockerBlankFragment newInstance() {
        // An empty bundle is set so getArguments() is non-null for this fragment.
        Bundle args = new Bundle();

        LockerBlankFragment fragment = new LockerBlankFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.qb_mon_fragment_locker_blank, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
