/*
 * Gates Android log output by level, using the build type and two system properties that are read
 * once when the class loads. Each message goes to Log with a fixed prefix added to the caller's
 * tag.
 */
package app.brineria.util;

import app.widget.compat.PopupWidgetCompat;

import android.os.Build;
import android.util.Log;

public class BrineRiaLog {
	private static final String BrineRiaTag = "VAnimation-";
	private static final String brineriaDebugString = "persist.debug.vanimtion";
	/** 当前为 eng 或 branddebug 版本 **/
	public static final boolean isEngBuild = Build.TYPE.equals("eng") || Build.TYPE.equals("branddebug");
	/** persist.sys.log.ctrl 是否打开 **/
	public static boolean logCtrlEnabled = false;
	/** debug级别的log是否开启 **/
	public static boolean debugLogEnabled = false;
	/** warn级别的log是否开启 **/
	public static boolean warnLogEnabled = false;
	/** error级别的log是否开启 **/
	public static boolean errorLogEnabled = true;
	/**
	 * Static initializers run in textual order, so this read finishes before the static block
	 * below uses it; only the exact string true counts.
	 */
	public static final boolean brineriaDebugProp = PopupWidgetCompat.CompatUtils.getSystemPropertyReflect(brineriaDebugString, "false").equals("true");


	static {
		try {
			logCtrlEnabled = PopupWidgetCompat.CompatUtils.getSystemPropertyReflect("persist.sys.log.ctrl", "no").equals("yes");
			// Debug output needs an eng or branddebug build, or both log control and the debug
			// property; warn needs only one of the build type or log control.
			debugLogEnabled = isEngBuild || (logCtrlEnabled && brineriaDebugProp);
			warnLogEnabled = isEngBuild || logCtrlEnabled;
		} catch (Exception e) {
			// If a read throws, any flag not yet assigned keeps its default, so error logging
			// (already true above) still works here.
			error("", e.getMessage());
		}
	}

	/**
	 * [warning]在该方法外层不需要再套一层if
	 */
	public static void debug(String tag, String msg) {
		if (debugLogEnabled) {
			Log.d(BrineRiaTag + tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (errorLogEnabled) {
			Log.e(BrineRiaTag + tag, msg);
		}
	}

	/**
	 * [warning]在该方法外层不需要再套一层if
	 */
	public static void warn(String tag, String msg) {
		if (warnLogEnabled) {
			Log.w(BrineRiaTag + tag, msg);
		}
	}
}
