// Stand-in for androidx.core's FileProvider: a ContentProvider that serves files under the app's
// own files dir, read-only, as content://<authority>/<path relative to getFilesDir()>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    /**
     * Gives content://authority/relative-path for a file inside context.getFilesDir(). A file
     * outside that dir throws IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String relative;
        try {
            relative = relativePath(context.getFilesDir(), file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        if (relative == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + file);
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath("/" + Uri.encode(relative, "/"))
                .build();
    }

    /** The path of file below root, or null when file is not below root. */
    private static String relativePath(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.startsWith(rootPath + File.separator)) {
            return null;
        }
        return path.substring(rootPath.length() + 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the file the uri names, always read-only, whatever mode asks for. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getPath();
        if (path != null && path.toLowerCase().endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    /** The file below the files dir that the uri names; a path leading outside it is refused. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        File root = getContext().getFilesDir();
        String path = uri.getPath();
        File file = new File(root, path == null ? "" : path);
        try {
            if (relativePath(root, file) == null) {
                throw new SecurityException("Resolved path is outside the files dir: " + uri);
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve " + uri);
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
