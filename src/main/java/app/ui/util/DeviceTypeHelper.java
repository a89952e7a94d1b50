/*
 * Decides whether the device is a foldable whose screen is currently close to square. The device
 * type is read once by reflection, cached in the static deviceType, and set to "phone" when the
 * lookup fails or comes back empty. Only "foldable" goes on to measure the real display size
 * through the window manager.
 */
package app.ui.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.util.text.StringUtils;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import java.lang.reflect.Method;

public class DeviceTypeHelper {

    private static final String TAG = "DeviceTypeHelper";
    /**
     * Empty until the first lookup. Every path through the lookup stores a non-empty value, so the
     * reflection runs once per process.
     */
    public static String deviceType = "";

    public static boolean isFoldAndPadScreen(Context context) {
        if (TextUtils.isEmpty(deviceType)) {
            if (TextUtils.isEmpty(deviceType)) {
                // This local shadows the static field. The block writes its result through
                // setDeviceType, and the call after the block stores the field's own value again.
                String deviceType = "phone";
                try {
                    Class<?> ftDeviceClazz = Class.forName("android.util.FtDeviceInfo");
                    Method getDeviceTypeMethod = ftDeviceClazz.getDeclaredMethod("getDeviceType");
                    getDeviceTypeMethod.setAccessible(true);
                    String type = (String) getDeviceTypeMethod.invoke(null);
                    if (!TextUtils.isEmpty(type)) {
                        deviceType = type;
                    }
                    setDeviceType(deviceType);
                } catch (Exception e) {
                    StringUtils.logConcatException("getDeviceType Exception: ", e, TAG);
                    setDeviceType(deviceType);
                }
            }
            setDeviceType(deviceType);
        }

        if (!"foldable".equals(deviceType)) {
            return false;
        } else {
            // -1 marks a failure to read the size, and the check below turns that into false.
            int realWindowHeight = -1;
            if (context != null) {
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    ((WindowManager) context.getApplicationContext().getSystemService(
                            Context.WINDOW_SERVICE)).getDefaultDisplay()
                            .getRealMetrics(displayMetrics);
                    realWindowHeight = displayMetrics.heightPixels;
                } catch (Exception e) {
                    StringUtils.logConcatException("getRealWindowHeight Exception: ", e, TAG);
                }
            }
            float height = realWindowHeight;

            int realWindowWidth = -1;
            if (context != null) {
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    ((WindowManager) context.getApplicationContext().getSystemService(
                            Context.WINDOW_SERVICE)).getDefaultDisplay()
                            .getRealMetrics(displayMetrics);
                    realWindowWidth = displayMetrics.widthPixels;
                } catch (Exception e) {
                    StringUtils.logConcatException("getRealWindowWidth Exception: ", e, TAG);
                }
            }
            float width = realWindowWidth;

            // A missing context or a metrics failure leaves a size of -1, and the method returns
            // false.
            if (height < 1.0F || width < 1.0F) {
                CompatUtils.logError(TAG, "isDeviceFoldAndScreenAsPad failed to get device size");
                return false;
            }
            float widthHeight;
            // The long side is divided by the short side, so orientation does not matter:
            // 2200x1900 gives about 1.16 (true) and 2400x1080 gives about 2.22 (false).
            if (height > width) {
                widthHeight = height / width;
            } else {
                widthHeight = width / height;
            }

            // 展开后的屏幕接近方形时视为平板
            return widthHeight < 1.8F;
        }
    }

    private static void setDeviceType(String deviceType) {
        DeviceTypeHelper.deviceType = deviceType;
    }
}
