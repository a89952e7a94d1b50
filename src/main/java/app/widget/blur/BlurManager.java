/*
 * Drives the real-time blur background of a widget root view from system secure settings. The
 * constructor combines the blur-enabled setting with a platform feature check into
 * showRealTimeBlur. registerObservers then watches three settings: blur enabled, corner radius and
 * blur style. A blur-enabled change rereads the setting off the main thread through BlurStyleTask,
 * which updates showRealTimeBlur and calls refreshBlur; a style change calls refreshBlur directly;
 * a radius change only reapplies corners. refreshBlur picks a background color from the style
 * value and night mode, then applies or clears the blur.
 */
package app.widget.blur;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.FtFeature;

import app.ui.util.ThreadPoolUtil;
import app.util.text.StringUtils;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import androidx.core.content.ContextCompat;

import com.vivo.ese.widget.R;
import com.vivo.ese.widget.view.CustomWidgetRootView;

public class BlurManager {
    private static final String TAG = "BlurManager";

    public final Context context;
    public final CustomWidgetRootView rootView;

    /**
     * Declared before the observers, so it is already set when their initializers pass it in;
     * because it uses the main looper, every observer callback runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True only when the blur-enabled setting is nonzero and checkSupportSpace passes; while
     * false, refreshBlur clears the blur and the radius observer returns early.
     */
    public boolean showRealTimeBlur = false;
    public boolean blurStateObserverRegistered = false;
    public boolean radiusObserverRegistered = false;
    public boolean styleObserverRegistered = false;
    /**
     * Style value after the night-mode mapping in refreshBlur; -1 means the style setting is
     * absent and the blur is cleared.
     */
    public int blurColorMode;
    /**
     * Cached by getBlurStyleKey, so once set the key no longer follows where the root view is
     * attached.
     */
    public String styleKey;
    public boolean supportSpace = false;
    /**
     * -1 means the feature version has not been read yet; checkSupportSpace reads it only while it
     * is -1.
     */
    public int spaceSystemVersion = -1;

    public BlurManager(Context context, CustomWidgetRootView rootView) {
        this.rootView = rootView;
        this.context = context.getApplicationContext();

        int blurState = getSecureInt("launcher_widget_support_blur", 0);
        CompatUtils.logInfo(TAG, "initBlurState blurState = " + blurState);
        // A zero blur state short-circuits, so the feature check runs only when blur is enabled.
        this.showRealTimeBlur = blurState != 0 && checkSupportSpace();
    }

    public final ContentObserver realBlurStateObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            CompatUtils.logInfo(TAG, "mRealBlurStateObserver onChange");

