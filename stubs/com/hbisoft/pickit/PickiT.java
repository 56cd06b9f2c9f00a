// Stand-in for the file-picking helper library: turns a picked Uri into a readable file path.
package com.hbisoft.pickit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * getPath gives a file Uri's path, or the file a content provider names for the Uri, at once.
 * Other content is copied on a background thread into the destination folder under the name the
 * provider gives it, with progress, and the copy's path is reported. cancelTask stops a copy and
 * deletes what was written.
 */
public class PickiT {
    private Context mContext;
    private PickiTCallbacks mListener;
    private Activity mActivity;
    private File mDestFolder;
    private volatile boolean mCancelled;

    public PickiT(Context context, PickiTCallbacks listener, Activity activity, File destFolder) {
        mContext = context;
        mListener = listener;
        mActivity = activity;
        mDestFolder = destFolder;
    }

    /** Called on the UI thread; apiLevel is Build.VERSION.SDK_INT. */
    public void getPath(Uri uri, int apiLevel) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            mListener.PickiTonCompleteListener(uri.getPath(), false, false, true, "");
            return;
        }
        String path = dataColumn(uri);
        if (path != null && new File(path).isFile()) {
            mListener.PickiTonCompleteListener(path, false, false, true, "");
            return;
        }
        copyInBackground(uri);
    }

    /** Stops a running copy; the partial file is deleted and the copy completes unsuccessfully. */
    public void cancelTask() {
        mCancelled = true;
    }

    /** The file the provider names for the Uri in its _data column, or null. */
    private String dataColumn(Uri uri) {
        // Providers without a _data column throw instead of returning null.
        try {
            Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void copyInBackground(final Uri uri) {
        mCancelled = false;
        mListener.PickiTonUriReturned();
        new Thread(new Runnable() {
            public void run() {
                copy(uri);
            }
        }).start();
    }

    private void copy(Uri uri) {
        File dest = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String name = uri.getLastPathSegment();
            long size = -1;
            Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        name = cursor.getString(0);
                    }
                    if (!cursor.isNull(1)) {
                        size = cursor.getLong(1);
                    }
                }
                cursor.close();
            }
            InputStream in = resolver.openInputStream(uri);
            try {
                dest = new File(mDestFolder, name);
                OutputStream out = new FileOutputStream(dest);
                try {
                    post(new Runnable() {
                        public void run() {
                            mListener.PickiTonStartListener();
                        }
                    });
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    int lastPercent = -1;
                    int read;
                    while (!mCancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        copied += read;
                        if (size > 0) {
                            final int percent = (int) Math.min(100, copied * 100 / size);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                post(new Runnable() {
                                    public void run() {
                                        mListener.PickiTonProgressUpdate(percent);
                                    }
                                });
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            if (dest != null) {
                dest.delete();
            }
            complete(null, false, "Copying failed: " + e);
            return;
        }
        if (mCancelled) {
            dest.delete();
            complete(null, false, "Cancelled");
            return;
        }
        complete(dest.getPath(), true, "");
    }

    private void complete(final String path, final boolean wasSuccessful, final String reason) {
        post(new Runnable() {
            public void run() {
                mListener.PickiTonCompleteListener(path, false, true, wasSuccessful, reason);
            }
        });
    }

    private void post(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }
}
