/*
 * Static helpers that turn a content or file Uri into a filesystem path, delete a file or
 * directory tree, check for and create files in the app's private files directory, and write a
 * string to a file. Two Uri resolvers exist: getPathFromUri returns null on failure, while
 * resolveUriPath returns an empty string and hands document Uris to getMediaStorePath and other
 * Uris to getDataColumnPath. Most failures are caught and printed or ignored, so callers get an
 * empty value or false rather than an exception.
 */
package mark.via.browser.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import mark.via.browser.constants.Constants;

/**
 * Holds only static methods and keeps no state.
 */
public final class FileUtils {

    /**
     * Returns the text from the last dot on, dot included: "a.tar.gz" gives ".gz", ".nomedia"
     * gives the whole name, "x." gives ".", and a name with no dot gives "".
     */
    public static String getFileExtension(File file) {
        String fileName = file.getName();
        if (fileName.lastIndexOf(".") != -1) {
            return fileName.substring(fileName.lastIndexOf("."));
        }
        return "";
    }

    /**
     * Returns null for other schemes, for a query that throws, or for a cursor with no rows.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // The scheme match ignores case, so "CONTENT" and "File" are accepted too.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                assert cursor != null;
                // A provider without a _data column makes this throw; the catch below then yields
                // null.
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // falls through and returns null
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // Uri.getPath returns the decoded path component.
            return uri.getPath();
        }

        return null;
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries. It
     * stops at the first child that cannot be deleted, leaving the rest in place, and returns
     * false for null.
     */
    public static boolean deleteRecursively(File f) {
        if (f != null && f.isDirectory()) {
            // list returns null on an I/O error; the directory is then deleted directly, which
            // fails if it still has entries.
            String[] children = f.list();
            if (children != null && children.length > 0) {
                for (String child : children) {
                    boolean success = deleteRecursively(new File(f, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        if (f != null && f.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike getPathFromUri, a null Uri or a missing row gives an empty string, not null.
     */
    public static String resolveUriPath(Context context, Uri uri) {
        String path = "";

        if (uri == null) {
            return path;
        }

        String uriSt = uri.toString();

        // Strips the scheme text and returns the rest percent-decoded.
        if (uriSt.startsWith("file://")) {
            return Uri.decode(uriSt.substring(uriSt.indexOf("file://") + "file://".length()));
        }

        // Document Uris exist only from API 19, so the version is checked before isDocumentUri is
        // called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            path = getMediaStorePath(context, uri);
        } else {
            path = getDataColumnPath(context, uri);
        }

        return path;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getMediaStorePath(Context context, Uri uri) {
        String path = "";

        String docId = DocumentsContract.getDocumentId(uri);
        String[] split = docId.split(":");
        // Expects an id of the form "type:id"; an id without a colon names no image.
        if (split.length < 2) {
            return path;
        }
        String id = split[1];

        try {
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
            try {
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndexOrThrow(column[0]);
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // getString returns null for a NULL column value; this turns it into the empty string.
            if (path == null) {
                path = "";
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            path = "";
        }

        return path;
    }

    /**
     * An empty cursor or a missing column (getColumnIndex gives -1) makes getString throw. That is
     * caught and leaves the empty string. A query that throws is not caught here and reaches the
     * caller.
     */
    private static String getDataColumnPath(Context context, Uri uri) {
        String path = "";

        String[] column = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, column, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(column[0]));
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        if (path == null) {
            path = "";
        }

        return path;
    }

    /**
     * The name is resolved inside the app's files directory, so a name with separators points into
     * subdirectories.
     */
    public static boolean fileExists(Context context, String fileName) {
        if (!context.getFilesDir().exists()) {
            return false;
        }
        File file = new File(context.getFilesDir(), fileName);
        return file.exists();
    }

    /**
     * Creates the files directory and the file when they are missing and ignores any failure, so
     * the returned File can still not exist.
     */
    public static File getBookmarksFile(Context context) {
        if (!context.getFilesDir().exists()) {
            if (context.getFilesDir().mkdirs()) {
            }
        }
        File file = new File(context.getFilesDir(), "bookmarks.dat");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ex) {
            }
        }
        return file;
    }

    /**
     * FileOutputStream replaces any existing content. Errors are printed and not thrown, so a
     * failed write leaves the caller unaware.
     */
    public static void writeStringToFile(String text, File file) {
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), Constants.UTF8_CHARSET);
            writer.write(text);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The writer is null when opening the stream failed, and then there is nothing to
            // close.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
