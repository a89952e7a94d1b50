/*
 * Hosts an app widget whose view tree can contain animated widget views: it finds them after each
 * applied RemoteViews update and passes activity changes, state commands, widget id remaps and
 * deep shortcut queries to them. updateAppWidget inflates through the superclass and then calls
 * initAnimViews. initAnimViews rebuilds animViews (views implementing IVivoWidgetBase) and
 * oldAnimViews (views that BbkWidgetBridge recognizes, reached through reflected methods).
 * setActive, dispatchStateChange and getDeepShortcutData work only on those two lists, so they
 * reach nothing until initAnimViews has filled them. The frozen flag suppresses updates, layout,
 * invalidation and drawing, and a hierarchy listener activates children added after motion 0 has
 * been delivered.
 */
package app.widget.host.core;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.evmerel.widget.common.IVivoWidgetBase;

import app.report.ReportItem;

import d.a.b.a.widget.BbkWidgetBridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Host view that tracks two kinds of animated widget views: those implementing IVivoWidgetBase,
 * and those BbkWidgetBridge recognizes, which are driven through reflected methods.
 */
public final class AnimAppWidgetHostView extends AppWidgetHostView {
    /**
     * Views driven only through BbkWidgetBridge and its reflected methods; initAnimViews refills
     * it.
     */
    public ArrayList<View> oldAnimViews = new ArrayList<>();
    public ArrayList<IVivoWidgetBase> animViews = new ArrayList<>();
    /**
     * Set true by setActive when motion 0 arrives and at least one view is tracked, whether the
     * call activates or deactivates; nothing here resets it.
     */
    public boolean animWidgetActive = false;
    /**
     * initAnimViews passes this id to every IVivoWidgetBase view through updateWidgetId.
     */
    public int sourceWidgetId;
    /**
     * While true, updates, layout requests, descendant invalidation and drawing are all dropped.
     */
    public boolean frozen = false;
    /**
     * Together with providedChanged, this lets updateAppWidget ignore the first null RemoteViews
     * and the first null that follows providedChanged being set.
     */
    public boolean initialized = false;
    public boolean providedChanged = false;
    public boolean showing = false;
    public boolean inPip = false;
    /**
     * Fires only for direct children of this host; setAnimViewsInit then walks the whole added
     * subtree.
     */
    public OnHierarchyChangeListener hierarchyListener = new OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
            debug("onChildViewAdded " + child + "; " + animWidgetActive);
            if (animWidgetActive) {
                setAnimViewsInit(child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }
    };
    /**
     * Holds the old_widget_id and new_widget_id ints; initAnimViews uses it once and then clears
     * it.
     */
    public Bundle oldNewWidgetIdMap = null;

    /**
     * Post-order walk that activates every matching view in the subtree with direction -1 and
     * motion 0; the views found here are not added to the tracking lists.
     */
    private void setAnimViewsInit(View v) {
        if (v instanceof ViewGroup) {
            final ViewGroup p = (ViewGroup) v;
            final int n = p.getChildCount();
            for (int i = 0; i < n; i++) {
                setAnimViewsInit(p.getChildAt(i));
            }
        }
        if (v instanceof IVivoWidgetBase) {
            Bundle outData = new Bundle();
            outData.putInt("direction", -1);
            outData.putInt("motion", 0);
            // 10: widget becomes active
            ((IVivoWidgetBase) v).onWidgetStateChange(10, outData);
        } else if (BbkWidgetBridge.getInstance().isWidgetView(v)) {
            // Bridge views get the same motion 0 and direction -1 as positional arguments.
            BbkWidgetBridge.getInstance().onActive(v, 0, -1);
        }
    }

    /**
     * Clears both lists first because collectAnimViews only appends. It then sends sourceWidgetId
     * to each interface view and, if a remap bundle is pending, sends the old-to-new id command to
     * each tracked view.
     */
    public final void initAnimViews() {
        animViews.clear();
        oldAnimViews.clear();
        collectAnimViews(this, animViews, oldAnimViews);
        for (IVivoWidgetBase onceWidget : animViews) {
            onceWidget.updateWidgetId(sourceWidgetId);
            debug("widget id onChildViewAdded mOldNewWidgetIdMap " + oldNewWidgetIdMap);
            if (oldNewWidgetIdMap != null) {
                // An IVivoWidgetBase that is not a View cannot be walked, so it gets no remap
                // command.
                if (onceWidget instanceof View) {
                    setOldNewWidgetMap((View) onceWidget);
                }
            }
        }
        for (View onceWidget : oldAnimViews) {
            if (oldNewWidgetIdMap != null) {
                setOldNewWidgetMap(onceWidget);
            }
        }
        // Cleared after use so the remap is sent once; a later update sends none unless
        // setOldNewWidgetIdMap is called again.
        oldNewWidgetIdMap = null;
        debug("initAnimViews: " + getAppWidgetInfo() + ";widgetId = " +
                getAppWidgetId() + ";anim view size " + animViews.size() + ";old anim view size " +
                oldAnimViews.size());
    }

