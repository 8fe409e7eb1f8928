/*
 * Serves a single file, the pending update APK at updates/pending.apk under the app's files
 * directory, read-only through a ContentProvider. query, openFile and getType each validate the
 * URI with checkUri first, so any other path, authority or a query string is refused. update,
 * insert and delete always throw.
 */
package it.garsano.tv.update;

public final class UpdateApkProvider extends android.content.ContentProvider {
    public static java.io.File pendingApkFile(android.content.Context context) {
        return new java.io.File(context.getFilesDir(), "updates/pending.apk");
    }
    @Override public final boolean onCreate() { return true; }
    @Override public final android.database.Cursor query(android.net.Uri uri, String[] projection,
        String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        // With no projection given, the display name and size columns are returned.
        if (projection == null) projection = new String[] {
            android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE
        };
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        // Fills a single row; columns other than display name and size get null. The size is read
        // from the file at query time and is 0 if the file does not exist.
        for (int i = 0; i < projection.length; i++)
            values[i] = android.provider.OpenableColumns.DISPLAY_NAME.equals(projection[i])
                ? "garsaNo.apk"
                : android.provider.OpenableColumns.SIZE.equals(projection[i])
                    ? pendingApkFile(getContext()).length() : null;
        cursor.addRow(values);
        return cursor;
    }
    @Override public final android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode)
        throws java.io.FileNotFoundException {
        checkUri(uri);
        // Only mode r is accepted; any mode that includes writing fails with
        // FileNotFoundException.
        if (!"r".equals(mode)) throw new java.io.FileNotFoundException("Sola lettura");
        return android.os.ParcelFileDescriptor.open(pendingApkFile(getContext()),
            android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public final String getType(android.net.Uri uri) {
        checkUri(uri);
        return "application/vnd.android.package-archive";
    }
    // Only the pending APK under this app's ".updates" authority is served.
    public final void checkUri(android.net.Uri uri) {
        // The path must be exactly /pending.apk and the authority the package name plus .updates,
        // and a query string is rejected.
        if (!"/pending.apk".equals(uri.getPath())
            || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())
            || uri.getQuery() != null) throw new IllegalArgumentException("File non disponibile");
    }
    @Override public final int update(android.net.Uri uri, android.content.ContentValues values,
        String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public final int delete(android.net.Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public final android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
        throw new UnsupportedOperationException();
    }
}
