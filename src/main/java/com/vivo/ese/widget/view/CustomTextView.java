/*
 * Provides a TextView that RemoteViews can inflate and that also implements the widget base
 * interface. Each constructor passes its arguments to TextView and then stores the context through
 * init. The color, state and widget id callbacks do nothing, so the view behaves like a plain
 * TextView.
 */
package com.vivo.ese.widget.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evmerel.widget.common.IVivoWidgetBase;

/**
 * The lint suppression allows extending the platform TextView directly, and the RemoteView
 * annotation lets RemoteViews inflate this class.
 */
@SuppressLint("AppCompatCustomView")
@RemoteViews.RemoteView
public class CustomTextView extends TextView implements IVivoWidgetBase {

    public Context mContext = null;

    public CustomTextView(Context context) {
        super(context);
        init(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    @Override
    public void onWidgetColorChange(String type, Bundle bundle) {

    }

    @Override
    public void onWidgetStateChange(int widgetState, Bundle bundle) {

    }

    @Override
    public void updateWidgetId(int widgetId) {

    }

    @Override
    public String getWidgetDeepShortcutsData() {
        return null;
    }
}
