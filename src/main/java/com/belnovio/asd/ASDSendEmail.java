/*
 * Builds an ACTION_SEND support-mail intent whose subject holds the app name and version and whose
 * body holds device details, optionally attaches one file through a FileProvider, and opens a
 * chooser. attachFile must be called before send or sendTo for the file to go with the mail.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MyAndroidUtils;

import java.io.File;
import java.util.Locale;

/** Sends emails by using an Intent. */
public class ASDSendEmail {
    private final Activity m_activity;
    /**
     * Null means no attachment; once set, the file stays attached for later sends from the same
     * instance.
     */
    private String m_attachedFile = null;

    public ASDSendEmail(Activity activity) {
        m_activity = activity;
    }

    public void attachFile(String fileName){
        m_attachedFile = fileName;
    }

    public void send() {
        sendTo(null);
    }

    /**
     * A null address leaves the recipient field empty for the user to fill in.
     */
    public void sendTo(String email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if(email != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        }
        String versionName = "";
        String androidVersion = "";
        String manufacturer = "";
        String model = "";
        // The Build fields are read after getPackageInfo, so if the package lookup fails, all four
        // values stay "".
        try {
            PackageInfo pinfo = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0);
            versionName = pinfo.versionName;
            androidVersion = Build.VERSION.RELEASE;
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String subject = AmazingApplication.getAppName() + " for Android ";
        subject += versionName;
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Point size = MyAndroidUtils.getRealDisplaySize(m_activity);
        int displayWidthPixels = size.x;
        int displayHeightPixels = size.y;
        String processors;
        // Gets the core count from the native PlayerModel. A count of 1 gives "(1 processor
        // core)", and 4 gives "(4 processor cores)".
        int nCores = PlayerModel.GetNumPhysicalProcessorCores();
        if(nCores == 1)
            processors = "(1 processor core)";
        else
            processors = String.format(Locale.getDefault(),"(%d processor cores)", PlayerModel.GetNumPhysicalProcessorCores());
        // The two leading newlines leave room above the device details, which end with a line such
        // as "1080x2400 px".
        String boilerplate = String.format(Locale.getDefault(), "\n\nAndroid version %s\n%s %s %s\n%dx%d px", androidVersion, manufacturer, model, processors, displayWidthPixels, displayHeightPixels);
        intent.putExtra(Intent.EXTRA_TEXT, boilerplate);
        if(m_attachedFile != null) {
            File f = new File(m_attachedFile);
            String packageName = m_activity.getPackageName();
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException unless a FileProvider with that authority exposes the
            // file's location.
            String authority = packageName+".fileprovider";
            Uri data = FileProvider.getUriForFile(m_activity, authority, f);
            intent.putExtra(Intent.EXTRA_STREAM, data);
            // Replaces the message/rfc822 type, so the chooser offers apps that accept audio.
            intent.setType("audio/*");
        }
        // A missing email client is reported with a toast instead of an exception.
        try {
            m_activity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(m_activity, "There are no email clients installed.", Toast.LENGTH_LONG).show();
        }
    }
}
