/*
 * Hosts one app widget full-screen in a no-title window, using the widget id, request code and
 * provider from the launching intent. onCreate checks those extras and registers the activity with
 * the shared ReportItem singleton. onStart then does one of two things. If the stored id is
 * already bound to the same provider, it shows the widget at once. Otherwise it allocates a new id
 * and shows the widget only after ReportItem.postWidgetUpdate reports success. Each lifecycle
 * step, and the show step, is forwarded to the remote EventProcessProxy. The public on* entry
 * points take commands, colour changes, input and activation from outside and move to the UI
 * thread before touching the host view, which stays null until showWidgetHost runs.
 */
package com.evmerel.widget.common;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.util.text.StringUtils;
import app.util.debug.ViewUtils;

import com.vivo.ese.widget.R;

import app.report.ReportItem;
import app.widget.host.core.AnimAppWidgetHostView;
import widgetsdk.core.host.manager.WidgetHost;
import widgetsdk.core.host.manager.event.EventProcessor;
import d.a.b.a.widget.ViewNightModeHelper;
import widgetsdk.core.remote.event.EventProcessProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public final class VivoComponentActivity extends Activity {

    public static final String TAG = "VivoComponentActivity";
    /**
     * Starts as the "widgetId" extra. onStart replaces it with a freshly allocated id when that id
     * is not bound to the requested provider, so later proxy calls and the show step use the new
     * id.
     */
    public int widgetId;
    public int requestCode;
    public ComponentName provider;
    /**
     * Null until showWidgetHost runs, possibly well after onStart on the deferred path. Every
     * handler that reaches the view checks for null and does nothing before then.
     */
    public AnimAppWidgetHostView widgetHostView;
    public FrameLayout rootLayout;
    /**
     * Delay in milliseconds before the deferred start runs when the launcher is already connected.
     */
    public int delayMs = 500;
    /**
     * Optional bundle from the "widget_id_map" extra. showWidgetHost adds "new_widget_id" to it
     * before passing it to the host view, so the view gets both ids in one bundle.
     */
    public Bundle widgetIdMap = null;
    public Rect locationArea;
    /**
     * The deferred start built in onStart. The handler queue or the weak stack entry refers to it,
     * and this field is what onDestroy uses to cancel it.
     */
    public Runnable pendingStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView. The flags are set on the window
        // attributes before the content exists, so the layout is full-screen and may extend past
        // the screen bounds. Not-touch-modal lets touches outside the window reach whatever is
        // behind it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        super.onCreate(savedInstanceState);
        // rootLayout is assigned before the extras are checked. The widget view is later added to
        // it, and onDestroy uses it to cancel callbacks.
        setContentView(R.layout.layout);
        rootLayout = findViewById(R.id.root_layout);
        ViewNightModeHelper.setNightMode(rootLayout, 0);
        ViewUtils.releaseVivoDrawables(this);
        ReportItem.getInstance().init(getApplication());

        try {
            Intent intent = getIntent();
            // finish() does not stop onCreate, so the explicit return keeps the rest from running.
            // onDestroy still runs afterwards with provider null, so it makes no proxy call.
            if (null == intent || intent.getExtras() == null) {
                finish();
                return;
            }

            Bundle bundle = intent.getExtras();
            // All three keys must be present, or the activity closes. Their presence is what makes
            // the 0 defaults in getIntExtra unreachable for a valid launch.
            if (!bundle.containsKey("widgetId") || !bundle.containsKey("requestCode")
                    || !bundle.containsKey("provider")) {
                finish();
                return;
            }

            if (getIntent() != null) {
                this.widgetId = getIntent().getIntExtra("widgetId", 0);
                this.requestCode = getIntent().getIntExtra("requestCode", 0);
                // A present key can still hold null. Every proxy forward below therefore also
                // checks provider before calling out.
                this.provider = getIntent().getParcelableExtra("provider");
                locationArea = getIntent().getParcelableExtra("locationArea");
                boolean hasWidgetIdMap = getIntent().hasExtra("widget_id_map");
                if (hasWidgetIdMap && intent.getExtras() != null) {
                    widgetIdMap = getIntent().getExtras().getBundle("widget_id_map");
                    widgetIdMap.getInt("old_widget_id");
                }
            }

        } catch (Exception e) {
            finish();
            return;
        }
        ReportItem reportItem = ReportItem.getInstance();
        // The shared EventProcessor is created lazily, with its manager pointing back at
        // ReportItem. bind is then called on every create, whether the processor is new or reused.
        if (reportItem.eventProcessor == null) {
            reportItem.eventProcessor = new EventProcessor();
            reportItem.eventProcessor.manager = reportItem;
        }
        reportItem.eventProcessor.bind(reportItem.context);
        StringUtils.appendSummary(reportItem, StringUtils.newBuilder("onActivityCreate protocolConnector connect "));
        // Registers this instance in the shared activities list. onDestroy removes it again after
        // the destroy notification.
        reportItem.activities.add(this);
        EventProcessor eventProcessor = reportItem.eventProcessor;
        // The forwarding pattern repeated in each callback: the proxy is called only when
        // processor, provider and proxy are all non-null. An exception from the remote call is
        // recorded with appendException, not rethrown, so a failing proxy cannot break the
        // lifecycle.
        if (eventProcessor != null && provider != null) {
            StringUtils.newBuilder("onActivityCreate IEventProcessProxy ").append(eventProcessor.proxy).append("; ").append(eventProcessor.connection).toString();
            EventProcessProxy proxy = eventProcessor.proxy;
            if (proxy != null) {
                try {
                    proxy.onActivityCreate(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    StringUtils.appendException(e, StringUtils.newBuilder("onActivityCreate error, "));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A start posted to the handler is removed from it. The stack in ReportItem holds only a
        // WeakReference to this runnable. Clearing the field drops the strong reference held here,
        // so a queued start for a destroyed activity can be collected instead of run.
        if (pendingStart != null) {
            ReportItem.getInstance().handler.removeCallbacks(pendingStart);
            rootLayout.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        ReportItem reportItem = ReportItem.getInstance();
        StringUtils.appendSummary(reportItem, StringUtils.newBuilder("onActivityDestroy protocolConnector connect "));
        EventProcessor eventProcessor = reportItem.eventProcessor;
        if (eventProcessor != null && provider != null) {
            StringUtils.newBuilder("onActivityDestroy IEventProcessProxy ").append(eventProcessor.proxy).append("; ").append(eventProcessor.connection).toString();
            EventProcessProxy proxy = eventProcessor.proxy;
            if (proxy != null) {
                try {
                    proxy.onActivityDestroy(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    StringUtils.appendException(e, StringUtils.newBuilder("onActivityDestroy error, "));
                }
            }
        }
        // Removal happens last, after the proxy has been told about the destroy.
        reportItem.activities.remove(this);
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ReportItem reportItem = ReportItem.getInstance();
        StringUtils.appendSummary(reportItem, StringUtils.newBuilder("onActivityNewIntent protocolConnector connect "));
        EventProcessor eventProcessor = reportItem.eventProcessor;
        if (eventProcessor != null && provider != null) {
            StringUtils.newBuilder("onActivityNewIntent IEventProcessProxy ").append(eventProcessor.proxy).append("; ").append(eventProcessor.connection).toString();
            EventProcessProxy proxy = eventProcessor.proxy;
            if (proxy != null) {
                try {
                    proxy.onActivityNewIntent(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    StringUtils.appendException(e, StringUtils.newBuilder("onActivityNewIntent error, "));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ReportItem reportItem = ReportItem.getInstance();
        StringUtils.appendSummary(reportItem, StringUtils.newBuilder("onActivityPause protocolConnector connect "));
        EventProcessor eventProcessor = reportItem.eventProcessor;
        if (eventProcessor != null && provider != null) {
            StringUtils.newBuilder("onActivityPause IEventProcessProxy ").append(eventProcessor.proxy).append("; ").append(eventProcessor.connection).toString();
            EventProcessProxy proxy = eventProcessor.proxy;
            if (proxy != null) {
                try {
                    proxy.onActivityPause(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    StringUtils.appendException(e, StringUtils.newBuilder("onActivityPause error, "));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ReportItem reportItem = ReportItem.getInstance();
        StringUtils.appendSummary(reportItem, StringUtils.newBuilder("onActivityResume protocolConnector connect "));
        EventProcessor eventProcessor = reportItem.eventProcessor;
        if (eventProcessor != null && provider != null) {
            StringUtils.newBuilder("onActivityResume IEventProcessProxy ").append(eventProcessor.proxy).append("; ").append(eventProcessor.connection).toString();
            EventProcessProxy proxy = eventProcessor.proxy;
            if (proxy != null) {
                try {
                    proxy.onActivityResume(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    StringUtils.appendException(e, StringUtils.newBuilder("onActivityCreate error, "));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        WidgetHost widgetHost = ReportItem.getInstance().widgetHost;
        AppWidgetManager appWidgetManager = ReportItem.getInstance().appWidgetManager;
        // Listening starts on every onStart, before any view is created, so the host receives
        // updates for the id about to be shown.
        widgetHost.startListening();
        // The view is built at most once per instance on the immediate path. A start after a stop
        // skips straight to the proxy notification.
        if (widgetHostView == null) {
            boolean isEqual = false;
            // isEqual is true only when the id is bound and its provider equals the requested one.
            // For example, intent id 7 bound to provider P with provider P requested shows at
            // once. If id 7 is unbound or bound elsewhere, or provider is null, a new id is
            // allocated.
            AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(widgetId);
            if (appWidgetProviderInfo != null) {
                isEqual = ((provider != null) && provider.equals(appWidgetProviderInfo.provider));
            }

            if (!isEqual) {
                widgetId = widgetHost.allocateAppWidgetId();
                // Inside this branch isEqual is always false. The copy exists only because the
                // anonymous runnables need a final local for their log text.
                final boolean wasEqual = isEqual;
                // With the launcher connected, the update is posted after delayMs, 500 ms. The view
                // is shown only if postWidgetUpdate reports success. The getters read widgetId
                // when the runnable runs, so they see the newly allocated id.
                if (ReportItem.getInstance().isLauncherConnected()) {
                    ReportItem.getInstance().handler.postDelayed(pendingStart = new Runnable() {
                        @Override
                        public void run() {
                            // postWidgetUpdate receives the request code, this activity's
                            // component, the new id and the provider. Its boolean alone decides
                            // whether the view is shown. The view is added through runOnUiThread,
                            // so it lands on the UI thread whichever thread runs this callback.
                            boolean post = ReportItem.getInstance().postWidgetUpdate(getRequestCode(VivoComponentActivity.this), getComponentName(), getWidgetId(VivoComponentActivity.this), getProvider(VivoComponentActivity.this));
                            StringUtils.newBuilder("onStart isEqual 1").append(wasEqual).append(";widgetId:").append(getWidgetId(VivoComponentActivity.this)).append(":post delay ").append(post).toString();
                            if (post) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWidgetHost(VivoComponentActivity.this);
                                    }
                                });
                            }
                        }
                    }, delayMs);
                } else {
                    pendingStart = new Runnable() {
                        @Override
                        public void run() {
                            boolean post = ReportItem.getInstance().postWidgetUpdate(getRequestCode(VivoComponentActivity.this), getComponentName(), getWidgetId(VivoComponentActivity.this), getProvider(VivoComponentActivity.this));
                            StringUtils.newBuilder("onStart isEqual 2").append(wasEqual).append(";widgetId:").append(getWidgetId(VivoComponentActivity.this)).append(":post delay ").append(post).toString();
                            if (post) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWidgetHost(VivoComponentActivity.this);
                                    }
                                });
                            }

                        }
                    };
                    // Until the launcher connects, the start is parked in a shared stack for whoever
                    // drains it later. Only the pendingStart field keeps it reachable.
                    ReportItem reportItem = ReportItem.getInstance();
                    if (reportItem.pendingRunnables == null) {
                        // The stack is created on first use and then shared by every activity that
                        // starts before the launcher connects. The newest start sits on top.
                        reportItem.pendingRunnables = new Stack<>();
                    }
                    reportItem.pendingRunnables.push(new WeakReference<>(pendingStart));
                }
            } else {
                // With a matching id, the view is added during onStart itself.
                // onActivityShowWidget therefore reaches the proxy before onActivityStart below.
                showWidgetHost();
            }
        }
        ReportItem reportItem = ReportItem.getInstance();
        StringUtils.appendSummary(reportItem, StringUtils.newBuilder("onActivityStart protocolConnector connect "));
        EventProcessor eventProcessor = reportItem.eventProcessor;
        if (eventProcessor != null && provider != null) {
            StringUtils.newBuilder("onActivityStart IEventProcessProxy ").append(eventProcessor.proxy).append("; ").append(eventProcessor.connection).toString();
            EventProcessProxy proxy = eventProcessor.proxy;
            if (proxy != null) {
                try {
                    proxy.onActivityStart(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    StringUtils.appendException(e, StringUtils.newBuilder("onActivityStart error, "));
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ReportItem reportItem = ReportItem.getInstance();
        StringUtils.appendSummary(reportItem, StringUtils.newBuilder("onActivityStop protocolConnector connect "));
        EventProcessor eventProcessor = reportItem.eventProcessor;
        if (eventProcessor != null && provider != null) {
            StringUtils.newBuilder("onActivityStop IEventProcessProxy ").append(eventProcessor.proxy).append("; ").append(eventProcessor.connection).toString();
            EventProcessProxy proxy = eventProcessor.proxy;
            if (proxy != null) {
                try {
                    proxy.onActivityStop(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    StringUtils.appendException(e, StringUtils.newBuilder("onActivityStop error, "));
                }
            }
        }
    }

    private void showWidgetHost() {
        WidgetHost widgetHost = ReportItem.getInstance().widgetHost;
        // The provider info is fetched again for the current widgetId, which may be the newly
        // allocated id rather than the one from the intent.
        AppWidgetProviderInfo appWidgetProviderInfo = ReportItem.getInstance().appWidgetManager.getAppWidgetInfo(widgetId);
        this.widgetHostView = (AnimAppWidgetHostView) widgetHost.createView(this.getApplication(), widgetId, appWidgetProviderInfo);
        if (widgetIdMap != null) {
            widgetIdMap.putInt("new_widget_id", widgetId);
            widgetHostView.setOldNewWidgetIdMap(widgetIdMap);
        }
        // Padding is cleared so the widget content fills the view edge to edge.
        widgetHostView.setAppWidget(widgetId, appWidgetProviderInfo);
        widgetHostView.setPadding(0, 0, 0, 0);
        // The widget fills the root layout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(widgetHostView, layoutParams);
        // The view is marked showing and made active with coordinates (0, -1), the same setActive
        // entry that onWidgetActive later drives with real coordinates.
        widgetHostView.showing = true;
        widgetHostView.setActive(true,0,-1);
        ReportItem reportItem = ReportItem.getInstance();
        StringUtils.appendSummary(reportItem, StringUtils.newBuilder("onActivityShowWidget protocolConnector connect "));
        EventProcessor eventProcessor = reportItem.eventProcessor;
        if (eventProcessor != null && provider != null) {
            StringUtils.newBuilder("onActivityShowWidget IEventProcessProxy ").append(eventProcessor.proxy).append("; ").append(eventProcessor.connection).toString();
            EventProcessProxy proxy = eventProcessor.proxy;
            if (proxy != null) {
                try {
                    proxy.onActivityShowWidget(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    StringUtils.appendException(e, StringUtils.newBuilder("onActivityShowWidget error, "));
                }
            }
        }
    }

    /**
     * Before the view exists, the flag is simply dropped, and nothing stores it for later.
     */
    public void setInPip(boolean inPip) {
        if (widgetHostView != null) {
            widgetHostView.inPip = inPip;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // This runs before onCreate, so the density chosen here applies to every resource the
        // activity inflates.
        Resources resources = base.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        StringUtils.newBuilder("attachBaseContext: currentDensityDp: ").append(configuration.densityDpi).append(" widthPixels: ").append(displayMetrics.widthPixels).append(" deviceDefault: ").append(DisplayMetrics.DENSITY_DEVICE_STABLE).toString();
        // Use the device's stable density instead of a user-changed display size
        if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            // Example: stable density 480, current 540, width 1080 px gives 480. The same mismatch
            // at width 1440 px gives DENSITY_XXXHIGH, 640. When current and stable densities
            // already match, base is passed on unchanged.
            if (displayMetrics.widthPixels == 1440) {
                configuration.densityDpi = DisplayMetrics.DENSITY_XXXHIGH;
            } else {
                configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }
            StringUtils.newBuilder("attachBaseContext: result: ").append(configuration.densityDpi).toString();
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Plain pass-through. onKeyEvent and onTouchEvent route remote input through these so it
        // travels the normal view dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sends state type 20 with the window mode and orientation. Any orientation other than
        // landscape reports the portrait string. Changes before the view exists are dropped.
        if (widgetHostView != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("multi_window", isInMultiWindowMode());
            bundle.putString("screen_orientation", newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE?"landscape":"portrait ");
            widgetHostView.dispatchStateChange(20, bundle);
        }

    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Same state-20 bundle as onConfigurationChanged, but the multi-window flag comes from the
        // callback argument, not from isInMultiWindowMode().
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (widgetHostView != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("multi_window", isInMultiWindowMode);
            bundle.putString("screen_orientation", newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE?"landscape":"portrait ");
            widgetHostView.dispatchStateChange(20, bundle);
        }

    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        StringUtils.newBuilder("onWindowFocusChanged hasWindowFocus ").append(this.hasWindowFocus()).toString();
    }

    /**
     * The static accessors let the anonymous runnables read fields at run time, not when the
     * runnable was built, which is how the deferred start sees the id allocated in onStart.
     */
    public static int getRequestCode(VivoComponentActivity activity) {
        return activity.requestCode;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public static ComponentName getProvider(VivoComponentActivity activity) {
        return activity.provider;
    }

    public ComponentName getProvider() {
        return provider;
    }

    public static int getWidgetId(VivoComponentActivity activity) {
        return activity.widgetId;
    }

    public static void showWidgetHost(VivoComponentActivity activity) {
        activity.showWidgetHost();
    }

    public static AnimAppWidgetHostView getWidgetHostView(VivoComponentActivity activity) {
        return activity.widgetHostView;
    }
    /**
     * Runs on the caller's thread, with no hop to the UI thread. It returns null until the host
     * view exists.
     */
    public List<String> onGetDeepShortcutData(int widgetId, ComponentName provider) {
        StringUtils.newBuilder("onGetDeepShortcutData ").append(widgetHostView).toString();
        if (widgetHostView != null) {
            return widgetHostView.getDeepShortcutData();
        }
        return null;
    }

    /**
     * Whatever the type, only the bundle's "frozen" flag is applied. Example: frozen true to false
     * redraws; false to false does nothing; false to true sets the flag without a redraw.
     */
    public void onCommand(int type, Bundle bundle) {
        StringUtils.newBuilder("onCommand ").append(widgetHostView).toString();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getWidgetHostView(VivoComponentActivity.this) != null && bundle != null) {
                    boolean frozen = bundle.getBoolean("frozen", false);
                    AnimAppWidgetHostView hostView = getWidgetHostView(VivoComponentActivity.this);
                    boolean update = frozen != hostView.frozen;
                    hostView.frozen = frozen;
                    if (!frozen && update) {
                        hostView.invalidate();
                    }

                }
            }
        });
    }
    public void onCommandWithId(final int type, final int id, final Bundle bundle) {
        switch (type) {
            // Type 31 behaves exactly like onCommand: it updates the frozen flag and redraws only
            // on unfreeze.
            case 31: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getWidgetHostView(VivoComponentActivity.this) != null && bundle != null) {
                            boolean frozen = bundle.getBoolean("frozen", false);
                            AnimAppWidgetHostView hostView = getWidgetHostView(VivoComponentActivity.this);
                            boolean update = frozen != hostView.frozen;
                            hostView.frozen = frozen;
                            if (!frozen && update) {
                                hostView.invalidate();
                            }

                        }
                    }
                });
            }
            break;
            case 32: {
                // Types 32 and 34 both reach onAllowEnterPip, with the "pip" and "expand_pip"
                // flags respectively, plus the id and the original bundle. A null bundle sends
                // nothing.
                if (bundle != null) {
                    final boolean pip = bundle.getBoolean("pip", false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WidgetCmdHandle.getInstance().onAllowEnterPip(pip, id, bundle);
                        }
                    });
                }
            }
            break;

            case 33:
                if (bundle != null) {

                    // A missing key reads as 0. The value is dispatched as the state type itself,
                    // with a null bundle. Before the host view exists it is dropped.
                    final int animStatus = bundle.getInt("keyLauncherAnimStatus");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnimAppWidgetHostView hostView = getWidgetHostView(VivoComponentActivity.this);
                            if (hostView != null) {
                                hostView.dispatchStateChange(animStatus, null);
                            }
                        }
                    });

                }
                break;
            case 34:
                if (bundle != null) {
                    final boolean expandPip = bundle.getBoolean("expand_pip", false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WidgetCmdHandle.getInstance().onAllowEnterPip(expandPip, id, bundle);
                        }
                    });
                }
                break;
            default:
                // Any other type goes straight to the host view on the caller's thread, with no
                // UI-thread hop, and is dropped while the view is null.
                if (widgetHostView != null) {
                    widgetHostView.dispatchStateChange(type, bundle);
                }
                break;

        }
    }
    /**
     * The type argument is not consulted. Every animated view receives state 30 with
     * "color_suggested".
     */
    public void onWidgetColorChanged(int type, final String colorSuggested, final Bundle bundle){
        StringUtils.newBuilder("onWidgetColorChanged ").append(widgetHostView).toString();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getWidgetHostView(VivoComponentActivity.this) != null) {
                    AnimAppWidgetHostView hostView = getWidgetHostView(VivoComponentActivity.this);
                    Bundle stateBundle = bundle;
                    StringUtils.newBuilder("onWidgetColorChange mAnimViews ").append(hostView.animViews.size()).toString();
                    ArrayList<IVivoWidgetBase> animViews = hostView.animViews;
                    if (animViews != null) {
                        for (IVivoWidgetBase base : animViews) {
                            // One bundle object is shared across all animated views. If the caller
                            // passed null, it is created on the first iteration and reused. With
                            // no animated views, no bundle is built.
                            if (stateBundle == null) {
                                stateBundle = new Bundle();
                            }
                            stateBundle.putString("color_suggested", colorSuggested);
                            base.onWidgetStateChange(30, stateBundle);
                        }
                    }
                }
            }
        });
    }
    public boolean onKeyEvent(ComponentName componentName, final int appWidgetId, final KeyEvent keyEvent){
        // The event is dispatched later on the UI thread, so the true returned below does not
        // reflect whether the activity consumed it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
             VivoComponentActivity.this.dispatchKeyEvent(keyEvent);
            }
        });
        return true;
    }
    public boolean onTouchEvent(ComponentName componentName,final int appWidgetId, final MotionEvent motionEvent){
        // Same asynchronous pattern as onKeyEvent: dispatch is queued and true is returned at
        // once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VivoComponentActivity.this.dispatchTouchEvent(motionEvent);
            }
        });
        return true;
    }

    public void onWidgetActive(final int appWidgetId, final  boolean active, final int x, final int y){
        StringUtils.newBuilder("onWidgetActive ").append(widgetHostView).toString();
        // Activation waits for the host view. Calls that arrive before showWidgetHost are lost
        // rather than replayed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getWidgetHostView(VivoComponentActivity.this) != null) {
                    getWidgetHostView(VivoComponentActivity.this).setActive(active, x, y);
                }
            }
        });
    }
}
