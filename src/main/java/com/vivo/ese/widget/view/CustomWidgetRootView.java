/*
 * Hosts a home-screen widget that shows transit cards in a ViewPager with a row of page dots,
 * filled from wallet data. Remote calls and state changes funnel into handlerOnActive, which
 * starts a wallet fetch; the callbacks wired in setDataListener then load card info, cache it,
 * compare balances against the cached list and rebuild the pager, dots and background. A
 * main-looper UiHandler and the mIsDelayUpdate flag allow one fetch at a time, retrying deferred
 * requests every second. Theme icon colors, a night-mode setting, blur and a shared performance
 * detector are registered on attach and released on detach.
 */
package com.vivo.ese.widget.view;

import app.widget.compat.PopupWidgetCompat;
import app.util.debug.DebugLog;
import app.util.debug.ViewUtils;
import app.detect.view.DetectConstants;
import app.detect.view.DetectManager;
import app.detect.view.DetectParam;
import app.detect.view.FFPMCollector;
import app.detect.view.MemoryReceiverRegistrar;
import app.detect.view.MemoryReceiverUnregistrar;
import app.detect.view.RunTimeDetector;
import app.detect.view.SystemUtils;
import app.detect.view.ViewDrawDetector;
import app.detect.worker.HeavyThreadQuitter;
import app.detect.worker.HeavyWorkerThread;
import app.detect.worker.LightThreadQuitter;
import app.detect.worker.LightWorkerThread;
import app.detect.worker.WidgetThreadPool;
import app.torviria.render.CornerPathUtils;
import app.util.text.StringUtils;
import app.widget.blur.BlurHolder;
import app.widget.blur.BlurManager;
import app.widget.blur.BlurUtils;
import d.a.b.a.widget.ViewNightModeHelper;
import app.widget.buscard.BusCardPagerAdapter;
import app.widget.data.AddressViewDataHandler;
import app.widget.data.BusCardCacheErrorHandler;
import app.widget.data.BusCardCacheSuccessHandler;
import app.widget.data.BusCardInfoDataHandler;
import app.widget.data.BusCardInfoErrorHandler;
import app.widget.data.BusCardInfoSuccessHandler;
import app.widget.data.BusCardListSubscriber;
import app.widget.data.BusCardSaveTask;
import app.widget.data.BusWidgetViewDataHandler;
import app.widget.data.WalletPermissionErrorHandler;
import app.widget.data.WalletPermissionManager;
import app.widget.data.WalletPermissionQuery;
import app.widget.data.WalletPermissionResultHandler;
import app.widget.executor.BackgroundRunner;
import app.ui.util.DeviceTypeHelper;
import app.ui.util.PreferenceStore;
import app.ui.util.ThreadPoolUtil;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.evmerel.widget.common.IVivoWidgetBase;
import com.vivo.ese.widget.R;
import com.vivo.ese.widget.bean.ChangeBalanceBusCardInfo;
import com.vivo.ese.widget.bean.WidgetBusCardInfo;
import com.vivo.framework.themeicon.ThemeIconManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import vivo.app.themeicon.IIconColorChangeCallback;

