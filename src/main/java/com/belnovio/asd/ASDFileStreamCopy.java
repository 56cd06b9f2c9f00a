/*
 * Copies the data behind an incoming Intent's URI into a file in the public Downloads folder,
 * under "Amazing Slow Downer/Imported Files", and returns that file's path, or null on any
 * failure. doIt stores the activity and intent in fields that getDataStreamFromUri and getFilename
 * then read, so doIt must run before either of them. The source stream is chosen by URI prefix,
 * and the target name comes from the content provider's display name.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import com.belnovio.myjavalibrary.MyFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ASDFileStreamCopy {
    private Intent mIntent;
    private Context mContext;
    Activity mActivity;

    private static final String logtag = "ASD_app";

    /**
     * Picks a reader by prefix: "content:" goes through the ContentResolver, "http:" and "file:"
     * go through java.net.URL, and anything else is opened as a plain file-system path. It needs
     * mContext, which doIt sets.
     */
    private InputStream getDataStreamFromUri(String streamUri) throws IOException {
        if(streamUri.startsWith("content:")) {
            Uri uri = Uri.parse(streamUri);
            return mContext.getContentResolver().openInputStream(uri);
        }
        if(streamUri.startsWith("http:") || streamUri.startsWith("file:"))
            return new URL(streamUri).openStream();
        return new FileInputStream(streamUri);
    }

    /**
     * Asks the provider for OpenableColumns.DISPLAY_NAME of the intent's URI and reads only the
     * first row; it returns "" when the query gives no cursor.
     */
    private String getFilename() {
        Uri uri = mIntent.getData();
        Cursor returnCursor = mContext.getContentResolver().query(uri, null, null, null, null);
        String displayName = "";
        if(returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            displayName = returnCursor.getString(nameIndex);
            returnCursor.close();
        }
        return displayName;
    }

    /**
     * Any exception, including a name that would leave the target folder, is printed and turns the
     * result into null.
     */
    public String doIt(Activity activity, Intent intent) {
        mActivity = activity;
        mContext = activity;
        mIntent = intent;
        // The intent must carry data, and try-with-resources closes the source stream on every
        // exit path.
        try (InputStream isIntentStream = getDataStreamFromUri(intent.getData().toString())) {
            File rootFolderPathFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            Log.d(logtag, "ASDFileStreamCopy rootFolderPathFile " + rootFolderPathFile.getAbsolutePath());
            // The result of mkdirs is not checked, so a failure only shows up when the output file
            // is opened.
            rootFolderPathFile.mkdirs();
            // Builds two nested folders, each from the path returned for the one before.
            String targetPath = MyFileUtils.createSubFolderInFolder(mActivity, rootFolderPathFile, "Amazing Slow Downer");
            File f = new File(targetPath);
            targetPath = MyFileUtils.createSubFolderInFolder(mActivity, f, "Imported Files");
            File folder = new File(targetPath);
            // Only the last part of the provider's name is used; the file must stay in the folder.
            targetPath += "/" + new File(getFilename()).getName();
            f = new File(targetPath);
            // Compares canonical paths. For example, a display name of ".." gives ".../Imported
            // Files/..", which resolves to ".../Amazing Slow Downer"; its parent is Downloads, not
            // the folder, so the copy is refused.
            if (!folder.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()))
                throw new IOException("Not a file name: " + targetPath);
            // Removes an earlier import with the same name; the result of delete is ignored.
            f.delete();
            try (OutputStream osTargetFile = new FileOutputStream(f)) {
                // Copies in 1024-byte chunks until read returns -1, writing only length bytes each
                // time. A 2500-byte source is written as 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int length = isIntentStream.read(buffer);
                while (length != -1) {
                    osTargetFile.write(buffer, 0, length);
                    length = isIntentStream.read(buffer);
                }
            }
            return targetPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
