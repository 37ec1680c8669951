/*
 * Maps WifiRecord to the WIFI_CONFIGURATION_BEAN table for greenDAO. createTable defines the
 * columns, bindValues writes an entity into an insert or update statement, and the readEntity
 * methods build one from a cursor row. The column order is fixed by the Properties ordinals 0 to
 * 13, and bindValues and readEntity must follow it exactly, so adding a column means changing all
 * three places. The _id key is autoincremented and copied back into the entity after an insert.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fentedex.netmaster.domain.WifiRecord;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** greenDAO access to the table of WifiRecords. */
public class WifiConfigurationBeanDao extends AbstractDao<WifiRecord, Long> {
    public static final String TABLENAME = "WIFI_CONFIGURATION_BEAN";

    /**
     * The first argument is the column's position in a row, the fourth marks the primary key, and
     * the last is the column name. Boxed types (Long, Integer) may be null; primitive ones never
     * are.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Ssid = new Property(1, String.class, "ssid", false, "SSID");
        public final static Property RSSID = new Property(2, String.class, "rSSID", false, "RSSID");
        public final static Property PassWord = new Property(3, String.class, "passWord", false, "PASS_WORD");
        public final static Property SafeTestResult = new Property(4, Integer.class, "safeTestResult", false, "SAFE_TEST_RESULT");
        public final static Property SafeTestTime = new Property(5, long.class, "safeTestTime", false, "SAFE_TEST_TIME");
        public final static Property HistorySpeed = new Property(6, long.class, "historySpeed", false, "HISTORY_SPEED");
        public final static Property HistorySpeedTime = new Property(7, long.class, "historySpeedTime", false, "HISTORY_SPEED_TIME");
        public final static Property Longitude = new Property(8, double.class, "longitude", false, "LONGITUDE");
        public final static Property Latitude = new Property(9, double.class, "latitude", false, "LATITUDE");
        public final static Property LastConnectTime = new Property(10, long.class, "lastConnectTime", false, "LAST_CONNECT_TIME");
        public final static Property ConnectTimes = new Property(11, int.class, "connectTimes", false, "CONNECT_TIMES");
        public final static Property LastConnectState = new Property(12, Integer.class, "lastConnectState", false, "LAST_CONNECT_STATE");
        public final static Property LastEncryptionMode = new Property(13, Integer.class, "lastEncryptionMode", false, "LAST_ENCRYPTION_MODE");
    }

    public WifiConfigurationBeanDao(DaoConfig config) {
        super(config);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Columns of boxed properties are nullable; primitive ones are NOT NULL, which is why
        // bindValues always binds them. IF NOT EXISTS lets the call repeat on an existing
        // database.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + TABLENAME + "\" ("
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"SSID\" TEXT, \"RSSID\" TEXT, \"PASS_WORD\" TEXT,"
                + " \"SAFE_TEST_RESULT\" INTEGER, \"SAFE_TEST_TIME\" INTEGER NOT NULL, \"HISTORY_SPEED\" INTEGER NOT NULL,"
                + " \"HISTORY_SPEED_TIME\" INTEGER NOT NULL, \"LONGITUDE\" REAL NOT NULL, \"LATITUDE\" REAL NOT NULL,"
                + " \"LAST_CONNECT_TIME\" INTEGER NOT NULL, \"CONNECT_TIMES\" INTEGER NOT NULL,"
                + " \"LAST_CONNECT_STATE\" INTEGER, \"LAST_ENCRYPTION_MODE\" INTEGER);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WifiRecord entity) {
        // The statement is reused, so clearing comes first: a null field then binds as NULL
        // instead of keeping the previous entity's value.
        stmt.clearBindings();
        // Statement indexes are 1-based, one above the ordinal: _id at ordinal 0 binds at 1,
        // ordinal 13 at 14. A null id stays unbound, i.e. NULL, so SQLite assigns the next
        // autoincrement value.
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getSsid() != null) stmt.bindString(2, entity.getSsid());
        if (entity.getRSSID() != null) stmt.bindString(3, entity.getRSSID());
        if (entity.getPassWord() != null) stmt.bindString(4, entity.getPassWord());
        if (entity.getSafeTestResult() != null) stmt.bindLong(5, entity.getSafeTestResult());
        // Primitive fields are always bound; one never set is stored as 0.
        stmt.bindLong(6, entity.getSafeTestTime());
        stmt.bindLong(7, entity.getHistorySpeed());
        stmt.bindLong(8, entity.getHistorySpeedTime());
        stmt.bindDouble(9, entity.getLongitude());
        stmt.bindDouble(10, entity.getLatitude());
        stmt.bindLong(11, entity.getLastConnectTime());
        stmt.bindLong(12, entity.getConnectTimes());
        if (entity.getLastConnectState() != null) stmt.bindLong(13, entity.getLastConnectState());
        if (entity.getLastEncryptionMode() != null) stmt.bindLong(14, entity.getLastEncryptionMode());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the _id column at offset; NULL reads as null.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected WifiRecord readEntity(Cursor cursor, int offset) {
        WifiRecord entity = new WifiRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, WifiRecord entity, int offset) {
        // Cursor columns count from offset in ordinal order, so offset + 4 is SAFE_TEST_RESULT. A
        // non-zero offset lets the entity's columns follow other columns in the same row.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setSsid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRSSID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPassWord(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Nullable columns go through isNull, so NULL stays null instead of reading as 0.
        entity.setSafeTestResult(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        // NOT NULL columns are read directly.
        entity.setSafeTestTime(cursor.getLong(offset + 5));
        entity.setHistorySpeed(cursor.getLong(offset + 6));
        entity.setHistorySpeedTime(cursor.getLong(offset + 7));
        entity.setLongitude(cursor.getDouble(offset + 8));
        entity.setLatitude(cursor.getDouble(offset + 9));
        entity.setLastConnectTime(cursor.getLong(offset + 10));
        entity.setConnectTimes(cursor.getInt(offset + 11));
        entity.setLastConnectState(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setLastEncryptionMode(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
    }

    @Override
    protected Long updateKeyAfterInsert(WifiRecord entity, long rowId) {
        // After an insert, the entity takes the row id SQLite assigned, e.g. 7, so later updates
        // and deletes find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(WifiRecord entity) {
        // A null entity, or one with a null id, has no key.
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Lets greenDAO write changes back to existing rows by id.
        return true;
    }
}
