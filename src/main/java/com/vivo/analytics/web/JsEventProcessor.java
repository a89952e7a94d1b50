/*
 * Turns raw event JSON from a page into the payload the SDK uploads. processEvent is the entry
 * point: it optionally runs adaptParams, gives the adapted text to VisualTransmit, then turns it
 * into UTF-8 bytes, optionally compresses and encrypts them, and Base64-encodes the result.
 * adaptParams reads the options in the tag JSON and calls adaptJsonParams, which fills in missing
 * common and ext_com values. Depending on the protocol version, it also adds identifier fields
 * through computeIdentifiers and fillIdentifiers. All shared values come from the
 * IdentifierRegistry that ParamsProvider supplies, and every filling step adds only fields that
 * are missing or empty.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.callback.VisualTransmit;
import com.vivo.analytics.core.utils.DeviceUtil;
import com.vivo.analytics.core.utils.SecurityUtil;
import com.vivo.analytics.core.utils.VersionUtil;
import com.vivo.analytics.core.utils.ZipUtil;
import com.vivo.analytics.params.IdentifierRegistry;
import com.vivo.analytics.params.ParamsProvider;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *   web与sdk交互事件处理类
 */
public class JsEventProcessor {

    public static final String TAG = "JsEventProcessor";

    public static final String PT_VERSION_KEY = "pt_v";
    public static final String ID_TRANSFORM_KEY = "id_transform";
    public static final String H5_SDK_VERSION_KEY = "h5_sdk_version";
    public static final int NO_IDENTIFIERS = 0;

    /**
     * 针对H5过来的事件做公参补齐.
     *
     * @param json 待处理的json
     * @return 处理后的json
     */
    public static String adaptJsonParams(IdentifierRegistry registry, JSONObject json, int ptVersion, boolean isH5Trans, boolean hasIdentifierFlag, int h5Version) {
        String adaptedData = "";
       // Nothing is adapted unless the event has a "common" key; without one, the input JSON comes
       // back as text unchanged.
       if(json != null && json.has("common")) {
           try {
               JSONObject common = json.optJSONObject("common");
               if(common != null) {
                   // Registry common params go in first, and app_version_name is filled from the
                   // package version only if it is still empty after that step.
                   boolean commonChanged = fillParams(common, registry.getCommonParams());
                   if(TextUtils.isEmpty(common.optString("app_version_name", ""))){
                       common.put("app_version_name", VersionUtil.getVersionName(registry.getContext()));
                       commonChanged = true;
                   }
                   if (Logger.DEBUG) Logger.info(TAG, "adaptNormalParams() changed: " + commonChanged);

                   // ext_com is created and attached when it is missing, so the extra params
                   // always have an object to go into.
                   JSONObject extCommon = common.optJSONObject("ext_com");
                   if(extCommon == null) {
                       extCommon = new JSONObject();
                       common.put("ext_com", extCommon);
                   }
                   boolean extChanged = fillParams(extCommon, registry.getExtraParams());
                   if (Logger.DEBUG) Logger.info(TAG, "adaptExtraParams() changed: " + extChanged);
               }

               // pt_v 1 puts identifiers into "common", and pt_v 2 puts them into each "sen"
               // item's "v_com". Any other version gets only the common and extra params.
               switch(ptVersion){
                   case 1:{
                       if(common != null) {
                           boolean transed = fillIdentifiers(registry, common, computeIdentifiers(registry, common, hasIdentifierFlag, h5Version), isH5Trans);
                           if(Logger.DEBUG) Logger.info(TAG, "adaptIdentifiersParams() changed: " + transed);
                       }
                       break;
                   }
                   case 2:{
                       JSONArray sens = null;
                       try {
                           // A missing or malformed "sen" array is logged and skipped, so the
                           // common params already filled are kept.
                           sens = json.getJSONArray("sen");
                       }catch(Throwable t){
                           if (Logger.DEBUG) Logger.error(TAG, "adaptParams getJSONArray Exception", t);
                           else Logger.error(TAG, "adaptParams getJSONArray Exception: " + t.getMessage());
                       }
                       if(sens != null) {
                           for(int i = 0, size = sens.length(); i < size; i++){
                               JSONObject vcom = null;
                               try {
                                   JSONObject item = sens.getJSONObject(i);
                                   // Items without v_com, or items that fail to parse, are skipped
                                   // one by one, so one bad item does not stop the rest of the
                                   // array.
                                   vcom = item.has("v_com") ? item.getJSONObject("v_com") : null;
                               }catch(Throwable t){
                                   if (Logger.DEBUG) Logger.error(TAG, "adaptParams getJSONObject exception: ", t);
                                   else Logger.error(TAG, "adaptParams getJSONObject exception: " + t.getMessage());
                               }
                               if(vcom != null){
                                   boolean transed = fillIdentifiers(registry, vcom, computeIdentifiers(registry, vcom, hasIdentifierFlag, h5Version), isH5Trans);
                                   if(Logger.DEBUG) Logger.info(TAG, "adaptIdentifiersParams() changed: " + transed);
                               }
                           }
                       }
                       break;
                   }
               }
           } catch(Throwable t) {
               // Any failure is logged only. The JSON, possibly partly filled, is still serialized
               // below.
               if(Logger.DEBUG) Logger.error(TAG, "adaptParams exception.", t);
               StringUtils.logThrowable(t, StringUtils.newBuilder("adaptParams exception: "), TAG);
           }
       }
       // The empty fallback is returned only for a null json.
       return json != null? json.toString() : adaptedData;
    }

