/*
 * Keeps a per-order payment record (order_id, status) in a single SQLite table behind a
 * process-wide instance. addOrderPayLog inserts an order as status 0, or resets it to 0.
 * updateOrderPayLog changes the status, getAllNeedUploadPayLogs reads every row into a map, and
 * removePayLog deletes an order. Each public method locks on the instance. Each one uses getDb,
 * which returns null when the database cannot be opened; the method then returns false, an empty
 * map, or does nothing. The inner DBHelper builds the schema by running numbered upgrade steps
 * inside one transaction.
 */
package com.tordezo.coolchat.utils;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * CoolChat Database Helper
 */

public class DatabaseHelper {

    private static final String TAG = "DatabaseHelper";

    private static final int DB_VERSION_1 = 1;
    private static final int DB_VERSION = DB_VERSION_1;

    private static final String DB_NAME = "coolchat_database";

    private static DatabaseHelper instance;

    private DBHelper mDbHelper;
    private Application mAppliaction;


    // table
    private final static String TABLE_HISTORY = "table_pay_history";


    /**
     * Status values stored in the status column: 1 for success, 0 for failure.
     */
    private final static int ORDER_PAY_STATUS_SUCCUSS = 1;
    private final static int ORDER_PAY_STATUS_FAIL = 0;


    /**
     * Created lazily on the first call; later calls return the same instance and ignore the
     * argument.
     */
    public static DatabaseHelper getInstance(Application app) {
        if (instance == null) {
            instance = new DatabaseHelper(app);
        }

        return instance;
    }

    private DatabaseHelper(Application app) {
        this.mAppliaction = app;
        create();
    }

    private void create() {
        mDbHelper = new DBHelper(mAppliaction);
    }

    /**
     * Exceptions from opening the database are printed and turned into a null return, which
     * callers check.
     */
    private synchronized SQLiteDatabase getDb() {
        SQLiteDatabase db = null;

        if (mDbHelper != null) {
            try {
                db = mDbHelper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return db;
    }

    /**
     * 从表中删除该订单的充值记录
     */
    public synchronized boolean removePayLog(String orderId){
        boolean result=false;
        synchronized (this) {
            SQLiteDatabase db = getDb();
            String[] whereArgs = new String[]{orderId};
            if (db != null) {
                // Deletes every row with this order_id; returns true if at least one row was
                // removed.
                int affectCount = db.delete(TABLE_HISTORY, "order_id = ?", whereArgs);
                if (affectCount > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    public synchronized boolean updateOrderPayLog(String orderId, int status) {
        boolean result=false;
        synchronized (this) {
            SQLiteDatabase db = getDb();
            ContentValues values = new ContentValues();
            values.put("order_id", orderId);
            // Only existing rows are changed: if the order was never added, nothing is inserted
            // and the method returns false.
            values.put(
                    "status", status);
            String[] whereArgs = new String[]{orderId};
            if (db != null) {
                int count = db.update(TABLE_HISTORY, values, "order_id=?", whereArgs);
                if (count > 0) {
                    result= true;
                }
            }
        }
        return result;
    }

    /**
     * 获取所有待上报的充值orderId及其状态
     */
    public synchronized Map<String,Integer> getAllNeedUploadPayLogs(){
        synchronized (this) {
            SQLiteDatabase db = getDb();

            HashMap<String,Integer> historyList = new HashMap<String, Integer>();
            if (db != null) {
                Cursor cursor = null;
                // No selection is given, so all rows are returned whatever their status.
                cursor = db.query(TABLE_HISTORY, null, null, null, null, null, null,
                        null);

                if (cursor != null) {
                    // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is
                    // skipped and an empty map is returned.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // The map is keyed by order_id, so duplicate orders collapse to the last
                        // row read.
                        historyList.put(cursor.getString(cursor.getColumnIndex("order_id")),cursor.getInt(cursor.getColumnIndex("status")));
                        cursor.moveToNext();
                    }
                }
                if(cursor!=null)
                {
                    cursor.close();
                }
            }
            return historyList;
        }
    }

    public synchronized void addOrderPayLog(String orderId) {
        synchronized (this) {
            SQLiteDatabase db = getDb();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("order_id", orderId);
                values.put("status",
                        ORDER_PAY_STATUS_FAIL);
                String[] whereArgs = new String[]{orderId};
                // Works as an upsert: existing rows are updated, and a new row is inserted only
                // when none matched. Adding an order again resets its status to 0.
                int row_count = db.update(TABLE_HISTORY, values, "order_id=?", whereArgs);
                if (row_count == 0) {
                    db.insert(TABLE_HISTORY, null, values);
                }
            }
        }
    }



    /**
     * 充值记录表
     */
    private static final String SQL_CREATE_TABLE_PAY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "order_id" + " VARCHAR, " +
                    "status" + "  INTEGER" +
                    " );";


    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install replays every version step from 0. With DB_VERSION 1, that is step
            // 1, which creates the table.
            onUpgrade(db, 0, DB_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.beginTransaction();

            try {
                // Steps run in order and the stored version follows each one. Old 0 and new 1
                // gives upgradeTo(1) then setVersion(1). Because all steps share one transaction,
                // a failure rolls back to the starting version.
                for (int ver = oldVersion + 1; ver <= newVersion; ver++) {
                    upgradeTo(db, ver);
                    db.setVersion(ver);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
            // A downgrade drops the table and rebuilds it, so all stored payment records are lost.
            dropTables(db);
            onCreate(db);
        }

        private void upgradeTo(SQLiteDatabase db, int ver) {
            switch (ver) {
                case DB_VERSION_1:
                    createTableHistory(db);
                    break;
                default:
                    // Unknown versions are only logged, and the loop still records the version
                    // number.
                    LogUtil.e(TAG, "Error: Unsupport DatabaseVersion");
                    break;
            }
        }

        private void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        }


        private void createTableHistory(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE_PAY);
        }


    }
}
