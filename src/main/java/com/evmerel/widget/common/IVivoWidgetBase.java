package com.evmerel.widget.common;

import android.os.Bundle;

/**
 * The contract between a widget view and the launcher that hosts it. The host view finds every
 * view implementing it in the widget it shows and hands the launcher's calls on to it: colour
 * changes, state changes (10 active, 11 inactive, 4 old to new widget id, 30 colour, 40/41 scene
 * animation start/end and the others the launcher sends), the widget id, the deep-shortcut data
 * and the extra data the launcher asks for.
 */
public interface IVivoWidgetBase {

    void onWidgetColorChange(String themeColor, Bundle bundle);

    void onWidgetStateChange(int statusCode, Bundle data);

    void updateWidgetId(int widgetId);

    String getWidgetDeepShortcutsData();

    /**
     * Extra data the launcher asks of the widget, put into the given bundle. A view with nothing
     * to offer returns null.
     */
    default Bundle getWidgetExtraData(int appWidgetId, Bundle bundle) {
        return null;
    }
}
