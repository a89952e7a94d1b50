/*
 * Static helpers for popup widget code, gathered in CompatUtils beside a small abstract popup
 * base. The helpers cover several areas: parsing font-family XML into androidx font entries,
 * calling methods by reflection, launching activities through a host context before the caller's
 * own, sending analytics and diagnostic events, adjusting text metrics and padding, routing nested
 * scroll and fling calls to the right ViewParent API level, and remapping a screenshot rect for
 * display rotation. The helpers hold no shared state except one lazily cached reflected Method
 * used by startActivityBoosted. The outer class keeps window, popup and dismiss fields for
 * subclasses and leaves refresh and getViewHolder for them to implement.
 */
package app.widget.compat;

import app.detect.view.DetectManager;
import app.detect.view.JankReporter;
import app.detect.worker.LightWorkerThread;
import app.util.debug.DebugLog;
import app.util.log.Logger;
import app.util.text.StringUtils;
import app.widget.delegate.WidgetDelegate;
import app.widget.helper.HintProvider;
import app.widget.helper.PopupHelper;
import support.core.view.ViewTarget;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.BoringLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.ProviderResourceEntry;
import androidx.core.provider.FontRequest;
import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.NestedScrollingParent3;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vivo.app.ffpm.FFPMBuilder;

/**
 * Abstract popup base; concrete subclasses must implement refresh and getViewHolder, and no method
 * of this class reads or writes the public fields below.
 */
public abstract class PopupWidgetCompat extends PopupBaseCompat implements WidgetDelegate.DelegateListener, LayoutInflater.Factory2 {

    public Window window;
    public PopupHelper popupHelper;
    public PopupWindow popupWindow;
    public Runnable dismissTask;

    public abstract void refresh();

    /**
     * Returns the holder whose delegate field carries the WidgetDelegate for the given index.
     */
    public abstract DelegateHolder getViewHolder(int index);

    public final int computeBounds(ViewTarget target, Rect outRect) {
        throw null;
    }

    /**
     * Stateless static utilities; among the cached reflection fields, only cachedLaunchSceneMethod
     * is assigned by code in this class.
     */
    public static class CompatUtils {

        public static Class<?> cachedEpmClass;
        public static Method cachedEpmGetInstanceMethod;
        public static Object cachedEpmInstance;
        public static Method cachedEpmReportEventMethod;
        public static Class<?> cachedCaptureListenerClass;
        public static Class<?> cachedCaptureArgsClass;
        /**
         * Filled lazily on the first boosted launch and reused afterwards; it is not synchronized,
         * so concurrent first calls may each look it up and store it.
         */
        public static Method cachedLaunchSceneMethod;

