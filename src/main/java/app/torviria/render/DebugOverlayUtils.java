/*
 * Reads one debug system property at class load and uses it to decide which views get a
 * BadgeDrawable overlay. setDebugOverlay takes a tag; when the mode matches that tag, it posts a
 * task that either adds a badge sized to the view or clears the view's overlay. It fills and
 * reuses the reflection handles stored in SystemPropertyReader.
 */
package app.torviria.render;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * 调试模式工具
 */
public class DebugOverlayUtils {
    // 调试模式叠加文字信息，如支持 6.0/G2 等信息显示
    public static final String debugValue;

    // debug 模式，显示非 G2 组件的调试信息
    public static final boolean debugEnabled;
    // 是否打开 debugG2 模式，显示 G2 组件的调试信息
    public static final boolean debugG2Enabled;
    // 是否打开 debugGV 模式，显示 GridView 的调试信息
    public static final boolean debugGridViewEnabled;

    static {
        String value = "0";
        try {
            // Fills SystemPropertyReader's shared class and string getter only when they are not
            // yet cached; later readers reuse them.
            if (SystemPropertyReader.getMethod == null) {
                SystemPropertyReader.systemPropertiesClass = Class.forName("android.os.SystemProperties");
                SystemPropertyReader.getMethod = SystemPropertyReader.systemPropertiesClass.getDeclaredMethod("get", String.class, String.class);
            }
            value = (String) SystemPropertyReader.getMethod.invoke(SystemPropertyReader.systemPropertiesClass, "persist.sys.torviria.debug", "0");
        } catch (Throwable e) {
            // On any failure the value stays 0, which turns every mode off.
            TorviRiaLog.logInfo("SystemProperties", "get(<String>), e = " + e);
        }
        debugValue = value;
        // The values select one mode each: 1 shows every tag except G2 (GridView included), 11
        // shows only G2, and 2 shows only GridView.
        debugEnabled = debugValue.equalsIgnoreCase("1");
        debugG2Enabled = debugValue.equalsIgnoreCase("11");
        debugGridViewEnabled = debugValue.equalsIgnoreCase("2");
    }

    /**
     * 为 view 添加或清除调试叠加层
     */
    public static void setDebugOverlay(View view, boolean show, String tag) {
        if ((debugEnabled && !"G2".equals(tag)) || (debugG2Enabled && "G2".equals(tag)
        ) || (debugGridViewEnabled && "GridView".equals(tag))) {
            // 延迟执行，待 view 布局后再获取相关参数
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view == null) return;
                    // Clearing removes everything in the view's overlay, not only badges added
                    // here.
                    if (show) {
                        GradientDrawable badgeDrawable = new BadgeDrawable(tag);

                        // 计算 bounds
                        Rect badgeBounds = new Rect();
                        // 先获取 mDrawingRect，但是如果下一帧才绘制的组件，则有可能 view 宽高为0，再 fallback 到 view.getMeasureWidth
                        view.getDrawingRect(badgeBounds);
                        // An empty drawing rect falls back to the measured size. If either
                        // measured dimension is 0, a warning is logged and the badge keeps an
                        // empty rect.
                        if (badgeBounds.width() == 0 && badgeBounds.height() == 0) {
                            if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
                                TorviRiaLog.logWarn("TorviRiaDebugUtils", "setTorviRiaDebugUtils ERROR !!! " + ", badgeBounds : " + badgeBounds.toString() + " , view : " + view);
                            } else {
                                badgeBounds = new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                            }
                        }
                        badgeDrawable.setBounds(badgeBounds);
                        // Each show adds another badge, so repeated calls stack badges until a
                        // clear.
                        view.getOverlay().add(badgeDrawable);
                    } else {
                        view.getOverlay().clear();
                    }
                }
            }, 33);
        }
    }
}
