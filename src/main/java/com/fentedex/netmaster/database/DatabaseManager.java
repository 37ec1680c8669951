/*
 * Hands out the one SQLiteDatabase used by BoostRecordDao and IgnoredAppDao. It opens the database
 * lazily through DaoMaster.TrafficDbHelper and creates the ignored_app and boost_record tables
 * before each use. createItemDao returns a fresh DAO for a type code, and callers cast the Object
 * it gives.
 */
package com.fentedex.netmaster.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.dao.DaoMaster;

/**
 * Opens the app's database ("traffic.db") and makes sure the boost tables exist in it.
 */
public class DatabaseManager {
    public static final int DAO_IGNORED_APP = 1;
    public static final int DAO_BOOST_RECORD = 3;

    private static DatabaseManager instance;

    private final Context context;
    private DaoMaster.TrafficDbHelper helper;

    private DatabaseManager(Context context) {
        this.context = context;
    }

    public static synchronized DatabaseManager getInstance() {
        Context app = ApplicationEx.getInstance();
        // The manager is rebuilt, dropping its open helper, when ApplicationEx.getInstance()
        // returns a different object.
        if (instance == null || instance.context != app) {
            instance = new DatabaseManager(app);
        }
        return instance;
    }

    /** DAO_BOOST_RECORD gives the BoostRecordDao, anything else the IgnoredAppDao. */
    public Object createItemDao(int type) {
        // Only DAO_BOOST_RECORD is checked, so DAO_IGNORED_APP and any other value give an
        // IgnoredAppDao.
        return type == DAO_BOOST_RECORD ? new BoostRecordDao() : new IgnoredAppDao();
    }

    synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            helper = new DaoMaster.TrafficDbHelper(context, "traffic.db", null);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // These run on every call, so the tables exist whatever schema the helper itself creates.
        // IF NOT EXISTS makes the repeats do nothing.
        db.execSQL("CREATE TABLE IF NOT EXISTS ignored_app (package TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE IF NOT EXISTS boost_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " type INTEGER, description TEXT, timestamp INTEGER, packages TEXT)");
        return db;
    }
}