    /**
     * Builds the identifier bit mask for one JSON object. First it picks a base mask from the SDK
     * version and config, then it may AND that mask with the main app's own identifiers when the
     * Android major version is high enough.
     */
    public static int computeIdentifiers(IdentifierRegistry registry, JSONObject json, boolean hasIdentifierFlag, int h5Version){
        int identifiers = 0;
        // A missing config counts as identifiers enabled by default.
        boolean defaultEnable = registry.getConfig() == null || registry.getConfig().isDefaultIdentifiersEnable();
        // H5中无 id_transform 且 H5 SDK 版本低于 3000 时，按配置决定标识符
        if(h5Version < 3000 && !hasIdentifierFlag){
            if(!defaultEnable) {
                AppIdentifierInfo identifierInfo = registry.getAppIdentifierInfo();
                identifiers = identifierInfo == null? 0 : identifierInfo.getOwnerIdentifiers( identifierInfo.getMainAppId());
            }else {
                // With default enabling on, the fixed mask 1023 is used; otherwise the main app's
                // own mask is used, or 0 if there is no identifier info.
                identifiers = 1023;
            }
        }else{
            // Each registry key found in the JSON ORs in its flag. For example, if keys mapped to
            // 1 and 4 are present, the mask is 5.
            Map<String, Integer> kflags = registry.getIdentifierFlags();
            for(String key : kflags.keySet()){
                if(json.has(key)) {
                    Integer flag = kflags.get(key);
                    if(flag != null){
                        identifiers |= flag;
                    }
                }
            }
            // On a tablet with an older H5 SDK and default enabling on, bit 512 is added on top of
            // the key flags.
            if(h5Version < 3000
                    && DeviceUtil.isTablet()
                    && defaultEnable){
                identifiers |= 512;
            }
        }

        // With no config the threshold is Integer.MAX_VALUE, so the masking below is skipped for
        // any real Android version.
        int h5IdentifiersMinVersion = (registry.getConfig() == null? Integer.MAX_VALUE : registry.getConfig().getH5IdentifiersMinVersion());
        if(Logger.DEBUG) Logger.debug(TAG, "h5IdentifiersMinVersion:" + h5IdentifiersMinVersion);
        String androidVersion = "0";
        int versionCode = 0;
        if(registry.getAndroidVersion() != null) androidVersion = registry.getAndroidVersion().getValue();
        try {
            // Only the major part is parsed; for example, "12.1" gives 12. A value that is not
            // numeric, or is empty, throws, is logged, and leaves versionCode at 0.
            versionCode = Integer.parseInt(androidVersion.split("\\.")[0]);
        }catch(NumberFormatException e){
            if(Logger.DEBUG) Logger.error(TAG, "convert androidVersion error: ", e);
            else Logger.error(TAG, StringUtils.newBuilder("convert androidVersion error: ").append(e.getMessage()).toString());
        }

        if(Logger.DEBUG) Logger.debug(TAG, "Android Version:" + androidVersion);
        // At or above the threshold, only bits the main app also owns survive. For example, an H5
        // mask of 5 with an app mask of 3 gives 1, and a missing identifier info clears the whole
        // mask.
        if(versionCode >= h5IdentifiersMinVersion){
            int appIdentifiers = 0;
            AppIdentifierInfo identifierInfo = registry.getAppIdentifierInfo();
            if(identifierInfo != null){
                appIdentifiers = identifierInfo.getOwnerIdentifiers( identifierInfo.getMainAppId());
            }
            if(Logger.DEBUG) Logger.debug(TAG, StringUtils.newBuilder("H5 SDK identifiers:").append(Integer.toBinaryString(identifiers)).toString());
            identifiers &= appIdentifiers;

            if(Logger.DEBUG) Logger.debug(TAG, StringUtils.newBuilder("main appId identifiers:").append(Integer.toBinaryString(appIdentifiers)).append(", identifiers").append(Integer.toBinaryString(identifiers)).toString());
        }
        return identifiers;
    }

