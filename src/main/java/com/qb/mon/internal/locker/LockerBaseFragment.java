/*
 * Holds window insets until a subclass's applyInsets reports them handled by returning true. It
 * retries when insets arrive, when the view is created and on each resume. The base applyInsets
 * accepts everything, so a subclass returns false to keep insets pending until its views exist.
 */
package com.qb.mon.internal.locker;

import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class LockerBaseFragment extends Fragment {
    public final static String TAG = LockerBaseFragment.class.getSimpleName();

    private WindowInsets pendingInsets;

    public boolean applyInsets(WindowInsets windowInsets) {
        return true;
    }

    private void applyPendingInsets() {
        if (pendingInsets != null) {
            if (applyInsets(pendingInsets)) {
                pendingInsets = null;
            }
        }
    }

    public void setPendingInsets(WindowInsets windowInsets) {
        pendingInsets = windowInsets;
        applyPendingInsets();

    }

    @Override
    public void onResume() {
        super.onResume();
        applyPendingInsets();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyPendingInsets();
    }
}
