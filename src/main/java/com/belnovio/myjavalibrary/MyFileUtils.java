/*
 * File helpers: a filtered file scan of a folder tree, creation of a named subfolder, and import
 * of a content Uri into such a subfolder. importAudioFileFromUri calls createSubFolderInFolder to
 * get its target folder, and both pass new paths to MyMediaUtils.scanMediaFile. Failures are
 * reported through the return value, as an empty path, a null file or a partial list, and are not
 * thrown.
 */
package com.belnovio.myjavalibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class MyFileUtils {

    /**
     * Appends matching files to fileList and returns that list, recursing into subfolders only
     * when asked. A null extension array accepts every file. Extensions are matched as suffixes of
     * the lower-cased name, so "mp3" takes Song.MP3 and also a name such as clipmp3. An exception
     * in one folder, including listFiles() returning null, ends the scan of that folder only,
     * because each recursive call has its own catch.
     */
    public static List<File> collectAllFilesInDirectory(List<File> fileList, File directoryFile,
                                                        String[] fileExtensionArray, boolean bScanSubDirectories) {
        try {
            for (File file : directoryFile.listFiles()) {
                if (file.isDirectory()) {
                    if( bScanSubDirectories )
                        collectAllFilesInDirectory(fileList, file, fileExtensionArray, bScanSubDirectories);
                } else {
                    boolean bAddFileToList = true;
                    if( fileExtensionArray != null ) {
                        bAddFileToList = false;
                        for( String fileExtension : fileExtensionArray) {
                            if (file.getName().toLowerCase().endsWith(fileExtension)) {
                                bAddFileToList = true;
                                break;
                            }
                        }
                    }
                    if( bAddFileToList ) {
                        fileList.add(file);
                    }
                }
            }
        } catch( Exception e) {
            e.printStackTrace();
        }

        return fileList;
    }

    /**
     * Returns parentFolder/subFolder, or "" if an exception occurs. Running mkdirs on the Temp
     * path creates the subfolder as well.
     */
    public static String createSubFolderInFolder(Activity activity, File parentFolder, String subFolder) {
        String path = "";
        try {
            // have the object build the directory structure, if needed.
            parentFolder.mkdirs();
            path = parentFolder.getAbsolutePath() + "/" + subFolder;
            // a new sub folder is created together with a Temp folder inside it
            File sub = new File(path);
            if( !sub.exists() ) {
                String emptyFilePath = path + "/Temp";
                sub = new File(emptyFilePath);
                sub.mkdirs();
                MyMediaUtils.scanMediaFile(activity, emptyFilePath);
            }
            MyMediaUtils.scanMediaFile(activity, path);
        } catch (Exception e) {
            return "";
        }
        return path;

    }

    /**
     * Copies a content Uri into importDirectory/importSubFolder and returns the new file. It
     * returns null on any failure, such as a non-content scheme, a null stream or a write error.
     * The total length is read from an asset descriptor first, so the copy can stop after exactly
     * that many bytes.
     */
    public static File importAudioFileFromUri(Activity activity, Uri sourceUri, File importDirectory, String importSubFolder) {
        String filenameForViewer = null;
        File destinationFile = null;

        try {

            // only content URIs can be imported
            final String scheme = sourceUri.getScheme();
            if (!ContentResolver.SCHEME_CONTENT.equals(scheme))
                throw new IllegalArgumentException("Scheme of source URI is not SCHEME_CONTENT");

            ContentResolver cr = activity.getContentResolver();
            AssetFileDescriptor afd = cr.openAssetFileDescriptor(sourceUri, "r");
            long fileLength = afd.getLength();
            afd.close();

            InputStream inputStream = cr.openInputStream(sourceUri);

            if (inputStream == null)
                return null;

            String importDirectoryPath = createSubFolderInFolder(activity, importDirectory, importSubFolder);

            // Make an output file in the import folder
            filenameForViewer = MyMediaUtils.getDisplayName(sourceUri, cr);
            if( filenameForViewer.isEmpty() ) {
                String uriFileName = sourceUri.getLastPathSegment();
                if (uriFileName != null && !uriFileName.isEmpty())
                    filenameForViewer = uriFileName;
                else
                    filenameForViewer = "Missing file name";
            }
            // keep only the last name component so the file lands in the import folder
            filenameForViewer = new File(filenameForViewer).getName();
            // A path such as ../song.mp3 becomes song.mp3 above. A name of "", "." or ".." would
            // point at the folder itself or its parent, so it is replaced.
            if( filenameForViewer.isEmpty() || filenameForViewer.equals(".") || filenameForViewer.equals("..") )
                filenameForViewer = "Missing file name";
            String destinationPath = importDirectoryPath + "/" + filenameForViewer;
            destinationFile = new File(destinationPath);
            // An existing file of the same name is replaced by the import.
            if( destinationFile.isFile() )
                destinationFile.delete();

            // Copy the sourceFile data from the source to the destination
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

                // copy in batches
                final int bufferSize = 100000;
                byte[] buffer = new byte[bufferSize];
                long smallLength;
                while (true) {
                    // Reads at most the bytes still expected from the descriptor length. 250000
                    // bytes are read as 100000, 100000, 50000. The loop stops at end of stream or
                    // when nothing remains. An unknown length (-1) reads whole buffers until end
                    // of stream.
                    smallLength = fileLength < 0 ? bufferSize : Math.min((long)bufferSize, fileLength);
                    int bytesReadSmallLength = inputStream.read(buffer, 0, (int)smallLength);

                    if (bytesReadSmallLength == -1) {
                        // EOF
                        break;
                    }

                    outputStream.write(buffer, 0, bytesReadSmallLength);
                    fileLength -= bytesReadSmallLength;
                    if( fileLength == 0 )
                        break; // all bytes have been copied
                }

                outputStream.close();
                outputStream = null;
                MyMediaUtils.scanMediaFile(activity, destinationPath);
            } catch (IOException e) {
                return null;
            } finally {
                // A stream is still open here only when the copy failed before closing it; the
                // partial file is closed and scanned. The input stream is closed on every path
                // through the copy.
                if (outputStream != null) {
                    outputStream.close();
                    MyMediaUtils.scanMediaFile(activity, destinationPath);
                }
                inputStream.close();
            }
            return destinationFile;
        } catch (Exception e) {
            return null;
        }
    }
}
