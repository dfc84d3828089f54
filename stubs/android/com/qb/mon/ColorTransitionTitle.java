// Stand-in for the tab-indicator library's colour-changing title, as the lock-screen SDK names it
// (com.qb.mon): a text whose colour moves from the normal to the selected colour as its page comes in.
package com.qb.mon;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

public class ColorTransitionTitle extends TextView implements IPagerTitleView {
    private int normalColor = Color.GRAY;
    private int selectedColor = Color.BLACK;
    private float fraction;

    public ColorTransitionTitle(Context context) {
        super(context);
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setSingleLine();
        onSelectionChanged(0f);
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        onSelectionChanged(fraction);
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        onSelectionChanged(fraction);
    }

    @Override
    public void onSelectionChanged(float fraction) {
        this.fraction = fraction;
        setTextColor(ColorUtils.blendARGB(normalColor, selectedColor, fraction));
    }
}
