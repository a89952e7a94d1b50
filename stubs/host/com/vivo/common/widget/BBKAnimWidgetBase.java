/*
 * Stands in for the ROM's base class of legacy animated widget views (com.vivo.common.widget.
 * BBKAnimWidgetBase), which older widgets extend instead of implementing IVivoWidgetBase. The
 * widget-host SDK finds it by reflection (d.a.b.a.widget.BbkWidgetBridge) and calls the four
 * methods below; this stand-in keeps what it was told, as a legacy widget would act on it.
 */
package com.vivo.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BBKAnimWidgetBase extends FrameLayout {

    /** What the host told the widget, one line per call. */
    public final List<String> calls = new ArrayList<>();
    /** The widget's deep-shortcut data as the widget sets it; null when it has none. */
    public String deepShortcutsData;

    public BBKAnimWidgetBase(Context context) {
        super(context);
    }

    public void onActive(int motion, int direction) {
        calls.add("active " + motion + " " + direction);
    }

    public void onInactive(int motion) {
        calls.add("inactive " + motion);
    }

    public String getWidgetDeepShortcutsData() {
        return deepShortcutsData;
    }

    public void onCommandLauncherToWidget(int command, Bundle data) {
        calls.add("command " + command + " " + data.getInt("old_widget_id") + "->" + data.getInt("new_widget_id"));
    }
}
