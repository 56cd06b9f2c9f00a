/*
 * Runs a Google Play licensing check synchronously: check() builds a LicenseChecker with a
 * ServerManagedPolicy, starts the check, and then blocks on a lock condition until the callback
 * calls myFinish. m_bIsLicensed is reset to true at the start of each check and is cleared only by
 * a NOT_LICENSED denial. The lock, the condition and m_bSkipAwait are shared between check() and
 * whichever thread delivers the callback.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ASDLicensing {
    private Activity m_context;

    private Handler mHandler;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private ReentrantLock lock;
    private boolean m_bSkipAwait;
    private Condition condition;

    public ASDLicensing(Activity a) {
        m_context = a;
        lock = new ReentrantLock();
        condition = lock.newCondition();
    }

    private void displayResult(final String result) {
        mHandler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * allow, applicationError and a NOT_LICENSED denial each end with myFinish, which releases the
     * waiting check().
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int policyReason) {
            myFinish();
        }

        public void dontAllow(int policyReason) {
            if (policyReason == Policy.NOT_LICENSED) {
                m_bIsLicensed = false;
                myFinish();
            }
        }

        public void applicationError(int errorCode) {
            String result = String.format("application_error %d", errorCode);
            displayResult(result);
            myFinish();
        }
    }

    private void doCheck() {
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * If the callback runs on the thread that already holds the lock, it is running inside doCheck
     * before the await, so a signal would be lost; the flag tells check() not to wait. Otherwise
     * it takes the lock and wakes the waiting thread.
     */
    private void myFinish() {
        if (lock.isHeldByCurrentThread())
            m_bSkipAwait = true;
        else {
            lock.lock();
            condition.signal();
            lock.unlock();
        }
    }

    private boolean m_bIsLicensed = true;

    /**
     * Blocks the caller until the callback reports. The no-argument Handler binds to the current
     * thread's Looper, so the calling thread must have one.
     */
    public boolean check() {
        m_bIsLicensed = true;
        mHandler = new Handler();
        String deviceId = android.provider.Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker = new LicenseChecker(
                m_context, new ServerManagedPolicy(m_context,
                new AESObfuscator(SALT, m_context.getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY
        );
        // Reset before locking; only myFinish, running on this thread inside doCheck, sets it.
        m_bSkipAwait = false;
        lock.lock();
        try {
            doCheck();
            // A callback on another thread must take the lock before signalling, and await
            // releases the lock atomically, so the signal cannot arrive between this test and the
            // wait.
            if (!m_bSkipAwait)
                condition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        lock.unlock();
        // Releases the checker's resources once the result is known.
        mChecker.onDestroy();
        return m_bIsLicensed;
    }

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

}
