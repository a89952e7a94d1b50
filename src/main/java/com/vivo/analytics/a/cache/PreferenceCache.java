/*
 * Binds annotated fields of a subclass to a SharedPreferences file by reflection. The constructor
 * builds the file name, opens the file through FBEUtil with one retry, and wipes it when the
 * stored version differs from the given one. loadAll scans the ConfigKey fields once into
 * fieldInfos, reads each stored value (decrypting strings when flagged) and writes it into the
 * field. createEditor later reads the fields back and stages them, either all of them or one
 * group, for apply or commit. Reads and writes of fieldInfos run under lock, and nothing is
 * written until load has built fieldInfos.
 */
package com.vivo.analytics.a.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn.WarnExceptionCacheManager;
import com.vivo.analytics.core.utils.AesCipher;
import com.vivo.analytics.core.utils.FBEUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class PreferenceCache {
    public static final String TAG = "Cache";
    /**
     * Group ids are matched against ConfigKey.group in createEditor; ALL_GROUPS (-1) turns off
     * that filter so every field is written.
     */
    public static final int GROUP_DEFAULT = 0;
    public static final int GROUP_FIRST = 1;
    public static final int GROUP_SECOND = 2;
    public static final int ALL_GROUPS = -1;

    /**
     * Codes produced by getTypeCode; readValue and writeValue switch on them to pick the matching
     * SharedPreferences getter and putter.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_SHORT = 3;
    public static final int TYPE_INT = 4;
    public static final int TYPE_LONG = 5;
    public static final int TYPE_FLOAT = 6;
    public static final int TYPE_STRING_SET = 7;
    /**
     * Stored as an int in the same preference file and compared with version in the constructor.
     */
    public static final String VERSION_KEY = "cache-version";
    /**
     * Guards fieldInfos, loaded and the building of editors so loads and writes from different
     * threads do not interleave.
     */
    public final Object lock = new Object();
    public String prefFileName;
    /**
     * Keyed by preference key, which already carries the "-version" suffix when version > 0; stays
     * null until the first loadAll.
     */
    public Map<String, FieldInfo> fieldInfos;
    public Context context;
    /**
     * Once true, loadAll skips reading, so later changes made to the file outside this object are
     * not picked up.
     */
    public boolean loaded;
    public final int version;
    public final String cacheName;

    public PreferenceCache(Context context, String cacheName, String fileName) {
        this(context, cacheName, fileName, 0);
    }

    /**
     * File name example: a DbTable value of "cfg", fileName "app" and cacheName "main" give
     * "cfg-app-main"; with no DbTable it is "app-main". cacheName also selects the cipher
     * instance.
     */
    public PreferenceCache(Context context, String cacheName, String fileName, int versionCode) {
        this.cacheName = cacheName;
        this.context = context;
        this.loaded = false;
        this.version = versionCode;
        String cacheFileName = getDefaultCacheName();
        if (!TextUtils.isEmpty(fileName)) {
            if (TextUtils.isEmpty(cacheFileName)) {
                cacheFileName = fileName;
            } else {
                cacheFileName = StringUtils.concatThree(cacheFileName, "-", fileName);
            }
        }
        this.prefFileName = cacheFileName;
        // Both the DbTable value and fileName are empty here, so there is no file to bind to.
        if (TextUtils.isEmpty(this.prefFileName)) {
            throw new IllegalAccessError("must set preference file name!!");
        }
        if (!TextUtils.isEmpty(cacheName)) {
            this.prefFileName = this.prefFileName + "-" + cacheName;
        }
        // If the retry also fails, preferences stays null: every read then returns the fallback,
        // and createEditor returns null, so apply writes nothing and commit returns false.
        try {
            this.preferences = FBEUtil.getFbeSharedPreferences(this.context, this.prefFileName, 0);
        } catch (Throwable t) {
            // 重试一次
            try {
                this.preferences = FBEUtil.getFbeSharedPreferences(this.context, this.prefFileName, 0);
            } catch (Throwable t1) {
                this.preferences = null;
                if (Logger.DEBUG) {
                    Logger.w(TAG, "getSharedPreferences exception:", t);
                } else {
                    StringUtils.logThrowable(t, StringUtils.newBuilder("getSharedPreferences exception:"), TAG);
                }
            }
        }
        if (this.preferences != null) {
            // A missing key reads as 0, so a new file with versionCode 0 is left as is, while with
            // versionCode 3 it is cleared (nothing to clear) and 3 is recorded.
            int currentVersion = this.preferences.getInt(VERSION_KEY, 0);
            //如果版本变化，清空preferences下数据并记录新版本
            if (currentVersion != this.version) {
                // A failed reset is only logged; construction still completes with whatever data
                // the file holds.
                boolean ok = onVersionChange(currentVersion, this.version);
                if (Logger.DEBUG) {
                    if (!ok) {
                        Logger.i(TAG, "onVersionCodeChange(" + currentVersion + ", " + this.version + ") failed!!");
                    }
                }
            }
        } else {
            if (Logger.DEBUG) {
                Logger.w(TAG, "getSharedPreferences() is null!");
            }
        }
    }

    private AesCipher getCipher() {
        return AesCipher.getInstance(context, this.cacheName);
    }

    /**
     * Walks from the runtime class up to, but not including, PreferenceCache and returns the first
     * DbTable value, so a subclass annotation wins over an ancestor's; returns "" when none is
     * found.
     */
    private String getDefaultCacheName() {
        Class<?> cls = this.getClass();
        do {
            //沿继承链向上查找文件名注解
            if (cls.isAnnotationPresent(DbTable.class)) {
                DbTable config = cls.getAnnotation(DbTable.class);
                if (config != null) {
                    return config.value();
                }
            }
            cls = cls.getSuperclass();
        } while (cls != null && cls != PreferenceCache.class);
        return "";
    }

    /**
     * Scans the declared fields of each class from the runtime class upward, skipping
     * PreferenceCache itself, and keeps those with a non-empty ConfigKey value.
     */
    private Map<String, FieldInfo> collectFields() {
        Class<?> cls = this.getClass();
        Map<String, FieldInfo> fieldMap = new HashMap<>();
        while (cls != null && cls != PreferenceCache.class) {
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(ConfigKey.class)) {
                    ConfigKey config = field.getAnnotation(ConfigKey.class);
                    String key = config.value();
                    int group = config.group();
                    boolean encrypt = config.encrypt();
                    if (!TextUtils.isEmpty(key)) {
                        // Versioned keys keep values from other versions apart: key "uid" with
                        // version 2 is stored as "uid-2".
                        if (version > 0) {
                            key = key + "-" + version;
                        }
                        // A repeated key, including the same key declared in a subclass and in its
                        // superclass, aborts the scan and therefore loadAll.
                        if (fieldMap.containsKey(key)) {
                            throw new IllegalArgumentException(
                                    StringUtils.concatThree(" preference key: ", key, ", has exist!!"));
                        }
                        Class<?> fieldType = field.getType();
                        // Throws for an unsupported field type, which also aborts the scan.
                        int fieldTypeCode = getTypeCode(fieldType);
                        // A primitive field falls back to its type's zero value (false, 0, 0f), as
                        // a null fallback cannot be unboxed.
                        Object defVal = fieldType.isPrimitive() ? Array.get(Array.newInstance(fieldType, 1), 0) : null;
                        FieldInfo fieldInfo = new FieldInfo(group, field, fieldTypeCode, encrypt, defVal);
                        fieldMap.put(key, fieldInfo);
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return fieldMap;
    }

    /**
     * Matches exact declared types only: boxed types such as Integer, or a field declared as
     * HashSet instead of Set, are rejected.
     */
    private int getTypeCode(Class<?> type) {
        int code;
        if (type == String.class) {
            code = TYPE_STRING;
        } else if (type == boolean.class) {
            code = TYPE_BOOLEAN;
        } else if (type == short.class) {
            code = TYPE_SHORT;
        } else if (type == int.class) {
            code = TYPE_INT;
        } else if (type == long.class) {
            code = TYPE_LONG;
        } else if (type == float.class) {
            code = TYPE_FLOAT;
        } else if (type == Set.class) {
            code = TYPE_STRING_SET;
        } else {
            throw new IllegalArgumentException(
                    StringUtils.newBuilder("Unsupported field type for: ").append(type.getName()).toString());
        }
        return code;
    }

    public SharedPreferences preferences;

    /**
     * defVal is FieldInfo.value: the type's zero value or null, or, after loadAll(true), the
     * field's own value. Encryption is honoured only for string fields.
     */
    private Object readValue(String preferenceKey, int fieldType, boolean encrypt, Object defVal) {
        Object value = null;
        if (preferences == null) {
            return defVal;
        }
        switch (fieldType) {
            case TYPE_STRING:
                if (encrypt) {
                    String encryptValue = preferences.getString(preferenceKey, "");
                    // A stored empty string means nothing was encrypted, so decrypting is skipped
                    // and the fallback is used.
                    if (!TextUtils.isEmpty(encryptValue)) {
                        try {
                            value = decrypt(encryptValue);
                        } catch (Exception e) {
                            StringUtils.logExceptionTo(e, StringUtils.newBuilder("read decrypt exception:"), TAG);
                            //解密失败，清空sharedpreference，防止反复解密
                            preferences.edit().putString(preferenceKey, "").apply();

                            uploadCipherException(e);
                            value = defVal;
                        }
                    } else {
                        //为空直接走defVal的通道
                        value = defVal;
                    }
                } else {
                    value = preferences.getString(preferenceKey, (String) defVal);
                }
                break;
            case TYPE_BOOLEAN:
                value = preferences.getBoolean(preferenceKey, (boolean) defVal);
                break;
            case TYPE_SHORT:
                // Shorts are stored as ints; the cast keeps the low 16 bits, so a stored 70000
                // reads back as 4464.
                value = (short) preferences.getInt(preferenceKey, ((Number) defVal).intValue());
                break;
            case TYPE_INT:
                try {
                    value = preferences.getInt(preferenceKey, (int) defVal);
                } catch (ClassCastException e) {
                    if (Logger.DEBUG) {
                        Logger.w(TAG, "read key: " + preferenceKey + ", type: " + fieldType, e);
                    } else {
                        Logger.w(TAG, "read key: " + preferenceKey + ", type: " + fieldType + " exception: " + e.getMessage());
                    }
                    long old = 0;
                    if (defVal instanceof Integer) {
                        old = ((Integer) defVal).longValue();
                    } else if (defVal instanceof Long) {
                        old = (long) defVal;
                    }
                    value = (int) preferences.getLong(preferenceKey, old);
                }
                break;
            case TYPE_LONG:
                try {
                    value = preferences.getLong(preferenceKey, (long) defVal);
                } catch (ClassCastException e) {
                    if (Logger.DEBUG) {
                        Logger.w(TAG, "read key: " + preferenceKey + ", type: " + fieldType, e);
                    }
                    Logger.w(TAG, "read key: " + preferenceKey + ", type: " + fieldType + " exception: " + e.getMessage());
                    int old = 0;
                    if (defVal instanceof Long) {
                        old = ((Long) defVal).intValue();
                    } else if (defVal instanceof Integer) {
                        old = (int) defVal;
                    }
                    value = preferences.getInt(preferenceKey, old);
                }
                break;
            case TYPE_FLOAT:
                value = preferences.getFloat(preferenceKey, (float) defVal);
                break;
            case TYPE_STRING_SET:
                value = preferences.getStringSet(preferenceKey, (Set<String>) defVal);
                break;
        }
        return value;
    }

    /**
     * Returns primitives boxed, and null when reflective access fails; the failure is logged, not
     * thrown.
     */
    private Object getFieldValue(Field field) {
        Object value = null;
        try {
            field.setAccessible(true);
            value = field.get(this);
        } catch (Throwable t) {
            StringUtils.logThrowable(t, StringUtils.newBuilder("get exception: "), TAG);
        }
        return value;
    }

    /**
     * Only stages values on the editor; the caller applies or commits them.
     */
    private void writeValue(SharedPreferences.Editor editor, String preferenceKey, int fieldType,
                            boolean encrypt, Object value) {
        switch (fieldType) {
            case TYPE_STRING:
                String text = (String) value;
                if (encrypt) {
                    String encryptText = "";
                    // Null and empty strings are stored as "" without encryption, which readValue
                    // maps back to its fallback.
                    if (!TextUtils.isEmpty(text)) {
                        encryptText = encrypt(text, "");
                    }
                    editor.putString(preferenceKey, encryptText);
                } else {
                    editor.putString(preferenceKey, text);
                }
                break;
            case TYPE_BOOLEAN:
                editor.putBoolean(preferenceKey, (boolean) value);
                break;
            case TYPE_SHORT:
            // Shorts share putInt with ints, matching the getInt that readValue uses for shorts.
            case TYPE_INT:
                editor.putInt(preferenceKey, ((Number) value).intValue());
                break;
            case TYPE_LONG:
                editor.putLong(preferenceKey, (long) value);
                break;
            case TYPE_FLOAT:
                editor.putFloat(preferenceKey, (float) value);
                break;
            case TYPE_STRING_SET:
                editor.putStringSet(preferenceKey, (Set<String>) value);
                break;
        }
    }

    /**
     * Besides logging, records the exception through WarnExceptionCacheManager under this
     * cacheName with the label "cipher".
     */
    private void uploadCipherException(Exception e) {
        Logger.e(TAG, "uploadCipherException： ", e);
        WarnExceptionCacheManager.addException(context, cacheName, "cipher", e);
    }

    /**
     * Failures are logged and swallowed, so the field keeps its previous value.
     */
    private void setFieldValue(Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(this, value);
        } catch (Throwable t) {
            StringUtils.logThrowable(t, StringUtils.newBuilder("set exception: "), TAG);
        }
    }

    /**
     * Rethrows so that readValue can blank the stored entry and report the error.
     */
    private String decrypt(String str) {
        try {
            return getCipher().decrypt(str);
        } catch (Exception e) {
            Logger.e(TAG, "decrypt exception:", e);
            throw e;
        }
    }

    /**
     * Never throws an Exception: on failure it reports and returns defaultValue, which writeValue
     * passes as "".
     */
    private String encrypt(String str, String defaultValue) {

        String encryptStr;
        try {
            encryptStr = getCipher().encrypt(str);
        } catch (Exception e) {
            encryptStr = defaultValue;
            uploadCipherException(e);
            if (Logger.DEBUG) {
                Logger.w(TAG, "encrypt exception:", e);
            } else {
                StringUtils.logExceptionTo(e, StringUtils.newBuilder("encrypt exception:"), TAG);
            }
        }
        return encryptStr;
    }

    /**
     * Clears every key in the file, not only this class's fields, and writes the new version in
     * the same edit; commit is synchronous and its result is returned.
     */
    private boolean onVersionChange(int oldVersion, int newVersion) {
        boolean ok;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.putInt(VERSION_KEY, newVersion);
            ok = editor.commit();
        } catch (Exception e) {
            ok = false;
            StringUtils.logExceptionTo(e, StringUtils.newBuilder("onVersionCodeChange exception:"), TAG);
        }
        return ok;
    }

    public void apply() {
        applyGroup(ALL_GROUPS);
    }

    /**
     * Fields not yet stored fall back to the zero value or null, replacing any value the field was
     * initialised with.
     */
    public PreferenceCache load() {
        return loadAll(false);
    }

    /**
     * With useDefault true, each field's current value becomes its fallback, so values set before
     * loading survive when the key is absent.
     */
    public PreferenceCache loadAll(boolean useDefault) {
        StringBuilder builder = new StringBuilder("readAll:");
        builder.append(this.prefFileName);
        synchronized (lock) {
            if (fieldInfos == null) {
                fieldInfos = collectFields();
            }
            // Only the first call reads; later calls return at once, even with a different
            // useDefault.
            if (!loaded) {
                for (Map.Entry<String, FieldInfo> entry : fieldInfos.entrySet()) {
                    String key = entry.getKey();
                    FieldInfo fieldInfo = entry.getValue();
                    if (useDefault) {
                        FieldInfo.setValue(fieldInfo, getFieldValue(FieldInfo.getField(fieldInfo)));
                    }
                    Object value = readValue(key, FieldInfo.getType(fieldInfo), FieldInfo.isEncrypt(fieldInfo), FieldInfo.getValue(fieldInfo));
                    builder.append("\nkey:");
                    builder.append(key);
                    builder.append(",value:");
                    builder.append(value);
                    setFieldValue(FieldInfo.getField(fieldInfo), value);
                }
                loaded = true;
            }
        }
        // Logged after the lock is released so that logging does not extend the time the lock is
        // held.
        if (Logger.DEBUG) {
            Logger.i(TAG, builder.toString());
        }
        return this;
    }

    /**
     * Writes asynchronously; nothing is written when createEditor returns null.
     */
    public void applyGroup(int group) {
        synchronized (lock) {
            SharedPreferences.Editor editor = createEditor(group);
            if (editor != null) {
                editor.apply();
            }
        }
    }

    /**
     * Returns false when there is no editor, that is, when the file could not be opened or nothing
     * has been loaded.
     */
    public boolean commitGroup(int group) {
        synchronized (lock) {
            SharedPreferences.Editor editor = createEditor(group);
            if (editor != null) {
                return editor.commit();
            } else {
                return false;
            }
        }
    }

    public boolean commit() {
        return commitGroup(ALL_GROUPS);
    }

    public String dump() {
        return buildDump(true);
    }

    /**
     * keyOnly gives "{name:value;...}"; otherwise "{name@key:value;...}->file.xml". Before
     * loading, the braces are empty.
     */
    private String buildDump(boolean keyOnly) {
        StringBuilder eventBuilder = new StringBuilder("{");
        if (fieldInfos != null) {
            for (Map.Entry<String, FieldInfo> entry : fieldInfos.entrySet()) {
                String key = entry.getKey();
                FieldInfo info = entry.getValue();
                eventBuilder.append(FieldInfo.getField(info).getName());
                if (!keyOnly) {
                    eventBuilder.append("@").append(key);
                }
                eventBuilder.append(":");
                Object value = getFieldValue(FieldInfo.getField(info));
                if (value instanceof Set) {
                    eventBuilder.append(value.toString());
                } else {
                    eventBuilder.append(value);
                }
                eventBuilder.append(";");
            }
        }
        eventBuilder.append("}");
        if (!keyOnly) {
            eventBuilder.append("->");
            eventBuilder.append(this.prefFileName);
            eventBuilder.append(".xml");
        }
        return eventBuilder.toString();
    }

    @Override
    public String toString() {
        return buildDump(false);
    }

    /**
     * Writes the current field values of one group, for example only the fields whose group is 1,
     * leaving other keys in the file untouched; VERSION_KEY is not rewritten.
     */
    private SharedPreferences.Editor createEditor(int group) {
        SharedPreferences.Editor editor = null;
        if (preferences != null && fieldInfos != null) {
            editor = preferences.edit();
            for (Map.Entry<String, FieldInfo> entry : fieldInfos.entrySet()) {
                String preferenceKey = entry.getKey();
                FieldInfo info = entry.getValue();
                if (group != ALL_GROUPS) {
                    if (FieldInfo.getGroup(info) != group) {
                        continue;
                    }
                }
                Object value = getFieldValue(FieldInfo.getField(info));
                int fieldType = FieldInfo.getType(info);
                boolean encrypt = FieldInfo.isEncrypt(info);
                writeValue(editor, preferenceKey, fieldType, encrypt, value);
            }
        }
        return editor;
    }

    /**
     * Per-field metadata from ConfigKey; value holds the fallback passed to readValue.
     */
    public static class FieldInfo {
        public final int group;
        public final Field field;
        public final int type;
        public final boolean encrypt;
        public Object value;

        public FieldInfo(int group, Field field, int type, boolean encrypt, Object value) {
            this.group = group;
            this.field = field;
            this.type = type;
            this.encrypt = encrypt;
            this.value = value;
        }

        public static Object getValue(FieldInfo info) {
            return info.value;
        }

        /**
         * Returns the value it stores.
         */
        public static Object setValue(FieldInfo info, Object obj) {
            info.value = obj;
            return obj;
        }

        public static Field getField(FieldInfo info) {
            return info.field;
        }

        public static int getType(FieldInfo info) {
            return info.type;
        }

        public static boolean isEncrypt(FieldInfo info) {
            return info.encrypt;
        }

        public static int getGroup(FieldInfo info) {
            return info.group;
        }
    }
}
