/*
 * Exercises AnimAppWidgetHostView with widget id 41, hosting a RecordingWidgetView nested inside a
 * FrameLayout. The tests check how widget views are found, the single id-map message, the active
 * and inactive messages, the path for legacy BBKAnimWidgetBase views, the keyguard check and
 * updates while frozen. What the host sends is read back as the text lines that the recorder and
 * the legacy view build.
 */
package app.widget.host.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import app.report.ReportItem;

/** Job 4: the host view finds the widget views it hosts and tells them their state. */
@RunWith(RobolectricTestRunner.class)
public class AnimAppWidgetHostViewTest {
    private Application app;
    private AnimAppWidgetHostView hostView;
    private RecordingWidgetView inner;

    @Before
    public void setUp() {
        // Clearing the singleton before init gives each test a fresh ReportItem bound to this
        // application; the third test reaches its keyguardManager.
        ReportItem.instance = null;
        app = RuntimeEnvironment.getApplication();
        ReportItem.getInstance().init(app);
        hostView = new AnimAppWidgetHostView(app, 41);
        FrameLayout content = new FrameLayout(app);
        inner = new RecordingWidgetView(app);
        // The widget view sits one level below a FrameLayout, so finding it means descending into
        // children.
        content.addView(inner);
        hostView.addView(content);
    }

    @Test
    public void findsNestedWidgetsSendsIdMapOnceAndActiveInactive() {
        Bundle idMap = new Bundle();
        idMap.putInt("old_widget_id", 41);
        idMap.putInt("new_widget_id", 42);
        hostView.setOldNewWidgetIdMap(idMap);
        hostView.initAnimViews();
        // After a second call the list still holds one entry, and the id map has still been sent
        // only once.
        hostView.initAnimViews();
        assertEquals(Collections.singletonList(inner), hostView.animViews);
        assertEquals(41, inner.widgetId);
        // The recorder sorts bundle keys, so new_widget_id is printed before old_widget_id.
        assertEquals(Collections.singletonList("4:{new_widget_id=42, old_widget_id=41}"), inner.calls);

        inner.calls.clear();
        // The expected line "10:{direction=-1, motion=0}" shows that the second argument arrives
        // as motion and the third as direction.
        hostView.setActive(true, 0, -1);
        assertTrue(hostView.animWidgetActive);
        // A widget view added after activation is made active at once.
        RecordingWidgetView late = new RecordingWidgetView(app);
        hostView.addView(late);
        hostView.setActive(false, 9, 1);
        assertEquals(Arrays.asList("10:{direction=-1, motion=0}", "11:{direction=1, motion=9}"), inner.calls);
        // The view added after activation gets the activation line but not the later inactive one.
        assertEquals(Collections.singletonList("10:{direction=-1, motion=0}"), late.calls);
    }

    @Test
    public void legacyWidgetsAreDrivenThroughTheBridge() {
        com.vivo.common.widget.BBKAnimWidgetBase legacy = new com.vivo.common.widget.BBKAnimWidgetBase(app);
        legacy.deepShortcutsData = "legacy";
        hostView.addView(legacy);
        Bundle idMap = new Bundle();
        idMap.putInt("old_widget_id", 41);
        idMap.putInt("new_widget_id", 42);
        hostView.setOldNewWidgetIdMap(idMap);
        hostView.initAnimViews();
        hostView.setActive(true, 2, 1);
        hostView.setActive(false, 6, 1);
        assertEquals(Collections.singletonList(legacy), hostView.oldAnimViews);
        // The legacy view gets the id map as "command 4 41->42", activation with motion and
        // direction, and the inactive call with motion only.
        assertEquals(Arrays.asList("command 4 41->42", "active 2 1", "inactive 6"), legacy.calls);
        // The shortcut data lists the recording view's "shortcuts-41" before the legacy view's
        // string.
        assertEquals(Arrays.asList("shortcuts-41", "legacy"), hostView.getDeepShortcutData());
    }

    @Test
    public void windowResumeIgnoredWhileLockedAndNothingSentWithoutWidgets() {
        hostView.initAnimViews();
        shadowOf(ReportItem.getInstance().keyguardManager).setKeyguardLocked(true);
        // While the keyguard is locked, motion 4 sends nothing, yet motion 1 on the next line
        // still reaches the view.
        hostView.setActive(true, 4, 1);
        assertTrue(inner.calls.isEmpty());
        hostView.setActive(true, 1, 1);
        assertEquals(Collections.singletonList("10:{direction=1, motion=1}"), inner.calls);

        // A host with no widget views stays inactive after setActive(true, ...).
        AnimAppWidgetHostView empty = new AnimAppWidgetHostView(app, 7);
        empty.setActive(true, 0, -1);
        assertFalse(empty.animWidgetActive);
    }

    @Test
    public void updatesWhileFrozenAreDropped() {
        android.widget.RemoteViews views =
                new android.widget.RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1);
        hostView.frozen = true;
        // While frozen, the update still marks the view initialized but adds no child; the only
        // child remains the FrameLayout.
        hostView.updateAppWidget(views);
        assertTrue(hostView.initialized);
        assertEquals(1, hostView.getChildCount());
        hostView.frozen = false;
        hostView.updateAppWidget(views);
        // Once unfrozen, the same RemoteViews adds a second child, and since that layout has no
        // widget view, animViews still holds only the recording view.
        assertEquals(2, hostView.getChildCount());
        assertEquals(Collections.singletonList(inner), hostView.animViews);
    }
}
