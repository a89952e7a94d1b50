/*
 * Turns a function name from a web page into a BaseReportCommand. The name is capitalised, given
 * the Command suffix, looked up in an alias table and loaded by reflection from this package. The
 * new command receives the context and callback, is run at once through parse, and is returned.
 * Names with no matching class fall back to ErrorCatchCommand, and exceptions from reflection or
 * parsing are logged rather than thrown.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class CommandFactory {
    public static final String COMMAND_SUFFIX = "Command";
    public static final String TAG = "CommandFactory";
    public final Map<String, String> commandClassNames = new HashMap();

    /**
     * The holder class delays building the shared instance until getInstance is first called.
     */
    public static final class InstanceHolder {
        public static final CommandFactory INSTANCE = new CommandFactory();

        public static CommandFactory getInstance() {
            return INSTANCE;
        }
    }

    public static CommandFactory getInstance() {
        return InstanceHolder.getInstance();
    }

    // Maps command names sent from the web page to the classes that handle them.
    public CommandFactory() {
        this.commandClassNames.put("ReportImmediateTraceCommand", ReportImmediateTraceCommand.class.getSimpleName());
        this.commandClassNames.put("ReportSingleDelayCommand", ReportSingleDelayCommand.class.getSimpleName());
        this.commandClassNames.put("ReportSingleImmeCommand", ReportSingleImmeCommand.class.getSimpleName());
        this.commandClassNames.put("ReportTraceCommand", ReportTraceCommand.class.getSimpleName());
        this.commandClassNames.put("WebFunCommand", WebErrorCommand.class.getSimpleName());
    }

    /**
     * A mapped name returns its table entry; an unmapped, null or empty name is returned as it
     * came in.
     */
    private String resolveClassName(String name) {
        String result = !TextUtils.isEmpty(name) ? this.commandClassNames.get(name) : "";
        if (TextUtils.isEmpty(result)) {
            return name;
        }
        return result;
    }

    /**
     * Catches every exception from parse, including JSONException, so a bad payload is only logged
     * and does not propagate to the caller.
     */
    private void executeCommand(BaseReportCommand command, String parameters) {
        try {
            if (command == null) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "command is null......");
                }
                return;
            }
            command.parse(parameters);
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "createCommandAndExcute parse exception: ", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("createCommandAndExcute parse exception: "), TAG);
            }
        }
    }

    public BaseReportCommand createCommandAndExecute(Context context, String funName, String parameters, BaseReportCommand.OnCommandExcuteCallback excuteCallback) {
        // Empty names return null without building or running anything.
        if (TextUtils.isEmpty(funName)) {
            return null;
        }
        BaseReportCommand command = null;
        // Example: "reportTrace" becomes "ReportTrace", then "ReportTraceCommand", which the table
        // maps to itself. "webFun" becomes "WebFunCommand", which the table maps to
        // WebErrorCommand.
        funName = funName.replaceFirst(funName.substring(0, 1), funName.substring(0, 1).toUpperCase()).trim();
        funName = funName + COMMAND_SUFFIX;
        String currentClassName = CommandFactory.class.getPackage().getName() + "." + resolveClassName(funName);
        try {
            Class clazz = Class.forName(currentClassName);

            try {
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "current clazz is " + clazz.getName());
                }
                // Each command class must declare a (Context, OnCommandExcuteCallback)
                // constructor. setAccessible lets a private one be used, and the old flag is
                // restored afterwards. If this fails, command stays null, executeCommand only logs
                // that, and null is returned.
                Constructor constructor = clazz.getDeclaredConstructor(new Class[]{Context.class, BaseReportCommand.OnCommandExcuteCallback.class});
                boolean accessible = constructor.isAccessible();
                constructor.setAccessible(true);
                command = (BaseReportCommand) constructor.newInstance(new Object[]{context, excuteCallback});
                constructor.setAccessible(accessible);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "createCommandAndExcute reflection exception: ", e);
                } else {
                    StringUtils.logException(e, StringUtils.newBuilder("createCommandAndExcute reflection exception: "), TAG);
                }
            }
            executeCommand(command, parameters);
            return command;
        } catch (ClassNotFoundException e2) {
            // Unknown commands fall back to the error handler.
            Logger.error(TAG, "createCommandAndExcute--ClassNotFoundException, CommandClassName = " + currentClassName);
            ErrorCatchCommand command2 = new ErrorCatchCommand(context, excuteCallback);
            executeCommand(command2, parameters);
            return command2;
        }
    }
}
