/*
 * Forwards every window-insets dispatch to one optional listener, then lets FrameLayout apply its
 * default handling and returns that result. The listener therefore only observes the insets and
 * cannot change what the children receive. Setting a listener replaces the previous one, and
 * setting null stops the forwarding.
 */
package com.qb.mon.internal.locker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class LockerRootFrameLayout extends FrameLayout {
    public interface WindowInsetsListener {
        void onApplyInsets(WindowInsets insets);
    }

    private WindowInsetsListener insetsListener;

    public LockerRootFrameLayout(@NonNull Context context) {
        super(context);
    }

    public LockerRootFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LockerRootFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LockerRootFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // onApplyWindowInsets exists only from API 20, so the listener is called only on those
        // versions.
        if (insetsListener != null) {
            insetsListener.onApplyInsets(insets);
        }
        return super.onApplyWindowInsets(insets);
    }

    public void setWindowInsetsChangeListener(WindowInsetsListener listener) {
        insetsListener = listener;
    }
}
