/*
 * Lazily created shared store that maps a resource string id to a local file path by querying the
 * tb_resource table in the static database, which must be assigned before any lookup.
 */
package app.dlna;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DmsResourceStore {
    public static DmsResourceStore instance;
    public static SQLiteDatabase database;

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DmsResourceStore getInstance() {
        if (instance == null) {
            instance = new DmsResourceStore();
        }

        return instance;
    }


    public String getResFilePath(String id) {
        String ResFilePath = null;
        Cursor cursor = null;
        String idString;

        if (id == null || "".equals(id))
            return null;

        String[] columns = new String[]{"local_file"};

        idString = id;
        String[] args = new String[]{idString};
        cursor = database.query("tb_resource",
                columns, "string_id = ?", args, null, null, null);
        Log.i("SONG_SkyDMSStore", "Open cursor getResFileById " + id);
        // When several rows match, only the first row's local_file is returned; the cursor is
        // closed on both the found and the not-found paths.
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToNext();
            ResFilePath = new String(cursor.getString(0));
            Log.i("SONG_SkyDMSStore", ResFilePath);
        }
        if (cursor != null) {
            cursor.close();
            Log.i("SONG_SkyDMSStore", "Close cursor getResFileById " + id);
        }
        return ResFilePath;
    }
}
