package app.widget.host.core.shortcut;

import android.content.ComponentName;

import com.evmerel.widget.common.VivoComponentActivity;

import app.widget.host.core.state.WidgetStateHelper;

import java.util.List;

/**
 * Answers the launcher's query for the deep-shortcut data of a shown widget.
 */
public class DeepShortcutHelper {

    /**
     * Null when no activity shows the widget or its host view does not exist yet.
     */
    public List<String> getDeepShortcutData(int widgetId, ComponentName provider) {
        VivoComponentActivity activity = WidgetStateHelper.findActivity(widgetId);
        if (activity == null) {
            return null;
        }
        return activity.onGetDeepShortcutData(widgetId, provider);
    }
}
