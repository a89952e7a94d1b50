package app.widget.host.core.state;

import android.content.ComponentName;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evmerel.widget.common.VivoComponentActivity;

import app.report.ReportItem;

import java.util.ArrayList;

/**
 * Hands the launcher's commands, colour changes, events and active state on to the component
 * activity that shows the widget with the given id. Calls for a widget no activity shows are
 * dropped.
 */
public class WidgetStateHelper {

    /**
     * The newest activity showing widgetId, or null. The list is copied first, since the calls
     * come in on binder threads while activities are added and removed on the main thread.
     */
    public static VivoComponentActivity findActivity(int widgetId) {
        ArrayList<VivoComponentActivity> activities = new ArrayList<>(ReportItem.getInstance().activities);
        for (int i = activities.size() - 1; i >= 0; i--) {
            VivoComponentActivity activity = activities.get(i);
            if (activity != null && activity.getWidgetId() == widgetId) {
                return activity;
            }
        }
        return null;
    }

    public void onCommand(int widgetId, int type, Bundle data) {
        VivoComponentActivity activity = findActivity(widgetId);
        if (activity != null) {
            activity.onCommand(type, data);
        }
    }

    public void onCommandWithId(int type, int widgetId, Bundle data) {
        VivoComponentActivity activity = findActivity(widgetId);
        if (activity != null) {
            activity.onCommandWithId(type, widgetId, data);
        }
    }

    public void onWidgetColorChanged(int widgetId, int type, String colorSuggested, Bundle data) {
        VivoComponentActivity activity = findActivity(widgetId);
        if (activity != null) {
            activity.onWidgetColorChanged(type, colorSuggested, data);
        }
    }

    public boolean onKeyEvent(ComponentName provider, int appWidgetId, KeyEvent event) {
        VivoComponentActivity activity = findActivity(appWidgetId);
        return activity != null && event != null && activity.onKeyEvent(provider, appWidgetId, event);
    }

    public boolean onTouchEvent(ComponentName provider, int appWidgetId, MotionEvent event) {
        VivoComponentActivity activity = findActivity(appWidgetId);
        return activity != null && event != null && activity.onTouchEvent(provider, appWidgetId, event);
    }

    public void onWidgetActive(int appWidgetId, boolean active, int x, int y) {
        VivoComponentActivity activity = findActivity(appWidgetId);
        if (activity != null) {
            activity.onWidgetActive(appWidgetId, active, x, y);
        }
    }
}
