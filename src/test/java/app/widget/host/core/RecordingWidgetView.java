/*
 * Implements IVivoWidgetBase as a test double: each color or state callback appends a text line to
 * calls, with state lines built from the code and the bundle's contents sorted by key, so tests
 * can compare exact strings. updateWidgetId stores the id, and getWidgetDeepShortcutsData echoes
 * it back.
 */
package app.widget.host.core;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evmerel.widget.common.IVivoWidgetBase;

import java.util.ArrayList;
import java.util.List;

/** A widget view that records what its host tells it: "state:bundle" lines and the widget id. */
public class RecordingWidgetView extends View implements IVivoWidgetBase {
    public final List<String> calls = new ArrayList<>();
    public int widgetId;

    public RecordingWidgetView(Context context) {
        super(context);
    }

    @Override
    public void onWidgetColorChange(String themeColor, Bundle bundle) {
        calls.add("color:" + themeColor);
    }

    @Override
    public void onWidgetStateChange(int statusCode, Bundle data) {
        // Copying into a TreeMap fixes key order whatever order the Bundle keeps, and a null
        // bundle is written as "null".
        calls.add(statusCode + ":" + (data == null ? "null" : new java.util.TreeMap<>(toMap(data)).toString()));
    }

    @Override
    public void updateWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    @Override
    public String getWidgetDeepShortcutsData() {
        // With widget id 41 this gives "shortcuts-41".
        return "shortcuts-" + widgetId;
    }

    private static java.util.Map<String, Object> toMap(Bundle b) {
        java.util.Map<String, Object> m = new java.util.HashMap<>();
        for (String k : b.keySet()) {
            m.put(k, b.get(k));
        }
        return m;
    }
}
