/*
 * View and memory helpers built on plain framework calls or on reflection. They find the widget
 * host above a view, take a memory snapshot of the current process, look up a declared method, and
 * detach the shadow and background drawables held by an activity's decor view. The three helpers
 * that use try blocks return null or stop quietly on failure instead of throwing.
 */
package app.util.debug;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {
    public static AppWidgetHostView findAppWidgetHost(View view) {
        if (view != null) {
            // The walk starts at the parent, so the view itself is never returned even when it is
            // a host. It stops at the first parent that is not a View, such as the window root.
            // For example, a view in a FrameLayout inside a host returns that host.
            do {
              if (!(view.getParent() instanceof View)) {
                  break;
              }
              view = (View)view.getParent();
              if (view instanceof AppWidgetHostView) {
                  return (AppWidgetHostView)view;
              }
            } while (view != null);
        }
        return null;
    }

    public static Debug.MemoryInfo getMemoryInfo() {
      Debug.MemoryInfo memInfo = null;
      try {
        memInfo = new Debug.MemoryInfo();
        // Fills the snapshot for the calling process; a failure gives null, not a partly filled
        // object.
        Debug.getMemoryInfo(memInfo);
      } catch (Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append("getMemoryInfo exception:");
        DebugLog.error("VivoUtils", sb.toString(), e);
        memInfo = null;
      }
      return memInfo;
    }

    public static Method getDeclaredMethodSafe(Class klass, String methodName, Class<?>... params) {
        if (klass != null && !TextUtils.isEmpty(methodName)) {
          try {
            // Only methods declared on klass itself are found, not inherited ones; a null class,
            // an empty name or a failed lookup gives null.
            Method method = klass.getDeclaredMethod(methodName, params);
            method.setAccessible(true);
            return method;
          } catch (Exception e) {
            e.getMessage();
          }
        }
        return null;
    }

    public static void releaseVivoDrawables(Activity activity) {
        try {
          Window window = activity.getWindow();
          if (window == null) {
            return;
          }
          View decorView = window.getDecorView();
          if (decorView == null) {
            return;
          }
          // The decor view's own class must declare this field. If it, or any field looked up
          // below, is missing, the exception ends the method and nothing more is cleared; a null
          // activity ends it the same way.
          Field vivoDecorViewField = decorView.getClass().getDeclaredField("mVivoDecorView");
          vivoDecorViewField.setAccessible(true);
          Object vivoDecorView = vivoDecorViewField.get(decorView);
          if (vivoDecorView != null) {
            Class vivoDecorViewClass = vivoDecorView.getClass();
            Field shadowField = vivoDecorViewClass.getDeclaredField("mFreeformShadowBackgroundDrawable");
            shadowField.setAccessible(true);
            Field noFocusShadowField = vivoDecorViewClass.getDeclaredField("mFreeformNoFocusShadowBackgroundDrawable");
            noFocusShadowField.setAccessible(true);
            Field backgroundViewField = vivoDecorViewClass.getDeclaredField("mBackgroundView");
            backgroundViewField.setAccessible(true);
            Object shadowDrawable = shadowField.get(vivoDecorView);
            Object noFocusShadowDrawable = noFocusShadowField.get(vivoDecorView);
            Object backgroundView = backgroundViewField.get(vivoDecorView);
            // Clearing each callback detaches the drawable from the view it would invalidate; the
            // background view keeps its place but loses its background.
            if (shadowDrawable instanceof Drawable) {
              ((Drawable)shadowDrawable).setCallback(null);
            }
            if (noFocusShadowDrawable instanceof Drawable) {
              ((Drawable)noFocusShadowDrawable).setCallback(null);
            }
            if (backgroundView instanceof View) {
              Drawable background = ((View)backgroundView).getBackground();
              ((View)backgroundView).setBackground(null);
              if (background != null) {
                background.setCallback(null);
              }
            }
            // Only the two shadow fields are set to null, and backgroundView stays in its field;
            // System.gc then requests a collection.
            shadowField.set(vivoDecorView, null);
            noFocusShadowField.set(vivoDecorView, null);
            System.gc();
            StringBuilder sb = new StringBuilder();
            sb.append("setVivoActivityDrawableNull ");
            sb.append(shadowDrawable);
            sb.append("; ");
            sb.append(noFocusShadowDrawable);
            sb.append("; ");
            sb.append(backgroundView);
            sb.toString();
          }
        } catch (Exception e) {
          e.getMessage();
        }
    }
}
