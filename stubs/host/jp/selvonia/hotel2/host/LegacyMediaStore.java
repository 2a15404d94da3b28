/*
 * Stand-in for the device's media store (MediaProvider, authority "media") as this app sees it.
 * The app targets API 28, so on the device it runs with legacy external storage and may insert a
 * row that names its own file in _data, as apps did before scoped storage. Robolectric's own
 * FakeMediaProvider follows the scoped-storage rules of apps targeting API 29 and later and
 * refuses _data, which the real provider does not do for this app. Rows are kept in memory and
 * read back through query().
 */
package jp.selvonia.hotel2.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class LegacyMediaStore extends ContentProvider {

    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};

    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /** Every row, with the columns _id, _data and mime_type; the arguments are not used. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = 0; i < rows.size(); i++) {
            ContentValues row = rows.get(i);
            cursor.addRow(new Object[] {i + 1, row.getAsString(COLUMNS[1]), row.getAsString(COLUMNS[2])});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
