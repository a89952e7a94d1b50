/*
 * Stand-in for the launcher's host view of one widget (see BusWidgetLauncher). A launcher with
 * live blur gives its widgets view attributes: its blur values for its light or night look,
 * whether it blurs in the G2 style, its corner radius, and the widget's visual region on screen.
 */
package standin.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;

public class LauncherHostView extends AppWidgetHostView {
    /** The launcher's material blur values, laid out as BlurUtils.applyBlurParams reads them. */
    public static final String[] LIGHT_BLUR = "0,2,false,3,0.6,20.0,-1644826,0.2,10,-2500135,0.3,0,0,0,0,1,2".split(",");
    public static final String[] NIGHT_BLUR = "0,2,false,3,0.4,12.0,-8355712,0.6,11,-5855578,0.3,0,0,0,0,1,3".split(",");

    public LauncherHostView(Context context) {
        super(context);
    }

    /** Read by the widget through reflection. */
    public Bundle getViewAttribute() {
        boolean night = Settings.System.getInt(getContext().getContentResolver(), "vivo_nightmode_used", 0) == 1;
        Bundle attributes = new Bundle();
        attributes.putBoolean("launcher_blur_use_g2", true);
        attributes.putStringArray("widgetBlurValues", night ? NIGHT_BLUR : LIGHT_BLUR);
        attributes.putFloat("radius", 48f);
        Rect region = new Rect();
        getGlobalVisibleRect(region);
        attributes.putParcelable("visualRegion", region);
        return attributes;
    }
}
