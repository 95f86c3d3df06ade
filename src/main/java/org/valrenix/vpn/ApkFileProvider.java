/*
 * Serves the downloaded update APK to other apps, such as the package installer, as a read-only
 * content URI. Both openFile and query go through resolveFile, which maps the URI's last path
 * segment to a file in the app's files/update directory and throws FileNotFoundException if that
 * file does not exist. getType reports the APK MIME type for every URI, and the write operations
 * change nothing.
 */
package org.valrenix.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;

/**
 * Минимальный ContentProvider для раздачи APK обновления системному установщику.
 *
 * Отдаёт файлы из {@code <filesDir>/update} (по умолчанию {@code tachyon-update.apk})
 * и только на чтение.
 */
public final class ApkFileProvider extends ContentProvider {

    public static final String AUTHORITY = "app.tachyon.tachyon_proxy.apkprovider";
    public static final Companion Companion = new Companion();

    @Override
    public boolean onCreate() { return true; }

    private File resolveFile(Uri uri) {
        try {
            Context ctx = getContext();
            // getContext() is null until the provider is attached, so resolution fails early
            // instead of building a path from nothing.
            if (ctx == null) throw new FileNotFoundException("Context is null");
            // Защита от path-traversal: строго запрещаем ".." в пути.
            String segment = uri.getLastPathSegment();
            // A URI with no path segment falls back to tachyon-update.apk, and every ".." is
            // removed from any other segment; for example, a URI ending in tachyon-update.apk
            // resolves to filesDir/update/tachyon-update.apk.
            if (segment == null) segment = "tachyon-update.apk";
            else segment = segment.replace("..", "");
            File dir = new File(ctx.getFilesDir(), "update");
            File apk = new File(dir, segment);
            if (!apk.exists()) {
                throw new FileNotFoundException("APK not found: " + apk.getAbsolutePath());
            }
            return apk;
        } catch (Throwable t) {
            // Any Throwable is rethrown unchanged, so query, which cannot declare the checked
            // FileNotFoundException, still passes it to its caller.
            throw sneakyThrow(t);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File apk = resolveFile(uri);
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File apk = resolveFile(uri);
        // A null projection returns the display name and size. Any other column gets null, so a
        // projection of only SIZE on a 5000000-byte APK gives one row, [5000000].
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String col = projection[i];
            if (Objects.equals(col, OpenableColumns.DISPLAY_NAME)) row[i] = apk.getName();
            else if (Objects.equals(col, OpenableColumns.SIZE)) row[i] = apk.length();
            else row[i] = null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    /** Пробрасывает проверяемое исключение, не объявляя его в сигнатуре. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure means this cast is never checked at runtime, so the original exception
        // escapes without wrapping.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}
    }
}
