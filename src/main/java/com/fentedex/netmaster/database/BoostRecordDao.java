/*
 * Writes and reads rows of the boost_record table through the database that DatabaseManager opens.
 * That database also creates the table. saveItem flattens a record's package list into one
 * comma-joined string and stores the new row id back on the record. findAllItems rebuilds the list
 * by splitting that string.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** The boost history; a record's packages are stored comma-separated. */
public class BoostRecordDao {

    /**
     * The database is fetched on every call rather than kept. Each operation therefore goes
     * through getDatabase, which makes sure the tables exist first.
     */
    private SQLiteDatabase db() {
        return DatabaseManager.getInstance().getDatabase();
    }

    public void saveItem(BoostRecord record) {
        List<String> names = new ArrayList<String>();
        for (PackageNameItem item : record.getPackageinfo()) {
            names.add(item.getPackagsname());
        }
        ContentValues values = new ContentValues();
        values.put("type", record.getType());
        values.put("description", record.getDescription());
        values.put("timestamp", record.getTimestamp());
        // Packages a and b become "a,b". An empty list stores "", which findAllItems reads back as
        // an empty list.
        values.put("packages", TextUtils.join(",", names));
        // insert gives the new row id, or -1 when the insert fails, and that value becomes the
        // record's id.
        record.setId(db().insert("boost_record", null, values));
    }

    /** Every record, newest first. */
    public List<BoostRecord> findAllItems() {
        List<BoostRecord> records = new ArrayList<BoostRecord>();
        // Equal timestamps fall back to _id DESC, so the later insert comes first. The column
        // indexes read below follow the order of this projection.
        Cursor cursor = db().query("boost_record", new String[]{"_id", "type", "description", "timestamp", "packages"},
                null, null, null, null, "timestamp DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                BoostRecord record = new BoostRecord();
                record.setId(cursor.getLong(0));
                record.setType(cursor.getInt(1));
                record.setDescription(cursor.getString(2));
                record.setTimestamp(cursor.getLong(3));
                List<PackageNameItem> list = new ArrayList<PackageNameItem>();
                String packages = cursor.getString(4);
                // Null or empty text gives an empty list, not one item with an empty name.
                if (!TextUtils.isEmpty(packages)) {
                    for (String name : packages.split(",")) {
                        PackageNameItem item = new PackageNameItem();
                        item.setPackagsname(name);
                        list.add(item);
                    }
                }
                record.setPackageinfo(list);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