@RemoteViews.RemoteView
public class CustomWidgetRootView extends LinearLayout implements IVivoWidgetBase {
  /**
   * Ends the busy window: UiHandler clears mIsDelayUpdate. The card fill sends it 1000 ms after
   * rebuilding the pager, and refreshWidget sends it at once.
   */
  public static final int MSG_DEL_DELAY_UPDATE = 101;
  /**
   * Retries a deferred update: while mIsDelayUpdate is still set the handler re-sends it 1000 ms
   * later, otherwise it forces a card refresh through handlerOnActive.
   */
  public static final int MSG_RUN_DELAY_UPDATE = 102;
  public static final String TAG = "NFC_WIDGET_CustomWidgetRootView";
  /**
   * Status codes from onWidgetStateChange that bracket a launcher animation; activations that
   * arrive between them are held back and replayed at the end code.
   */
  public static final int SCENE_ANIM_START = 40;
  public static final int SCENE_ANIM_END = 41;
  /**
   * Set by updateWidgetId. While it stays 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID,
   * handlerOnActive throttles with the shared key instead of a per-widget one.
   */
  public int mAppWidgetId = 0;
  /**
   * Guards init, which two constructors in the delegation chain both call; the second call returns
   * at once.
   */
  public boolean mIsInited = false;
  public PreferenceStore mSp;
  /**
   * mContextView is the context the view was built with and is used for resources, child views and
   * the night-mode observer; mContext is its application context, used for preferences, data
   * fetches and the memory broadcast.
   */
  public Context mContextView;
  public Context mContext;
  /**
   * Pager index of the selected page, counting the placeholder add-card page when one sits at
   * index 0. It is stored under key_card_position and picks which dot is drawn as selected.
   */
  public int mCurrentIndex = 0;
  public BusWidgetViewDataHandler mBusWidgetViewDataHandler;
  public AddressViewDataHandler mAddressViewDataHandler;
  public BusCardInfoDataHandler mBusCardInfoDataHandler;
  public WalletPermissionManager mVivoWalletPermissionHandler;
  public Handler mHandlerView;
  public CustomViewPager mViewPager;
  public BusCardPagerAdapter mPagerAdapter;
  /**
   * Child with id ll_widget_view, found in onFinishInflate; backgrounds are set on it rather than
   * on this view, so background changes requested before inflation finishes have no effect.
   */
  public CustomWidgetRootView mCustomWidgetRootView;
  public LinearLayout ll_container;
  /**
   * Theme main color for the dots; 0 means no themed color, and the dots then use the plain
   * drawables.
   */
  public int mIconMainColor = 0;
  /**
   * Busy flag: true from the moment handlerOnActive starts a wallet fetch until
   * MSG_DEL_DELAY_UPDATE is handled or the handler is removed. While it is set, update requests
   * are deferred instead of started.
   */
  public boolean mIsDelayUpdate = false;
  public String mLocality;
  public boolean mIsVivoNightMode = false;
  public ContentObserver mNightModeObserver;
  public BlurHolder mBlurCompatibleManager;
  public boolean mIsRegisterIconColorChangeListener = false;
  /**
   * Number of delayed address retries after an empty locality; getLocationData allows two. This
   * class only ever increments it.
   */
  public int mRequestLocationUpdatesCount;
  /**
   * isLauncherAnimShowing is true between SCENE_ANIM_START and SCENE_ANIM_END;
   * isShowAfterLauncherAnim records that an update arrived, or was pulled from the queue, during
   * that window and must run at the end.
   */
  public boolean isLauncherAnimShowing = false;
  public boolean isShowAfterLauncherAnim = false;
  /**
   * Receives theme icon color changes as an AIDL stub, so calls can arrive on a binder thread
   * rather than the main thread; all view work is therefore posted to this view's UI thread.
   */
  public IIconColorChangeCallback mIconColorListener =
      new IIconColorChangeCallback.Stub() {
        @Override
        public void onIconColorChanged(
            int mode, int backColor, int foreColor, int mainColor, boolean enabled, boolean changed) {
          PopupWidgetCompat.CompatUtils.logWarn(
              TAG,
              "onIconColorChanged mode: "
                  + mode
                  + ", backColor: "
                  + backColor
                  + ", foreColor: "
                  + foreColor
                  + ", mainColor: "
                  + mainColor);

          // post moves the background, dot color and page refresh onto the UI thread; any
          // exception there is logged and the remaining steps are skipped.
          post(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    setRootViewBackgroundColor(mode, backColor);
                    // Only modes 1 and 2 carry a themed color; any other mode drops mIconMainColor
                    // to 0 so the dots fall back to the drawables.
                    if (mode == 1 || mode == 2) {
                      mIconMainColor = ThemeIconManager.getInstance().getIconMainColor();
                    } else {
                      mIconMainColor = 0;
                    }
                    // Dots are rebuilt before the adapter is notified, so the selected dot already
                    // uses the new color when pages redraw.
                    switchChangePoint();
                    if (mPagerAdapter != null) {
                      mPagerAdapter.notifyDataSetChanged();
                    }
                  } catch (Exception e) {
                    StringUtils.logException(e, new StringBuilder(""), TAG);
                  }
                }
              });
        }
      };
  /**
   * Forces the next handlerOnActive to fetch wallet data, bypassing the two-minute throttle; it is
   * cleared when a fetch starts.
   */
  public boolean isNeedUpdateCardData;
  /**
   * Set by onUpdateSwingCard so that the next onWidgetStateChange call returns without acting,
   * since the swipe already ran updateSwingCard.
   */
  public boolean isForceUpdateSwingCard = false;
  /**
   * mIsOnFinishInflate makes the first cache fill after inflation run the balance comparison even
   * without a recent swipe; mIsOnFinished makes the first handlerOnActive after inflation fetch
   * without throttling.
   */
  public boolean mIsOnFinishInflate;
  public boolean mIsOnFinished;
  /**
   * Copy of the last list handed to the pager, placeholder included; switchChangePoint rebuilds
   * the dots from it when colors or night mode change, without a new fetch.
   */
  public List<WidgetBusCardInfo> mTempNewInfoList = new ArrayList<>();
  public List<WidgetBusCardInfo> mTempOldWidgetBusCardInfoList;

  /**
   * The one-, two- and three-argument constructors delegate down to the four-argument one, which
   * runs init; the three-argument one then calls init again, and the mIsInited check turns that
   * into a no-op.
   */
  public CustomWidgetRootView(Context context) {
    this(context, null);
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "CustomWidgetRootView(1)");
  }

  public CustomWidgetRootView(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "CustomWidgetRootView(2)");
  }

  public CustomWidgetRootView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    this(context, attributeSet, defStyleAttr, 0);
    init(context);
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "CustomWidgetRootView(3)");
  }

  public CustomWidgetRootView(
      Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
    super(context, attributeSet, defStyleAttr, defStyleRes);
    init(context);
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "CustomWidgetRootView(4)");
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onAttachedToWindow--->");
    if (mBlurCompatibleManager != null) {
      Context context = getContext();
      BlurManager blurManager =
          mBlurCompatibleManager.blurManager = new BlurManager(context, this);
      ThreadPoolUtil threadPoolUtil = ThreadPoolUtil.getInstance();
      Runnable runnable = blurManager::registerObservers;
      ThreadPoolExecutor executor = threadPoolUtil.executor;
      if (executor != null) {
        executor.execute(runnable);
      }
      mBlurCompatibleManager.blurManager.refreshBlur();
    }
    // Skipped when the flag from an earlier registration, such as the one in init, is still set.
    registerIconColorChangeListener();
    // Recreates the handler that removeUiHandler dropped on the previous detach.
    createUiHandler();
    registerContentObserver(mContextView);
    initDetectParam(mContextView);
  }

  @Override
  public void onDetachedFromWindow() {
    if (mBlurCompatibleManager != null) {
      BlurManager blurManager = mBlurCompatibleManager.blurManager;
      if (blurManager != null) {
        ThreadPoolUtil threadPoolUtil = ThreadPoolUtil.getInstance();
        Runnable runnable = () -> blurManager.unregisterObservers();
        ThreadPoolExecutor executor = threadPoolUtil.executor;
        if (executor != null) {
          executor.execute(runnable);
        }
        // Pending blur messages are dropped before the manager reference is cleared so none of
        // them runs against a detached view.
        blurManager.handler.removeCallbacksAndMessages(null);
        mBlurCompatibleManager.blurManager = null;
      }
    }
    super.onDetachedFromWindow();
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onDetachedFromWindow--->");
    // Removing the handler also clears the busy flag, so the next attach starts with updates
    // allowed.
    removeUiHandler();
    unregisterIconColorChangeListener();
    unregisterContentObserver(mContextView);
    DetectManager detectManager = DetectManager.InstanceHolder.instance;
    Context contextView = mContextView;
    if (detectManager.isDetectEnabled()) {
      String viewTag = SystemUtils.viewTag(this);
      DebugLog.debug("DetectManager", "removeDetector view_tag:" + viewTag + ",mDetectorSize:"
          + detectManager.reportedTags.size() + ",decorView:" + this);
      // Each attached view added its tag in initDetectParam; the shared state is torn down only
      // when the last tag is removed.
      detectManager.reportedTags.remove(viewTag);
      if (detectManager.reportedTags.isEmpty()) {
        DebugLog.debug("DetectManager", "destroyDetector sHasInitThreadPool:"
            + DetectManager.sHasInitThreadPool + ",mHasInitHeavy:" + detectManager.hasInitHeavy
            + ",mHasInitLight:" + detectManager.hasInitLight);
        detectManager.packageName = null;
        detectManager.appId = -1;
        FFPMCollector ffpmCollector = detectManager.ffpmCollector;
        if (ffpmCollector != null && ffpmCollector.enabled && ffpmCollector.memoryDetectEnabled) {
          LightWorkerThread.getInstance()
              .post(new MemoryReceiverUnregistrar(detectManager, contextView));
        } else {
          DebugLog.info("DetectManager", "unRegisterMemoryInfoReceiver memory-detect unsupported");
        }
        if (DetectManager.sHasInitThreadPool) {
          WidgetThreadPool.executor.shutdown();
          DetectManager.sHasInitThreadPool = false;
        }
        if (detectManager.hasInitHeavy) {
          // Gets or creates the singleton under the class lock, then posts a quit task to its
          // handler.
          if (HeavyWorkerThread.instance == null) {
            synchronized (HeavyWorkerThread.class) {
              if (HeavyWorkerThread.instance == null) {
                HeavyWorkerThread.instance = new HeavyWorkerThread();
              }
            }
          }
          HeavyWorkerThread heavyWorkerThread = HeavyWorkerThread.instance;
          heavyWorkerThread.handler.post(new HeavyThreadQuitter(heavyWorkerThread));
        }
        if (detectManager.hasInitLight) {
          LightWorkerThread lightWorkerThread = LightWorkerThread.getInstance();
          lightWorkerThread.handler.post(new LightThreadQuitter(lightWorkerThread));
        }
        // Resetting these flags lets the next initDetectParam treat the detector as uninitialised
        // and build it again.
        detectManager.hasInitHeavy = false;
        detectManager.hasInitLight = false;
        detectManager.hasInitDetector = false;
        detectManager.viewDrawListener = null;
        detectManager.runTimeDetector = null;
        detectManager.detectParam = null;
        detectManager.ffpmCollector = null;
        detectManager.allowViewDraw = false;
        detectManager.isLoading = false;
        detectManager.isSkip = false;
        detectManager.debugDetect = false;
      }
    }
  }

  /**
   * Initialises the process-wide DetectManager once, on the first attach while detection is
   * enabled, and records this view's tag on every attach so detach can count views. The memory
   * receiver is registered on the light worker only when the collector reports both its enabled
   * and memory-detect flags.
   */
  private void initDetectParam(Context context) {
    if (context == null) return;
    DetectParam detectParam = new DetectParam("com.vivo.ese.widget", -1, 10430, "1.4.3", 10079,
        "10079_10", "10079_20", "10079_30");
    DetectManager detectManager = DetectManager.InstanceHolder.instance;
    if (detectManager.isDetectEnabled()) {
      DebugLog.debug("DetectManager", "initDetector dtParam-" + detectParam.toString()
          + ",mHasInitDetector:" + detectManager.hasInitDetector + ",decorView:" + this);
      if (!detectManager.hasInitDetector) {
        detectManager.detectParam = detectParam;
        String packageName = detectManager.packageName = detectParam.packageName;
        detectManager.appId = detectParam.appId;
        // From here on every DebugLog tag carries the package name as a prefix.
        DebugLog.tagPrefix = packageName + "_";
        detectManager.ffpmCollector = new FFPMCollector(detectParam);
        detectManager.hasInitDetector = true;
        FFPMCollector ffpmCollector = detectManager.ffpmCollector;
        if (ffpmCollector != null && ffpmCollector.enabled && ffpmCollector.memoryDetectEnabled) {
          LightWorkerThread.getInstance().post(new MemoryReceiverRegistrar(detectManager, context));
        } else {
          DebugLog.info("DetectManager", "registerMemoryInfoReceiver memory-detect unsupported");
        }
      }
      // Added on every attach, even when another view already initialised the detector.
      detectManager.reportedTags.add(SystemUtils.viewTag(this));
    }
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onFinishInflate--->" + mIsOnFinishInflate);
    if (mContext == null) {
      PopupWidgetCompat.CompatUtils.logDebug(TAG, "mContext is null!");
      return;
    }
    mIsOnFinished = true;
    mIsOnFinishInflate = true;

    if (mViewPager == null) {
      mViewPager = findViewById(R.id.test_viewpager);
    }
    if (mCustomWidgetRootView == null) {
      mCustomWidgetRootView = findViewById(R.id.ll_widget_view);
      ViewNightModeHelper.setNightMode(mCustomWidgetRootView, 0);
    }
    if (mPagerAdapter == null) {
      // PagerAdapter创建
      mPagerAdapter = new BusCardPagerAdapter(mContextView);
    }
    if (ll_container == null) {
      ll_container = findViewById(R.id.ll_container);
    }
    // ViewPager keeps every listener added, so this must run only once per inflated view; it does
    // nothing when the pager or adapter is missing.
    addOnPageChangeListener();
  }

  /**
   * Reports a regular widget; the value is fixed.
   */
  public boolean isLightWidget() {
    return false;
  }

  @Override
  public String getWidgetDeepShortcutsData() {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "getWidgetDeepShortcutsData-->");

    return null;
  }

  @RemotableViewMethod
  public void onInitiativeUpdate(Bundle bundle) {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onInitiativeUpdate-->");
    if (bundle != null) {
      PopupWidgetCompat.CompatUtils.logInfo(
          TAG, "KEY : " + bundle.getString("onEnabled"));
    }
    if (mSp != null) {
      mSp.putBoolean("key_update_card", true);
    }
    if (!mIsDelayUpdate) {
      isNeedUpdateCardData = true;
      handlerOnActive();
    } else {
      PopupWidgetCompat.CompatUtils.logWarn(TAG, "delay update.");
      if (mHandlerView != null) {
        mHandlerView.sendEmptyMessageDelayed(MSG_RUN_DELAY_UPDATE, 1000);
      }
    }
  }

  @RemotableViewMethod
  public void onUpdateAll(Bundle bundle) {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onUpdateAll-->");
    if (bundle != null) {
      PopupWidgetCompat.CompatUtils.logInfo(
          TAG, "KEY : " + bundle.getString("model"));
    }
    if (mSp != null) {
      mSp.putBoolean("key_update_card", true);
    }
    isNeedUpdateCardData = true;
  }

  @RemotableViewMethod
  public void onUpdateSkin(String themeName) {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onUpdateSkin-->");
    if (mViewPager == null) {
      PopupWidgetCompat.CompatUtils.logDebug(TAG, "mViewPager is null!");
    } else {
      PopupWidgetCompat.CompatUtils.logWarn(TAG, "mViewPager 可以使用");
    }
  }

  @RemotableViewMethod
  public void onUpdateSwingCard(Bundle bundle) {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onUpdateSwingCard-->");
    String instanceId = "";
    long swingTime = 0;
    if (bundle != null) {
      instanceId = bundle.getString("key_swing_card_aid");
      PopupWidgetCompat.CompatUtils.logInfo(TAG, "instanceId: " + instanceId);
      swingTime = bundle.getLong("key_swing_time");
      PopupWidgetCompat.CompatUtils.logInfo(TAG, "swingTime: " + swingTime);
    }
    if (TextUtils.isEmpty(instanceId) || swingTime == 0) {
      return;
    }
    // Without a preference store the swipe is neither recorded nor forced, though updateSwingCard
    // still runs below under its normal throttle.
    if (mSp != null) {
      isNeedUpdateCardData = true;
      mSp.putBoolean("key_update_card", true);
      mSp.putString("key_swing_card_aid", instanceId);
      mSp.putLong("key_swing_time", swingTime);
    }
    // Makes the next onWidgetStateChange return without acting, whatever its code, so the refresh
    // is not started twice.
    isForceUpdateSwingCard = true;
    updateSwingCard();
  }

  @Override
  public void onWidgetColorChange(String themeColor, Bundle bundle) {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onWidgetColorChange-->");
  }

  @Override
  public void onWidgetStateChange(final int statusCode, final Bundle data) {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "onWidgetStateChange--> statusCode: " + statusCode
        + ", isForceUpdateSwingCard: " + isForceUpdateSwingCard);
    // The swallowed call clears the flag, so exactly one state change is skipped per swipe.
    if (isForceUpdateSwingCard) {
      isForceUpdateSwingCard = false;
      return;
    }
    switch (statusCode) {
      case 10: {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "ONACTIVE");
        if (isLauncherAnimShowing) {
          isShowAfterLauncherAnim = true;
          return;
        }
        updateSwingCard();
        break;
      }
      case 11: {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "ONINACTIVE");
        break;
      }
      case SCENE_ANIM_START: {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "SCENE_ANIM_START");
        isLauncherAnimShowing = true;
        // A queued retry is taken off for the animation and replayed at SCENE_ANIM_END.
        if (mHandlerView != null && mHandlerView.hasMessages(MSG_RUN_DELAY_UPDATE)) {
          mHandlerView.removeMessages(MSG_RUN_DELAY_UPDATE);
          isNeedUpdateCardData = true;
          isShowAfterLauncherAnim = true;
        }

        break;
      }
      case SCENE_ANIM_END: {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "SCENE_ANIM_END");
        isLauncherAnimShowing = false;
        // A deferred activation or a pulled retry runs once here; the flag is cleared first, so a
        // repeated end code does nothing.
        if (isShowAfterLauncherAnim) {
          PopupWidgetCompat.CompatUtils.logWarn(TAG, "updateSwingCard after anim");
          isShowAfterLauncherAnim = false;
          updateSwingCard();
        }
        break;
      }
      default: {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "unknown statusCode = " + statusCode);
      }
    }
  }

  /**
   * Same dispatch as onInitiativeUpdate but without forcing: when idle, handlerOnActive applies
   * its two-minute throttle; when busy, a retry is queued, and that retry forces the fetch when it
   * runs.
   */
  private void updateSwingCard() {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "updateSwingCard---> mIsDelayUpdate: " + mIsDelayUpdate);
    if (!mIsDelayUpdate) {
      handlerOnActive();
    } else {
      PopupWidgetCompat.CompatUtils.logWarn(TAG, "delay update.");
      if (mHandlerView != null) {
        mHandlerView.sendEmptyMessageDelayed(MSG_RUN_DELAY_UPDATE, 1000);
      }
    }
  }

  public void setRootViewBackgroundColor() {
    setRootViewBackgroundColor(-1, -1);
  }

  /**
   * Picks the root child's background: transparent while real-time blur is showing, the theme back
   * color in icon modes 1 and 2, otherwise a night or white color. Any other mode makes it re-read
   * mode and color from the theme manager, so the no-argument form (-1, -1) uses current theme
   * values. Nothing is set until onFinishInflate has found the child.
   */
  public void setRootViewBackgroundColor(int mode, int color) {
    if (mode != 1 && mode != 2) {
      mode = ThemeIconManager.getInstance().getIconColorMode();
      color = ThemeIconManager.getInstance().getIconBackColor();
    }
    if (mBlurCompatibleManager != null) {
      if (mCustomWidgetRootView != null && mContextView != null) {
        BlurManager blurManager = mBlurCompatibleManager.blurManager;
        boolean isBlurEnabled = false;
        if (blurManager != null) {
          isBlurEnabled = blurManager.showRealTimeBlur;
        }
        PopupWidgetCompat.CompatUtils.logError("BlurCompatibleManager", "setBackground: "
            + isBlurEnabled + ", " + mIsVivoNightMode + ", " + mode + ", " + color);
        // Blur wins over any theme or night color, so the blurred backdrop shows through the
        // transparent view.
        if (isBlurEnabled) {
          mCustomWidgetRootView.setBackgroundColor(
              ContextCompat.getColor(mContextView, android.R.color.transparent));
        } else if (mode != 1 && mode != 2) {
          try {
            mCustomWidgetRootView.setBackgroundColor(mIsVivoNightMode
                ? ContextCompat.getColor(mContextView, R.color.night_mode_373B3F)
                : ContextCompat.getColor(mContextView, R.color.normal_white_FFFFFF));
          } catch (Exception e) {
            PopupWidgetCompat.CompatUtils.logInfo("BlurCompatibleManager",
                "setBackground exception: " + e);
          }
        } else {
          try {
            mCustomWidgetRootView.setBackgroundColor(color);
          } catch (Exception e) {
            PopupWidgetCompat.CompatUtils.logInfo("BlurCompatibleManager",
                "setBackground mode exception: " + e);
          }
        }
      } else {
        PopupWidgetCompat.CompatUtils.logError("BlurCompatibleManager",
            "setBackground rootView is null or context is null");
      }
    }
  }

  /**
   * Runs once per instance, from the constructors. The data handlers must exist before
   * setDataListener wires callbacks into them. The pager and dot views are not found yet, so
   * getNightModeStatus only records the night flag here; its view updates take effect after
   * inflation.
   */
  private void init(Context context) {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "init--->" + mIsInited);
    if (mIsInited) {
      return;
    }
    mContextView = context;
    // A null application context is only logged here, but onFinishInflate then skips all view
    // binding.
    mContext = context.getApplicationContext();
    if (mContext == null) {
      PopupWidgetCompat.CompatUtils.logDebug(TAG, "getApplicationContext is null !!!!!");
    }
    if (mBlurCompatibleManager == null) {
      mBlurCompatibleManager = new BlurHolder();
    }
    createUiHandler();
    mIsInited = true;
    if (mSp == null) {
      mSp = PreferenceStore.getInstance(mContext);
    }
    if (mBusWidgetViewDataHandler == null) {
      mBusWidgetViewDataHandler = new BusWidgetViewDataHandler();
    }
    if (mBusCardInfoDataHandler == null) {
      mBusCardInfoDataHandler = new BusCardInfoDataHandler();
    }
    if (mVivoWalletPermissionHandler == null) {
      mVivoWalletPermissionHandler = new WalletPermissionManager();
    }
    setDataListener();
    registerIconColorChangeListener();
    getNightModeStatus(mContextView);
  }

  /**
   * Bound to the main looper so messages run on the UI thread whichever thread sends them; it is
   * created only when absent, so init and a first attach share one handler.
   */
  private void createUiHandler() {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "createUiHandler()--->");
    if (mHandlerView == null) {
      PopupWidgetCompat.CompatUtils.logWarn(TAG, "new createUiHandler");
      mHandlerView = new UiHandler(Looper.getMainLooper());
    }
  }

  private void removeUiHandler() {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "removeUiHandler()--->");
    if (mHandlerView != null) {
      PopupWidgetCompat.CompatUtils.logWarn(TAG, " start removeUiHandler");
      // Drops queued retries and busy-window messages so none fires after detach.
      mHandlerView.removeCallbacksAndMessages(null);
      mHandlerView = null;
      // The dropped messages include the MSG_DEL_DELAY_UPDATE that ends the busy window, and a
      // fill while detached cannot send one, so the busy flag is cleared here.
      mIsDelayUpdate = false;
    }
  }

  private void addOnPageChangeListener() {
    if (mViewPager != null && mPagerAdapter != null) {
      mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
          WidgetBusCardInfo bean = mPagerAdapter.getCard(position);
          if (bean != null) {
            PopupWidgetCompat.CompatUtils.logWarn(TAG, "WidgetBusCardInfo: " + bean.toString());
          }
          View changePointView = ll_container.getChildAt(mCurrentIndex);
          if (changePointView != null) {
            if (mIconMainColor == 0) {
              if (mIsVivoNightMode) {
                changePointView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot_night);
              } else {
                changePointView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot);
              }
            } else {
              // Unselected dots use the theme color passed through withAlpha with 0.5f; the
              // selected dot uses it unchanged.
              int dotColor = PopupWidgetCompat.CompatUtils.withAlpha(0.5f, mIconMainColor);
              GradientDrawable gradientDrawable = createChangePointGradientDrawable(dotColor);
              // If setting the generated drawable throws, the plain drawable for the current night
              // state is used instead.
              try {
                changePointView.setBackground(gradientDrawable);
              } catch (Exception e) {
                if (mIsVivoNightMode) {
                  changePointView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot_night);
                } else {
                  changePointView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot);
                }
              }
            }
          }
          changePointView = ll_container.getChildAt(position);
          if (changePointView != null) {
            if (mIconMainColor == 0) {
              PopupWidgetCompat.CompatUtils.logWarn(TAG, "mIconForeColor is 0");
              if (mIsVivoNightMode) {
                changePointView.setBackgroundResource(R.drawable.widget_bus_selecet_dot_night);
              } else {
                changePointView.setBackgroundResource(R.drawable.widget_bus_selecet_dot);
              }
            } else {
              GradientDrawable gradientDrawable =
                  createChangePointGradientDrawable(mIconMainColor);
              try {
                PopupWidgetCompat.CompatUtils.logWarn(TAG, "setIconMainColor: " + mIconMainColor);
                changePointView.setBackground(gradientDrawable);
              } catch (Exception e) {
                if (mIsVivoNightMode) {
                  changePointView.setBackgroundResource(R.drawable.widget_bus_selecet_dot_night);
                } else {
                  changePointView.setBackgroundResource(R.drawable.widget_bus_selecet_dot);
                }
              }
            }
          }
          // Updated only after both dots are redrawn, because the first step needs the previous
          // index.
          mCurrentIndex = position;
          if (mSp != null) {
            // Writes through the store's editor; when the editor is null the position is not
            // saved.
            SharedPreferences.Editor editor = mSp.editor;
            if (editor != null) {
              editor.putInt("key_card_position", position);
              mSp.editor.apply();
            }
          }
          // Each page change sends the process memory figures to the detector as a broadcast.
          getMemoryInfoInWidgetProcess();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
          PopupWidgetCompat.CompatUtils.logWarn(TAG, "onPageScrollStateChanged--->");
          PopupWidgetCompat.CompatUtils.logWarn(TAG, "state: " + state);
        }
      });
    } else {
      PopupWidgetCompat.CompatUtils.logDebug(TAG, "addOnPageChangeListener params error!");
    }
  }

  /**
   * Requests the address and, once a non-empty locality differs from the stored key_locality,
   * stores it and refetches wallet data so the add-card check can use the new city. An empty
   * locality triggers further requests 500 ms apart, two at most over the view's life because the
   * counter is a field.
   */
  private void getLocationData() {
    if (mAddressViewDataHandler == null) {
      mAddressViewDataHandler = new AddressViewDataHandler();
    }
    mAddressViewDataHandler.loadAddress(mContext);
    // The callback is replaced on each call, so only the latest one receives address results.
    mAddressViewDataHandler.addressCallback = new AddressViewDataHandler.AddressCallback() {
      @Override
      public void fetchAddressData(String locality) {
        mLocality = locality;
        if (TextUtils.isEmpty(locality)) {
          if (mRequestLocationUpdatesCount < 2) {
            mRequestLocationUpdatesCount++;
            PopupWidgetCompat.CompatUtils.logWarn(TAG,
                "mRequestLocationUpdatesCount : " + mRequestLocationUpdatesCount);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                mAddressViewDataHandler.loadAddress(mContext);
              }
            }, 500);
          } else {
            PopupWidgetCompat.CompatUtils.logWarn(TAG, "stop requestLocationUpdates");
          }
        } else {
          if (mSp == null) {
            PopupWidgetCompat.CompatUtils.logDebug(TAG, "mSp is null!");
            return;
          }
          String oldLocality = "";
          SharedPreferences prefs = mSp.prefs;
          if (prefs != null) {
            oldLocality = prefs.getString("key_locality", "");
          }
          // An empty stored locality also counts as a change, so the first locality received
          // always triggers a refetch.
          if (TextUtils.isEmpty(oldLocality) || !oldLocality.equals(mLocality)) {
            mSp.putString("key_locality", mLocality);
            mBusWidgetViewDataHandler.getWalletData(mContext);
          }
        }
      }
    };
  }

  /**
   * Adds one 12 by 12 px dot per entry, each 9 px after the previous, all unselected and disabled;
   * callers color the selected one afterwards. Example: three entries put dots at 0, 21 and 42 px.
   * A themed color is used only in icon modes 1 and 2 with a non-zero main color, read from the
   * theme manager rather than mIconMainColor.
   */
  private void getDefaultDotData(List<WidgetBusCardInfo> list, LinearLayout llContainer) {
    if (list == null || llContainer == null) {
      PopupWidgetCompat.CompatUtils.logDebug(TAG, "getDefaultDotData params error!");
      return;
    }
    int iconColorMode = ThemeIconManager.getInstance().getIconColorMode();
    int iconMainColor = ThemeIconManager.getInstance().getIconMainColor();
    for (int i = 0; i < list.size(); i++) {
      View mView = new View(mContextView);
      if (iconColorMode == 1 || iconColorMode == 2) {
        if (iconMainColor == 0) {
          if (mIsVivoNightMode) {
            mView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot_night);
          } else {
            mView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot);
          }
        } else {
          int dotColor = PopupWidgetCompat.CompatUtils.withAlpha(0.5f, iconMainColor);
          GradientDrawable gradientDrawable = createChangePointGradientDrawable(dotColor);
          try {
            PopupWidgetCompat.CompatUtils.logWarn(TAG, "setColor: " + iconMainColor);
            mView.setBackground(gradientDrawable);
          } catch (Exception e) {
            if (mIsVivoNightMode) {
              mView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot_night);
            } else {
              mView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot);
            }
          }
        }
      } else {
        if (mIsVivoNightMode) {
          mView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot_night);
        } else {
          mView.setBackgroundResource(R.drawable.widget_bus_unselecetd_dot);
        }
      }
      mView.setEnabled(false);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(12, 12);
      // 从第二个点开始设置间距
      if (i != 0) {
        params.leftMargin = 9;
      }
      llContainer.addView(mView, params);
    }
  }

  /**
   * An oval filled with the given color, used as a dot background.
   */
  private GradientDrawable createChangePointGradientDrawable(int changePointColor) {
    GradientDrawable bgDrawable = new GradientDrawable();
    bgDrawable.setShape(GradientDrawable.OVAL);
    bgDrawable.setColor(changePointColor);
    return bgDrawable;
  }

  // 设置监听数据
  private void setDataListener() {
    // Wires the chain that turns fetched wallet cards into pager content: card info is looked up
    // on the IO scheduler, getBusCardInfoListData receives the new list and starts the cache task,
    // and getCacheBusCardInfoListData receives the cached list and rebuilds the UI. Each wallet
    // delivery replaces the card-info listener.
    mBusWidgetViewDataHandler.walletDataCallback =
        new BusWidgetViewDataHandler.WidgetDataCallback() {
          @Override
          public void fetchVivoWalletData(List<WidgetBusCardInfo> walletCards) {
            PopupWidgetCompat.CompatUtils.logWarn(TAG, "fetchVivoWalletData--->");
            if (mBusCardInfoDataHandler != null) {
              // Both lists belong to this delivery and are shared by the two callbacks below: the
              // first fills the new list, the second fills the old one and compares the two.
              List<WidgetBusCardInfo> newWidgetBusCardInfoList = new ArrayList<>();
              List<WidgetBusCardInfo> oldWidgetBusCardInfoList = new ArrayList<>();
              // 通过IO线程返回最新getBusCardInfoList
              BusCardInfoDataHandler busCardInfoDataHandler = mBusCardInfoDataHandler;
              PopupWidgetCompat.CompatUtils.logWarn("BusCardInfoDataHandler", "getBusCardInfoList--->");
              // Work runs on the RxJava IO scheduler and results are observed on the Android main
              // thread.
              Observable.create(new BusCardListSubscriber(busCardInfoDataHandler, walletCards, mContext))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new BusCardInfoSuccessHandler(busCardInfoDataHandler),
                      new BusCardInfoErrorHandler(busCardInfoDataHandler));
              mBusCardInfoDataHandler.busCardInfoListener =
                  new BusCardInfoDataHandler.BusCardInfoListener() {
                    @Override
                    public void getBusCardInfoListData(List<WidgetBusCardInfo> list) {
                      // Starts a run-time detector unless a previous one is still unfinished; in
                      // that case the end block below finishes and measures the earlier detector
                      // instead.
                      DetectManager beginManager = DetectManager.InstanceHolder.instance;
                      if (!beginManager.supportsDetector(false)) {
                        DebugLog.info("DetectManager", "runTimeDetectorBegin unSupportDetector");
                      } else {
                        RunTimeDetector lastDetector = beginManager.runTimeDetector;
                        RunTimeDetector runTimeDetector;
                        if (lastDetector == null) {
                          runTimeDetector = new RunTimeDetector();
                          beginManager.runTimeDetector = runTimeDetector;
                          runTimeDetector.beginDetect("getBusCardInfoListData", 1);
                        } else if (!lastDetector.finished) {
                          DebugLog.debug("DetectManager", "runTimeDetectorBegin last detect <"
                              + beginManager.runTimeDetector.detectTag + ">not complete,skip");
                        } else {
                          runTimeDetector = new RunTimeDetector();
                          beginManager.runTimeDetector = runTimeDetector;
                          runTimeDetector.beginDetect("getBusCardInfoListData", 1);
                        }
                      }
                      //通过主线程返回getCacheBusCardInfoList结果
                      if (newWidgetBusCardInfoList != null) {
                        // The list object is refilled, not replaced, because the cache callback
                        // holds the same reference.
                        newWidgetBusCardInfoList.clear();
                        newWidgetBusCardInfoList.addAll(list);
                      }
                      BusCardInfoDataHandler cacheHandler = mBusCardInfoDataHandler;
                      PopupWidgetCompat.CompatUtils.logWarn(
                          "BusCardInfoDataHandler", "getCacheBusCardInfoList--->");
                      // The save runs on the IO scheduler, so the span measured by the detector
                      // ends right after this subscription and covers only the copy and the
                      // scheduling.
                      Observable.create(
                              new BusCardSaveTask(cacheHandler, mContext, newWidgetBusCardInfoList))
                          .subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread())
                          .subscribe(new BusCardCacheSuccessHandler(cacheHandler),
                              new BusCardCacheErrorHandler(cacheHandler));
                      DetectManager endManager = DetectManager.InstanceHolder.instance;
                      if (!endManager.supportsDetector(false)) {
                        DebugLog.info("DetectManager", "runTimeDetectorEnd unSupportDetector");
                      } else {
                        RunTimeDetector runTimeDetector = endManager.runTimeDetector;
                        if (runTimeDetector != null) {
                          boolean debugDetect = endManager.debugDetect;
                          DebugLog.debug("RunTimeDetector", "endDetect eventTag:"
                              + "getBusCardInfoListData" + ",mDetectTag:"
                              + runTimeDetector.detectTag);
                          runTimeDetector.finished = true;
                          if ("getBusCardInfoListData".equals(runTimeDetector.detectTag)) {
                            long runTimeMills =
                                System.currentTimeMillis() - runTimeDetector.startTime;
                            DebugLog.debug("RunTimeDetector", "reportDetectIfNeeded runTimeMills:"
                                + runTimeMills + ",debugDetect:" + debugDetect);
                            // Threshold by event type: 0 allows 60 ms, 2 allows 200 ms, any other
                            // 120 ms. Example: type 1 taking 130 ms is reported and 110 ms is not,
                            // unless debugDetect is set.
                            int level = runTimeDetector.eventType;
                            if (runTimeMills > (level == 0 ? 60 : level == 2 ? 200 : 120)
                                || debugDetect) {
                              String packageName = DetectManager.InstanceHolder.instance.packageName;
                              int detectorId = PopupWidgetCompat.CompatUtils.getBoostVersion();
                              DebugLog.debug("DetectReporter", "reportRunTimeDetect--->packageName:"
                                  + packageName + ",detectorId:" + detectorId);
                              PopupWidgetCompat.CompatUtils.postBoostRecord(
                                  packageName, detectorId, 60, 8333.333F);
                            }
                          }
                        }
                      }
                    }

                    @Override
                    public void getCacheBusCardInfoListData(List<WidgetBusCardInfo> cacheList) {
                      oldWidgetBusCardInfoList.clear();
                      if (cacheList != null) {
                        oldWidgetBusCardInfoList.addAll(cacheList);
                      }
                      boolean isShowAddCard = true;
                      WidgetBusCardInfo bean;

                      // isShowAddCard starts true and is recomputed per card only while still
                      // true, so it stays true only if every non-null card passes for the current
                      // city; null cards are skipped and an empty list keeps it true.
                      for (int i = 0; i < newWidgetBusCardInfoList.size(); i++) {
                        bean = new WidgetBusCardInfo();
                        if (isShowAddCard) {
                          bean = newWidgetBusCardInfoList.get(i);
                          if (bean != null) {
                            isShowAddCard = isShowAddCard(
                                getCityName(mLocality), bean.sptCities);
                          }
                        }
                      }
                      PopupWidgetCompat.CompatUtils.logWarn(
                          TAG, "isShowAddCard: " + isShowAddCard);
                      int savePosition = 0;
                      // The starting page is the one last selected by the user or chosen by the
                      // previous fill.
                      SharedPreferences prefs = mSp.prefs;
                      if (prefs != null) {
                        savePosition = prefs.getInt("key_card_position", 0);
                      }
                      PopupWidgetCompat.CompatUtils.logWarn(
                          TAG, "savePosition: " + savePosition);
                      // key_have_card records whether any real card exists, before any placeholder
                      // is inserted.
                      if (newWidgetBusCardInfoList.size() > 0) {
                        mSp.putBoolean("key_have_card", true);
                      } else {
                        mSp.putBoolean("key_have_card", false);
                      }
                      // 刷卡刷新动效
                      mCurrentIndex = savePosition;
                      long swingTime = 0;
                      SharedPreferences swingPrefs = mSp.prefs;
                      if (swingPrefs != null) {
                        swingTime = swingPrefs.getLong("key_swing_time", 0);
                      }
                      long nowTime = System.currentTimeMillis();
                      PopupWidgetCompat.CompatUtils.logWarn(TAG, "swingTime: " + swingTime
                          + ", nowTime: " + nowTime);
                      boolean isPlayAnimation = false;
                      long consumption = 0;
                      long oldBalance = 0;
                      long newBalance = 0;
                      String changeBalanceAid = "";
                      // The comparison runs only within 60,000 ms of the recorded swipe, or once
                      // after inflation. Example: a swipe at T and a fill at T+45,000 ms compares;
                      // at T+75,000 ms it does not, and no animation plays.
                      if (nowTime - swingTime <= 60 * 1000 || mIsOnFinishInflate) {
                        mIsOnFinishInflate = false;
                        //查询余额不同的列表
                        ChangeBalanceBusCardInfo changedCardInfo = new ChangeBalanceBusCardInfo();
                        if (oldWidgetBusCardInfoList != null && newWidgetBusCardInfoList != null) {
                          // Lists of different lengths mean cards were added or removed, so no
                          // balance change is sought.
                          if (oldWidgetBusCardInfoList.size() == newWidgetBusCardInfoList.size()) {
                            try {
                              for (int i = 0; i < newWidgetBusCardInfoList.size(); i++) {
                                WidgetBusCardInfo newBean = newWidgetBusCardInfoList.get(i);
                                // Placeholder entries (cardType -1) and cards equal to some cached
                                // entry are skipped; only cards that differ are matched by aid.
                                if (newBean == null || newBean.cardType.equals("-1")
                                    || oldWidgetBusCardInfoList.contains(newBean)) {
                                  continue;
                                }
                                PopupWidgetCompat.CompatUtils.logWarn("Utils", "newBean Balance: "
                                    + newBean.balace + " , newBean cardName:" + newBean.cardName
                                    + " , newBean aid:" + newBean.aid);
                                // The inner break stops at the first cached card that matches; the
                                // outer loop goes on, so when several balances dropped the last
                                // such card in the new list is kept. A balance that Long.parseLong
                                // rejects jumps to the catch and ends the search.
                                for (int j = 0; j < oldWidgetBusCardInfoList.size(); j++) {
                                  WidgetBusCardInfo oldBean = oldWidgetBusCardInfoList.get(j);
                                  if (oldBean == null || !oldBean.aid.equals(newBean.aid)) {
                                    continue;
                                  }
                                  PopupWidgetCompat.CompatUtils.logWarn(
                                      "Utils", "oldBean: " + oldBean.toString());
                                  long newBeanBalance = Long.parseLong(newBean.balace);
                                  long oldBeanBalance = Long.parseLong(oldBean.balace);
                                  PopupWidgetCompat.CompatUtils.logInfo("Utils", "newBean.balace: "
                                      + newBeanBalance + ", oldBean.balace: " + oldBeanBalance);
                                  // A card is compared with the cached entry of the same aid, in
                                  // whatever order the cache holds them, and counts as changed when
                                  // its balance went down. Consumption is old minus new: cached 1500
                                  // and new 1300 give 200.
                                  if (newBeanBalance < oldBeanBalance) {
                                    ChangeBalanceBusCardInfo nowBean = new ChangeBalanceBusCardInfo();
                                    nowBean.aid = newBean.aid;
                                    nowBean.consumption = oldBeanBalance - newBeanBalance;
                                    nowBean.cardCode = newBean.cardCode;
                                    nowBean.cardName = newBean.cardName;
                                    nowBean.shortCardName = newBean.shortCardName;
                                    nowBean.oldBalance = oldBeanBalance;
                                    nowBean.newBalance = newBeanBalance;
                                    PopupWidgetCompat.CompatUtils.logInfo(
                                        "Utils", "nowBean : " + nowBean.toString());
                                    changedCardInfo = nowBean;
                                    break;
                                  }
                                }
                              }
                            } catch (IndexOutOfBoundsException e) {
                              PopupWidgetCompat.CompatUtils.logDebug("Utils",
                                  "IndexOutOfBoundsException: " + e.getMessage());
                            } catch (Exception e) {
                              PopupWidgetCompat.CompatUtils.logDebug("Utils",
                                  "Exception: " + e.getMessage());
                            }
                          } else {
                            PopupWidgetCompat.CompatUtils.logDebug(
                                "Utils", "getBalanceDifferentList size not equal.");
                          }
                        } else {
                          PopupWidgetCompat.CompatUtils.logDebug(
                              "Utils", "getBalanceDifferentList params error!");
                        }
                        if (changedCardInfo.aid != null) {
                          PopupWidgetCompat.CompatUtils.logWarn(
                              TAG, "更新余额的卡片：" + changedCardInfo.toString());
                          try {
                            //播放刷卡动效
                            PopupWidgetCompat.CompatUtils.logWarn(
                                TAG, "old savePosition: " + savePosition);
                            // The adapter still holds the previous list here. When it reports a
                            // placeholder, savePosition is shifted: 3 becomes 2, and 0 becomes 1.
                            boolean isHaveLocationLayout = mPagerAdapter.hasPlaceholderCard();
                            if (isHaveLocationLayout) {
                              if (savePosition == 0) {
                                savePosition = 1;
                              } else {
                                savePosition = savePosition - 1;
                              }
                            }
                            PopupWidgetCompat.CompatUtils.logWarn(
                                TAG, "new savePosition: " + savePosition);
                            PopupWidgetCompat.CompatUtils.logWarn(
                                TAG, "newList.get(savePosition) ："
                                    + newWidgetBusCardInfoList.get(savePosition)
                                    + ", bean.aid： " + changedCardInfo.aid);
                            // When savePosition fits the new list, the changed card's list index
                            // becomes the page to show, plus one when the adapter reported a
                            // placeholder, and the animation values are taken from the change.
                            // Example: the changed card at list index 2 with a placeholder gives
                            // page 3.
                            if (newWidgetBusCardInfoList.size() > savePosition) {
                              for (int i = 0; i < newWidgetBusCardInfoList.size(); i++) {
                                if (newWidgetBusCardInfoList.get(i).aid.equals(
                                    changedCardInfo.aid)) {
                                  PopupWidgetCompat.CompatUtils.logWarn(TAG, "播放刷卡动效！！！！！");
                                  changeBalanceAid = changedCardInfo.aid;
                                  consumption = changedCardInfo.consumption;
                                  isPlayAnimation = true;
                                  newBalance = changedCardInfo.newBalance;
                                  oldBalance = changedCardInfo.oldBalance;
                                  if (isHaveLocationLayout) {
                                    mCurrentIndex = i + 1;
                                  } else {
                                    mCurrentIndex = i;
                                  }
                                  PopupWidgetCompat.CompatUtils.logWarn(
                                      TAG, "play animation mCurrentIndex ： " + mCurrentIndex);
                                  break;
                                }
                              }
                            }
                          } catch (IndexOutOfBoundsException e) {
                            PopupWidgetCompat.CompatUtils.logDebug(TAG,
                                "IndexOutOfBoundsException: " + e.getMessage());
                          } catch (Exception e) {
                            StringUtils.logException(e, new StringBuilder("Exception: "), TAG);
                          }
                        } else {
                          PopupWidgetCompat.CompatUtils.logError(TAG, "bean.aid is null!");
                        }
                      }
                      // A placeholder card of type -1 goes to the front when there are no cards or
                      // the add-card check passed. With no cards the page becomes 0, and it is
                      // also reset to 0 when the adapter had no placeholder before; otherwise the
                      // computed page is kept.
                      boolean isShowAddCardInPlace =
                          newWidgetBusCardInfoList.size() == 0 || isShowAddCard;
                      if (isShowAddCardInPlace) {
                        if (newWidgetBusCardInfoList.size() == 0) {
                          mCurrentIndex = 0;
                        }
                        bean = new WidgetBusCardInfo();
                        bean.cardType = "-1";
                        newWidgetBusCardInfoList.add(0, bean);
                        if (mPagerAdapter != null) {
                          boolean isHaveLocationLayout = mPagerAdapter.hasPlaceholderCard();
                          PopupWidgetCompat.CompatUtils.logWarn(
                              TAG, "isHaveLocationLayout: " + isHaveLocationLayout);
                          if (!isHaveLocationLayout) {
                            mCurrentIndex = 0;
                          }
                        } else {
                          mCurrentIndex = 0;
                        }
                      }
                      PopupWidgetCompat.CompatUtils.logWarn(
                          TAG, "mCurrentIndex: " + mCurrentIndex);
                      // 添加圆点
                      ll_container.removeAllViews();
                      // mTempNewInfoList lets later theme or night changes rebuild the dots
                      // without a fetch. Dots are drawn only for two or more pages, so a single
                      // card or a lone placeholder shows none.
                      if (mTempNewInfoList != null) {
                        mTempNewInfoList.clear();
                        mTempNewInfoList.addAll(newWidgetBusCardInfoList);
                      }
                      if (newWidgetBusCardInfoList.size() > 1) {
                        getDefaultDotData(newWidgetBusCardInfoList, ll_container);
                      }
                      // 设置适配器内容
                      PopupWidgetCompat.CompatUtils.logInfo("MyPagerAdapter", "clear--->");
                      // The old adapter list is emptied and replaced rather than reused, and the
                      // animation fields are set before setAdapter so the pages built for this
                      // fill see them.
                      List<WidgetBusCardInfo> adapterCards = mPagerAdapter.cardList;
                      if (adapterCards != null) {
                        adapterCards.clear();
                      }
                      PopupWidgetCompat.CompatUtils.logInfo("MyPagerAdapter",
                          "setPlayAnimation--->isPlayAnimation = " + isPlayAnimation
                              + ", changeBalanceAid = " + changeBalanceAid);
                      mPagerAdapter.isPlayAnimation = isPlayAnimation;
                      mPagerAdapter.changeBalanceAid = changeBalanceAid;
                      mPagerAdapter.consumption = consumption;
                      mPagerAdapter.newBalance = newBalance;
                      mPagerAdapter.oldBalance = oldBalance;
                      PopupWidgetCompat.CompatUtils.logInfo("MyPagerAdapter", "setData--->");
                      mPagerAdapter.cardList = newWidgetBusCardInfoList;
                      if (newWidgetBusCardInfoList == null) {
                        PopupWidgetCompat.CompatUtils.logWarn("MyPagerAdapter", "list == null!!!");
                        mPagerAdapter.cardList = new ArrayList<>();
                      }
                      mViewPager.setAdapter(mPagerAdapter);

                      // 设置预加载
                      int count = mPagerAdapter.getCount();
                      PopupWidgetCompat.CompatUtils.logWarn(TAG,
                          "setOffscreenPageLimit getCount: " + count);
                      // Keeping count pages offscreen keeps every page built, so switching pages
                      // never rebuilds one; ViewPager raises a value below 1 to 1.
                      mViewPager.setOffscreenPageLimit(count);
                      // When the adapter returns no card for the index, the first page is used,
                      // and it is the corrected index that gets saved.
                      if (mPagerAdapter.getCard(mCurrentIndex) == null) {
                        PopupWidgetCompat.CompatUtils.logWarn(TAG, "!!!revise data!!!");
                        mCurrentIndex = 0;
                      }
                      WidgetBusCardInfo widgetBusCardInfo =
                          mPagerAdapter.getCard(mCurrentIndex);
                      SharedPreferences.Editor editor = mSp.editor;
                      if (editor != null) {
                        editor.putInt("key_card_position", mCurrentIndex);
                        mSp.editor.apply();
                      }
                      mViewPager.setCurrentItem(mCurrentIndex);

                      // Only the selected dot is colored here; getDefaultDotData left every dot
                      // unselected.
                      if (widgetBusCardInfo != null) {
                        PopupWidgetCompat.CompatUtils.logWarn(
                            TAG, "WidgetBusCardInfo: " + widgetBusCardInfo.toString());
                        if (ll_container != null
                            && ll_container.getChildAt(mCurrentIndex) != null) {
                          if (mIconMainColor == 0) {
                            if (mIsVivoNightMode) {
                              ll_container.getChildAt(mCurrentIndex).setBackgroundResource(
                                  R.drawable.widget_bus_selecet_dot_night);
                            } else {
                              ll_container.getChildAt(mCurrentIndex).setBackgroundResource(
                                  R.drawable.widget_bus_selecet_dot);
                            }
                          } else {
                            GradientDrawable gradientDrawable =
                                createChangePointGradientDrawable(mIconMainColor);
                            try {
                              PopupWidgetCompat.CompatUtils.logWarn(
                                  TAG, "setIconMainColor: " + mIconMainColor);
                              ll_container.getChildAt(mCurrentIndex).setBackground(
                                  gradientDrawable);
                            } catch (Exception e) {
                              if (mIsVivoNightMode) {
                                ll_container.getChildAt(mCurrentIndex).setBackgroundResource(
                                    R.drawable.widget_bus_selecet_dot_night);
                              } else {
                                ll_container.getChildAt(mCurrentIndex).setBackgroundResource(
                                    R.drawable.widget_bus_selecet_dot);
                              }
                            }
                          }
                        }
                      }
                      // Re-reads the theme mode and color for the background now that the views
                      // hold new content.
                      setRootViewBackgroundColor();
                      // Ends the busy window one second after the pager is rebuilt; requests
                      // deferred until then run through MSG_RUN_DELAY_UPDATE.
                      if (mHandlerView != null) {
                        mHandlerView.sendEmptyMessageDelayed(MSG_DEL_DELAY_UPDATE, 1000);
                      }
                      traceViewUpdate("getCacheBusCardInfoListData");
                      getMemoryInfoInWidgetProcess();
                    }
                  };
            } else {
              // Without a card-info handler no fill will run, so the busy window is ended here
              // instead.
              if (mHandlerView != null) {
                mHandlerView.sendEmptyMessageDelayed(MSG_DEL_DELAY_UPDATE, 1000);
              }
            }
            // The permission query runs after every wallet delivery, in both branches, reading a
            // content URI on the IO scheduler and handling the result on the main thread.
            if (mVivoWalletPermissionHandler != null) {
              WalletPermissionManager permissionManager = mVivoWalletPermissionHandler;
              Context context = mContext;
              PopupWidgetCompat.CompatUtils.logWarn(
                  "VivoWalletPermissionHandler", "getVivoWalletPermission--->");
              Uri uri = Uri.parse("content://com.vivo.pay.nfc/nfcWidgetPermission");
              ContentResolver contentResolver = context.getContentResolver();
              Observable.create(new WalletPermissionQuery(permissionManager, contentResolver, uri))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new WalletPermissionResultHandler(permissionManager, context),
                      new WalletPermissionErrorHandler(permissionManager));
            }
          }
        };
  }

  /**
   * Returns true when at least one city in the comma-separated list is not a substring of the
   * local city, and false when either string is empty. Example: local A with list "A,B" gives true
   * because B is not contained; list "A" gives false.
   */
  private boolean isShowAddCard(String localCity, String sptCity) {
    PopupWidgetCompat.CompatUtils.logInfo(TAG, "isShowAddCard--->");
    if (TextUtils.isEmpty(localCity) || TextUtils.isEmpty(sptCity)) {
      PopupWidgetCompat.CompatUtils.logDebug(TAG,
          "isShowAddCard currentCity or sptCity is null!");
      return false;
    }
    boolean isShowAddCard = false;
    List<String> sptCityList = getSptCityList(sptCity);
    for (String str : sptCityList) {
      if (!localCity.contains(str)) {
        isShowAddCard = true;
        break;
      }
    }
    return isShowAddCard;
  }

  /**
   * Removes every 市 character from the name; null or empty input gives an empty string, which then
   * makes isShowAddCard return false.
   */
  private String getCityName(String city) {
    String cityName = "";
    if (TextUtils.isEmpty(city)) {
      return cityName;
    }
    cityName = city.replace("市", "");
    return cityName;
  }

  /**
   * Splits on commas and drops empty pieces: "A,,B" gives [A, B]; null or empty input gives an
   * empty list, so the caller's loop sets nothing.
   */
  private List<String> getSptCityList(String sptCity) {
    List<String> sptCityList = new ArrayList<>();
    if (sptCity == null) {
      return sptCityList;
    }
    if (!TextUtils.isEmpty(sptCity)) {
      String[] spt = sptCity.split(",");
      List<String> cityArray = Arrays.asList(spt);
      if (cityArray != null) {
        int size = cityArray.size();
        for (int i = 0; i < size; i++) {
          String city = cityArray.get(i);
          if (TextUtils.isEmpty(city)) {
            continue;
          }
          sptCityList.add(city);
        }
      }
    }
    return sptCityList;
  }

  @Override
  public Bundle getWidgetExtraData(final int appWidgetId, final Bundle bundle) {
    PopupWidgetCompat.CompatUtils.logInfo(TAG,
        "getWidgetExtraData i " + appWidgetId + " bundle " + bundle);
    Context context = mContextView;
    long startTime = SystemClock.currentThreadTimeMillis();
    Object appWidgetHostView = PopupWidgetCompat.CompatUtils.findAppWidgetHost(this);
    Bundle viewAttributes = (Bundle) PopupWidgetCompat.CompatUtils.invokeObjectMethod(
        appWidgetHostView, "getViewAttribute");
    Rect rect = new Rect();
    try {
      // The host view's visualRegion attribute is preferred; without it the view's global visible
      // rectangle is used.
      if (viewAttributes != null && viewAttributes.containsKey("visualRegion")) {
        rect = viewAttributes.getParcelable("visualRegion");
      } else {
        PopupWidgetCompat.CompatUtils.logInfo("WidgetUtils", "takeScreenShot  bundle no visualRegion");
        getGlobalVisibleRect(rect);
      }
    } catch (Exception e) {
      StringUtils.logConcatException("get visualRegion error = ", e, "WidgetUtils");
    }
    PopupWidgetCompat.CompatUtils.logInfo("WidgetUtils", "takeScreenShot  widgetRect = " + rect);
    Bitmap bitmap = null;
    try {
      Object windowManager = PopupWidgetCompat.CompatUtils.invokeStaticMethod(
          "android.view.WindowManagerGlobal", "getWindowManagerService",
          null, null);
      final int rotation;
      // On fold and pad devices only portrait orientation adjusts the rectangle and yields a
      // rotation; landscape keeps rotation 0.
      if (DeviceTypeHelper.isFoldAndPadScreen(context)) {
        int orientation = context.getResources().getConfiguration().orientation;
        PopupWidgetCompat.CompatUtils.logInfo("WidgetUtils",
            "screenShotByReflect  orientation =" + orientation);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          rotation = PopupWidgetCompat.CompatUtils.adjustScreenshotRect(context, rect, windowManager, 0);
        } else {
          rotation = 0;
        }
      } else {
        rotation = PopupWidgetCompat.CompatUtils.adjustScreenshotRect(context, rect, windowManager, 0);
      }
      // The capture arguments come from a builder created by reflection: crop to the widget
      // rectangle, set the secure-layer and protected flags to true, then build.
      Object mCaptureArgs = null;
      try {
        Class mClass = PopupWidgetCompat.CompatUtils.loadClass(
            "android.window.ScreenCapture$CaptureArgs$Builder");
        if (mClass != null) {
          Constructor<?> constructor = mClass.getDeclaredConstructor();
          constructor.setAccessible(true);
          mCaptureArgs = constructor.newInstance();
        }
      } catch (Exception e) {
        PopupWidgetCompat.CompatUtils.logDebug(
            "ReflectUtils", "createObject: error = " + e);
      }
      PopupWidgetCompat.CompatUtils.invokeDeclaredMethod(mCaptureArgs, "setSourceCrop",
          new Class<?>[]{Rect.class}, rect);
      PopupWidgetCompat.CompatUtils.invokeDeclaredMethod(
          mCaptureArgs, "setCaptureSecureLayers",
          new Class<?>[]{boolean.class}, true);
      PopupWidgetCompat.CompatUtils.invokeDeclaredMethod(mCaptureArgs, "setAllowProtected",
          new Class<?>[]{boolean.class}, true);
      mCaptureArgs = PopupWidgetCompat.CompatUtils.invokeDeclaredMethod(mCaptureArgs, "build",
          null, null);
      Object screenCaptureListenerSync = PopupWidgetCompat.CompatUtils.invokeStaticMethod(
          "android.window.ScreenCapture", "createSyncCaptureListener", null,
          null);
      if (PopupWidgetCompat.CompatUtils.cachedCaptureArgsClass == null) {
        PopupWidgetCompat.CompatUtils.cachedCaptureArgsClass = PopupWidgetCompat.CompatUtils.loadClass(
            "android.window.ScreenCapture$CaptureArgs");
      }
      if (PopupWidgetCompat.CompatUtils.cachedCaptureListenerClass == null) {
        PopupWidgetCompat.CompatUtils.cachedCaptureListenerClass = PopupWidgetCompat.CompatUtils.loadClass(
            "android.window.ScreenCapture$ScreenCaptureListener");
      }
      // Captures display 0 excluding the layers named in the array, with a synchronous listener
      // whose buffer is read right afterwards.
      PopupWidgetCompat.CompatUtils.invokeDeclaredMethod(windowManager,
          "captureDisplayExcludeLayers",
          new Class<?>[]{int.class, PopupWidgetCompat.CompatUtils.cachedCaptureArgsClass,
              PopupWidgetCompat.CompatUtils.cachedCaptureListenerClass, String[].class}, 0,
          mCaptureArgs,
          screenCaptureListenerSync, new String[]{"captureExcludeOnly",
              "com.android.launcher3/com.android.launcher3.Launcher",
              "com.android.launcher3/com.evmerel.launcher2.Launcher"});
      Object screenshotBuffer = PopupWidgetCompat.CompatUtils.invokeDeclaredMethod(
          screenCaptureListenerSync, "getBuffer", null,
          null);
      bitmap = (Bitmap) PopupWidgetCompat.CompatUtils.invokeDeclaredMethod(
          screenshotBuffer, "asBitmap", null, null);
      // Rotation 1 turns the bitmap 90 degrees; any other non-zero value turns it 270 degrees.
      if (rotation != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation == 1 ? 90 : 270);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      }
    } catch (Exception e) {
      StringUtils.logConcatException("screenShotByReflect error: ", e, "WidgetUtils");
    }
    PopupWidgetCompat.CompatUtils.logInfo("WidgetUtils",
        "screenShotByReflect bitmap is " + bitmap);
    Bitmap copiedBitmap = null;
    if (bitmap != null) {
      try {
        // A hardware bitmap cannot be drawn by a software Canvas, so it is copied to ARGB_8888;
        // other configs are copied as mutable. The source is recycled either way, and only the
        // copy is used from here.
        if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
          copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } else {
          copiedBitmap = bitmap.copy(bitmap.getConfig(), true);
        }
      } catch (Exception e) {
        PopupWidgetCompat.CompatUtils.logDebug("WidgetUtils",
            "takeScreenShot error:" + e.getMessage());
      } finally {
        if (!bitmap.isRecycled()) {
          bitmap.recycle();
        }
      }
    }
    PopupWidgetCompat.CompatUtils.logInfo("WidgetUtils",
        "shot time: " + (SystemClock.currentThreadTimeMillis() - startTime) + " ms");
    Bitmap resultBitmap = null;
    if (copiedBitmap != null) {
      try {
        int bitmapWidth = copiedBitmap.getWidth();
        int bitmapHeight = copiedBitmap.getHeight();
        // The rounded-corner path is drawn first, and SRC_IN then keeps copied pixels only where
        // the path was painted, leaving the corners transparent. The intermediate copy is recycled
        // afterwards.
        resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
            Bitmap.Config.ARGB_8888);
        //设置抗锯齿
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Path path = CornerPathUtils.createCornerPath(bitmapWidth, bitmapHeight,
            BlurUtils.cornerRadius);
        canvas.drawPath(path, paint);
        // 取两层绘制交集。显示上层,并将图片进行圆角处理
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(copiedBitmap, 0, 0, paint);
      } catch (Exception e) {
        PopupWidgetCompat.CompatUtils.logDebug(TAG,
            "getWidgetExtraData  getG2RoundConerPath error = " + e);
      } finally {
        if (!copiedBitmap.isRecycled()) {
          copiedBitmap.recycle();
        }
      }
    }
    PopupWidgetCompat.CompatUtils.logInfo(TAG,
        "getWidgetExtraData  bitmap = " + resultBitmap);
    if (resultBitmap != null) {
      bundle.putParcelable("widgetBitmap", resultBitmap);
      return bundle;
    }
    return null;
  }

  /**
   * Watches the night-mode system setting so getNightModeStatus reruns on change. The observer's
   * handler uses the main looper, so onChange updates views on the UI thread, while registration
   * runs on a background runner. One observer is held at a time; a second call while one exists
   * only logs.
   */
  private void registerContentObserver(Context context) {
    if (context == null) {
      PopupWidgetCompat.CompatUtils.logDebug(TAG,
          "registerContentObserver error: context is null.");
      return;
    }
    if (mNightModeObserver == null) {
      mNightModeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
          super.onChange(selfChange);
          PopupWidgetCompat.CompatUtils.logWarn(TAG, "Content has been changed.");
          getNightModeStatus(context);
        }
      };
      if (context.getContentResolver() != null) {
        BackgroundRunner.execute(new Runnable() {
          @Override
          public void run() {
            PopupWidgetCompat.CompatUtils.logWarn(TAG, "registerContentObserver currentThread: "
                + Thread.currentThread());
            // Rechecked because detach can clear the field before this background task runs.
            if (mNightModeObserver == null) {
              return;
            }
            context.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor(
                    "vivo_nightmode_used"), false, mNightModeObserver);
          }
        });
      }
    } else {
      PopupWidgetCompat.CompatUtils.logDebug(TAG,
          "registerContentObserver error: has get mNightModeObserver.");
    }
  }

  private void unregisterContentObserver(Context context) {
    if (context == null) {
      PopupWidgetCompat.CompatUtils.logDebug(TAG,
          "unregisterContentObserver error: context is null.");
      return;
    }
    // Clearing the field lets the next attach create and register a new observer.
    if (mNightModeObserver != null && context.getContentResolver() != null) {
      context.getContentResolver().unregisterContentObserver(mNightModeObserver);
      PopupWidgetCompat.CompatUtils.logWarn(TAG, "unregisterContentObserver");
      mNightModeObserver = null;
    }
  }

  /**
   * Reads the setting with default 0; only 1 means night mode. It then redraws dots, background
   * and pages with the new flag. Both callers pass the view's construction context, which must be
   * non-null.
   */
  private void getNightModeStatus(Context context) {
    int nightModeStatus = Settings.System.getInt(context.getContentResolver(),
        "vivo_nightmode_used", 0);
    if (nightModeStatus == 1) {
      PopupWidgetCompat.CompatUtils.logWarn(TAG, "当前为深色模式！vivo_nightmode_used");
      mIsVivoNightMode = true;
    } else {
      PopupWidgetCompat.CompatUtils.logWarn(TAG, "当前正常模式！vivo_nightmode_used");
      mIsVivoNightMode = false;
    }
    switchChangePoint();
    setRootViewBackgroundColor();
    if (mPagerAdapter != null) {
      mPagerAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Rebuilds the dots from the last list given to the pager and colors the selected one by the
   * same rules as the fill. Nothing happens before onFinishInflate binds the container, fewer than
   * two entries leave it empty, and an index the adapter has no card for is reset to 0.
   */
  private void switchChangePoint() {
    PopupWidgetCompat.CompatUtils.logWarn(
        TAG, "Setting data mIconMainColor: " + mIconMainColor);
    if (ll_container != null) {
      ll_container.removeAllViews();
      if (mTempNewInfoList != null && mTempNewInfoList.size() > 1) {
        getDefaultDotData(mTempNewInfoList, ll_container);
        if (mPagerAdapter != null) {
          WidgetBusCardInfo widgetBusCardInfo = mPagerAdapter.getCard(mCurrentIndex);
          if (widgetBusCardInfo == null) {
            PopupWidgetCompat.CompatUtils.logWarn(TAG, "!!!revise data!!!");
            mCurrentIndex = 0;
          } else {
            PopupWidgetCompat.CompatUtils.logWarn(
                TAG, "WidgetBusCardInfo: " + widgetBusCardInfo.toString());
          }
          if (ll_container.getChildAt(mCurrentIndex) != null) {
            if (mIconMainColor == 0) {
              if (mIsVivoNightMode) {
                ll_container.getChildAt(mCurrentIndex).setBackgroundResource(
                    R.drawable.widget_bus_selecet_dot_night);
              } else {
                ll_container.getChildAt(mCurrentIndex).setBackgroundResource(
                    R.drawable.widget_bus_selecet_dot);
              }
            } else {
              GradientDrawable gradientDrawable =
                  createChangePointGradientDrawable(mIconMainColor);
              try {
                PopupWidgetCompat.CompatUtils.logWarn(
                    TAG, "setIconMainColor: " + mIconMainColor);
                ll_container.getChildAt(mCurrentIndex).setBackground(gradientDrawable);
              } catch (Exception e) {
                if (mIsVivoNightMode) {
                  ll_container.getChildAt(mCurrentIndex).setBackgroundResource(
                      R.drawable.widget_bus_selecet_dot_night);
                } else {
                  ll_container.getChildAt(mCurrentIndex).setBackgroundResource(
                      R.drawable.widget_bus_selecet_dot);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * The flag is set before the background registration runs, so the calls from init and from each
   * attach register the listener once until unregister clears it. The try covers only the
   * scheduling, not the registration itself.
   */
  private void registerIconColorChangeListener() {
    PopupWidgetCompat.CompatUtils.logWarn(
        TAG, "registerIconColorChangeListener--->," +
            "mIsRegisterIconColorChangeListener: " + mIsRegisterIconColorChangeListener);
    if (mIsRegisterIconColorChangeListener) {
      return;
    }
    try {
      mIsRegisterIconColorChangeListener = true;
      BackgroundRunner.execute(new Runnable() {
        @Override
        public void run() {
          PopupWidgetCompat.CompatUtils.logWarn(TAG,"registerIconColorChangeListener currentThread: "
              + Thread.currentThread());
          ThemeIconManager.getInstance().registerIconColorChangeListener(mIconColorListener);
        }
      });
    } catch (Exception e) {
      StringUtils.logException(e, new StringBuilder("Exception: "), TAG);
    }
  }

  /**
   * Unregisters on the background runner and clears the flag at once, so the next attach registers
   * again.
   */
  private void unregisterIconColorChangeListener() {
    try {
      if (mIconColorListener != null) {
        BackgroundRunner.execute(new Runnable() {
          @Override
          public void run() {
            PopupWidgetCompat.CompatUtils.logWarn(TAG,"unregisterIconColorChangeListener currentThread: "
                + Thread.currentThread());
            ThemeIconManager.getInstance().unregisterIconColorChangeListener(mIconColorListener);
          }
        });
        mIsRegisterIconColorChangeListener = false;
      }
    } catch (Exception e) {
      StringUtils.logException(e, new StringBuilder("Exception: "), TAG);
    }
  }

  /**
   * Sends this process's memory figures (total, native, dalvik and other PSS) to the detector
   * through a package-scoped broadcast, only when the ROM version reaches the detector threshold.
   * The full Debug.MemoryInfo goes in key_memory_info, and the action is built from this widget's
   * package name.
   */
  private void getMemoryInfoInWidgetProcess() {
    final Context context = mContext;
    if (context != null) {
      boolean supportMemory = SystemUtils.getRomVersion() >= DetectConstants.romVersionThreshold;
      if (supportMemory) {
        Debug.MemoryInfo memoryInfo = ViewUtils.getMemoryInfo();
        if (memoryInfo != null && context != null) {
          int totalPss = memoryInfo.getTotalPss();
          int nativePss = memoryInfo.nativePss;
          int dalvikPss = memoryInfo.dalvikPss;
          int otherPss = memoryInfo.otherPss;
          String action = "com.vivo.widget.memory_action_" + "com.vivo.ese.widget";
          DebugLog.debug("DetectorHelper", "notifyMemoryToDetector widget-process"
              + " totalPss:" + totalPss
              + ",nativePss:" + nativePss
              + ",dalvikPss:" + dalvikPss
              + ",otherPss:" + otherPss
              + ",action:" + action);
          Intent intent = new Intent();
          intent.setAction(action);
          intent.setPackage("com.evmerel.launcher2");
          intent.putExtra("key_memory_info", memoryInfo);
          context.sendBroadcast(intent);
        }
      } else {
        DebugLog.info("DetectorHelper",
            "notifyMemoryToDetector unSupportDetector romVersion must >=14.1,romVersion:"
                + SystemUtils.romVersion);
      }
    }
  }

  /**
   * Decides whether to fetch wallet card data. A forced request or the first call after inflation
   * always fetches; otherwise a fetch happens only when the last one for this widget id is more
   * than 120,000 ms away. Example: last 1,000,000 ms and now 1,090,000 ms give 90,000, so nothing
   * is fetched. Each fetch sets the busy flag and clears key_update_card and the force flag.
   */
  private void handlerOnActive() {
    PopupWidgetCompat.CompatUtils.logWarn(TAG, "handlerOnActive--->");
    if (mSp == null) {
      PopupWidgetCompat.CompatUtils.logDebug(TAG, "mSp is null!");
      return;
    }
    PopupWidgetCompat.CompatUtils.logWarn(
        TAG, "isNeedUpdateCardData : " + isNeedUpdateCardData + " , mIsOnFinished: " + mIsOnFinished);
    boolean isGetVivoWalletData = true;
    if (isNeedUpdateCardData || mIsOnFinished) {
      mIsOnFinished = false;
      if (mBusWidgetViewDataHandler == null) {
        isGetVivoWalletData = false;
      } else {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "Update card data.");
        mIsDelayUpdate = true;
        mBusWidgetViewDataHandler.getWalletData(mContext);
        mSp.putBoolean("key_update_card", false);
        isNeedUpdateCardData = false;
      }
    } else {
      // 两分钟内不重复更新卡片数据
      long nowTime = System.currentTimeMillis();
      String timeKey;
      if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        timeKey = "key_sp_initiative_updata_card_last_update_time_" + mAppWidgetId;
      } else {
        timeKey = "key_sp_initiative_updata_card_last_update_time";
      }
      long lastTime = mSp.getLong(timeKey, 0);
      PopupWidgetCompat.CompatUtils.logInfo(
          TAG, "lastTime: " + lastTime + ", " + mAppWidgetId);
      // Math.abs also lets a stored time more than two minutes in the future allow a fetch.
      if (Math.abs(nowTime - lastTime) > 2 * 60 * 1000) {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "Update card data 2.");
        // The timestamp is written before the fetch starts, so a failed fetch still counts against
        // the throttle.
        mSp.putLong(timeKey, System.currentTimeMillis());
        if (mBusWidgetViewDataHandler == null) {
          isGetVivoWalletData = false;
        } else {
          mIsDelayUpdate = true;
          mBusWidgetViewDataHandler.getWalletData(mContext);
          mSp.putBoolean("key_update_card", false);
          isNeedUpdateCardData = false;
        }
      } else {
        PopupWidgetCompat.CompatUtils.logError(TAG, "Can not update card data");
        isGetVivoWalletData = false;
      }
    }
    PopupWidgetCompat.CompatUtils.logWarn(
        TAG, "isGetVivoWalletData: " + isGetVivoWalletData);
    traceViewUpdate("handlerOnActive");
    // When no fetch started, the address is refreshed instead, at most once per 10,800,000 ms
    // (three hours) or whenever no time is stored, 2 s later on the main thread; the timestamp is
    // written only when the delayed task runs.
    if (!isGetVivoWalletData) {
      long nowTime = System.currentTimeMillis();
      long lastTime = 0;
      if (mSp.prefs != null) {
        lastTime = mSp.prefs.getLong(
            "key_sp_get_location_last_update_time", 0);
      }
      if (lastTime == 0 || Math.abs(nowTime - lastTime) > 3 * 60 * 60 * 1000) {
        PopupWidgetCompat.CompatUtils.logWarn(TAG, "Update location data.");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mSp.putLong(
                "key_sp_get_location_last_update_time", System.currentTimeMillis());
            getLocationData();
          }
        }, 2 * 1000);
      } else {
        PopupWidgetCompat.CompatUtils.logError(TAG, "Can not update location data");
      }
    }
  }

  @Override
  public void updateWidgetId(int widgetId) {
    PopupWidgetCompat.CompatUtils.logWarn(
        TAG, "updateWidgetId-->" + widgetId + ", " + mAppWidgetId);
    mAppWidgetId = widgetId;
  }

  /**
   * Main-looper handler for the two messages above. MSG_RUN_DELAY_UPDATE polls the busy flag,
   * re-sending itself every 1000 ms while it is set and then forcing one fetch. Example: a request
   * at 0 s with the busy window ending at 2.5 s polls at 1 s and 2 s and runs at 3 s.
   */
  public class UiHandler extends Handler {

    public UiHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg == null) {
        return;
      }
      PopupWidgetCompat.CompatUtils.logWarn(TAG, "MSG : " + msg.what);
      switch (msg.what) {
        case MSG_DEL_DELAY_UPDATE: {
          mIsDelayUpdate = false;
          break;
        }
        case MSG_RUN_DELAY_UPDATE: {
          PopupWidgetCompat.CompatUtils.logWarn(TAG, "mIsDelayUpdate: " + mIsDelayUpdate);
          if (mIsDelayUpdate) {
            if (mHandlerView != null) {
              mHandlerView.sendEmptyMessageDelayed(MSG_RUN_DELAY_UPDATE, 1000);
            }
          } else {
            isNeedUpdateCardData = true;
            handlerOnActive();
          }
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Ends the busy window through the handler, so the flag is cleared on the main thread in message
   * order.
   */
  public void refreshWidget() {
    mHandlerView.sendEmptyMessage(MSG_DEL_DELAY_UPDATE);
  }

  /**
   * Starts a view-draw trace for this view, tagged with the caller's name, when detection is
   * enabled and allowed. One trace runs at a time: while the previous one has not completed the
   * new one is skipped, and the loading or skip states also skip it and log why.
   */
  private void traceViewUpdate(String detectTag) {
    if (TextUtils.isEmpty(detectTag)) return;
    DetectManager detectManager = DetectManager.InstanceHolder.instance;
    if (detectManager.isDetectEnabled()) {
      String message;
      if (!detectManager.supportsDetector(false)) {
        message = "viewDrawDetect unSupportDetector";
      } else {
        if (!detectManager.allowViewDraw) {
          DebugLog.warn("DetectManager", "viewDrawDetect illegal view-draw detectTag:" + detectTag);
          return;
        }
        DebugLog.debug("DetectManager",
            "viewDrawDetect detectTag:" + detectTag + ",needDetect:true,detectedView:" + this);
        if (!detectManager.isLoading && !detectManager.isSkip) {
          ViewDrawDetector lastDetector = detectManager.viewDrawListener;
          ViewDrawDetector viewDrawDetector;
          if (lastDetector == null) {
            viewDrawDetector = new ViewDrawDetector(detectTag, 1, 1);
          } else {
            if (!lastDetector.completed) {
              DebugLog.debug("DetectManager", "viewDrawDetect last detect <"
                  + detectManager.viewDrawListener.caller + ">not complete,skip");
              return;
            }
            viewDrawDetector = new ViewDrawDetector(detectTag, 1, 1);
          }
          detectManager.viewDrawListener = viewDrawDetector;
          viewDrawDetector.startTrace(this, null);
          return;
        }
        message = "viewDrawDetect skipped for loading:" + detectManager.isLoading + ",skip:"
            + detectManager.isSkip;
      }
      DebugLog.info("DetectManager", message);
    }
  }
}
