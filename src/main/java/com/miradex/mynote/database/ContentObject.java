/*
 * Mirrors one SQLite row per instance, keyed by the local _id and by remoteId, and carries
 * createDate and a recordStatus whose transitions are decided by ContentContract. Subclasses
 * supply the table name and read their own columns through read(Cursor). persist loads a row, and
 * the insert-or-update and delete methods write it, either one object per transaction or a whole
 * list in a single transaction opened through the first element's context. Each write logs the
 * table, both ids and the status name from statusMap. Dates are stored as text in storeFormat and
 * shown through the relative labels of getShortCreateDateString.
 */
package com.miradex.mynote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class ContentObject {
    private static final String TAG = "ContentObject";
    public static final String shortFormat = "M月d日";
    public static final String storeFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Maps each status code to a readable name used in log lines and in RecordStatusException
     * messages; a code not in the map prints as null.
     */
    protected static Map<Integer, String> statusMap = new HashMap<>();
    Context context;
    DatabaseHelper dbHelper;

    static {
        statusMap.put(ContentContract.RecordStatus.NEW, "NEW");
        statusMap.put(ContentContract.RecordStatus.IN_CLOUD, "SYNC");
        statusMap.put(ContentContract.RecordStatus.UPDATED, "UPDATED");
        statusMap.put(ContentContract.RecordStatus.TO_BE_DELETED, "TO_BE_DELETED");
        statusMap.put(ContentContract.RecordStatus.NULL,"NULL");
        statusMap.put(ContentContract.RecordStatus.ERROR, "ERROR");
    }
    /**
     * 0 means no local row is known yet; persist and deleteDatabase act only when it is positive,
     * while the write paths test it against 0.
     */
    protected long id;
    protected String remoteId;
    protected Date createDate;
    protected int recordStatus;
    protected String tableName;

    /**
     * A new object starts unsaved: id 0, remoteId null, createDate set to the current time and
     * status NULL.
     */
    public ContentObject(Context context, String tableName) {
        this.context = context;
        this.dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        this.createDate = new Date();
        this.recordStatus = ContentContract.RecordStatus.NULL;
        this.tableName = tableName;
    }

    /**
     * Loads the row into this object and returns true only when one was found. A positive id is
     * looked up directly; otherwise a non-null remoteId is first resolved to its _id, which is
     * stored in id before reading. With neither set, nothing is queried and false is returned.
     */
    public boolean persist() {
        boolean result = false;
        if (this.id > 0) {
            result = readDatabase(id);
        }
        else if (this.remoteId != null) {
            SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext())
                    .getReadableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery("select _id from " + tableName + " where remoteId = ?",
                        new String[] { this.remoteId });
                if (c.moveToFirst()) {
                    this.id = c.getLong(0);
                    result = readDatabase(id);
                }
                return result;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Copies the shared columns and then calls read on the same cursor, so a subclass must take
     * its own columns there before the cursor is closed. When no row matches, only recordStatus is
     * reset to NULL and the other fields keep their values.
     */
    protected boolean readDatabase(long _id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("select * from "+ tableName +" where _id = ?", new String[]{String.valueOf(_id)});
            if (c.moveToFirst()) {
                this.id = c.getLong(c.getColumnIndex("_id"));
                this.remoteId = c.getString(c.getColumnIndex("remoteId"));
                this.recordStatus = (int) c.getLong(c.getColumnIndex("recordStatus"));
                this.setCreateDate(c.getString(c.getColumnIndex("createDate")));
                read(c);
                return true;
            } else {
                this.recordStatus = ContentContract.RecordStatus.NULL;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }
    protected abstract void read(Cursor c);

    /**
     * _id is left out while id is 0 so that an insert lets SQLite assign the key, and remoteId is
     * left out while null; createDate and recordStatus are always written.
     */
    protected ContentValues prepareValuesForInsertOrUpdate() {
        ContentValues values = new ContentValues();
        if (this.id != 0) {
            values.put("_id", this.id);
        }
        if (this.remoteId != null) {
            values.put("remoteId", this.remoteId);
        }
        values.put("createDate", getCreateDateString());
        values.put("recordStatus", this.getRecordStatus());
        return values;
    }

    /**
     * Writes every object in one transaction on the helper obtained from the first element's
     * context and returns the sum of their per-object results. Because insertOrUpdateInTrans
     * catches its own exceptions, a failing object adds 0 and the rest still commit. An empty list
     * opens no database and returns 0.
     */
    protected static <T extends ContentObject> int insertOrUpdateDatabase(List<T> contents) {
        int count = 0;
        if (contents.size() > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance(contents.get(0).context.getApplicationContext())
                    .getWritableDatabase();
            db.beginTransaction();
            try {
                for (T object : contents) {
                    count += object.insertOrUpdateInTrans(db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }
    // Insert or update one object inside an existing database transaction
    protected int insertOrUpdateInTrans (SQLiteDatabase db) {
        // Chooses by which keys are known: with both ids it updates the row by _id; with only
        // remoteId it tries an insert; with only id it reloads remoteId from the row before
        // updating; with neither it writes nothing. Returns the rows updated, 1 for a fresh
        // insert, or 0. Any exception is logged together with the prepared values and yields 0
        // without being rethrown.
        int result = 0;
        Cursor c = null;
        try {
            if (this.id != 0 && this.remoteId != null) {
                result = db.updateWithOnConflict(tableName, this.prepareValuesForInsertOrUpdate(),
                        "_id= ?", new String[]{String.valueOf(id)},
                        SQLiteDatabase.CONFLICT_IGNORE);
                insertOrUpdateLog(result > 0? "Update" : "Failed to update");
            } else if (this.id == 0 && this.remoteId != null) {
                long insertedId = db.insertWithOnConflict(tableName, null,
                        this.prepareValuesForInsertOrUpdate(), SQLiteDatabase.CONFLICT_IGNORE);
                // -1 here means the row was not inserted, so the existing row with this remoteId
                // is looked up, its _id adopted, and that row updated instead.
                if (insertedId < 0) {
                    c = db.rawQuery("select _id from " + tableName + " where remoteId = ?",
                            new String[]{this.remoteId});
                    if (c.moveToFirst()) {
                        this.id = c.getLong(0);
                        result = db.updateWithOnConflict(tableName,
                                this.prepareValuesForInsertOrUpdate(),
                                "_id= ?", new String[]{String.valueOf(id)},
                                SQLiteDatabase.CONFLICT_IGNORE);
                        insertOrUpdateLog(result > 0? "Update" : "Failed to update");
                    } else {
                        insertOrUpdateLog("Failed to update");
                    }
                } else {
                    // The new key is kept so that later updates and deletes on this object target
                    // the inserted row.
                    this.id = insertedId;
                    insertOrUpdateLog("Insert");
                    result = 1;
                }
            } else if (this.id != 0) {
                c = db.rawQuery("select remoteId from " + tableName + " where _id = ?",
                        new String[]{String.valueOf(this.id)});
                if (c.moveToFirst()) {
                    // remoteId is re-read before the values are prepared; if the stored value is
                    // null, no remoteId column is written by the update.
                    this.remoteId = c.getString(0);
                    result = db.updateWithOnConflict(tableName, this.prepareValuesForInsertOrUpdate(),
                            "_id= ?", new String[]{String.valueOf(id)},
                            SQLiteDatabase.CONFLICT_IGNORE);
                    insertOrUpdateLog(result > 0? "Update" : "Failed to update");
                } else {
                    insertOrUpdateLog("Failed to update");
                }
            } else {
                insertOrUpdateLog("Failed to update");
            }
        } catch (Exception e) {
            Log.d(TAG, this.prepareValuesForInsertOrUpdate().toString());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
    private void insertOrUpdateLog(String msg) {
        Log.d(TAG, msg
                + " " + this.tableName
                + ", id = " + this.id
                + ", remoteId = " + this.remoteId
                + ", status = " + statusMap.get(this.recordStatus));
    }

    /**
     * Single-object variant: wraps insertOrUpdateInTrans in its own transaction, which is
     * committed even when that call returned 0.
     */
    protected int insertOrUpdateDatabase() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int result = this.insertOrUpdateInTrans(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the number of objects processed, not rows removed: count rises for each object even
     * when its delete matched nothing, so a list of 3 with one never-stored object still returns
     * 3.
     */
    public static <T extends ContentObject> int deleteDatabase(List<T> contents) {
        int count = 0;
        if (contents.size() > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance(contents.get(0).context.getApplicationContext())
                    .getWritableDatabase();
            db.execSQL("PRAGMA foreign_keys = ON;");
            db.beginTransaction();
            try {
                for (T obj : contents) {
                    obj.deleteInTrans(db);
                    count++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    protected int deleteInTrans(SQLiteDatabase db) {
        // Matches on the local _id only; remoteId appears in the log but is not used to find the
        // row.
        int result =  db.delete(tableName, "_id = ?", new String[]{ String.valueOf(this.getId()) });
        Log.d(TAG, "Delete "
                + this.tableName
                + ", id = " + this.id
                + ", remoteId = " + this.remoteId
                + ", status = " + statusMap.get(this.recordStatus));
        return result;
    }
    protected int deleteDatabase() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = 0;
        // An object with id 0 or below opens no transaction and returns 0.
        if (this.getId() > 0) {
            db.execSQL("PRAGMA foreign_keys = ON;");
            db.beginTransaction();
            try {
                result = deleteInTrans(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * On a ParseException createDate keeps its previous value, which for a fresh object is its
     * construction time.
     */
    public void setCreateDate(String createDate) {
        try {
            this.createDate = new SimpleDateFormat(storeFormat, Locale.CHINA).parse(createDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new formatter is built for each call, since SimpleDateFormat instances are not
     * thread-safe.
     */
    public String getCreateDateString() {
        return new SimpleDateFormat(storeFormat, Locale.CHINA).format(createDate);
    }

    public String getShortCreateDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat(shortFormat, Locale.CHINA);
        // Picks a label by whole minutes elapsed: below 1 (a future createDate included) the
        // just-now label, below 60 the minute count, below 1440 whole hours (150 minutes gives 2),
        // below 2880 the fixed one-day label, otherwise month and day in shortFormat.
        long diff = getDateDiff(this.createDate, new Date(), TimeUnit.MINUTES);
        return diff < 1 ? "刚才"
                : diff < 60 ? (diff + "分钟前")
                : diff < 60 * 24 ? ((int) (diff / 60) + "小时前")
                : diff < 60 * 24 * 2 ? "昨天" : sdf.format(createDate);
    }

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // TimeUnit.convert truncates toward zero, so 119,999 ms gives 1 minute, and a date2
        // earlier than date1 gives zero or a negative count.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    public int getRecordStatus() {
        return this.recordStatus;
    }
    protected void moveToNextStatus(ContentContract.RecordAction action) throws RecordStatusException {
        // When ContentContract answers ERROR for this action and status, the exception is thrown
        // and recordStatus stays unchanged; nothing here touches the database.
        int nextStatus = ContentContract.RecordStatus.getNextStatus(action, this.recordStatus);
        if (nextStatus == ContentContract.RecordStatus.ERROR) {
            throw new RecordStatusException(this, action);
        }
        this.recordStatus = nextStatus;
    }
    public String getRemoteId() {
        return this.remoteId;
    }
    public void setRemoteId(String id) {
        this.remoteId = id;
    }

    /**
     * An inner, non-static class, so it holds its enclosing object; the message names the action,
     * the object through toString and its status name at the moment of failure.
     */
    public class RecordStatusException extends Exception {
        private ContentObject mObject;
        private ContentContract.RecordAction mAction;
        public RecordStatusException(ContentObject object, ContentContract.RecordAction action) {
            super("Failed to " + action.toString()
                    + " "
                    + object.toString()
                    + " with Status "
                    + statusMap.get(object.getRecordStatus()));
            mObject = object;
            mAction = action;
        }

        public ContentObject getContentObject() {
            return mObject;
        }

        public ContentContract.RecordAction getAction() {
            return mAction;
        }
    }

    @Override
    public String toString() {
        // Keeps Object.toString up to and including '@' and appends remoteId in place of the hash
        // code, so a null remoteId leaves the string ending in '@'.
        String result = super.toString();
        return result.substring(0, result.indexOf("@") + 1) + (this.remoteId == null? "" : this.remoteId);
    }

    /**
     * Default with no dependencies: a new empty list on every call.
     */
    public List<ContentObject> getDependencyContent() {
        return new LinkedList<>();
    }
}
