package com.evmerel.widget.common;

import android.app.PictureInPictureParams;
import android.os.Bundle;

import app.widget.host.core.state.WidgetStateHelper;

/**
 * Carries out the launcher's picture-in-picture commands for the activity showing a widget.
 */
public final class WidgetCmdHandle {

    public static volatile WidgetCmdHandle instance;

    public static WidgetCmdHandle getInstance() {
        if (instance == null) {
            synchronized (WidgetCmdHandle.class) {
                if (instance == null) {
                    instance = new WidgetCmdHandle();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the UI thread. When allowed, the activity showing widgetId enters picture-in-picture
     * mode; either way its host view keeps whether it is in it. Nothing happens when no activity
     * shows the widget.
     */
    public void onAllowEnterPip(boolean allow, int widgetId, Bundle bundle) {
        VivoComponentActivity activity = WidgetStateHelper.findActivity(widgetId);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        boolean inPip = activity.isInPictureInPictureMode();
        if (allow && !inPip) {
            try {
                inPip = activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
            } catch (Exception e) {
                inPip = false;
            }
        }
        activity.setInPip(allow && inPip);
    }
}
