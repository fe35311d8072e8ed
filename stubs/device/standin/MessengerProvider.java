/*
 * Stand-in for the Messenger app's platform providers, which tell the Facebook SDK the protocol
 * versions the installed Messenger supports: each query answers one row a version in a "version"
 * column. Device.messengerApp() registers it under both of Messenger's authorities.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.internal.NativeProtocol;
import com.facebook.messenger.MessengerUtils;

public class MessengerProvider extends ContentProvider {
    private static final int[] VERSIONS = {
            NativeProtocol.PROTOCOL_VERSION_20140204, MessengerUtils.PROTOCOL_VERSION_20150314, NativeProtocol.PROTOCOL_VERSION_20171115};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor versions = new MatrixCursor(new String[] {"version"});
        for (int version : VERSIONS) {
            versions.addRow(new Object[] {version});
        }
        return versions;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
