/*
 * Builds a closed Path for a width×height rectangle with rounded corners. If the radius is small
 * enough relative to the sides, each corner is a smoothed shape: a cubic curve, then a 40-degree
 * circular arc, then another cubic. Otherwise it draws plain quarter-circle corners. Both kinds of
 * path go through applyG2Style, which calls a hidden Path method by reflection only when a system
 * property turns the feature on.
 */
package app.torviria.render;

import android.graphics.Path;
import android.graphics.RectF;

import java.lang.reflect.Method;

public class CornerPathUtils {
    // 夹角系数，25 度
    public static final double COS_ANGLE = Math.cos(0.4363323129985824);
    public static final double SIN_ANGLE = Math.sin(0.4363323129985824);
    // 是否使用 g2 样式控制，默认关闭
    public static final boolean g2StyleEnabled = (1 == SystemPropertyReader.getSystemPropertyInt("com.torviria.debug.g2path.style", 0));

    /**
     * @param width  target view 的宽
     * @param height target view 的高
     * @param radius 扩展的圆角
     */
    public static Path createCornerPath(float width, float height, float radius) {
        Path g2CornerPath = new Path();
        float w = width - 0;
        float h = height - 0;
        // A negative width or height returns the empty path created above.
        if (w < 0 || h < 0) {
            if (TorviRiaLog.debugEnabled) {
                TorviRiaLog.logError("getG2RoundConerPath is  null");
            }
            return g2CornerPath;
        }
        // 圆角超过宽或高的 1/2.2 时，走普通圆角
        float radiusFactor = 2.2f;
        // Falls back to plain corners when the radius exceeds a side divided by 2.2. Example: for
        // 100×40 with radius 20, 2.2·20 = 44 > 40.
        if (radiusFactor * radius > w || radiusFactor * radius > h) {
            if (TorviRiaLog.debugEnabled) {
                TorviRiaLog.logError("Return to normal rounded corners, g2 corner path radius max is " + radius);
            }
            // 走普通圆角
            g2CornerPath.reset();
            int normalWidth = (int) w;
            int normalHeight = (int) h;
            if (normalWidth < 0 || normalHeight < 0) {
                if (TorviRiaLog.debugEnabled) {
                    TorviRiaLog.logError("getNormalCornerPath is  null");
                }
                return null;
            }
            float normalRadius = radius;
            // The radius is clamped so two corners fit on one side. With 100×40, radius 20 stays
            // because 40 > 40 is false, while radius 25 clamps to min(100, 40) / 2 = 20.
            if (normalRadius * 2 > normalWidth || normalRadius * 2 > normalHeight) {
                // 最大只能取 宽度和高度 最小值的一半
                normalRadius = Math.min(normalWidth, normalHeight) / 2.0f;
                if (TorviRiaLog.debugEnabled) {
                    TorviRiaLog.logError("normal corner path radius max is " + normalRadius);
                }
            }
            // left top radius
            g2CornerPath.moveTo(0, 0 + normalRadius);
            // The path runs clockwise from the left edge, and each arc begins where the previous
            // line ends: top-left 180→270, top-right 270→360, bottom-right 0→90, bottom-left
            // 90→180.
            g2CornerPath.arcTo(new RectF(0, 0, 0 + normalRadius * 2, 0 + normalRadius * 2), 180, 90);
            // right top radius
            g2CornerPath.lineTo(width - normalRadius, 0);
            g2CornerPath.arcTo(new RectF(width - normalRadius * 2, 0, width, 0 + normalRadius * 2), 270, 90);
            // right bottom radius
            g2CornerPath.lineTo(width, height - normalRadius);
            g2CornerPath.arcTo(new RectF(width - normalRadius * 2, height - normalRadius * 2, width, height), 0, 90);
            // left bottom radius
            g2CornerPath.lineTo(0 + normalRadius, height);
            g2CornerPath.arcTo(new RectF(0, height - normalRadius * 2, 0 + normalRadius * 2, height), 90, 90);
            g2CornerPath.lineTo(0, 0 + normalRadius);
            g2CornerPath.close();
            // The return value is ignored; the style is applied only when the property enables it.
            applyG2Style(g2CornerPath, true);
            return g2CornerPath;
        }

        // 锚点相对圆角的偏移量
        float g2AnchorRadius = radius * 1.10f;
        // 左右锚点偏移
        float g2AnchorMargin = (float) (radius - COS_ANGLE * radius);
        // 上下锚点偏移
        float g2AnchorVerticalMargin = (float) (radius - SIN_ANGLE * radius);

        // 锚点控制点长度
        float g2AnchorControlRadius = -0.008f * radius;
        float g2AnchorControlRadiusVertical = 0.40f * radius;
        // When the shorter side exceeds 2.6 radii, the curve starts 1.3r from the corner instead
        // of 1.1r and gets longer handles. Example: radius 10 in a 100×40 box has 40 > 26, so the
        // curve begins 13 px from each corner.
        if (Math.min(w, h) > (radius * 2.6f)) {
            g2AnchorRadius = 1.30f * radius;
            g2AnchorControlRadius = -0.013f * radius;
            g2AnchorControlRadiusVertical = 0.61f * radius;
        }
        // 路径的 0 点是从左上角开始，绘制顺序：左上、右上、右下、左下、左上(结束点为起点)
        // left top radius
        float anchorPoint0X = 0;
        float anchorPoint0Y = 0 + g2AnchorRadius; // y
        g2CornerPath.moveTo(anchorPoint0X, anchorPoint0Y);

        // This is the 205-degree point on the corner circle centred at (r, r): x = r − r·cos25 ≈
        // 0.094r and y = r − r·sin25 ≈ 0.577r.
        float anchorPoint1X = 0 + g2AnchorMargin;
        float anchorPoint1Y = 0 + g2AnchorVerticalMargin;
        // The first handle runs straight up the left edge, so the curve leaves the edge
        // tangentially before meeting the circle.
        g2CornerPath.cubicTo(anchorPoint0X, anchorPoint0Y - g2AnchorControlRadiusVertical,
                anchorPoint1X - g2AnchorControlRadius, anchorPoint1Y,
                anchorPoint1X, anchorPoint1Y);
        RectF ltRect = new RectF(0, 0, 0 + radius * 2, 0 + radius * 2);
        // The arc runs from 205 to 245 degrees. Its end, about (0.577r, 0.094r), is anchorPoint2,
        // which mirrors anchorPoint1 across the corner's diagonal.
        g2CornerPath.arcTo(ltRect, 205, 40);
        float anchorPoint2X = 0 + g2AnchorVerticalMargin;
        float anchorPoint2Y = 0 + g2AnchorMargin;
        float anchorPoint3X = 0 + g2AnchorRadius;
        float anchorPoint3Y = 0;
        // The second cubic ends on the top edge at g2AnchorRadius, and its last handle lies along
        // that edge for a tangent join.
        g2CornerPath.cubicTo(anchorPoint2X, anchorPoint2Y - g2AnchorControlRadius,
                anchorPoint3X - g2AnchorControlRadiusVertical, anchorPoint3Y,
                anchorPoint3X, anchorPoint3Y);

        // right top radius
        anchorPoint0X = width - g2AnchorRadius;
        anchorPoint0Y = 0;
        // Each later corner repeats the pattern rotated: a straight line to the first anchor, a
        // cubic, then a 40-degree arc starting 25 degrees into the corner's quadrant (295, 25,
        // 115), then a cubic onto the next edge.
        g2CornerPath.lineTo(anchorPoint0X, anchorPoint0Y);
        anchorPoint1X = width - g2AnchorVerticalMargin;
        anchorPoint1Y = 0 + g2AnchorMargin;
        g2CornerPath.cubicTo(anchorPoint0X + g2AnchorControlRadiusVertical, anchorPoint0Y,
                anchorPoint1X, anchorPoint1Y - g2AnchorControlRadius,
                anchorPoint1X, anchorPoint1Y);
        RectF rtRect = new RectF(width - radius * 2, 0, width, 0 + radius * 2);
        g2CornerPath.arcTo(rtRect, 295, 40);
        anchorPoint2X = width - g2AnchorMargin;
        anchorPoint2Y = 0 + g2AnchorVerticalMargin;
        anchorPoint3X = width;
        anchorPoint3Y = 0 + g2AnchorRadius;
        g2CornerPath.cubicTo(anchorPoint2X + g2AnchorControlRadius, anchorPoint2Y,
                anchorPoint3X, anchorPoint3Y - g2AnchorControlRadiusVertical,
                anchorPoint3X, anchorPoint3Y);

        // right bottom radius
        anchorPoint0X = width;
        anchorPoint0Y = height - g2AnchorRadius;
        g2CornerPath.lineTo(anchorPoint0X, anchorPoint0Y);
        anchorPoint1X = width - g2AnchorMargin;
        anchorPoint1Y = height - g2AnchorVerticalMargin;
        g2CornerPath.cubicTo(anchorPoint0X, anchorPoint0Y + g2AnchorControlRadiusVertical,
                anchorPoint1X + g2AnchorControlRadius, anchorPoint1Y,
                anchorPoint1X, anchorPoint1Y);
        RectF rbRect = new RectF(width - radius * 2, height - radius * 2, width, height);
        g2CornerPath.arcTo(rbRect, 25, 40);
        anchorPoint2X = width - g2AnchorVerticalMargin;
        anchorPoint2Y = height - g2AnchorMargin;
        anchorPoint3X = width - g2AnchorRadius;
        anchorPoint3Y = height;
        g2CornerPath.cubicTo(anchorPoint2X, anchorPoint2Y + g2AnchorControlRadius,
                anchorPoint3X + g2AnchorControlRadiusVertical, anchorPoint3Y,
                anchorPoint3X, anchorPoint3Y);

        // left bottom radius
        anchorPoint0X = 0 + g2AnchorRadius;
        anchorPoint0Y = height;
        g2CornerPath.lineTo(anchorPoint0X, anchorPoint0Y);
        anchorPoint1X = 0 + g2AnchorVerticalMargin;
        anchorPoint1Y = height - g2AnchorMargin;
        g2CornerPath.cubicTo(anchorPoint0X - g2AnchorControlRadiusVertical, anchorPoint0Y,
                anchorPoint1X, anchorPoint1Y + g2AnchorControlRadius,
                anchorPoint1X, anchorPoint1Y);

        RectF lbRect = new RectF(0, height - radius * 2, 0 + radius * 2, height);
        g2CornerPath.arcTo(lbRect, 115, 40);

        anchorPoint2X = 0 + g2AnchorMargin;
        anchorPoint2Y = height - g2AnchorVerticalMargin;
        anchorPoint3X = 0;
        anchorPoint3Y = height - g2AnchorRadius;
        g2CornerPath.cubicTo(anchorPoint2X - g2AnchorControlRadius, anchorPoint2Y,
                anchorPoint3X, anchorPoint3Y + g2AnchorControlRadiusVertical,
                anchorPoint3X, anchorPoint3Y);

        // This closes back to the starting anchor on the left edge.
        g2CornerPath.lineTo(0, 0 + g2AnchorRadius);
        g2CornerPath.close();
        applyG2Style(g2CornerPath, true);
        return g2CornerPath;
    }

    /**
     * 通过反射设置 Path 的 G2 样式，未开启 g2 样式控制时直接返回 false
     */
    public static boolean applyG2Style(Path path, boolean enable) {
        // Returns false without touching the path when the property is off. Otherwise it returns
        // true, even if the method is absent or invoking it throws.
        if (!g2StyleEnabled) {
            return false;
        }
        Class<?>[] paramType = new Class<?>[]{boolean.class};
        Object[] paramValue = new Object[]{enable};
        // The method is looked up again on every call, not cached.
        Method setG2StyleMethod = ReflectUtils.findMethod(path, "setG2Style", paramType);
        if (setG2StyleMethod != null) {
            try {
                if (!setG2StyleMethod.isAccessible()) {
                    setG2StyleMethod.setAccessible(true);
                }
                setG2StyleMethod.invoke(path, paramValue);
            } catch (Exception e) {
                // 忽略反射失败
            }
        }
        return true;
    }
}
