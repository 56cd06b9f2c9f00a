package com.belnovio.myjavalibrary;

import java.io.File;
import java.util.List;

/**
 * Result of a CollectAllFilesInDirectory scan; both methods are called on the UI thread.
 */
public interface OnCollectAllFilesInDirectory {
    void onAllFilesCollected(List<File> fileList);
    void onAllFilesCollectedWasCanceled();
}
