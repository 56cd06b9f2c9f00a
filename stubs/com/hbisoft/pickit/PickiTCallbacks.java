// Stand-in for the file-picking helper library: how PickiT reports back, always on the UI thread.
package com.hbisoft.pickit;

/**
 * A path the provider already has completes at once with PickiTonCompleteListener alone. A copy
 * reports PickiTonUriReturned, PickiTonStartListener, PickiTonProgressUpdate (0..100) any number
 * of times and last PickiTonCompleteListener.
 */
public interface PickiTCallbacks {
    void PickiTonUriReturned();

    void PickiTonStartListener();

    void PickiTonProgressUpdate(int progress);

    void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason);
}
