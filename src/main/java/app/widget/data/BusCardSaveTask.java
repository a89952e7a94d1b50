/*
 * Syncs a supplied card list into the widget_bus table when subscribed, and emits what the table
 * held beforehand. It first reads every row into cardList under BusCardDbHelper.LOCK, then calls
 * clearInstallCards. After that, for each non-null card, it counts rows with the same aid and
 * inserts or updates that card. Each database step takes the lock on its own, so other holders of
 * the lock can run between steps.
 */
package app.widget.data;

import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableEmitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vivo.ese.widget.bean.WidgetBusCardInfo;

import java.util.ArrayList;
import java.util.List;

import app.widget.compat.PopupWidgetCompat.CompatUtils;
import app.widget.db.BusCardDbHelper;

public class BusCardSaveTask implements ObservableOnSubscribe<List<WidgetBusCardInfo>> {
    public final Context context;
    public final List cards;

    public BusCardSaveTask(BusCardInfoDataHandler handler, Context context, List cards) {
        this.context = context;
        this.cards = cards;
    }

    @Override
    public final void subscribe(ObservableEmitter<List<WidgetBusCardInfo>> emitter) {
        if (emitter.isDisposed()) {
            return;
        }

        BusCardDbHelper dbHelper = BusCardDbHelper.getInstance(context);
        List<WidgetBusCardInfo> cardList = new ArrayList<>();
        // The lock covers only this read. It is released before clearInstallCards and before the
        // per-card writes.
        synchronized (BusCardDbHelper.LOCK) {
            Cursor cursor = null;
            try {
                cursor = dbHelper.getWritableDatabase().rawQuery("select * from widget_bus", null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // An exception from readCardInfo ends the loop. Rows already added stay in
                        // cardList, and the finally block closes the cursor.
                        WidgetBusCardInfo info = dbHelper.readCardInfo(cursor);
                        CompatUtils.logInfo("BusCardDbHelper", "queryAllBusCards InstallCardInfo :" + info.toString());
                        cardList.add(info);
                    }
                }
            } catch (Exception e) {
                // Read failures are only printed, so the task goes on with an empty or partial
                // snapshot.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        CompatUtils.logInfo("BusCardDbHelper", "queryAllBusCards: list size " + cardList.size());

        // Runs after the snapshot, so the emitted list shows the rows as they were before clearing
        // and before any insert or update.
        BusCardDbHelper.getInstance(context).clearInstallCards();
        // Insert the cards that are not stored yet, update the others
        if (cards != null && cards.size() > 0) {
            for (int i = 0; i < cards.size(); i++) {
                WidgetBusCardInfo info = (WidgetBusCardInfo) cards.get(i);
                BusCardDbHelper helper = BusCardDbHelper.getInstance(context);
                // Null entries are logged and skipped; later cards are still processed.
                if (info == null) {
                    CompatUtils.logDebug("BusCardDbHelper", "updataBusCard() busCard is null!");
                } else {
                    CompatUtils.logInfo("BusCardDbHelper", "updataBusCard" + info.toString());
                    CompatUtils.logInfo("BusCardDbHelper", "selectNum::aid:" + info.aid);
                    String sql = "select count(*) from widget_bus where aid=?";
                    long count;
                    synchronized (BusCardDbHelper.LOCK) {
                        Cursor cursor = null;
                        try {
                            // String.valueOf turns a null aid into the text "null", so the count
                            // then looks for rows whose aid is that text.
                            cursor = helper.getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(info.aid)});
                            cursor.moveToFirst();
                            // count(*) returns one row even when nothing matches, so moveToFirst
                            // always lands on a row holding 0 or more.
                            count = cursor.getLong(0);
                        } catch (Exception e) {
                            CompatUtils.logInfo("BusCardDbHelper", "e.printStackTrace()" + e.getMessage());
                            // A failed count is treated as no match, so that card takes the insert
                            // path.
                            count = 0L;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    if (count == 0L) {
                        CompatUtils.logInfo("BusCardDbHelper", "insertBusCard: busCard.toString()" + info.toString());
                        ContentValues values = helper.toContentValues(info);
                        CompatUtils.logInfo("BusCardDbHelper", "insertBusCard: rowID = " + values.toString());
                        try {
                            long rowId;
                            synchronized (BusCardDbHelper.LOCK) {
                                // SQLiteDatabase.insert returns -1 instead of throwing on a failed
                                // insert, so the logged rowId shows that case; exceptions that are
                                // thrown are logged below.
                                rowId = helper.getWritableDatabase().insert("widget_bus", null, values);
                            }
                            CompatUtils.logWarn("BusCardDbHelper", "insertBusCard: rowID = " + rowId);
                        } catch (Exception e) {
                            CompatUtils.logWarn("BusCardDbHelper", "e" + e.getMessage());
                        }
                    } else {
                        CompatUtils.logInfo("BusCardDbHelper", "updateBusCard: busCard.toString()" + info.toString());
                        String aid = info.aid;
                        ContentValues values = helper.toContentValues(info);
                        // An update error is reported as the task's error, so the snapshot
                        // below is no longer emitted. The loop still moves on to the next card.
                        synchronized (BusCardDbHelper.LOCK) {
                            try {
                                CompatUtils.logInfo("BusCardDbHelper", "updateBusCardBalance: rows = "
                                        + helper.getWritableDatabase().update("widget_bus", values, "aid = ? ", new String[]{aid}));
                            } catch (Exception e) {
                                emitter.tryOnError(e);
                            }
                        }
                    }
                }
            }
        }
        emitter.onNext(cardList);
    }
}
