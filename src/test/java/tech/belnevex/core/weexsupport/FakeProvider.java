/*
 * Content provider for tests that registers itself with Robolectric's resolver on construction and
 * answers every query with the same one-row cursor; inserts, updates and deletes change nothing.
 */
package tech.belnevex.core.weexsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

/** A content provider of the test whose queries answer one row. */
class FakeProvider extends ContentProvider {
    /**
     * Built once and returned by every query, so its position is shared between callers.
     */
    private final MatrixCursor row;

    /**
     * values must match columns in count, or MatrixCursor.addRow throws. Registering under the
     * authority makes resolver calls for that authority reach this instance.
     */
    FakeProvider(Context context, String authority, String[] columns, Object... values) {
        row = new MatrixCursor(columns);
        row.addRow(values);
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, this);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The uri, projection, selection and sort order are all ignored.
        return row;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
