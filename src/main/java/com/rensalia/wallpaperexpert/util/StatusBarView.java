/*
 * A view as tall as the status bar, so layouts can reserve space under it. On API 21 and later it
 * lays out behind the status bar, records the top system inset when insets arrive and consumes
 * them; measuring then uses the parent's width and that recorded height.
 */
package com.rensalia.wallpaperexpert.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

public class StatusBarView extends View {
    /**
     * Stays 0 until insets are applied, so the view measures as zero height before then and below
     * API 21.
     */
    private int mStatusBarHeight;

    public StatusBarView(Context context) {
        this(context, null);
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= 21) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if(Build.VERSION.SDK_INT >= 21) {
            mStatusBarHeight = insets.getSystemWindowInsetTop();
            insets = insets.consumeSystemWindowInsets();
        }
        return insets;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width spec's size is used whatever its mode.
        setMeasuredDimension(width, mStatusBarHeight);
    }
}
