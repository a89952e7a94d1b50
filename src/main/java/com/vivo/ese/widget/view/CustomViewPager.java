package com.vivo.ese.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.viewpager.widget.ViewPager;

/**
 * The card pager of the widget layout. The RemoteView annotation lets RemoteViews inflate it in
 * the launcher's process, as it does for custom_widget.
 */
@RemoteViews.RemoteView
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
