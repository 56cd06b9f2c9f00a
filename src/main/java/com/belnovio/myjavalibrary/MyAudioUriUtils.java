/*
 * Turns an audio Uri into a file-system path. It chooses a branch by the Uri's scheme and, for
 * document Uris, by the provider authority. Most branches end in queryDataColumn, which reads the
 * _data column of the first matching row. Any exception inside the public method, whether from
 * parsing or from the content resolver, is logged and becomes a null result.
 */
package com.belnovio.myjavalibrary;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

public class MyAudioUriUtils {

    private static final String logtag = "myjavalibrary";

    /**
     * The absolute file path behind a file: Uri, a document Uri of the external storage, downloads
     * or media provider, or a content: Uri with a _data column. Null when there is none; never
     * throws.
     */
    public static String getRealFilePathFromUri(Context context, Uri uri) {
        // Catches, for example, Long.parseLong failing on a download id that is not numeric, and
        // any exception the content resolver throws from queryDataColumn.
        try {
            if ("file".equalsIgnoreCase(uri.getScheme()))
                return uri.getPath();

            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // "primary:Music/song.mp3"
                    String[] split = docId.split(":", 2);
                    // The limit of 2 keeps any later colons inside the path part. Volumes other
                    // than "primary" fall through to the null at the end of this block.
                    if (split.length == 2 && "primary".equalsIgnoreCase(split[0]))
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                else if ("com.android.providers.downloads.documents".equals(authority)) {
                    // "raw:/storage/.../file.mp3" or a numeric download id
                    if (docId.startsWith("raw:"))
                        return docId.substring(4);
                    // Only a numeric id gets here, since "raw:" ids have already returned their
                    // path directly.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryDataColumn(context, contentUri, null, null);
                }
                else if ("com.android.providers.media.documents".equals(authority)) {
                    // "audio:1234"
                    String[] split = docId.split(":", 2);
                    // Only the audio type is looked up, by its id in the external audio table.
                    // Other media types end in null.
                    if (split.length == 2 && "audio".equals(split[0]))
                        return queryDataColumn(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Media._ID + "=?", new String[]{split[1]});
                }
                // A document Uri of any other authority is not tried as a plain content Uri, so it
                // always yields null.
                return null;
            }

            // Generic content Uris are asked for the _data column directly; other schemes reach
            // the final null.
            if ("content".equalsIgnoreCase(uri.getScheme()))
                return queryDataColumn(context, uri, null, null);
        } catch (Exception e) {
            Log.w(logtag, "getRealFilePathFromUri failed for " + uri + ": " + e);
        }
        return null;
    }

    /**
     * Projects only the _data column and returns the value from the first row, or null when no row
     * matches. Exceptions are not caught here and reach the caller's catch.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null);
        // The content resolver may return null instead of a cursor, for example when the provider
        // cannot be reached.
        if (cursor == null)
            return null;
        try {
            if (cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            return null;
        } finally {
            // Runs even when getColumnIndexOrThrow throws, so the cursor is never left open.
            cursor.close();
        }
    }
}
