/*
 * Watches a view's draw passes and fires once after a set number of frames have been drawn.
 * startTrace stores the view and callback, then registers the draw listener at once if the view is
 * attached, or waits for onViewAttachedToWindow. Each onDraw wraps checkFrameDrawn in a trace
 * section. When the frame count reaches waitFrameCount, markCompleted lets the completion path run
 * only the first time: it posts a ViewOnDrawCompleter, calls drawCallback and may report a slow
 * draw.
 */
package app.detect.view;

import android.view.View;
import android.view.ViewTreeObserver;

import app.util.debug.DebugLog;
import app.util.debug.TraceUtils;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import java.util.function.Consumer;

public class ViewDrawDetector implements ViewTreeObserver.OnDrawListener, View.OnAttachStateChangeListener {
  public final String caller;

  public View view;

  public boolean completed = false;

  public int frameCount = 0;//已绘制帧数，达到waitFrameCount时重置为0
  public long startTimeMillis = 0;//开始监听绘制的时间
  public final int waitFrameCount;
  public boolean hasAttachObserver;
  public Consumer<ViewDrawDetector> drawCallback;

  public final int detectType;

  /**
   * Set by every onDraw before the frame check, so markCompleted sees it true on any threshold
   * reached through drawing.
   */
  public boolean drawn;

  @Override
  public void onDraw() {
    drawn = true;
    TraceUtils.traceBegin("ViewDrawDetector_draw_" + caller);
    checkFrameDrawn();
    try {
      // 8 = view trace tag
      TraceUtils.traceEndMethod.invoke(TraceUtils.traceClass, 8L);
    } catch (Exception e) {
      DebugLog.info("TraceUtils", "reflect traceEnd error:" + e);
    }
  }

  public ViewDrawDetector(String caller, int waitFrameCount, int detectType) {
    this.caller = caller;
    this.waitFrameCount = waitFrameCount;
    this.detectType = detectType;
  }

  private void checkFrameDrawn() {
    frameCount++;
    DebugLog.debug("ViewOnDrawExecutor", "checkFrameDrawn caller:" + caller + ",mFrameCount:" + frameCount);
    // With waitFrameCount 3, the third onDraw reaches this branch; a value of 0 or less makes the
    // first onDraw reach it.
    if (frameCount >= waitFrameCount) {
      if (markCompleted(false)) {
        if (view != null) {
          view.post(new ViewOnDrawCompleter(this));
          view.removeOnAttachStateChangeListener(this);
        }
        if (drawCallback != null) {
          drawCallback.accept(this);
        }
        reportDrawDetectIfNeeded();
      }
      // Reset even when completion was already reported, so later draws count afresh toward the
      // threshold.
      frameCount = 0;
    }
  }

  private void reportDrawDetectIfNeeded() {
    boolean debugDetect = DetectManager.InstanceHolder.instance.debugDetect;
    long drawTime = System.currentTimeMillis() - startTimeMillis;
    DebugLog.debug("ViewOnDrawExecutor", "reportDrawDetectIfNeeded drawMills:" + drawTime + ",debugDetect:" + debugDetect);
    // detectType 0 allows 60 ms, 2 allows 200 ms and any other value 150 ms; for example, type 2
    // with a 180 ms draw reports only when debugDetect is set.
    long timeBar = detectType == 0 ? 60 : detectType == 2 ? 200 : 150;
    if (drawTime > timeBar || debugDetect) {
      String packageName = DetectManager.InstanceHolder.instance.packageName;
      int detectorId = CompatUtils.getBoostVersion();
      DebugLog.debug("DetectReporter", "reportViewDrawDetect--->packageName:" + packageName + ",detectorId:" + detectorId);
      CompatUtils.postBoostRecord(packageName, detectorId, 70, 8333.333f);
    }
  }


  /**
   * Sets completed on every call, yet returns true only for the first call that is forced or
   * follows a draw.
   */
  private boolean markCompleted(boolean forceComplete) {
    DebugLog.debug("ViewOnDrawExecutor", "markCompleted mCompleted:" + completed + ",forceComplete:" + forceComplete);
    if ((forceComplete || drawn) && !completed) {
      completed = true;
      return true;
    }
    completed = true;
    return false;
  }

  public final void attachObserver(String from) {
    DebugLog.debug("ViewOnDrawExecutor", "attachObserver---start---caller:" + from + ",mCompleted:" + completed + ",mHasAttachObserver:" + hasAttachObserver);
    // Registering at most once keeps frames from being counted twice; view must already be set by
    // startTrace.
    if (!completed && !hasAttachObserver) {
      hasAttachObserver = true;
      // Timing starts at registration, so time spent waiting for attachment is left out of
      // drawTime.
      startTimeMillis = System.currentTimeMillis();
      final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
      viewTreeObserver.addOnDrawListener(this);
    }
  }

  public void startTrace(View view, Consumer<ViewDrawDetector> callback) {
    // Replaces any earlier drawCallback.
    this.drawCallback = callback;
    this.view = view;
    boolean attached = view.isAttachedToWindow();
    DebugLog.debug("ViewOnDrawExecutor", "attachTo start trace draw isAttached:" + attached + ",mWaitFrameCount:" + waitFrameCount);
    if (attached) {
      attachObserver("attachTo");
    } else {
      this.view.addOnAttachStateChangeListener(this);
    }
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    attachObserver("attachedToWindow");
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
  }
}
