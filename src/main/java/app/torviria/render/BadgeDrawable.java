/*
 * Rectangle drawable with a colored stroke and optional label text, used as a view overlay to mark
 * which style a view uses while debugging. The constructor derives the label and color from a tag;
 * draw paints the label first and then the stroke.
 */
package app.torviria.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

/**
 * 调试模式显示描边和文字
 */
public class BadgeDrawable extends GradientDrawable {
    // debug 模式叠加的 log 文字信息
    public String text;
    // 文字颜色
    public int color;
    // debug 模式时文字绘制使用的画笔
    public Paint textPaint;

    public BadgeDrawable(String version) {
        super();
        // With an empty tag nothing is set up: no shape, no stroke, and textPaint stays null, so
        // draw paints no text.
        if (!TextUtils.isEmpty(version)) {
            // debug 模式标题
            text = DebugOverlayUtils.debugEnabled ? g2BadgeInfo(version) : "";
            color = textColor(version);
            // 文字画笔
            textPaint = new Paint();
            textPaint.setColor(color);
            textPaint.setTextSize(16.0f);
            setShape(GradientDrawable.RECTANGLE);
            // 描边
            setStroke(5, color);
        }

    }

    /**
     * 调试文字
     */
    private String g2BadgeInfo(String text) {
        // Collapses tags starting with G2 or GridView to those words and returns other tags
        // unchanged, e.g. G2Blur becomes G2.
        return (text == null || TextUtils.isEmpty(text)) ? text : (text.startsWith("G2") ? "G2" : (text.startsWith("GridView") ? "GridView" : text));
    }

    /**
     * 文字颜色
     */
    private int textColor(String text) {
        // Prefixes are tested in order: 6. is blue, G2 green, GridView yellow, and anything else
        // or an empty tag is red.
        return (text == null || TextUtils.isEmpty(text)) ? Color.RED : (text.startsWith("6.") ? Color.BLUE : (text.startsWith("G2") ? Color.GREEN : (text.startsWith("GridView") ? Color.YELLOW : Color.RED)));
    }

    @Override
    public void draw(Canvas canvas) {
        // 打印文字
        if (!TextUtils.isEmpty(text) && textPaint != null) {
            // The text baseline is at (20, 20) in canvas coordinates; super.draw runs afterwards,
            // so the stroke is painted over the text.
            canvas.drawText(text, 20, 20, textPaint);
        }
        super.draw(canvas);
    }
}