    public AnimAppWidgetHostView(Context context, int sourceWidgetId) {
        super(context);
        // Lets children draw outside their own bounds and this view's padding.
        setClipChildren(false);
        setClipToPadding(false);
        // Installs the listener that activates children added later.
        setOnHierarchyChangeListener(hierarchyListener);
        this.sourceWidgetId = sourceWidgetId;
    }

    @Override
    public View getDefaultView() {
        debug("getDefaultView " + getAppWidgetInfo());
        return super.getDefaultView();
    }

    @Override
    public View getErrorView() {
        debug("getErrorView " + getAppWidgetInfo());
        return super.getErrorView();
    }

    /**
     * Broadcasts an activity change to all tracked views. Bridge views get onActive, or the
     * reflected inactive method with the motion only; interface views get state 10 or 11 with a
     * Bundle of direction and motion. The switch only builds a log label, and unknown codes are
     * logged as their number.
     */
    public void setActive(boolean active, int motion, int dir) {
        String motionName;
        switch (motion) {
            case 0:
                motionName = "MOTION_INIT";
                break;
            case 1:
                motionName = "MOTION_SCREEN_UNLOCK";
                break;
            case 2:
                motionName = "MOTION_SCROLL_STOP";
                break;
            case 3:
                motionName = "MOTION_SORT_STOP";
                break;
            case 4:
                motionName = "MOTION_WINDOW_RESUME";
                break;
            case 6:
                motionName = "MOTION_SCROLL_START";
                break;
            case 7:
                motionName = "MOTION_SORT_START";
                break;
            case 8:
                motionName = "MOTION_WINDOW_PAUSE";
                break;
            case 9:
                motionName = "MOTION_SCREEN_LOCK";
                break;
            case 700:
                motionName = "WIDGET_INIT_BUNDLE_COMMAND";
                break;
            case 710:
                motionName = "HOST_LOADING_BUNDLE_COMMAND";
                break;
            case 720:
                motionName = "WIDGET_HOST_VISIBLE_COMMAND";
                break;
            case 730:
                motionName = "WIDGET_SKIP_DETECT_COMMAND";
                break;
            case 740:
                motionName = "WIDGET_DEBUG_DETECT_COMMAND";
                break;
            case 1000:
                motionName = "WIDGET_FORCE_UPDATE_COMMAND";
                break;
            default:
                motionName = "" + motion;
                break;
        }
        debug("setAnimWidgetActive:" + active + " ,motion=" + motionName + " ,direction=" + dir + " ,widget is " +
                getAppWidgetInfo());
        // An activation with motion 4 (MOTION_WINDOW_RESUME) is dropped while the keyguard is
        // locked; motion 0 and every deactivation pass through.
        if (active && motion != 0) {
            if (motion == 4 &&
                    ReportItem.getInstance().keyguardManager.isKeyguardLocked()) {
                return;
            }
        }
        // With no tracked views nothing is sent and animWidgetActive stays unchanged.
        if (animViews.size() > 0 || oldAnimViews.size() > 0) {
            for (View onceWidget : oldAnimViews) {
                BbkWidgetBridge proxy = BbkWidgetBridge.getInstance();
                if (active) {
                    proxy.onActive(onceWidget, motion, dir);
                } else {
                    // When the bridge has no inactive Method, bridge views get no deactivation;
                    // invoke failures are only logged.
                    Method onInactive = proxy.onInactiveMethod;
                    if (onInactive != null) {
                        try {
                            onInactive.invoke(onceWidget, motion);
                        } catch (Exception e) {
                            debug("onInactive error, " + onceWidget);
                        }
                    }
                }
            }
            // A single Bundle is shared by every interface view in this pass.
            Bundle outData = new Bundle();
            outData.putInt("direction", dir);
            outData.putInt("motion", motion);
            for (IVivoWidgetBase onceWidget : animViews) {
                // 10: widget becomes active, 11: widget becomes inactive
                onceWidget.onWidgetStateChange(active ? 10 : 11, outData);
            }
            // Example: setActive(false, 0, 1) with one tracked view still sets the flag, so
            // children added later get activated.
            if (motion == 0) {
                animWidgetActive = true;
            }
        }
    }

    /**
     * Forwards any state and Bundle to interface views only; bridge views in oldAnimViews are not
     * reached.
     */
    public void dispatchStateChange(int state, Bundle data) {
        if (animViews != null) {
            for (IVivoWidgetBase view : animViews) {
                view.onWidgetStateChange(state, data);
            }
        }
    }

    /**
     * Post-order walk that appends to the given lists without clearing them. A view implementing
     * the interface is never also checked with BbkWidgetBridge.
     */
    public final void collectAnimViews(View v, List<IVivoWidgetBase> out, List<View> oldOut) {
        if (v instanceof ViewGroup) {
            final ViewGroup p = (ViewGroup) v;
            final int n = p.getChildCount();
            for (int i = 0; i < n; i++) {
                final View child = p.getChildAt(i);
                collectAnimViews(child, out, oldOut);
            }
        }
        if (v instanceof IVivoWidgetBase) {
            out.add((IVivoWidgetBase) v);
        } else if (BbkWidgetBridge.getInstance().isWidgetView(v)) {
            oldOut.add(v);
        }
        // Logs once for every visited view, including views that match neither kind.
        Log.d("VivoAppWidgetHostView", "getAnimViews " + out.size() + "; " + oldOut
                .size() + "; " + v);
    }

