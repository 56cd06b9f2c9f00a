/*
 * Lets the user choose an audio file and hands it back to the calling activity as a file Uri.
 * onCreate finds the views, builds a PickiT instance bound to an imported-files folder under
 * Downloads, and opens a content picker at once. If storage permission is missing, it is requested
 * first, and the picker reopens when the permission is granted. The picked content Uri goes to
 * PickiT, which answers through the PickiTCallbacks methods in order: a waiting dialog, then a
 * percent progress dialog with updates, then completion, which sets the result and finishes.
 */
package com.belnovio.asd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.belnovio.myjavalibrary.MyFileUtils;

import java.io.File;

public class PickitActivity extends Activity implements PickiTCallbacks {
    private static final String logtag = "ASD_app";
    /**
     * Request code that onActivityResult matches to recognise the picker's answer.
     */
    private static final int SELECT_AUDIO_REQUEST = 777;
    /**
     * Request code for the storage permission; onRequestPermissionsResult reopens the picker when
     * this request comes back granted.
     */
    private static final int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = 23;
    private static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;
    /**
     * mProgressBar and percentText live in the progress dialog built by PickiTonStartListener,
     * while progressBar is the separate waiting dialog created by PickiTonUriReturned.
     */
    ProgressBar mProgressBar;
    TextView percentText;
    ProgressDialog progressBar;
    /**
     * Kept as a field so both the cancel click and PickiTonCompleteListener can dismiss the
     * progress dialog.
     */
    private AlertDialog mdialog;

    // views
    Button button_pick;
    /**
     * pickitTv receives the resolved path when the lookup succeeds.
     */
    TextView pickitTv, originalTv, originalTitle, pickitTitle;
    RelativeLayout button_holder;

    // lib instantiated here
    PickiT pickiT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickit);

        init();
        buttonClickEvent();

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The returned folder path is handed to PickiT as its fourth constructor argument.
        String appFolderPath = MyFileUtils.createSubFolderInFolder(this, downloadsDir, "Amazing Slow Downer/Imported Files");
        File file = new File(appFolderPath);

        // This activity is passed for each of the first three arguments, so every PickiT callback
        // comes back to the methods below.
        pickiT = new PickiT(this, this, this, file);

        setTitle("Pick a file");
        // The text views and button holder start hidden, so only the picker and the dialogs are
        // seen while a file is chosen.
        hideAllSubViews();
        openGallery(); // auto-open the gallery
    }

    private void hideAllSubViews() {
        originalTitle.setVisibility(View.INVISIBLE);
        originalTv.setVisibility(View.INVISIBLE);
        pickitTitle.setVisibility(View.INVISIBLE);
        pickitTv.setVisibility(View.INVISIBLE);
        button_holder.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();   // Always call the superclass
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();   // Always call the superclass
    }

    private void init() {
        button_pick = (Button) findViewById(R.id.button_pick);
        pickitTv = (TextView) findViewById(R.id.pickitTv);
        originalTv = (TextView) findViewById(R.id.originalTv);
        originalTitle = (TextView) findViewById(R.id.originalTitle);
        pickitTitle = (TextView) findViewById(R.id.pickitTitle);
        button_holder = (RelativeLayout) findViewById(R.id.button_holder);
    }

    private void buttonClickEvent() {
        button_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });
    }


    /**
     * Returns true only if WRITE_EXTERNAL_STORAGE is already granted; otherwise it asks for write
     * and read together and returns false, and openGallery stops and resumes from
     * onRequestPermissionsResult.
     */
    private boolean checkSelfPermission() {
        // return true if app has been granted this permission, otherwise request it
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            }, PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }

    private void openGallery() {
        if (!checkSelfPermission()) {
            return;
        }

        Intent intent;
        intent = new Intent(Intent.ACTION_PICK);
        // Points at the external audio collection when external storage is mounted, and at the
        // internal one otherwise.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
        } else {
            intent.setDataAndType(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "audio/*");
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra("return-data", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        startActivityForResult(intent, SELECT_AUDIO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only SELECT_AUDIO_REQUEST is handled. On RESULT_OK the path arrives later in
        // PickiTonCompleteListener, which finishes the activity. On any other result, or when
        // the lookup fails, the activity finishes without setResult, so the caller gets
        // RESULT_CANCELED.
        if (requestCode == SELECT_AUDIO_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The content Uri and the running SDK level go to PickiT; any exception thrown
                // while starting the lookup finishes the activity with no result.
                try {
                    // call the external library to get filePath
                    pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
            else { // no file was selected
                finish();
            }
        }
    }

    @Override
    public void PickiTonStartListener() {
        try {
            // progressBar is the waiting dialog from PickiTonUriReturned; it is cancelled before
            // the percent dialog replaces it.
            if (progressBar.isShowing()) {
                progressBar.cancel();
            } // hide the waiting dialog

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myPickitDialog));
            LayoutInflater inflater = LayoutInflater.from(PickitActivity.this);
            View alertLayout = inflater.inflate(R.layout.pickit_dailog_layout, null);

            percentText = alertLayout.findViewById(R.id.percentText);
            // make clicks on the percent progress text abort the library

            percentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops PickiT's running task first, then closes the dialog.
                    pickiT.cancelTask();
                    if (mdialog != null && mdialog.isShowing()) {
                        mdialog.cancel();
                    } // hide the progress dialog
                }
            });

            mProgressBar = alertLayout.findViewById(R.id.mProgressBar);
            // A maximum of 100 lets the progress value map straight to percent: 42 fills 42 of 100
            // steps.
            mProgressBar.setMax(100);

            builder.setView(alertLayout);
            mdialog = builder.create();
            mdialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // PickiTonStartListener()

    @Override
    public void PickiTonProgressUpdate(int progress) {
        try {
            // For progress 42 the label reads "42%"; any exception, such as an update arriving
            // before the dialog views exist, is ignored.
            String progressString = progress + "%";
            percentText.setText(progressString);
            mProgressBar.setProgress(progress);
        } catch (Exception e) {
        }
    }

    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason) {
        if (mdialog != null && mdialog.isShowing()) {
            mdialog.cancel();
        } // hide the progress dialog

        if (wasDriveFile) {
            showLongToast("Drive file was selected");
        } else if (wasUnknownProvider) {
            showLongToast("File was selected from unknown provider");
        } else {
            showLongToast("Local file was selected");
        }

        // On failure the path may be null; returnFileFinishActivity then finishes without setting
        // a result.
        if (wasSuccessful) {
            pickitTv.setText(path);
        } else {
            showLongToast("Error, please see the log..");
            if (Reason != null) showLongToast(Reason);
        }
        returnFileFinishActivity(path);
    } // PickiTonCompleteListener()

    private void returnFileFinishActivity(String fullPathOfFile) {
        if (fullPathOfFile != null) {
            try {
                Intent returnIntent = new Intent();
                returnIntent.setData(Uri.fromFile(new File(fullPathOfFile)));
                setResult(RESULT_OK, returnIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs on every path; when setResult was not reached, the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    public void PickiTonUriReturned() {
        // Not cancelable, so it stays until PickiTonStartListener cancels it.
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Waiting to receive file...");
        progressBar.setCancelable(false);
        progressBar.show();
    }

    private void showLongToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request code acts; the record-audio case does nothing.
        switch (requestCode) {
            case PERMISSION_REQ_ID_RECORD_AUDIO: {
                break;
            }
            case PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE: {
                // grantResults[0] belongs to WRITE_EXTERNAL_STORAGE, the first entry in the
                // request array; an empty array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    showLongToast("No permission for " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            }
        }
    }

}
