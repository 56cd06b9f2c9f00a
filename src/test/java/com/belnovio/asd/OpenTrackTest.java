/*
 * Robolectric tests of the three ways a track reaches the player: the built-in
 * FileBrowserActivity, PickitActivity around the system GET_CONTENT picker, and view intents from
 * other apps. The nested TrackProvider serves a WAV under a content Uri the way another app's
 * provider would; when a test also registers it under the MediaStore authority, it answers the
 * media queries too. Its static fields are shared across tests, so setUp resets them and makes a
 * fresh file before each test. Content Uris are copied into an Imported Files folder under
 * Downloads, and MainActivity opens that copy, so tests compare the copy's bytes with the source.
 */
package com.belnovio.asd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.myjavalibrary.FileBrowserActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.belnovio.asd.TestFiles.text;
import static com.belnovio.asd.TestFiles.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 4: opening a track with the file browser, the system picker, and from another app. */
@RunWith(RobolectricTestRunner.class)
public class OpenTrackTest {

    /** A provider as another app has one: a file behind a content Uri, with a display name and no _data. */
    public static class TrackProvider extends ContentProvider {
        /**
         * The file openFile serves and whose name and length query reports.
         */
        static File file;
        /**
         * Stays null unless a test sets it.
         */
        static String[] tags; // title, artist, album: answers MediaStore queries when set
        static String name; // the display name, when not the file's own
        /**
         * Every descriptor handed out is kept here, so a test can check that the app closed each
         * one; it is static, so setUp clears it.
         */
        static final List<ParcelFileDescriptor> opened = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries on the MediaStore authority arrive only when a test has registered this
            // class under that authority as well.
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                // With selection arguments, the query is taken as an id lookup by path; it returns
                // id 7 only for the served file's path and otherwise an empty cursor.
                if (args != null) { // the file's id by its path
                    MatrixCursor c = new MatrixCursor(new String[]{"_id"});
                    if (args[0].equals(file.getPath()))
                        c.addRow(new Object[]{7});
                    return c;
                }
                // Without arguments, the query is taken as a tag lookup; only id 7, the id
                // returned above, gets the tags row.
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM});
                if (uri.getLastPathSegment().equals("7"))
                    c.addRow(tags);
                return c;
            }
            // Other queries get only DISPLAY_NAME and SIZE, in the order asked, and a null
            // projection means both; for example, {SIZE, "_data"} gives one SIZE column with the
            // file's length.
            List<String> columns = new ArrayList<>();
            List<Object> row = new ArrayList<>();
            for (String column : projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}) {
                if (column.equals(OpenableColumns.DISPLAY_NAME) || column.equals(OpenableColumns.SIZE)) {
                    columns.add(column);
                    row.add(column.equals(OpenableColumns.SIZE) ? (Object) file.length() : name != null ? name : file.getName());
                }
            }
            // Returns no cursor when none of the asked columns is answered, as for _data alone.
            if (columns.isEmpty())
                return null;
            MatrixCursor c = new MatrixCursor(columns.toArray(new String[0]));
            c.addRow(row.toArray());
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode is ignored and the file is always opened read-only; a missing file makes
            // ParcelFileDescriptor.open throw FileNotFoundException, which the failure test relies
            // on.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            opened.add(fd);
            return fd;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the WAV type.
            return "audio/x-wav";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The action of the intent Robolectric records when an activity asks for runtime permissions.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String AUTHORITY = "com.belnovio.asd.test.tracks";
    /**
     * query and openFile ignore the path after this authority.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/track/42");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AmazingApplication app = (AmazingApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestFiles.forgetEarlierActivities();
        TrackProvider.tags = null;
        TrackProvider.name = null;
        TrackProvider.opened.clear();
        // The subfolder keeps the source apart from the import folder; "Blue Note.wav" is the name
        // the imports are expected to keep.
        TrackProvider.file = TestFiles.wav(new File(tmp.getRoot(), "shared/Blue Note.wav"), 2, 2.0);
        // Registered after the file is set, under the authority CONTENT_URI uses.
        Robolectric.setupContentProvider(TrackProvider.class, AUTHORITY);
    }

    private static File importedFile(String name) {
        // Imported copies go under Downloads, in the app name's folder, then Imported Files,
        // keeping the given name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                AmazingApplication.getAppName() + "/Imported Files/" + name);
    }

    private static Intent pickIntent(MainActivity main) {
        main.findViewById(R.id.buttonPick).performClick();
        // The pick button starts an activity for result, and that intent's component shows which
        // picker was chosen.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static List<String> rows(ListView list) {
        return TestFiles.rows(list.getAdapter());
    }

    private static void tapRow(ListView list, String name) {
        int i = rows(list).indexOf(name);
        // performItemClick is given the row's view built from the adapter, as a real tap would
        // pass it.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    private static void idleFrames() {
        // Idling 100 ms lets the layout pass run, so setSelection shows up in
        // getFirstVisiblePosition.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a layout pass
    }

    @Test
    public void builtInFileBrowserListsSearchesAndPicks() throws Exception {
        File root = tmp.newFolder("music");
        // Thirty folders make the list longer than one screen, so the restored scroll position can
        // be checked.
        for (int i = 0; i < 30; i++)
            new File(root, String.format("a%02d", i)).mkdir();
        File song = TestFiles.wav(new File(root, "song.wav"), 1, 1.0);
        new File(root, "notes.txt").createNewFile();
        TestFiles.wav(new File(root, "a25/Live/Blue Note.wav"), 1, 1.0);
        TestFiles.wav(new File(root, "a25/Intro.wav"), 1, 1.0);
        new File(root, "a25/readme.txt").createNewFile();
        // The browser opens in this folder because the preference names it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("FileBrowserDefaultMusicPathKey", root.getPath()).commit();
        AmazingApplication.bUseMusicPicker = false; // the settings' file picker "2"
        MainActivity main = StartApp.launch(null);

        Intent pick = pickIntent(main);
        assertEquals(FileBrowserActivity.class.getName(), pick.getComponent().getClassName());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        ListView list = browser.findViewById(R.id.fileListView);
        TextView folder = browser.findViewById(R.id.currentDirectoryTextView);
        TextView up = browser.findViewById(R.id.upDirectoryButton);
        List<String> rows = rows(list);
        // The 30 folders plus song.wav make 31 rows; notes.txt is not listed, and folders come
        // before files.
        assertEquals(31, rows.size());
        assertEquals("a00", rows.get(0));
        assertEquals("song.wav", rows.get(30));
        assertEquals(root.getPath() + "/", folder.getText().toString());

        // scroll down, enter a folder, search below it
        list.setSelection(20);
        idleFrames();
        assertEquals(20, list.getFirstVisiblePosition());
        tapRow(list, "a25");
        assertEquals(root.getPath() + "/a25/", folder.getText().toString());
        // Only the folder Live and the WAV are listed; readme.txt is left out.
        assertEquals(List.of("Live", "Intro.wav"), rows(list));
        browser.findViewById(R.id.searchDirectoryButton).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText("blue");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The search runs in the background, so the test polls until its result is listed.
        waitUntil(() -> rows(list).equals(List.of("Blue Note.wav")));
        // While results are listed, the up button cancels the search instead of going up.
        assertEquals("Cancel Search", up.getText().toString());

        // cancel the search, go up: the parent folder comes back where it was scrolled to
        up.performClick();
        assertEquals(List.of("Live", "Intro.wav"), rows(list));
        assertEquals("Parent Folder", up.getText().toString());
        // The second press goes to the parent folder, and scrolling to 20 is restored there.
        up.performClick();
        idleFrames();
        assertEquals(root.getPath() + "/", folder.getText().toString());
        assertEquals(20, list.getFirstVisiblePosition());

        // a search canceled while its scan runs leaves the folder listed as it was
        PausedExecutorService scans = new PausedExecutorService();
        // AsyncTasks now wait on this executor and run only on runAll, so the cancel can land
        // before the scan does.
        ShadowPausedAsyncTask.overrideExecutor(scans);
        browser.findViewById(R.id.searchDirectoryButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The search is canceled before the scan runs; the scan then runs to completion.
        up.performClick();
        scans.runAll();
        ShadowLooper.idleMainLooper();
        // rows holds the root listing captured at the start, so the late scan must not replace it.
        assertEquals(rows, rows(list));

        // Tapping a file finishes the browser with RESULT_OK and the file's Uri.
        tapRow(list, "song.wav");
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(Uri.fromFile(song), result.getData());
        // The result is handed back to main as the activity manager would, and main opens the
        // file.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("song.wav", text(main, R.id.textViewSongTitle));
        assertTrue(app.m_playerModel.IsOpen());
    }

    @Test
    public void systemPickerCopiesAContentUriAndMainOpensIt() throws Exception {
        MainActivity main = StartApp.launch(null);
        Intent pick = pickIntent(main);
        assertEquals(PickitActivity.class.getName(), pick.getComponent().getClassName());
        PickitActivity picker = Robolectric.buildActivity(PickitActivity.class, pick).setup().get();
        // PickitActivity at once starts the system picker, limited to audio.
        Intent getContent = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("audio/*", getContent.getType());

        shadowOf(picker).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(CONTENT_URI));
        // The picker finishes only after the copy, which runs off the main thread, so the test
        // polls.
        waitUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        File copy = importedFile("Blue Note.wav");
        // The result points at the copy, named by the provider's display name.
        assertEquals(copy.getPath(), result.getData().getPath());
        assertArrayEquals(Files.readAllBytes(TrackProvider.file.toPath()), Files.readAllBytes(copy.toPath()));

        // main opens the copy, not the content Uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("Blue Note.wav", text(main, R.id.textViewSongTitle));
        assertTrue(main.findViewById(R.id.buttonPlayStop).isEnabled());
    }

    @Test
    public void pickerFailuresShowTheirToast() throws Exception {
        // no storage permission yet: the picker asks, and a refusal is told
        PickitActivity picker = Robolectric.buildActivity(PickitActivity.class).setup().get();
        // Without permission, the only activity started is the permission request.
        assertEquals(REQUEST_PERMISSIONS, shadowOf(picker).getNextStartedActivity().getAction());
        assertNull(shadowOf(picker).getNextStartedActivity());
        String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
        // Reporting a denial shows a toast naming the write permission.
        picker.onRequestPermissionsResult(23, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permission for " + Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ShadowToast.getTextOfLatestToast());

        // granted: the picker opens; a Uri whose file is gone fails with its reason and no result
        shadowOf(app).grantPermissions(asked);
        picker.onRequestPermissionsResult(23, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent getContent = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // Points the provider at a missing file, so openFile fails during the copy.
        TrackProvider.file = new File(tmp.getRoot(), "gone.wav");
        shadowOf(picker).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(CONTENT_URI));
        waitUntil(picker::isFinishing);
        // A general toast appears, then the reason in a later toast, and no result is returned.
        assertTrue(ShadowToast.showedToast("Error, please see the log.."));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void viewIntentOpensAFileAndImportsAContentUri() throws Exception {
        // Both storage permissions are granted up front, so opening does not stop to ask.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        File wav = TestFiles.wav(new File(tmp.getRoot(), "mail/Intro.wav"), 2, 1.0);
        // A file Uri in the launch intent is opened, and its file name becomes the title.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav))).setup().get();
        assertEquals("Intro.wav", text(main, R.id.textViewSongTitle));

        // A content Uri arriving in a new intent is imported, and the copy is opened.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, CONTENT_URI));
        File copy = importedFile("Blue Note.wav");
        assertArrayEquals(Files.readAllBytes(TrackProvider.file.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Blue Note.wav", text(main, R.id.textViewSongTitle));
        for (ParcelFileDescriptor fd : TrackProvider.opened) // the provider's files are closed again
            assertFalse(fd.getFileDescriptor().valid());
        // The remembered last file is the copy's path, so it can be opened again without the
        // provider.
        assertEquals(copy.getPath(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString("LastUsedMusicFilePathKey", null));
    }

    @Test
    public void aDisplayNameWithFoldersIsImportedByItsLastPart() throws Exception {
        TrackProvider.name = "../../Blue Note.wav";
        MainActivity main = StartApp.launch(null);
        // The result is delivered directly, with the request code main uses for its picker.
        main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK, new Intent().setData(CONTENT_URI));
        // The ../ parts are not followed; the file is saved under the last part of the name, in
        // the import folder.
        assertFalse(importedFile(TrackProvider.name).exists());
        assertTrue(importedFile("Blue Note.wav").isFile());
        assertEquals("Blue Note.wav", text(main, R.id.textViewSongTitle));
    }

    @Test
    public void aFileThatIsNotAudioShowsTheFailedDialog() throws Exception {
        File notAudio = tmp.newFile("letter.wav");
        // Text bytes in a file named .wav, so only the contents can make opening fail.
        Files.write(notAudio.toPath(), "Dear friend".getBytes());
        MainActivity main = StartApp.launch(null);
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notAudio)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Failed to open file", shadowOf(dialog).getTitle().toString());
        // The song title shows the same failure text, and the model stays closed.
        assertEquals("Failed to open file", text(main, R.id.textViewSongTitle));
        assertFalse(app.m_playerModel.IsOpen());
    }

    @Test
    public void aTaggedWavShowsTitleAlbumArtist() throws Exception {
        TrackProvider.tags = new String[]{"Blue Note", "The Quartet", "Late Sessions"};
        // Also registered under the MediaStore authority, so the app's id-by-path and tag queries
        // reach this provider.
        Robolectric.setupContentProvider(TrackProvider.class, MediaStore.AUTHORITY);
        MainActivity main = StartApp.launch(TrackProvider.file.getPath());
        // The title shows title, album, artist, while the tags row is title, artist, album.
        assertEquals("Blue Note - Late Sessions - The Quartet", text(main, R.id.textViewSongTitle));
    }

    @Test
    public void pickingWaitsForStoragePermission() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the first-run page
        main.findViewById(R.id.buttonPick).performClick();
        // Without storage permission, pick asks for it and starts nothing else.
        assertEquals(REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A picker result arriving while permission is missing is not opened.
        main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(TrackProvider.file)));
        assertFalse(app.m_playerModel.IsOpen());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.buttonPick).performClick();
        // Once permission is granted, pick starts PickitActivity.
        assertEquals(PickitActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
