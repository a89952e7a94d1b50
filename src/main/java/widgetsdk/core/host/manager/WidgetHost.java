package widgetsdk.core.host.manager;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import app.widget.host.core.AnimAppWidgetHostView;

/**
 * The app's own widget host: every view it creates is an AnimAppWidgetHostView, which tells the
 * hosted widget when it becomes active or inactive.
 */
public class WidgetHost extends AppWidgetHost {

    public WidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new AnimAppWidgetHostView(context, appWidgetId);
    }
}
