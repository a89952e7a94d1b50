/*
 * Drives a home-screen widget whose content is pushed as bundles to a method on the widget's root
 * view, and reports usage events. Broadcasts arrive at onReceive, which handles three custom
 * actions and then hands the intent to the base class, which calls onUpdate, onDeleted, onEnabled
 * or onDisabled. Every content refresh goes through updateRemoteViews, which sends one RemoteViews
 * to all instances of this provider. PreferenceStore holds the shared state: a card flag used in
 * event attributes, and timestamp keys that are removed on deletion. When the last instance is
 * disabled, a delayed check may end the process.
 */
package com.vivo.ese.widget.view;

import app.widget.compat.PopupWidgetCompat;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.util.text.StringUtils;
import app.ui.util.PreferenceStore;

import com.vivo.analytics.VivoDataReport;
import com.vivo.ese.widget.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class CustomWidget extends AppWidgetProvider {

    public static final String TAG = "Provider";

    /**
     * Instance fields compared with the incoming action in onReceive, so senders must use exactly
     * these strings.
     */
    public final String ACTION_UPDATE_ALL = "com.vivo.wallet.nfc.bus.update.widget";
    public final String ACTION_UPDATE_SWING_CARD = "com.vivo.wallet.nfc.bus.update.widget.swing.card";

    /**
     * Sets the bare layout with no bundle applied, so this only binds the layout to the id. Being
     * static, it needs no provider instance.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "updateAppWidget---> widgetId = " + appWidgetId);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_widget);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        PopupWidgetCompat.CompatUtils.logWarn(TAG,
                StringUtils.newBuilder("onUpdate--->").append(Arrays.toString(appWidgetIds)).toString());
        // Each id first gets the plain layout. The bundle refresh below then targets all instances
        // of this provider at once, not just the ids passed in.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // Unlike the onReceive paths, this bundle carries no appWidgetId, and "model" is "2" here
        // against "1" in onUpdateAll.
        Bundle bundle = new Bundle();
        bundle.putString("model", "2");
        updateRemoteViews(context, bundle, "onInitiativeUpdate");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        super.onDeleted(context, appWidgetIds);
        PopupWidgetCompat.CompatUtils.logWarn(TAG,
                StringUtils.newBuilder("onDeleted--->").append(Arrays.toString(appWidgetIds)).toString());
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        if (preferenceStore != null) {
            for (int appWidgetId : appWidgetIds) {
                // Per-widget key is the prefix plus the id, so deleting widget 7 removes the key
                // ending in "_7"; other widgets' keys stay.
                String key = "key_sp_initiative_updata_card_last_update_time_" + appWidgetId;
                SharedPreferences.Editor editor = preferenceStore.editor;
                if (editor != null) {
                    editor.remove(key);
                    // apply is called once per id, and each removal is written asynchronously.
                    preferenceStore.editor.apply();
                }
            }
        }
    }

    /**
     * Runs when the first instance of this provider is placed; it only logs and queues a delayed
     * event.
     */
    @Override
    public void onEnabled(Context context) {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "onEnabled--->");
        HashMap<String, String> values = new HashMap<>();
        values.put("nfc_card_type", "1");
        PopupWidgetCompat.CompatUtils.reportDelayEvent("00107|033", values, 1);
    }

    @Override
    public void onDisabled(Context context) {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "onDisabled--->");
        if (context != null) {
            boolean hasCard = false;
            PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
            if (preferenceStore != null) {
                SharedPreferences preferences = preferenceStore.prefs;
                if (preferences != null) {
                    hasCard = preferences.getBoolean("key_have_card", false);
                }
                SharedPreferences.Editor editor = preferenceStore.editor;
                if (editor != null) {
                    // Removes the unsuffixed timestamp key, which is a different key from the
                    // per-widget ones cleared in onDeleted.
                    editor.remove("key_sp_initiative_updata_card_last_update_time");
                    preferenceStore.editor.apply();
                }
            }
            // The stored flag maps to the event status: true gives "2", and false or a missing
            // store gives "1".
            String cardStatus = hasCard ? "2" : "1";

            HashMap<String, String> values = new HashMap<>();
            values.put("nfc_card_type", "1");
            values.put("nfc_atomic_status", cardStatus);
            PopupWidgetCompat.CompatUtils.reportEvent("579|001|07|033", values, 1);
        }
        // Kill the process once no widget of this package is left
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean anyProviderAlive = false;
                if (context != null) {
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    List<AppWidgetProviderInfo> providerInfos =
                            manager.getInstalledProvidersForPackage(context.getPackageName(), null);
                    String message;
                    // A null or empty provider list leaves anyProviderAlive false, which leads to
                    // the kill below.
                    if (providerInfos != null && providerInfos.size() > 0) {
                        for (AppWidgetProviderInfo info : providerInfos) {
                            if (info == null) {
                                continue;
                            }
                            ComponentName provider = info.provider;
                            if (provider == null) {
                                continue;
                            }
                            // A provider counts as alive only if it has at least one bound id; the
                            // loop stops at the first such provider.
                            int[] providerWidgetIds = manager.getAppWidgetIds(provider);
                            if (providerWidgetIds != null && providerWidgetIds.length > 0) {
                                anyProviderAlive = true;
                                break;
                            }
                        }
                        message = "isAnyProviderALive... = " + anyProviderAlive;
                    } else {
                        message = "isAnyProviderALive... no appWidgetProviderInfo";
                    }
                    PopupWidgetCompat.CompatUtils.logInfo("Utils", message);
                }
                // A null context also leaves the flag false, so the process is killed without any
                // check.
                if (!anyProviderAlive) {
                    int myPid = android.os.Process.myPid();
                    PopupWidgetCompat.CompatUtils.logWarn("Utils",
                            "nfc widget kill process. caller = " + "safetyKillAppWidget");
                    // Any exception from killProcess is swallowed.
                    try {
                        android.os.Process.killProcess(myPid);
                    } catch (Exception e) {
                    }
                }
            }
        }, 2000L);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning here also skips super.onReceive, so a null intent triggers none of the
        // standard callbacks.
        if (intent == null) {
            PopupWidgetCompat.CompatUtils.logDebug(TAG, "onReceive intent is null!");
            return;
        }

        String action = intent.getAction();
        // Defaults to 0 when the extra is absent. The id only travels inside the bundle;
        // updateRemoteViews still updates every instance.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "OnReceive:Action: " + action + ", " + appWidgetId);

        if (ACTION_UPDATE_ALL.equals(action)) {
            String dataPoints = intent.getStringExtra("key_data_points");
            // A non-empty data-points extra only reports an event and leaves the views untouched.
            // An empty or missing one triggers the full refresh in the else branch.
            if (!TextUtils.isEmpty(dataPoints)) {
                PopupWidgetCompat.CompatUtils.logWarn(TAG, "data_points: " + dataPoints);
                if ("value_widget_click".equals(dataPoints)) {
                    boolean hasCard = false;
                    PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
                    if (preferenceStore != null) {
                        SharedPreferences preferences = preferenceStore.prefs;
                        if (preferences != null) {
                            hasCard = preferences.getBoolean("key_have_card", false);
                        }
                    }
                    // Same mapping as in onDisabled: true gives "2", otherwise "1".
                    String cardStatus = hasCard ? "2" : "1";

                    HashMap<String, String> values = new HashMap<>();
                    values.put("nfc_card_type", "1");
                    values.put("nfc_atomic_status", cardStatus);
                    PopupWidgetCompat.CompatUtils.reportEvent("579|001|01|033", values, 1);
                } else if ("value_widget_click_select_card".equals(dataPoints)) {
                    HashMap<String, String> values = new HashMap<>();
                    values.put("nfc_card_type", "1");
                    values.put("nfc_atomic_status", "1");
                    // Same event as a plain click, but the status is fixed at "1" instead of being
                    // read from preferences.
                    PopupWidgetCompat.CompatUtils.reportEvent("579|001|01|033", values, 1);
                } else if ("value_swing_card_exp".equals(dataPoints)) {
                    HashMap<String, String> values = new HashMap<>();
                    values.put("nfc_atomic_status", "3");
                    values.put("nfc_card_type", "1");
                    // Unrecognised data-points values fall through with only the log line above.
                    PopupWidgetCompat.CompatUtils.reportDelayEvent("579|001|02|033", values, 1);
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("model", "1");
                bundle.putInt("appWidgetId", appWidgetId);
                updateRemoteViews(context, bundle, "onUpdateAll");
            }
        } else if (ACTION_UPDATE_SWING_CARD.equals(action)) {
            // If the extra is missing, aid is null and is stored as null in the bundle. The swing
            // time is taken when the broadcast is received.
            String aid = intent.getStringExtra("instanceId");
            Bundle bundle = new Bundle();
            bundle.putString("key_swing_card_aid", aid);
            // The timestamp is taken here in milliseconds since the epoch, when the broadcast is
            // handled, not when it was sent.
            bundle.putLong("key_swing_time", System.currentTimeMillis());
            bundle.putInt("appWidgetId", appWidgetId);
            updateRemoteViews(context, bundle, "onUpdateSwingCard");
        } else if ("com.vivo.wallet.nfc.bus.control.data.upload".equals(action)) {
            // A missing extra reads as false, so the broadcast then disables upload.
            boolean isEnabled = intent.getBooleanExtra("key_enabled_data_upload", false);
            PopupWidgetCompat.CompatUtils.logWarn(TAG,
                    "isEnabled---------------------------------------->>>>>>>>>>> : " + isEnabled);
            try {
                VivoDataReport.getInstance();
                VivoDataReport.enableUpload(isEnabled);
            } catch (Exception e) {
                // Failures are only logged, and the broadcast still reaches super.onReceive.
                StringUtils.logException(e, StringUtils.newBuilder("enableUpload exception: "), TAG);
            }
        }
        // Lets the base class dispatch the standard widget actions to the callbacks above. The
        // custom actions also pass through here.
        super.onReceive(context, intent);
    }

    private void updateRemoteViews(Context context, Bundle bundle, String key) {
        // A null context or empty key makes the refresh a no-op.
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_widget);
        // RemoteViews.setBundle uses the key as the name of the method to call on the root view
        // with the bundle. The three keys used in this class must therefore match remotable
        // methods on that view.
        remoteViews.setBundle(R.id.ll_widget_view, key, bundle);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Targets only this provider class, so instances of other providers in the package are not
        // touched.
        ComponentName name = new ComponentName(context.getApplicationContext(), CustomWidget.class);

        PopupWidgetCompat.CompatUtils.logInfo(TAG, key + ", name: " + name);

        if (manager != null) {
            int[] appWidgetIdsTemp = manager.getAppWidgetIds(name);
            // A null id array skips the update. An empty array reaches updateAppWidget, which then
            // has no ids to update.
            if (appWidgetIdsTemp != null) {
                PopupWidgetCompat.CompatUtils.logWarn(TAG,
                        StringUtils.newBuilder("appWidgetIdsTemp length: ").append(appWidgetIdsTemp.length).toString());
                // Replaces the full RemoteViews on every listed instance, so all of them receive
                // the same bundle and method call.
                manager.updateAppWidget(appWidgetIdsTemp, remoteViews);
            }
        } else {
            PopupWidgetCompat.CompatUtils.logDebug(TAG, "manager is null!");
        }
    }
}