    /**
     * Copies params into the JSON only where the key is missing or its value is empty, and returns
     * true if at least one field was written. Existing non-empty values are never overwritten.
     */
    public static boolean fillParams(JSONObject json, Map<String, String> params){
        boolean changed = false;
        if(json != null && params != null && params.size() > 0){
            for(Map.Entry<String, String> entry : params.entrySet()){
                try {
                    String key = entry.getKey();
                    // A null map value is written as the text "null", which also fills the field
                    // so later passes treat it as present.
                    String value = entry.getValue() == null? "null" : entry.getValue();
                    if(!json.has(key) || TextUtils.isEmpty(json.optString(key, ""))) {
                        json.put(key, value);
                        changed = true;
                    }
                }catch(Throwable t){
                    if(Logger.DEBUG) Logger.error(TAG, "fill params exception.", t);
                    else StringUtils.logThrowable(t, StringUtils.newBuilder("fill params exception."), TAG);
                }
            }
        }
        return changed;
    }

    /**
     * Adds the identifier params that the mask allows, then the registry's im key entry. It
     * returns true if either step wrote anything.
     */
    public static boolean fillIdentifiers(IdentifierRegistry registry, JSONObject json, int identifiers, boolean isH5Trans){
        boolean result = false;
        if(json != null){
            // The registry turns the mask and the transform flag into key/value pairs, and
            // fillParams then adds only those missing or empty.
            Map<String, String> params = registry.getIdentifierParams(
                    identifiers,
                    isH5Trans,
                    true
            );
            result = fillParams(json, params);
            if(registry.getConfig() != null){
                registry.getConfig().isDefaultIdentifiersEnable();
            }
            Map.Entry<String, String> entry = registry.getImKeyEntry(isH5Trans);
            // Unlike fillParams, the im key is added only when the key is absent; an empty
            // existing value is left as it is.
            if (!json.has(entry.getKey())) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                    result = true;
                } catch (Throwable t) {
                    if(Logger.DEBUG) Logger.error(TAG, "put im key exception: ", t);
                    else StringUtils.logThrowable(t, StringUtils.newBuilder("put im key exception: "), TAG);
                }
            }
        }
        return result;
    }

    /**
     * 处理来自H5的数据
     * @param context 上下文
     * @param data    待处理的数据
     * @param compressEnable 是否需要进行压缩
     * @param encryptEnable  是否需要进行加密
     * @return Base64 编码后的数据，处理失败时返回空串
     */
    public static String processEvent(Context context, String data, int type, boolean compressEnable, boolean encryptEnable, String tag) {
        if (Logger.DEBUG) Logger.debug(TAG, "processEvent() eventType: " + type + ", compress: " + compressEnable + ", encrypt: " + encryptEnable + ", extras: " + tag);
        else Logger.info(TAG, "processEvent() eventType: " + type + ", compress: " + compressEnable + ", encrypt: " + encryptEnable);

        if (Logger.VERBOSE) Logger.debug(TAG, StringUtils.newBuilder("event size: ").append(data != null ? data.length() : -1).append(", event: ").append(data).toString());

        String dest = "";
        // A null context or empty data skips all work and returns the empty string.
        if(context != null && !TextUtils.isEmpty(data)) {
            try {
                // Adaptation runs when encryption is on, and also in every debug build, even for
                // unencrypted events.
                boolean needCrypt = encryptEnable || Logger.DEBUG;
                long start = SystemClock.elapsedRealtime();
                String adapted = needCrypt ? adaptParams(context.getApplicationContext(), data, tag) : data;
                if (Logger.VERBOSE) Logger.info(TAG, "adapted event: " + adapted);
                if (Logger.DEBUG) Logger.debug(TAG, "add common params use time: " + (SystemClock.elapsedRealtime() - start) + " ms, size: " + adapted.length());
                VisualTransmit.getInstance().onJSEvent(adapted);
                // If adaptation throws, this assignment is skipped and the original data goes on
                // to encoding.
                data = adapted;
            }catch(Exception e){
                if(Logger.DEBUG) Logger.error(TAG, "add common params exception!", e);
                else StringUtils.logExceptionTo(e, StringUtils.newBuilder("add common params exception: "), TAG);
            }

            try {
                byte[] bytes = data.getBytes("UTF-8");
                if (Logger.DEBUG) Logger.debug(TAG, "origin event size: " + bytes.length);
                long start = SystemClock.elapsedRealtime();
                // Compression may return null; encryption is then skipped, and the null check
                // below leaves dest empty.
                bytes = compressEnable ? ZipUtil.compress(bytes) : bytes;
                if (Logger.DEBUG) Logger.debug(TAG, "compress: " + compressEnable + ", use time: " + (SystemClock.elapsedRealtime() - start) + " ms, size: " + (bytes != null ? bytes.length : -1));

                start = SystemClock.elapsedRealtime();
                bytes = encryptEnable && bytes != null ? SecurityUtil.encryptBinary(context, bytes) : bytes;
                if (Logger.DEBUG) Logger.debug(TAG, "encrypt: " + encryptEnable + ", use time: " + (SystemClock.elapsedRealtime() - start) + " ms, size: " + (bytes != null ? bytes.length : -1));

                if (bytes != null && bytes.length > 0) {
                    // Base64.DEFAULT inserts line breaks into long output, so callers receive
                    // multi-line text.
                    dest = Base64.encodeToString(bytes, Base64.DEFAULT);
                    if (Logger.DEBUG) Logger.debug(TAG, "dest string size: " + dest.length() + ", content: " + dest);
                }
            } catch (Exception e) {
                if(Logger.DEBUG) Logger.error(TAG, "js handle data error", e);
                else StringUtils.logExceptionTo(e, StringUtils.newBuilder("js handle data error: "), TAG);
            }
        }
        return dest;
    }

    /**
     * 适配数据
     * @param data 待适配的事件数据
     * @return 适配后的数据，无法适配时返回原数据
     */
    public static String adaptParams(Context context, String data, String tag){
        // If the data cannot be parsed as JSON, the original text is returned unchanged.
        String result = data;
        int ptVersion = 1;
        boolean hasIdentifierFlag = false;
        boolean isH5Trans = false;
        int h5Version = 0;
        if(context != null && !TextUtils.isEmpty(data)) {
            JSONObject json = null;
            try {
                json = new JSONObject(data);
            }catch(Exception e){
                if(Logger.DEBUG) Logger.error(TAG, "adaptParams Exception", e);
                else StringUtils.logExceptionTo(e, StringUtils.newBuilder("adaptParams Exception: "), TAG);
            }
            if(json != null){
                if(!TextUtils.isEmpty(tag)) {
                    try {
                        JSONObject extrasTag = new JSONObject(tag);
                        // The tag fields are read in order. If one throws, for example pt_v is not
                        // an integer, it is logged, and that field and the ones after it keep
                        // their defaults: version 1, no flag, no transform, H5 version 0.
                        ptVersion = extrasTag.has(PT_VERSION_KEY)? extrasTag.getInt(PT_VERSION_KEY) : 1;
                        hasIdentifierFlag = extrasTag.has(ID_TRANSFORM_KEY);
                        isH5Trans = hasIdentifierFlag ? extrasTag.optBoolean(ID_TRANSFORM_KEY) : false;
                        if(extrasTag.has(H5_SDK_VERSION_KEY)){
                            h5Version = extrasTag.optInt(H5_SDK_VERSION_KEY, 0);
                        }
                    } catch (Exception e) {
                        if (Logger.DEBUG) Logger.error(TAG, "adaptParams Exception", e);
                        else StringUtils.logExceptionTo(e, StringUtils.newBuilder("adaptParams Exception: "), TAG);
                    }
                }
                // The process-wide ParamsProvider for this context serves as the registry for all
                // filling.
                result = adaptJsonParams(ParamsProvider.getInstance(context), json, ptVersion, isH5Trans, hasIdentifierFlag, h5Version);
            }
        }
        return result;
    }

}
