/*
 * Exports the currently opened track to a new MP3 file by running the player model's offline
 * decoder on a background thread while a cancellable progress dialog is shown. doIt first stores
 * the activity, then builds a unique output path and calls InitOffline; only if that succeeds does
 * it show the dialog and start the worker. The worker calls DecodeOffline repeatedly and posts
 * each progress value to the constructing thread through a Handler, then calls DeinitOffline.
 * After a cancel the partial file is deleted; otherwise the file is passed to the media scanner
 * and can be mailed. The activity, the dialog and the cancel flags are shared between threads
 * under m_lock, so the activity can be detached with clearContext and reattached with
 * redisplayDialog while the export runs.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MyFileUtils;
import com.belnovio.myjavalibrary.MyMediaUtils;
import com.belnovio.myjavalibrary.MyStringUtils;

import java.io.File;

public class ExportFile {
    private final static String logtag = "ExportFile";

    /**
     * Relative subfolder created under a base directory; the progress dialog message repeats this
     * path as literal text, so both must change together.
     */
    private final String mExportFolderNames = "Amazing Slow Downer/Exported Files";

    private Activity m_activity;

    private ProgressDialog mExportProgressDialog;

    /**
     * Created on the thread that constructs this object, so posted progress runnables run on that
     * thread's looper.
     */
    private final Handler mUpdateExportHandler = new Handler();
    /**
     * Written by the worker after each decode step and read by the posted runnables; it is
     * multiplied by 1000 to fill the dialog's 0..1000 range.
     */
    private float m_fExportProgressValue = 0.0f;

    /**
     * Loop-exit flag for the worker. The worker sets it when decoding ends, and the cancel
     * listener sets it too.
     */
    private boolean m_bQuitExportThread = false;
    /**
     * Decides the outcome after the loop: true deletes the partial file, false scans it and
     * possibly mails it.
     */
    private boolean m_bUserCancelled = false;

    private final PlayerModel m_playerModel;
    private final Object m_lock = new Object();

    /**
     * Set by startThread and cleared when the worker ends, including after an exception.
     */
    public boolean m_bIsThreadRunning = false;

    private boolean m_bMailFile = false;

    private String mExportFilePath;

    public ExportFile(PlayerModel playerModel)
    {
        m_playerModel = playerModel;
    }

    private String createExportFolderInExternalStorageDirectory()
    {
        File externalStorageDir = Environment.getExternalStorageDirectory();
        return MyFileUtils.createSubFolderInFolder(m_activity, externalStorageDir, mExportFolderNames);
    }

    private String createExportFolderInExternalStoragePublicMusic()
    {
        File publicMusicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return MyFileUtils.createSubFolderInFolder(m_activity, publicMusicDir, mExportFolderNames);
    }

    /**
     * Example: input "song.wav" with GetTimeStretch 200 gives tempo 50, so the first candidate is
     * "…/Exported Files/song 50%.mp3". If that exists, the next candidate is "song 50% copy
     * 2.mp3", then "copy 3", and so on, because fileCount is already 1 on the second pass.
     */
    private String createNewFilePath(final String inputFilePath)
    {   // Folder + file name minus extension
        String exportFolder = createExportFolderInExternalStoragePublicMusic() + "/";
        String baseFilePath = MyStringUtils.deleteFileExtension(exportFolder + MyStringUtils.lastPathComponent(inputFilePath));

        // Tempo is shown as a percentage, the inverse of the stretch. For example, a stretch of
        // 150 gives 66.67, which "%.0f" prints as "67". Bypass always reports 100.
        float fTempo = 100.0f / m_playerModel.GetTimeStretch();
        if (m_playerModel.GetBypass()) {
            fTempo = 100.0f;
        }

        // Files must never overwrite existing files

        String newFilePath;
        int fileCount = 0;
        boolean isFile;
        // Stops at the first candidate that is not an existing regular file.
        do {
            if (fileCount == 0) {
                newFilePath = String.format("%s %.0f%%.mp3", baseFilePath, fTempo);
            } else {
                newFilePath = String.format("%s %.0f%% copy %d.mp3", baseFilePath, fTempo, fileCount + 1);
            }
            File f = new File(newFilePath);
            isFile = f.isFile();
            fileCount++;
        } while (isFile);

        return newFilePath;
    }

    private void displayProgressDialog()
    {
        mExportProgressDialog = new ProgressDialog(m_activity);
        mExportProgressDialog.setTitle("Exporting File...");

        String s = MyStringUtils.lastPathComponent(mExportFilePath) + "\n\n(Exported to /" + Environment.DIRECTORY_MUSIC + "/Amazing Slow Downer/Exported Files)";

        mExportProgressDialog.setMessage(s);
        mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mExportProgressDialog.setProgress(0);
        // Per-mille resolution, matching the worker's progress scaling by 1000.
        mExportProgressDialog.setMax(1000);

        mExportProgressDialog.setCancelable(true);

        mExportProgressDialog.show();

        // Cancelling sets both flags; the worker notices them only after the DecodeOffline call in
        // progress returns.
        mExportProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                synchronized(m_lock) {
                    m_bQuitExportThread = true;
                    m_bUserCancelled = true;
                }
            }});

        mExportProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface arg0) {}});
    }

    /**
     * When InitOffline rejects the path, the user sees an error dialog and false is returned, so
     * doIt shows no progress dialog and starts no thread. The path is passed as bytes in the
     * platform default charset.
     */
    private boolean initialize()
    {
        boolean rc = true;
        mExportFilePath = createNewFilePath(m_playerModel.GetPathAsString()); // Currently opened file

        byte[] exportFilePathB = mExportFilePath.getBytes();
        if (!m_playerModel.InitOffline(exportFilePathB)) {
            MyAndroidUtils.showSimpleOKDialog(m_activity, "Export error.", "Failed to initialize exporting.");
            rc = false;
        }

        return rc;
    }

    /**
     * Once the activity is detached, the worker still finishes the export but skips mailing,
     * because that step checks for a non-null activity.
     */
    public void clearContext()
    {
        synchronized(m_lock) {
            m_activity = null;
        }
    }

    /**
     * Clearing the reference makes queued progress updates and the worker's final dismiss do
     * nothing until redisplayDialog builds a new dialog.
     */
    public void dismissDialog()
    {
        synchronized(m_lock) {
            if ( mExportProgressDialog != null && mExportProgressDialog.isShowing() )
            {
                mExportProgressDialog.dismiss();
            }
            mExportProgressDialog = null;
        }
    }

    /**
     * The order matters: the activity must be set before initialize, because the folder creation
     * and the error dialog use it.
     */
    public void doIt(Activity activity, boolean bMailFile)
    {
        m_activity = activity;
        m_bMailFile = bMailFile;

        if ( !initialize() ) {
            return;
        }

        displayProgressDialog();
        startThread();
    }

    /**
     * Shows a fresh dialog for the running export. A cancel already made stays in force.
     */
    public void redisplayDialog(Activity activity)
    {
        synchronized(m_lock) {
            m_activity = activity;
        }

        // The new dialog is built from mExportFilePath, so this only makes sense after a doIt call
        // that got past initialize.
        displayProgressDialog();
    }

    /**
     * Resets the flags and progress before the worker starts, so a reused object does not inherit
     * an earlier cancel.
     */
    public void startThread()
    {
        m_bQuitExportThread = false;
        m_bUserCancelled = false;
        m_fExportProgressValue = 0.0f;
        m_bIsThreadRunning = true;

        (new Thread(new Runnable() {
            public void run() {
            try {
                final float[] fProgress = new float[1];
                while (!m_bQuitExportThread) {
                    // DecodeOffline fills fProgress[0] and returns false once no data is left;
                    // that pass is then the last one.
                    boolean bReadMoreData = m_playerModel.DecodeOffline(fProgress);
                    m_bQuitExportThread = !bReadMoreData;

                    m_fExportProgressValue = fProgress[0];
                    // One runnable is posted per pass. Each reads the shared field when it runs,
                    // so it can show a later value than the one current when it was posted.
                    mUpdateExportHandler.post(new Runnable() {
                        public void run() {
                            synchronized(m_lock) {
                                // Update the progress through the handler
                                if (mExportProgressDialog != null) {
                                    mExportProgressDialog.setProgress((int) (m_fExportProgressValue * 1000.0f));
                                }
                            }
                        }
                    });
                    // On the final pass the worker dismisses the dialog itself, under the lock so
                    // it cannot race dismissDialog.
                    synchronized(m_lock) {
                        if ( m_bQuitExportThread && mExportProgressDialog!=null ) {
                            mExportProgressDialog.dismiss();
                        }
                    }

                    // The assignment after DecodeOffline can overwrite a quit flag set by a cancel
                    // during that call, so the cancel flag is copied back here.
                    if ( m_bUserCancelled ) {
                        m_bQuitExportThread = true;
                    }
                }

                // Clean up the mess
                m_playerModel.DeinitOffline();

                // Cancel deletes the incomplete output and ignores the delete result.
                if ( m_bUserCancelled ) {
                    // Delete the partial export file
                    File f = new File(mExportFilePath);
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } else {
                    MyMediaUtils.scanMediaFile(m_activity, mExportFilePath);

                    // Mailing happens only when it was requested and an activity is still
                    // attached.
                    if ( m_bMailFile && m_activity != null ) {
                        ASDSendEmail email = new ASDSendEmail(m_activity);
                        email.attachFile(mExportFilePath);
                        email.send();
                    }
                }
            } catch (Exception e) {
                // Any exception ends the export with only a debug log; the running flag below is
                // cleared either way.
                Log.d(logtag, "Exception in export thread " + e.toString());
            }

            m_bIsThreadRunning = false;
            }
        })).start();
    }
}
