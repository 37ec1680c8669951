/*
 * Opens the app's SQLite database through TrafficDbHelper and hands out one shared greenDAO DAO
 * for the Wi-Fi table. The DAO is rebuilt whenever the application context changes. Both onCreate
 * and getWifiDao create the table with IF NOT EXISTS, so the table exists whether the file is new
 * or already present.
 */
package com.fentedex.netmaster.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.internal.DaoConfig;

/** The app's database "traffic.db": its schema and the DAO of the Wi-Fi records. */
public class DaoMaster {
    public static final int SCHEMA_VERSION = 1;
    public static final String DB_NAME = "traffic.db";

    /**
     * The application context the cached DAO was built for, compared by reference.
     */
    private static Context daoContext;
    private static WifiConfigurationBeanDao wifiDao;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        WifiConfigurationBeanDao.createTable(db, ifNotExists);
    }

    /** One DAO per application; a new application (as in each test) opens the database again. */
    public static synchronized WifiConfigurationBeanDao getWifiDao(Context context) {
        Context app = context.getApplicationContext();
        if (wifiDao == null || daoContext != app) {
            SQLiteDatabase db = new TrafficDbHelper(app, DB_NAME, null).getWritableDatabase();
            // Creation is repeated on every open, so an existing file that lacks the table still
            // gets it.
            createAllTables(db, true);
            wifiDao = new WifiConfigurationBeanDao(new DaoConfig(db, WifiConfigurationBeanDao.class));
            daoContext = app;
        }
        return wifiDao;
    }

    public static class TrafficDbHelper extends SQLiteOpenHelper {
        public TrafficDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Passes SCHEMA_VERSION so SQLiteOpenHelper can compare it with the version stored in
            // the file.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, true);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