            // The setting is reread on a pool thread through BlurStyleTask, and the handler is
            // passed with the task for delivering its result.
            ThreadPoolUtil.getInstance().execute(new BlurStyleTask(BlurManager.this), handler);
        }
    };

    public final ContentObserver blurStyleObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            CompatUtils.logInfo(TAG, "mBlurStyleObserver onChange");

            // The blur-enabled flag is not reread here; only the style setting's new value feeds
            // refreshBlur.
            refreshBlur();
        }
    };

    public final ContentObserver radiusObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            CompatUtils.logInfo(TAG, "mRadiusObserver onChange");

            // Corners are adjusted only while real-time blur is shown; exceptions are logged so
            // none escapes the callback.
            if (!showRealTimeBlur || rootView == null) return;

            final CustomWidgetRootView finalRoot = rootView;
            try {
                BlurUtils.applyCornerRadius(context, finalRoot, finalRoot.isLightWidget());
            } catch (Exception e) {
                StringUtils.logConcatException("handleRadiusChange error = ", e, TAG);
            }
        }
    };

    /**
     * Both the root view and its enclosing AppWidgetHostView must exist, otherwise nothing
     * changes. The style setting (default -1) is mapped to its light or night variant by the
     * system night-mode flag: a 2 read in night mode becomes 4, and a 3 read in day mode becomes
     * 1.
     */
    public void refreshBlur() {
        CustomWidgetRootView finalRoot = rootView;
        if (finalRoot == null) {
            CompatUtils.logError(TAG, "dealRealTimeBlurring mRootView is null");
            return;
        }
        final AppWidgetHostView hostView = CompatUtils.findAppWidgetHost(finalRoot);
        if (hostView == null) {
            CompatUtils.logError(TAG, "dealRealTimeBlurring widgetHostView is null");
            return;
        }

        int styleValue = blurColorMode = getSecureInt(getBlurStyleKey(), -1);
        Context rootContext = finalRoot.getContext();
        boolean isNightMode = false;
        if (rootContext != null) {
            int nightMode = Settings.System.getInt(rootContext.getContentResolver(), "vivo_nightmode_used", 0);
            CompatUtils.logVerbose("NightModeManager",
                    "\u5f53\u524d\u4e3a\u6df1\u8272\u6a21\u5f0f\uff01night mode: " + nightMode);
            if (nightMode == 1) {
                isNightMode = true;
            }
        }
        // Switch between the light (1, 2) and night (3, 4) variants of the blur style
        if (isNightMode) {
            if (blurColorMode == 1) {
                blurColorMode = 3;
            } else if (blurColorMode == 2) {
                blurColorMode = 4;
            }
        } else {
            if (blurColorMode == 3) {
                blurColorMode = 1;
            } else if (blurColorMode == 4) {
                blurColorMode = 2;
            }
        }

        CompatUtils.logInfo(TAG, StringUtils.newBuilder("dealRealTimeBlurring mIsShowRealTimeBlur = ")
                .append(showRealTimeBlur).append(" ")
                .append(blurColorMode).append(",").append(styleValue).toString());

        // With blur off or no style setting, any blur is removed and the root view restores its
        // own background color.
        if (!showRealTimeBlur || blurColorMode == -1) {
            app.torviria.render.BlurUtils.clearBlur(finalRoot);
            finalRoot.setRootViewBackgroundColor();
            return;
        }

        // The background drawable is dropped first. Mode 1 and mode 2 then pick the two light
        // material colors, mode 3 the night one, and mode 4 or any other value picks transparent.
        finalRoot.setBackground(null);
        try {
            finalRoot.setBackgroundColor(blurColorMode == 1 ? ContextCompat.getColor(finalRoot.getContext(), R.color.nfc_blur_light_material_1) :
                    blurColorMode == 2 ? ContextCompat.getColor(finalRoot.getContext(), R.color.nfc_blur_light_material_2) :
                            blurColorMode == 3 ? ContextCompat.getColor(finalRoot.getContext(), R.color.nfc_blur_night_material_1)
                                    : ContextCompat.getColor(context, android.R.color.transparent));
            BlurUtils.applyWidgetBlur(context, hostView, finalRoot, finalRoot.isLightWidget());
        } catch (Exception e) {
            CompatUtils.logInfo(TAG, "dealRealTimeBlurring exception: " + e);
        }
    }

    /**
     * Returns true when the space system feature is present at version 3 or higher, and a true
     * answer is cached by the first line. The version attribute defaults to "1", so a device
     * without it fails. After an exception supportSpace is false, so the check runs again on the
     * next call. For example, version "4" with the feature present returns true, and later calls
     * return at once.
     */
    public final boolean checkSupportSpace() {
        if (supportSpace && spaceSystemVersion >= 3) return true;

        try {
            supportSpace = FtFeature.isFeatureSupport("vivo.software.spacesystem");
            if (spaceSystemVersion == -1) {
                spaceSystemVersion = Integer.parseInt(FtFeature.getFeatureAttribute("vivo.software.spacesystem", "version", "1"));
            }
        } catch (Exception e) {
            StringUtils.logConcatException("checkSupportSpace3nd error: ", e, TAG);
            supportSpace = false;
        }
        CompatUtils.logInfo(TAG, StringUtils.newBuilder("checkSupportSpace3nd mSupportSpace = ")
                .append(supportSpace).append(" , mSpaceSystemVersion = ").append(spaceSystemVersion).toString());
        return supportSpace && spaceSystemVersion >= 3;
    }

    public final void registerObservers() {
        try {
            // The flags keep repeated calls from registering these observers more than once.
            if (!blurStateObserverRegistered) {
                registerObserver("launcher_widget_support_blur", realBlurStateObserver);
                blurStateObserverRegistered = true;
            }

            if (!radiusObserverRegistered) {
                rootView.isLightWidget();
                // The radius setting key depends on whether the root view is attached to the
                // hiboard host, checked once at registration.
                boolean isHibboard = CompatUtils.isAttachedToHiboard(rootView);
                registerObserver(BlurUtils.radiusSettingKey(isHibboard), radiusObserver);
                radiusObserverRegistered = true;
            }

            if (!styleObserverRegistered) {
                // Storing the key makes refreshBlur read the same setting this observer watches.
                styleKey = getBlurStyleKey();
                registerObserver(styleKey, blurStyleObserver);
                styleObserverRegistered = true;
            }
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilder("registerRelatedListener error = "), TAG);
        }
    }

    /**
     * Each observer is unregistered only if its flag is set, and the flag is then cleared, so a
     * later registerObservers registers it again.
     */
    public final void unregisterObservers() {
        try {
            if (radiusObserverRegistered) {
                unregisterObserver(radiusObserver);
                radiusObserverRegistered = false;
            }

            if (styleObserverRegistered) {
                unregisterObserver(blurStyleObserver);
                styleObserverRegistered = false;
            }

            if (blurStateObserverRegistered) {
                unregisterObserver(realBlurStateObserver);
                blurStateObserverRegistered = false;
            }
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilder("unRegisterRelatedListener error = "), TAG);
        }
    }

    /**
     * Picks the hiboard style key when the root view is attached there, and the launcher folder
     * key otherwise, including when rootView is null; the first answer is kept.
     */
    public final String getBlurStyleKey() {
        if (styleKey != null) return styleKey;

        boolean isHibboard = rootView != null && CompatUtils.isAttachedToHiboard(rootView);

        styleKey = isHibboard ? "hiboard_card_blur_style" : "launcher_folder_blur_style";

        return styleKey;
    }

    public final int getSecureInt(String key, int defaultValue) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), key, defaultValue);
        } catch (Exception e) {
            CompatUtils.logDebug(TAG, "getSecureInt error key = " + key + ", e = " + e);
            return defaultValue;
        }
    }

    public final void registerObserver(String key, ContentObserver observer) {
        try {
            // Changes under the key's URI are also observed (notifyForDescendants is true);
            // failures are logged, not thrown.
            context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(key), true, observer);
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilderOf("registerContentObserver error key = ", key, ", e = "), TAG);
        }
    }

    public final void unregisterObserver(ContentObserver observer) {
        try {
            context.getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilder("unregisterContentObserver error e = "), TAG);
        }
    }
}
