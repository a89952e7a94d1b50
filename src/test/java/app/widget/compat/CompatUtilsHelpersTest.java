package app.widget.compat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * CompatUtils' launch and reflection helpers: a boosted launch from a view outside any widget host
 * still starts the activity, and a static method is called with the arguments given.
 */
@RunWith(RobolectricTestRunner.class)
public class CompatUtilsHelpersTest {

    @Test
    public void boostedLaunchFromAnActivityViewStartsTheIntent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vivowallet://com.vivo.wallet/nfc"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int sdk = Build.VERSION.SDK_INT;
        // The boosted path runs on releases newer than VANILLA_ICE_CREAM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM + 1);
        try {
            CompatUtils.startActivityBoosted(application, intent, null, view);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(intent.getData(), shadowOf(application).getNextStartedActivity().getData());
    }

    @Test
    public void staticMethodGetsItsParameters() {
        assertEquals(42, CompatUtils.invokeStaticMethod("java.lang.Integer", "parseInt",
                new Class<?>[]{String.class}, new Object[]{"42"}));
    }
}
