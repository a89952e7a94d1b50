/*
 * Calls View.setNightMode(int) on the given view through reflection, making it accessible first;
 * any failure, such as the method being absent on this platform, is swallowed and the call does
 * nothing.
 */
package d.a.b.a.widget;

import android.view.View;

import java.lang.reflect.Method;

/**
 * desc   : View夜间模式辅助类
 */
public class ViewNightModeHelper {

    public static void setNightMode(View view, int mode) {
        try {
            Class<?> clazz = Class.forName("android.view.View");
            Method method = clazz.getDeclaredMethod("setNightMode", int.class);
            method.setAccessible(true);
            method.invoke(view, mode);
        } catch (Exception e) {
        }
    }

}
