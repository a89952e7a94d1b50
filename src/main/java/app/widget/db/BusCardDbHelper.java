/*
 * Provides one shared helper over the widget_bus table, maps WidgetBusCardInfo fields to and from
 * row columns, and empties the table. getInstance builds the helper once with double-checked
 * locking on a volatile field. clearInstallCards first counts the rows, then deletes them only
 * when the count is positive, holding LOCK for each step separately.
 */
package app.widget.db;

import app.widget.compat.PopupWidgetCompat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.vivo.ese.widget.bean.WidgetBusCardInfo;

/**
 * Singleton over the widget_bus table. The database statements in clearInstallCards run under
 * LOCK.
 */
public class BusCardDbHelper extends NfcEseDbHelper {
    /**
     * clearInstallCards holds LOCK around its count and around its delete, but releases it between
     * the two.
     */
    public static final Object LOCK = new Object();
    /**
     * volatile ensures a thread that sees a non-null instance also sees it fully constructed.
     */
    public static volatile BusCardDbHelper instance;

    public BusCardDbHelper(Context context) {
        super(context);
    }

    /**
     * Only the first caller's Context is used, and the superclass keeps its application context;
     * later arguments are ignored.
     */
    public static BusCardDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (BusCardDbHelper.class) {
                if (instance == null) {
                    instance = new BusCardDbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Null or empty fields are left out, so an update keeps those columns unchanged. Values
     * without an aid cannot form a new row, because aid is the NOT NULL primary key. The field
     * balace maps to the balance column.
     */
    public final ContentValues toContentValues(WidgetBusCardInfo cardInfo) {
        ContentValues contentValues = new ContentValues();
        if (!TextUtils.isEmpty(cardInfo.aid)) {
            contentValues.put("aid", cardInfo.aid);
        }
        if (!TextUtils.isEmpty(cardInfo.balace)) {
            contentValues.put("balance", cardInfo.balace);
        }
        if (!TextUtils.isEmpty(cardInfo.cardCode)) {
            contentValues.put("card_code", cardInfo.cardCode);
        }
        if (!TextUtils.isEmpty(cardInfo.cardName)) {
            contentValues.put("card_name", cardInfo.cardName);
        }
        if (!TextUtils.isEmpty(cardInfo.picUrl)) {
            contentValues.put("img_url", cardInfo.picUrl);
        }
        if (!TextUtils.isEmpty(cardInfo.sptCities)) {
            contentValues.put("sup_cities", cardInfo.sptCities);
        }
        if (!TextUtils.isEmpty(cardInfo.shortCardName)) {
            contentValues.put("card_short_name", cardInfo.shortCardName);
        }
        if (!TextUtils.isEmpty(cardInfo.cardType)) {
            contentValues.put("card_type", cardInfo.cardType);
        }
        return contentValues;
    }

    /**
     * Returns true when the table is already empty, or when the count query fails and the count
     * falls back to 0. Otherwise it returns true only if the delete removed at least one row.
     */
    public boolean clearInstallCards() {
        long count;
        synchronized (LOCK) {
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().rawQuery("select count(*) from widget_bus", null);
                // count(*) always yields one row, holding 0 for an empty table.
                cursor.moveToFirst();
                count = cursor.getLong(0);
            } catch (Exception e) {
                PopupWidgetCompat.CompatUtils.logDebug("BusCardDbHelper", "e.printStackTrace()" + e.getMessage());
                count = 0L;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        PopupWidgetCompat.CompatUtils.logInfo("BusCardDbHelper", "isInstallBusCards count::" + count);
        if (count <= 0L) {
            return true;
        }
        long deletedRows;
        synchronized (LOCK) {
            try {
                // 以 "1" 作为条件删除全部行并返回删除的行数
                deletedRows = getWritableDatabase().delete("widget_bus", "1", null);
            } catch (Exception e) {
                PopupWidgetCompat.CompatUtils.logDebug("BusCardDbHelper", "clearInstallCardInfo exception: " + e.getMessage());
                deletedRows = 0L;
            }
        }
        PopupWidgetCompat.CompatUtils.logWarn("BusCardDbHelper", "clearInstallCardInfo count: " + deletedRows);
        return deletedRows > 0;
    }

    /**
     * The cursor must already be on a row and include all eight columns. getColumnIndex returns -1
     * for a missing column, and getString then throws.
     */
    public final WidgetBusCardInfo readCardInfo(Cursor cursor) {
        WidgetBusCardInfo cardInfo = new WidgetBusCardInfo();
        cardInfo.aid = cursor.getString(cursor.getColumnIndex("aid"));
        PopupWidgetCompat.CompatUtils.logWarn("BusCardDbHelper", "busCard.aid : " + cardInfo.aid);
        cardInfo.balace = cursor.getString(cursor.getColumnIndex("balance"));
        cardInfo.cardCode = cursor.getString(cursor.getColumnIndex("card_code"));
        cardInfo.cardName = cursor.getString(cursor.getColumnIndex("card_name"));
        cardInfo.picUrl = cursor.getString(cursor.getColumnIndex("img_url"));
        cardInfo.sptCities = cursor.getString(cursor.getColumnIndex("sup_cities"));
        cardInfo.shortCardName = cursor.getString(cursor.getColumnIndex("card_short_name"));
        cardInfo.cardType = cursor.getString(cursor.getColumnIndex("card_type"));
        return cardInfo;
    }
}
