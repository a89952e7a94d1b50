/*
 * Drives ViewDrawDetector by hand: the view is attached to a Robolectric activity, the detector is
 * started on it, and onDraw is called directly in place of real frames while a list collects each
 * callback argument.
 */
package app.detect.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A draw detector traced on a view calls the caller's callback once the view has drawn its
 * wait-frame count.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewDrawCallbackTest {

    @Test
    public void callbackRunsOnceAfterTheWaitedFrames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        ViewDrawDetector detector = new ViewDrawDetector("test", 2, 1);
        List<ViewDrawDetector> calls = new ArrayList<>();

        detector.startTrace(view, calls::add);
        // One draw is not enough, so the list is still empty.
        detector.onDraw();
        assertEquals(0, calls.size());
        // Four draws in all produce exactly one call, so further frames do not repeat the
        // callback.
        detector.onDraw();
        detector.onDraw();
        detector.onDraw();

        assertEquals(1, calls.size());
        assertSame(detector, calls.get(0));
    }
}
