/*
 * Removes a ViewDrawDetector from the on-draw listeners of its view's current ViewTreeObserver.
 * ViewTreeObserver rejects removing an on-draw listener while it is dispatching onDraw, so this
 * removal has to run as a separate task outside that callback.
 */
package app.detect.view;

import android.view.ViewTreeObserver;

import app.util.debug.DebugLog;

/**
 * Task that removes the on-draw listener from the view's tree observer.
 */
public class ViewOnDrawCompleter implements Runnable {
    public final ViewDrawDetector listener;

    @Override
    public void run() {
        ViewTreeObserver observer = this.listener.view.getViewTreeObserver();
        StringBuilder sb = new StringBuilder();
        sb.append("markCompleted removeOnDrawListener---end---observer:");
        sb.append(observer);
        DebugLog.debug("ViewOnDrawExecutor", sb.toString());
        observer.removeOnDrawListener(this.listener);
    }

    public ViewOnDrawCompleter(ViewDrawDetector onDrawListener) {
        this.listener = onDrawListener;
    }
}
