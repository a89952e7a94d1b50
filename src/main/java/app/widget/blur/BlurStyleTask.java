/*
 * Rereads the blur-enabled secure setting on a pool thread and applies the result to its
 * BlurManager.
 */
package app.widget.blur;

import app.ui.util.ThreadPoolUtil;

public class BlurStyleTask extends ThreadPoolUtil.ResultTask {
    public final BlurManager blurManager;

    public BlurStyleTask(BlurManager blurManager) {
        this.blurManager = blurManager;
    }

    @Override
    public Object call() {
        return blurManager.getSecureInt("launcher_widget_support_blur", 0);
    }

    @Override
    public void onResult(Object obj) {
        Integer blurState = (Integer) obj;
        if (blurManager.rootView == null) return;

        // The feature check runs only for a nonzero setting; refreshBlur then redraws.
        blurManager.showRealTimeBlur = blurState.intValue() != 0 && blurManager.checkSupportSpace();
        blurManager.refreshBlur();
    }
}