    /**
     * Collects the non-null shortcut strings, interface views first and then bridge views, each in
     * list order. An empty result means no view provided data, or the reflected getter was absent
     * or failed.
     */
    public List<String> getDeepShortcutData() {
        final List<String> out = new ArrayList<>();
        debug("getDeepShortcutData mAnimViews " + animViews.size() + ";mOldAnimWidgets " +
                oldAnimViews.size());
        if (animViews != null) {
            for (IVivoWidgetBase view : animViews) {
                String deepShortcutsData = view.getWidgetDeepShortcutsData();
                if (deepShortcutsData != null) {
                    out.add(deepShortcutsData);
                }
            }
        }
        if (oldAnimViews != null) {
            for (View view : oldAnimViews) {
                Method getData = BbkWidgetBridge.getInstance().deepShortcutsMethod;
                String deepShortcutsData = null;
                if (getData != null) {
                    try {
                        deepShortcutsData = (String) getData.invoke(view);
                    } catch (Exception e) {
                        debug("getWidgetDeepShortcutsData error, " + view);
                    }
                }
                if (deepShortcutsData != null) {
                    out.add(deepShortcutsData);
                }
            }
        }
        return out;
    }

    /**
     * Must be called before the next initAnimViews, normally run by the next applied update, for
     * the remap to be delivered.
     */
    public void setOldNewWidgetIdMap(Bundle oldNewWidgetIdMap) {
        this.oldNewWidgetIdMap = oldNewWidgetIdMap;
    }

    /**
     * Post-order walk that sends command 4 with the pending ids and requires oldNewWidgetIdMap to
     * be non-null, which initAnimViews checks. Bundle.getInt returns 0 for a missing key, so a map
     * lacking one id sends 0 for it.
     */
    private void setOldNewWidgetMap(View view) {
        if (view instanceof ViewGroup) {
            final ViewGroup p = (ViewGroup) view;
            final int n = p.getChildCount();
            for (int i = 0; i < n; i++) {
                setOldNewWidgetMap(p.getChildAt(i));
            }
        }
        if (view instanceof IVivoWidgetBase) {
            Bundle outData = new Bundle();
            outData.putInt("old_widget_id", oldNewWidgetIdMap.getInt("old_widget_id"));
            outData.putInt("new_widget_id", oldNewWidgetIdMap.getInt("new_widget_id"));
            // 4: old to new widget id command
            ((IVivoWidgetBase) view).
                    onWidgetStateChange(4, outData);
        } else if (BbkWidgetBridge.getInstance().isWidgetView(view)) {
            Bundle outData = new Bundle();
            outData.putInt("old_widget_id", oldNewWidgetIdMap.getInt("old_widget_id"));
            outData.putInt("new_widget_id", oldNewWidgetIdMap.getInt("new_widget_id"));
            // Bridge views receive the same command through a reflected method taking (int,
            // Bundle); without that method they get nothing.
            Method command = BbkWidgetBridge.getInstance().commandToWidgetMethod;
            if (command != null) {
                try {
                    command.invoke(view, 4, outData);
                } catch (Exception e) {
                    debug("onCommandLauncherToWidget error, " + view);
                }
            }
        }
    }

    public Bundle getOldNewWidgetIdMap() {
        return oldNewWidgetIdMap;
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        // A frozen host stops invalidation from moving upward, so its descendants' redraw requests
        // are dropped.
        if (frozen) return;
        super.onDescendantInvalidated(child, target);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        // Window focus changes are not passed on to the children
    }

    @Override
    public void requestLayout() {
        if (frozen) return;
        super.requestLayout();
    }

    @Override
    public void draw(Canvas canvas) {
        // When frozen, the whole draw is skipped, including background and children.
        debug("frozen draw:  " + frozen);
        if (frozen) return;
        super.draw(canvas);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        Log.d("VivoAppWidgetHostView",
                "updateAppWidget, remoteViews " + remoteViews + ";frozen " + frozen + ";init "
                        + initialized + ";provided changed " + providedChanged);
        // A null update is skipped the first time and right after a provider change
        if (remoteViews == null) {
            // Example: a first null call only marks initialized; a second null with
            // providedChanged set clears that flag and returns; a further null reaches the
            // superclass.
            if (!initialized) {
                initialized = true;
                return;
            } else {
                if (providedChanged) {
                    providedChanged = false;
                    return;
                }
            }
        }
        // Any non-null update also counts as initialization, so a later null is no longer skipped
        // as the first.
        initialized = true;
        // A frozen host discards the update itself, keeping its old content and tracked lists.
        if (frozen) {
            return;
        }
        // Views are collected again after each applied update because the superclass may inflate
        // new views; an exception from either step is caught and logged.
        try {
            super.updateAppWidget(remoteViews);
            initAnimViews();
        } catch (Exception e) {
            debug("updateAppWidget exception : " + e);
        }
    }

    // Debug messages are discarded
    private static void debug(String message) {
    }
}
