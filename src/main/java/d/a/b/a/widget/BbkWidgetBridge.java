/*
 * Looks up a widget base class by name through reflection when the single instance is built,
 * caches four of its public methods, and forwards calls to them on a given widget object.
 * getInstance creates that instance lazily, using double-checked locking. If a lookup fails, the
 * exception is swallowed and the matching fields stay null. onActive then does nothing and
 * isWidgetView returns false.
 */
package d.a.b.a.widget;

import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Method;

/**
 * desc   : BbkWidget入口代理类
 */
public final class BbkWidgetBridge {

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built object, never a
     * partly constructed one.
     */
    public static volatile BbkWidgetBridge instance;

    public Class widgetClass;

    public Method onActiveMethod;
    public Method onInactiveMethod;
    public Method deepShortcutsMethod;
    public Method commandToWidgetMethod;


    public BbkWidgetBridge() {
        // The lookups run in order, so one failure leaves that field and every later one null; if
        // Class.forName fails, all five stay null.
        try {
            widgetClass = Class.forName("com.vivo.common.widget.BBKAnimWidgetBase");
            onActiveMethod = widgetClass.getMethod("onActive",
                    new Class[] {int.class, int.class});
            onInactiveMethod = widgetClass.getMethod("onInactive",
                    new Class[] {int.class});
            deepShortcutsMethod = widgetClass.getMethod("getWidgetDeepShortcutsData");
            commandToWidgetMethod = widgetClass.getMethod("onCommandLauncherToWidget",
                    new Class[] {int.class, Bundle.class});
        } catch (Exception e) {
        }
    }

    public static BbkWidgetBridge getInstance() {
        if (instance == null) {
            synchronized (BbkWidgetBridge.class) {
                if (instance == null) {
                    instance = new BbkWidgetBridge();
                }
            }
        }
        return instance;
    }

    public void onActive(Object widgetView, int motion, int direction) {
        if (null == onActiveMethod) {
            return;
        }
        try {
            onActiveMethod.invoke(widgetView, motion, direction);
        } catch (Exception e) {
        }
    }

    public boolean isWidgetView(View view) {
        if (null == widgetClass) {
            return false;
        }
        try {
            // isAssignableFrom accepts the class itself and any subclass of it; a null view gives
            // false.
            return (null != view) && widgetClass.isAssignableFrom(view.getClass());
        } catch (Exception e) {
            return false;
        }
    }

}