        /**
         * Reads one font-family document. If the authority, package and query attributes are all
         * present it returns a ProviderResourceEntry and ignores the children. Otherwise it
         * collects each font child into a FontFamilyFilesResourceEntry, and it returns null when
         * there is no font child.
         */
        public static FamilyResourceEntry parseFontFamily(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
            int type;
            // Skips the prolog, comments and whitespace until the first element or the end of
            // input.
            do {
                type = parser.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
            // An empty document reaches END_DOCUMENT without any element and is rejected here.
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }

            FamilyResourceEntry result = null;
            // require throws XmlPullParserException unless the root element is font-family.
            parser.require(XmlPullParser.START_TAG, null, "font-family");
            if (parser.getName().equals("font-family")) {
                TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), androidx.core.R.styleable.FontFamily);
                String authority = array.getString(androidx.core.R.styleable.FontFamily_fontProviderAuthority);
                String packageName = array.getString(androidx.core.R.styleable.FontFamily_fontProviderPackage);
                String query = array.getString(androidx.core.R.styleable.FontFamily_fontProviderQuery);
                int certsId = array.getResourceId(androidx.core.R.styleable.FontFamily_fontProviderCerts, 0);
                // The values 1 and 500 apply only when the XML leaves the fetch strategy or
                // timeout unset.
                int strategy = array.getInteger(androidx.core.R.styleable.FontFamily_fontProviderFetchStrategy, 1);
                int timeoutMs = array.getInteger(androidx.core.R.styleable.FontFamily_fontProviderFetchTimeout, 500);
                String systemFontFamilyName = array.getString(androidx.core.R.styleable.FontFamily_fontProviderSystemFontFamily);
                // The TypedArray must be recycled before parsing continues, and every value needed
                // later has already been copied out.
                array.recycle();
                // All three provider strings are required; if any one is missing, the family is
                // read as a list of font files even when the other two are set.
                if (authority != null && packageName != null && query != null) {
                    // Provider
                    while (parser.next() != XmlPullParser.END_TAG) {
                        skipElement(parser);
                    }
                    // A certsId of 0, meaning the attribute is unset, produces an empty
                    // certificate list.
                    List<List<byte[]>> certs = loadCertificates(resources, certsId);
                    FontRequest request = new FontRequest(authority, packageName, query, certs);
                    result = new ProviderResourceEntry(request, strategy, timeoutMs, systemFontFamilyName);
                } else {
                    // Files
                    ArrayList<FontFileResourceEntry> files = new ArrayList<>();
                    while (parser.next() != XmlPullParser.END_TAG) {
                        // Text and whitespace between font elements are skipped.
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                        if (parser.getName().equals("font")) {
                            TypedArray a = resources.obtainAttributes(Xml.asAttributeSet(parser), androidx.core.R.styleable.FontFamilyFont);
                            // For each attribute the app-namespace value wins over the android:
                            // one when both are present; the weight defaults to 400.
                            int weightAttr = a.hasValue(androidx.core.R.styleable.FontFamilyFont_fontWeight)
                                    ? androidx.core.R.styleable.FontFamilyFont_fontWeight : androidx.core.R.styleable.FontFamilyFont_android_fontWeight;
                            int weight = a.getInt(weightAttr, 400);
                            int styleAttr = a.hasValue(androidx.core.R.styleable.FontFamilyFont_fontStyle)
                                    ? androidx.core.R.styleable.FontFamilyFont_fontStyle : androidx.core.R.styleable.FontFamilyFont_android_fontStyle;
                            // Only a style value of 1 counts as italic, e.g. 1 gives true and 0 or
                            // any other number gives false.
                            boolean isItalic = 1 == a.getInt(styleAttr, 0);
                            int ttcIndexAttr = a.hasValue(androidx.core.R.styleable.FontFamilyFont_ttcIndex)
                                    ? androidx.core.R.styleable.FontFamilyFont_ttcIndex : androidx.core.R.styleable.FontFamilyFont_android_ttcIndex;
                            int variationSettingsAttr = a.hasValue(androidx.core.R.styleable.FontFamilyFont_fontVariationSettings)
                                    ? androidx.core.R.styleable.FontFamilyFont_fontVariationSettings : androidx.core.R.styleable.FontFamilyFont_android_fontVariationSettings;
                            String variationSettings = a.getString(variationSettingsAttr);
                            int ttcIndex = a.getInt(ttcIndexAttr, 0);
                            int resourceAttr = a.hasValue(androidx.core.R.styleable.FontFamilyFont_font)
                                    ? androidx.core.R.styleable.FontFamilyFont_font : androidx.core.R.styleable.FontFamilyFont_android_font;
                            // The same attribute is read twice: as a resource id for font
                            // references and as a string for a file path, and either may be empty.
                            int resourceId = a.getResourceId(resourceAttr, 0);
                            String filePath = a.getString(resourceAttr);
                            a.recycle();
                            // Consumes the rest of this font element, nested children included, so
                            // the outer loop resumes at family level.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                skipElement(parser);
                            }
                            files.add(new FontFileResourceEntry(filePath, weight, isItalic, variationSettings, ttcIndex, resourceId));
                        } else {
                            // Unknown elements are skipped whole, together with their subtree.
                            skipElement(parser);
                        }
                    }
                    // A files-style family with no font children leaves result null.
                    if (!files.isEmpty()) {
                        result = new FontFamilyFilesResourceEntry(files.toArray(new FontFileResourceEntry[files.size()]));
                    }
                }
            } else skipElement(parser);
            return result;
        }

        /**
         * Loads certificate sets for a provider request. The type of the first entry decides the
         * layout: references mean each entry points to its own string array and becomes one set,
         * otherwise the resource itself is a single string array and becomes one set. Example: an
         * array of two references gives a list of two lists.
         */
        public static List<List<byte[]>> loadCertificates(Resources resources, int resourceId) {
            // Id 0 means no certificates were declared, so the resource lookup is skipped.
            if (resourceId == 0) {
                return Collections.emptyList();
            }
            TypedArray typedArray = resources.obtainTypedArray(resourceId);
            try {
                if (typedArray.length() == 0) return Collections.emptyList();
                List<List<byte[]>> result = new ArrayList<>();
                if (typedArray.getType(0) == TypedValue.TYPE_REFERENCE) {
                    for (int i = 0; i < typedArray.length(); i++) {
                        int id = typedArray.getResourceId(i, 0);
                        // Reference entries that resolve to 0 are dropped, not added as empty
                        // sets.
                        if (id != 0) {
                            result.add(decodeBase64Array(resources.getStringArray(id)));
                        }
                    }
                } else {
                    result.add(decodeBase64Array(resources.getStringArray(resourceId)));
                }
                return result;
            } finally {
                // Recycled in finally so the TypedArray is released on early returns and on
                // exceptions.
                typedArray.recycle();
            }
        }

        /**
         * Skips the current element and its subtree by counting depth from 1, so the parser must
         * sit on a START_TAG. Example: for <a><b/></a> the count goes 2 at <b>, 1 at </b>, 0 at
         * </a>, and the method returns there.
         */
        public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
            int count = 1;
            while (count > 0) {
                int type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    count++;
                } else if (type == XmlPullParser.END_TAG) {
                    count--;
                }
            }
        }

        /**
         * Each string is decoded with Base64.DEFAULT into one byte array, keeping the input order;
         * malformed Base64 makes Base64.decode throw IllegalArgumentException, which passes up to
         * loadCertificates and parseFontFamily.
         */
        public static List<byte[]> decodeBase64Array(String[] base64Array) {
            List<byte[]> result = new ArrayList<>();
            for (String str : base64Array) {
                byte[] hashes = Base64.decode(str, Base64.DEFAULT);
                result.add(hashes);
            }
            return result;
        }

        /**
         * Returns null instead of throwing when the class is missing, so callers must handle null.
         */
        public static Class loadClass(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                logDebug("ReflectUtils", className + " is not found!");
                return null;
            }
        }

        @SuppressLint("SecDev_Quality_DR_34")
        public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object[] args) {
            Object result = null;
            try {
                Class callClass = loadClass(className);
                Method method = callClass.getMethod(methodName, parameterTypes);
                // For a static method Method.invoke ignores the receiver, so passing the Class
                // object has no effect.
                result = method.invoke(callClass, args);
            } catch (Exception e) {
                StringUtils.logConcatException("invokeStaticMethodForResult error = ", e, "ReflectUtils");
            }
            return result;
        }

        @SuppressLint("SecDev_Quality_DR_34")
        public static Object invokeObjectMethod(Object instance, String methodName) {
            try {
                Method method = instance.getClass().getMethod(methodName);
                method.setAccessible(true);
                return method.invoke(instance);
            } catch (Exception e) {
                StringUtils.logConcatException("callObjectMethod error = ", e, "ReflectUtils");
            }
            return null;
        }

        @SuppressLint("SecDev_Quality_DR_34")
        public static Object invokeDeclaredMethod(Object instance, String methodName, Class<?>[] parameterTypes, Object... args) {
            try {
                Method method = instance.getClass().getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method.invoke(instance, args);
            } catch (Exception e) {
                logDebug("ReflectUtils", "callObjectMethod (" + methodName + ") error = " + e);
            }
            return null;
        }

        /**
         * Returns its argument so it can be used inline; throws IllegalArgumentException with no
         * message for negatives.
         */
        public static int checkNonNegative(int value) {
            if (value < 0) {
                throw new IllegalArgumentException();
            }
            return value;
        }

        /**
         * throw null raises a NullPointerException with no message.
         */
        public static <T> T checkNotNull(T value) {
            if (value == null) {
                throw null;
            }
            return value;
        }

        /**
         * True when any character falls in U+1040..U+1049, the Myanmar digit range; null and empty
         * give false.
         */
        public static boolean containsMyanmarDigit(String str) {
            if (str == null || str.isEmpty()) return false;
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (ch >= '\u1040' && ch <= '\u1049') return true;
            }
            return false;
        }

        /**
         * Treats the input as an amount in hundredths and divides by 100 to two places, rounding
         * half up. Examples: "12345" gives "123.45", "5" gives "0.05", "-150" gives "-1.50".
         * Non-numeric input makes BigDecimal throw, so it returns "".
         */
        public static String formatAmount(String amount) {
            if (TextUtils.isEmpty(amount)) return "";
            try {
                BigDecimal decimal = new BigDecimal(amount).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
                if (decimal == null) return "";
                // toPlainString keeps the result free of scientific notation, e.g. "1E+5" is never
                // returned.
                return decimal.toPlainString();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Index of the first '.', or -1 when the string is null, empty or has no dot.
         */
        public static int indexOfDot(String str) {
            if (TextUtils.isEmpty(str)) return -1;
            if (str.contains(".")) {
                return str.indexOf(".");
            }
            return -1;
        }

        /**
         * Fills EditorInfo.hintText only when the editor set none, taking it from the nearest
         * HintProvider ancestor of child. A null connection returns null without touching
         * outAttrs, and the connection itself is returned unchanged.
         */
        public static InputConnection applyHintText(InputConnection ic, EditorInfo outAttrs, View child) {
            if (ic == null) return null;

            if (outAttrs.hintText == null) {
                ViewParent parent = child.getParent();
                // The walk stops at the first parent that is not a View, such as the root of the
                // view hierarchy.
                while (parent instanceof View) {
                    if (parent instanceof HintProvider) {
                        HintProvider hintProvider = (HintProvider) parent;
                        outAttrs.hintText = hintProvider.getHintText();
                        break;
                    }
                    parent = parent.getParent();
                }
            }
            return ic;
        }

        /**
         * False for null or empty; otherwise true only when the first character is '-'.
         */
        public static boolean startsWithMinus(String minusFormatAmount) {
            if (TextUtils.isEmpty(minusFormatAmount)) return false;
            return minusFormatAmount.startsWith("-");
        }

        /**
         * On SDK levels above VANILLA_ICE_CREAM, the intent is first tagged with a launch scene by
         * reflection. It is then started through the first context that accepts it: the caller's
         * application context when its package name matches one of two host packages, next the
         * context of the nearest AppWidgetHostView ancestor, then the caller's context. On lower
         * SDK levels, or when every attempt fails, the plain call at the end runs, and its
         * exceptions are not caught.
         */
        public static void startActivityBoosted(Context context, Intent intent, Bundle options, View child) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                int scene = 1;
                logInfo("Utils", "setLauncherScene, scene= " + scene + "; intent= " + intent);
                try {
                    // The reflected Method is looked up once and cached in a static field for
                    // later launches.
                    if (cachedLaunchSceneMethod == null) {
                        Class<?> intentClass = Class.forName("android.content.Intent");
                        cachedLaunchSceneMethod = intentClass.getDeclaredMethod("setLaunchScene", int.class);
                        cachedLaunchSceneMethod.setAccessible(true);
                    }
                    cachedLaunchSceneMethod.invoke(intent, scene);
                    logInfo("Utils", "setLaunchScene success");
                } catch (Exception e) {
                    StringUtils.logConcatException("setLaunchScene exception, ", e, "Utils");
                }
                boolean isboosted = false;
                String errorMessage;
                if (intent == null) {
                    errorMessage = "startActivityBoost failed intent null";
                    DebugLog.info("ActivityStartBooster", errorMessage);
                } else {
                    boolean isStartActivitySucc = false;
                    if (context != null) {
                        String packageName = context.getPackageName();
                        // A contains test on the package name, so longer names that include either
                        // string also match.
                        if (packageName.contains("com.evmerel.launcher2") || packageName.contains("com.vivo.hiboard")) {
                            isStartActivitySucc = startActivityByHostContext(context.getApplicationContext(), intent, "Directly", options);
                        }
                    }
                    if (!isStartActivitySucc) {
                        // Look for the widget host among the view's ancestors
                        AppWidgetHostView appWidgetHostView = null;
                        // child is reused as the cursor; the walk ends at the first
                        // AppWidgetHostView or at the first parent that is not a View.
                        while (child != null && child.getParent() instanceof View) {
                            child = (View) child.getParent();
                            if (child instanceof AppWidgetHostView) {
                                appWidgetHostView = (AppWidgetHostView) child;
                                break;
                            }
                        }
                        DebugLog.debug("ActivityStartBooster", "getAppWidgetHostView appWidgetHostView:" + appWidgetHostView);
                        // Launching through the host view's application context starts the
                        // activity from the host process rather than the caller's.
                        if (appWidgetHostView != null && appWidgetHostView.getContext() != null) {
                            isStartActivitySucc = startActivityByHostContext(appWidgetHostView.getContext().getApplicationContext(), intent, "ViewParent", options);
                        }
                    }
                    if (!isStartActivitySucc) {
                        if (context != null) {
                            try {
                                // A successful plain launch also sets isboosted, so the method
                                // returns without reaching the fallback call.
                                context.startActivity(intent, options);
                                isboosted = true;
                            } catch (Exception e) {
                                DebugLog.error("ActivityStartBooster", "startActivityBoost failed exception:", e);
                            }
                        } else {
                            errorMessage = "startActivityBoost failed context null";
                            DebugLog.info("ActivityStartBooster", errorMessage);
                        }
                    } else {
                        isboosted = true;
                    }
                }
                // Returns on any success; otherwise control falls through to the unconditional
                // launch below.
                if (isboosted) {
                    return;
                }
            }
            // The only launch on SDK levels at or below VANILLA_ICE_CREAM, and the last resort
            // above it.
            context.startActivity(intent, options);
        }

        /**
         * Adds the boolean extra startByBooster before starting, so the extra stays on the intent
         * even when the launch throws. It returns true only when startActivity returns normally,
         * and false for a null context or any exception, which is logged only when
         * DebugLog.loggable is set.
         */
        public static boolean startActivityByHostContext(Context hostContext, Intent intent, String caller, Bundle options) {
            DebugLog.debug("ActivityStartBooster", "startActivityByHostContext context:" + hostContext + ",caller:" + caller);
            if (hostContext != null) {
                try {
                    intent.putExtra("startByBooster", true);
                    hostContext.startActivity(intent, options);
                    return true;
                } catch (Exception e) {
                    if (DebugLog.loggable) {
                        Logger.exception("ActivityStartBooster",
                                DebugLog.tagPrefix + "startActivityByHostContext failed exception:", e);
                    }
                    return false;
                }
            }
            return false;
        }

        /**
         * Each log helper prefixes the tag with a fixed string, e.g. logInfo("Utils", m) logs m
         * under "VNW_1.4.3_Utils".
         */
        public static void logInfo(String tag, String msg) {
            Logger.info("VNW_1.4.3_" + tag, msg);
        }

        public static void logDebug(String tag, String msg) {
            Logger.debug("VNW_1.4.3_" + tag, msg);
        }

        /**
         * Verbose messages go to Logger.trace.
         */
        public static void logVerbose(String tag, String msg) {
            Logger.trace("VNW_1.4.3_" + tag, msg);
        }

        public static void logWarn(String tag, String msg) {
            Logger.warn("VNW_1.4.3_" + tag, msg);
        }

        public static void logError(String tag, String msg) {
            Logger.error("VNW_1.4.3_" + tag, msg);
        }

        /**
         * Opens a fixed deep link in a new task through startActivity, then sends a broadcast to a
         * fixed package. The broadcast is inside the same try, so it goes out only when the launch
         * does not throw; any exception is logged by message and swallowed. A null context logs
         * and returns.
         */
        public static void openBusCardPage(Context mContext, View view) {
            if (mContext == null) {
                logDebug("Utils", "Context is null!");
                return;
            }
            try {
                Intent intent = new Intent();
                // NEW_TASK is required when the context is not an Activity, which is likely for
                // widget callers.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("vivowallet");
                builder.authority("com.vivo.wallet");
                builder.path("/nfc/selectbuscardactivity");
                builder.appendQueryParameter("source", "com.vivo.browser");
                builder.appendQueryParameter("page", "com.vivo.pay.buscard.activity.SelectBuscardActivity");
                builder.appendQueryParameter("f_spm", "7_58_2_1_329_20210810");
                builder.appendQueryParameter("bf", "1");
                builder.appendQueryParameter("ig", "1");
                builder.appendQueryParameter("deep_link_green", "1");
                intent.setData(builder.build());
                logWarn("Utils", "skipSelectBusCardActivity: " + mContext.getPackageName());
                startActivity(mContext, intent, view);
                Intent intent2 = new Intent();
                intent2.setPackage("com.vivo.ese.widget");
                intent2.setAction("com.vivo.wallet.nfc.bus.update.widget");
                intent2.putExtra("key_data_points", "value_widget_click_select_card");
                mContext.sendBroadcast(intent2);
            } catch (Exception exception) {
                logWarn("Utils", StringUtils.newBuilder("Exception: ").append(exception.getMessage()).toString());
            }
        }

        /**
         * Builds options with custom animation resource ids of 0 and the launch display set to
         * display 0, the default display, then hands off to startActivityBoosted.
         */
        public static void startActivity(Context context, Intent intent, View view) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(context, 0, 0);
            Bundle option = null;
            if (options != null) {
                options.setLaunchDisplayId(0);
                option = options.toBundle();
            }
            startActivityBoosted(context, intent, option, view);
        }

        /**
         * Records one diagnostic event under a fixed module id and label plus the given category
         * and event id. Subtype and reason are set only when non-empty. Content entries fill the
         * extra data slots from 1, e.g. ["a","b"] sets slot 1 to "a" and slot 2 to "b". Errors are
         * logged and swallowed.
         */
        public static void reportFfpmEvent(String subType, int category, int eventId, String reason, List<String> content) {
            try {
                FFPMBuilder builder = new FFPMBuilder(10079,
                        "\u4ea4\u901a\u5361\u539f\u5b50\u7ec4\u4ef6", category, eventId);
                if (!TextUtils.isEmpty(subType)) {
                    builder.setSubType(subType);
                }

                if (!TextUtils.isEmpty(reason)) {
                    builder.setReason(reason);
                }
                // Each content entry goes into its own data slot, from data1.
                if (content != null) {
                    for (int i = 0; i < content.size(); i++) {
                        builder.setExData(i + 1, content.get(i));
                    }
                }
                builder.buildAndRecord();
            } catch (Exception e) {
                StringUtils.logException(e, StringUtils.newBuilder("report error: "), "FFPMUtil");
            }
        }

        /**
         * Sends a SingleEvent stamped with the current time in milliseconds as a string; priority
         * is only logged and is not part of the event.
         */
        public static void reportDelayEvent(String eventId, Map<String, String> singleMap, int priority) {
            logInfo("VWN_DataReportUtils", "eventId: " + eventId);
            logInfo("VWN_DataReportUtils", "traceEvent: " + priority);
            try {
                String timeStamp = String.valueOf(System.currentTimeMillis());
                SingleEvent singleEvent = new SingleEvent(eventId, timeStamp, "300", singleMap);
                VivoTracker.onDelayEvent(singleEvent);
            } catch (Exception e) {
                StringUtils.logException(e, StringUtils.newBuilder("Exception: "), "VWN_DataReportUtils");
            }
        }

        /**
         * Unlike reportDelayEvent, this builds a TraceEvent that carries the priority, and it is
         * submitted through the same delayed-event call.
         */
        public static void reportEvent(String eventId, Map<String, String> singleMap, int priority) {
            logInfo("VWN_DataReportUtils", "eventId: " + eventId);
            logInfo("VWN_DataReportUtils", "traceEvent: " + priority);
            try {
                TraceEvent traceEvent = new TraceEvent(eventId, priority, singleMap);
                VivoTracker.onDelayEvent(traceEvent);
            } catch (Exception e) {
                StringUtils.logException(e, StringUtils.newBuilder("Exception: "), "VWN_DataReportUtils");
            }
        }

        /**
         * Sets line spacing so each line is lineHeight pixels tall by adding the difference from
         * the font's own spacing. Example: lineHeight 60 and font height 50 add 10; 40 and 50 add
         * -10. Equal values leave the current spacing untouched, and a negative lineHeight throws.
         */
        public static void setLineSpacingCompat(TextView mTextView, int lineHeight) {
            checkNonNegative(lineHeight);

            // With a null argument getFontMetricsInt returns the font's recommended line spacing
            // in pixels.
            final int fontHeight = mTextView.getPaint().getFontMetricsInt(null);
            if (lineHeight != fontHeight) {
                mTextView.setLineSpacing(lineHeight - fontHeight, 1.0f);
            }
        }

        /**
         * Sets bottom padding so the space below the baseline totals paddingBottom, counting the
         * font's bottom when font padding is included and its descent otherwise. Example:
         * paddingBottom 20 and descent 6 give padding 14. If the request does not exceed that
         * depth the padding is left unchanged, and negative input throws.
         */
        public static void setFontPaddingBottom(TextView mTextView, int paddingBottom) {
            checkNonNegative(paddingBottom);

            Paint.FontMetricsInt paint = mTextView.getPaint().getFontMetricsInt();
            final int textHeight = (mTextView.getIncludeFontPadding()) ? paint.bottom : paint.descent;

            if (paddingBottom > Math.abs(textHeight)) {
                mTextView.setPadding(mTextView.getPaddingLeft(), mTextView.getPaddingTop(),
                        mTextView.getPaddingRight(), paddingBottom - textHeight);
            }
        }

        /**
         * Forwards a fling to the parent; a parent that lacks the method raises
         * AbstractMethodError, which is logged and reported as not consumed.
         */
        public static boolean nestedFlingCompat(ViewParent mParent,
                                                View target,
                                                float velocityX,
                                                float velocityY,
                                                boolean consumed) {
            try {
                return mParent.onNestedFling(target, velocityX, velocityY, consumed);
            } catch (AbstractMethodError e) {
                Log.e("ViewParentCompat", "ViewParent " + mParent + " does not implement interface "
                        + "method onNestedFling",
                        e);
            }
            return false;
        }

        /**
         * Same pattern as nestedFlingCompat for the pre-fling callback; returns false when the
         * parent cannot handle it.
         */
        public static boolean nestedPreFlingCompat(ViewParent mParent,
                                                   View target,
                                                   float velocityX,
                                                   float velocityY) {
            try {
                return mParent.onNestedPreFling(target, velocityX, velocityY);
            } catch (AbstractMethodError e) {
                Log.e("ViewParentCompat", "ViewParent " + mParent + " does not implement interface "
                        + "method onNestedPreFling",
                        e);
            }
            return false;
        }

        /**
         * NestedScrollingParent2 parents receive the scroll type. Other parents receive only touch
         * scrolls (type 0) through the platform method, so a non-touch pre-scroll leaves consumed
         * unchanged.
         */
        public static void nestedPreScrollCompat(ViewParent mParent,
                                                 View target,
                                                 int dx,
                                                 int dy,
                                                 int[] consumed,
                                                 int type) {
            if (mParent instanceof NestedScrollingParent2) {
                ((NestedScrollingParent2) mParent).onNestedPreScroll(target, dx, dy, consumed, type
                );
            } else if (type == 0) {
                // Else, if this was a touch type scroll then we just call the original API.
                // If this was non-touch then we do nothing.
                try {
                    mParent.onNestedPreScroll(target, dx, dy, consumed);
                } catch (AbstractMethodError e) {
                    Log.e("ViewParentCompat", "ViewParent " + mParent + " does not implement interface "
                            + "method onNestedPreScroll", e
                    );
                }
            }
        }

        /**
         * NestedScrollingParent3 parents fill consumed themselves. For older parents, which cannot
         * report consumption, all unconsumed distance is added to consumed first, e.g.
         * dyUnconsumed 30 raises consumed[1] by 30. consumed must hold at least two entries.
         */
        public static void nestedScrollCompat(ViewParent mParent,
                                              View target,
                                              int dxConsumed,
                                              int dyConsumed,
                                              int dxUnconsumed,
                                              int dyUnconsumed,
                                              int type,
                                              int[] consumed) {
            if (mParent instanceof NestedScrollingParent3) {
                // First try the NestedScrollingParent3 API
                ((NestedScrollingParent3) mParent).onNestedScroll(target, dxConsumed, dyConsumed,
                        dxUnconsumed, dyUnconsumed, type, consumed
                );
            } else {
                // Else, we'll call the deprecated non-nested scrolling methods for touch events
                consumed[0] += dxUnconsumed;
                consumed[1] += dyUnconsumed;

                if (mParent instanceof NestedScrollingParent2) {
                    ((NestedScrollingParent2) mParent).onNestedScroll(target, dxConsumed, dyConsumed,
                            dxUnconsumed, dyUnconsumed, type
                    );
                } else if (type == 0) {
                    // Else, if this was a touch type scroll then we just call the original API.
                    // If this was non-touch then we do nothing.
                    try {
                        mParent.onNestedScroll(target, dxConsumed, dyConsumed,
                                dxUnconsumed, dyUnconsumed
                        );
                    } catch (AbstractMethodError e) {
                        Log.e("ViewParentCompat", "ViewParent " + mParent + " does not implement interface "
                                + "method onNestedScroll", e
                        );
                    }
                }
            }
        }

        /**
         * Walks every ViewParent up to the root, not just View parents, and returns the nearest
         * AppWidgetHostView or null; view must be non-null.
         */
        public static AppWidgetHostView findAppWidgetHost(View view) {
            ViewParent parent = view.getParent();
            while (parent != null) {
                if (parent instanceof AppWidgetHostView) {
                    return (AppWidgetHostView) parent;
                }
                parent = parent.getParent();
            }
            return null;
        }

        /**
         * Compares the host's package name for exact equality with one fixed host package, unlike
         * the contains test in startActivityBoosted; false when there is no widget host.
         */
        public static boolean isAttachedToHiboard(View view) {
            View widgetHostView = findAppWidgetHost(view);
            if (widgetHostView != null) {
                String pkg = widgetHostView.getContext().getPackageName();
                logInfo("WidgetUtils", "isAttachToHiboard " + pkg);
                return TextUtils.equals(pkg, "com.vivo.hiboard");
            }
            return false;
        }

        /**
         * True only when the text starts with U+202D (left-to-right override) and ends with U+202C
         * (pop directional formatting); null gives false.
         */
        public static boolean isBidiWrapped(CharSequence text) {
            boolean result = false;
            if (text == null) return false;
            String value = text.toString();
            if (value.startsWith("\u202d") && value.endsWith("\u202c")) {
                result = true;
            }
            return result;
        }

        /**
         * Only for ellipsized text in an RTL layout, wraps the value in U+202D and U+202C so it is
         * laid out left to right. isBidiWrapped prevents a second wrap, e.g. "123" becomes U+202D
         * 123 U+202C once.
         */
        public static CharSequence wrapRtlText(TextView mTextView, CharSequence value, boolean isEllipsize) {
            if (isEllipsize && mTextView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                if (isBidiWrapped(value)) return value;
                return "\u202D" + value + "\u202C";
            }
            return value;
        }

        /**
         * Replaces the alpha byte of color. alpha*255 is truncated and clamped to 0..255, and the
         * RGB bits are kept. Example: alpha 0.5 and 0xFF112233 give 127, so the result is
         * 0x7F112233; alpha 2 clamps to 255.
         */
        public static int withAlpha(float alpha, int color) {
            int result = Math.min(255, Math.max(0, (int) (alpha * 255)));
            return (result << 24) + (color & 0xffffff);
        }

        public static int getBoostVersion() {
            // Both ids are read from the DetectManager singleton held by its InstanceHolder.
            DetectManager instance = DetectManager.InstanceHolder.instance;
            int appId = instance.appId;
            // -1 marks an unset value: the appId is preferred, then fallbackAppId, then the fixed
            // fallback.
            if (appId != -1) {
                return appId;
            }
            int fallbackAppId = instance.fallbackAppId;
            if (fallbackAppId != -1) {
                return fallbackAppId;
            }
            return 201505;
        }

        /**
         * Wraps the jank data in a JankReporter and posts it to the light worker's handler, so the
         * report runs on that handler's thread and not on the caller's.
         */
        public static void postBoostRecord(String packageName, int jankType, int dropTime, float vsyncTime) {
            JankReporter reporter = new JankReporter(jankType, dropTime, vsyncTime, packageName);
            LightWorkerThread.getInstance().handler.post(reporter);
        }

        /**
         * On API 33+, when no metrics are supplied and the paint is a TextPaint, measures the text
         * with BoringLayout using the LTR heuristic and fallback line spacing. When
         * mTempFontMetrics is given, the result's top, ascent, descent and bottom are copied into
         * it. It returns fm, which stays null below API 33 or for a plain Paint.
         */
        public static Paint.FontMetricsInt measureFontMetrics(Paint paint,
                                                              Paint.FontMetricsInt mTempFontMetrics,
                                                              CharSequence text,
                                                              Paint.FontMetricsInt fm) {

            if (fm == null && Build.VERSION.SDK_INT >= 33) {
                if (paint instanceof TextPaint) {
                    BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(text.toString(),
                            (TextPaint) paint, TextDirectionHeuristics.LTR, true, null);
                    fm = new Paint.FontMetricsInt();
                    fm.top = boringMetrics.top;
                    fm.ascent = boringMetrics.ascent;
                    fm.descent = boringMetrics.descent;
                    fm.bottom = boringMetrics.bottom;
                    fm.leading = boringMetrics.leading;
                }
            }

            // leading is not copied into mTempFontMetrics, so its existing value stays.
            if (mTempFontMetrics != null && fm != null) {
                mTempFontMetrics.top = fm.top;
                mTempFontMetrics.ascent = fm.ascent;
                mTempFontMetrics.descent = fm.descent;
                mTempFontMetrics.bottom = fm.bottom;
            }

            return fm;
        }

        /**
         * Reads the frame limit system property, giving 60 when it is unset.
         */
        public static int getFrameLimit() {
            return android.os.SystemProperties.getInt("persist.debug.systemeffect.frame.limit", 60);
        }

        /**
         * Reads the per-text effect switch system property, giving true when it is unset.
         */
        public static boolean getPertextEffectSwitch() {
            return android.os.SystemProperties.getBoolean("persist.debug.pertexteffect.switch", true);
        }

        /**
         * Calls SystemProperties.get(key, def) by reflection and returns def when anything fails,
         * without logging.
         */
        public static String getSystemPropertyReflect(String key, String def) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                def = (String) c.getMethod("get", String.class, String.class).invoke(c, key, def);
            } catch (Exception e) {
            }
            return def;
        }

        /**
         * Same lookup as getSystemPropertyReflect but with a null receiver, and failures are
         * logged before def is returned.
         */
        public static String getSystemProperty(String key, String def) {
            try {
                return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class).invoke(null, key, def);
            } catch (Exception e) {
                DebugLog.error("SystemPropertyUtil", "get", e);
            }
            return def;
        }

        /**
         * Takes the rotation from displayObj's getDefaultDisplayRotation when that returns an
         * Integer, and otherwise keeps the passed value. For 90 and 270 it remaps rect in place
         * from the display metrics; any other rotation leaves rect as is. The rotation actually
         * used is returned.
         */
        public static int adjustScreenshotRect(Context mContext, Rect rect, Object displayObj, int displayRotation) {
            // Null parameter types and null args mean a no-argument lookup and call on the method
            // declared by displayObj's own class.
            Object result = invokeDeclaredMethod(displayObj, "getDefaultDisplayRotation", null, null);
            if (result instanceof Integer) {
                displayRotation = (int) result;
            }

            int width = mContext.getResources().getDisplayMetrics().widthPixels;
            int height = mContext.getResources().getDisplayMetrics().heightPixels;
            // Horizontal
            if (displayRotation == Surface.ROTATION_90) {
                // Example with width 1080 and rect (100,200,400,300): w 100 and h 300 give
                // (200,680,300,980).
                int top = rect.top;
                int right = rect.right;
                int w = rect.height();
                int h = rect.width();
                rect.left = top;
                rect.top = width - right;
                rect.right = top + w;
                rect.bottom = width - right + h;
            } else if (displayRotation == Surface.ROTATION_270) {
                // Example with height 2400 and rect (100,200,400,300): w 100 and h 300 give
                // (2100,100,2200,400).
                int left = rect.left;
                int top = rect.top;
                int w = rect.height();
                int h = rect.width();
                rect.left = height - top - w;
                rect.top = left;
                rect.right = height - top;
                rect.bottom = left + h;
            }
            logInfo("WidgetUtils", "screenShotByReflect  sourceCrop =" + rect + " , displayRotation = " + displayRotation);
            return displayRotation;
        }
    }

    /**
     * Holder returned by getViewHolder; it carries one WidgetDelegate in a public field.
     */
    public static final class DelegateHolder {
        public WidgetDelegate delegate;
    }
}
