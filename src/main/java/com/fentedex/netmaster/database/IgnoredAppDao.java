/*
 * Reads and writes the ignored_app table through DatabaseManager's database, with the package name
 * as primary key. Entries are built as an IgnoredAppEntry around a PackageNameItem.
 * AppDetailDialog adds to the table through saveItem.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** The apps the user took off the boost list, one row per package. */
public class IgnoredAppDao {

    private SQLiteDatabase db() {
        return DatabaseManager.getInstance().getDatabase();
    }

    public List<IgnoredAppEntry> findAllItems() {
        List<IgnoredAppEntry> items = new ArrayList<IgnoredAppEntry>();
        // Ordered by rowid rather than by package name.
        Cursor cursor = db().query("ignored_app", new String[]{"package"}, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                PackageNameItem name = new PackageNameItem();
                name.setPackagsname(cursor.getString(0));
                IgnoredAppEntry entry = new IgnoredAppEntry();
                entry.setPackageinfo(name);
                items.add(entry);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public void saveItem(IgnoredAppEntry entry) {
        ContentValues values = new ContentValues();
        values.put("package", entry.getPackageinfo().getPackagsname());
        // A package already listed is ignored, which keeps one row and its rowid.
        db().insertWithOnConflict("ignored_app", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteItem(PackageNameItem item) {
        // Deletes by name alone; a name not in the table changes nothing.
        db().delete("ignored_app", "package = ?", new String[]{item.getPackagsname()});
    }
}
