/*
 * Shows the entries of one playlist stored in a SQLite table. The user can open an entry, add
 * files, and reorder or remove entries in edit mode. onCreate reads the playlist ID string from
 * the launching intent, and setupDataBaseStuff loads the rows into two parallel lists of paths and
 * display names. The drag-and-drop listeners and onActivityResult change those lists in place and
 * set mbDataChanged. onDestroy calls destroyDataBaseStuff, which deletes the playlist's rows and
 * reinserts the lists in order when anything changed. A static helper moves a played file to the
 * newest row of a recent-files playlist.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.belnovio.myjavalibrary.AccessibilityUtils;
import com.belnovio.myjavalibrary.FileBrowserActivity;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MyAudioUriUtils;
import com.belnovio.myjavalibrary.MyMediaUtils;
import com.belnovio.myjavalibrary.MyStringUtils;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.io.File;
import java.util.ArrayList;

public class OnePlaylistActivity extends ListActivity {

    /**
     * Intent extra key for the playlist ID string. onCreate reads it, and returnFileFinishActivity
     * puts it back into the result intent.
     */
    public final static String Playlist_ID_Intent_String = "PlaylistID_String";

    private OnePlaylistSQLiteHelper mDBHelper;
    private SQLiteDatabase mDatabase;
    /**
     * Projection used by the query in setupDataBaseStuff. Its order matches the index constants in
     * OnePlaylistSQLiteHelper.
     */
    public static String[] ALL_COLUMS =
        {
            OnePlaylistSQLiteHelper.COLUMN_ID,
            OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST,
            OnePlaylistSQLiteHelper.COLUMN_PATH,
            OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME
        };

    /**
     * Every add, drop and in-range remove sets this flag. destroyDataBaseStuff rewrites the table
     * only when it is true, so without it edits would be lost.
     */
    private boolean mbDataChanged = false;

    /**
     * True while the list is in edit mode. Item taps are ignored then, and the Edit button toggles
     * it.
     */
    private boolean mbIsEditing = false;
    String mPlaylistIDString;
    /**
     * mDisplayName and mPaths are parallel: index i in one belongs to index i in the other. Every
     * change must touch both at the same index.
     */
    ArrayList<String> mDisplayName;
    ArrayList<String> mPaths;

    Button m_buttonAdd;
    Button m_buttonHide;
    Button m_buttonEdit;

    /**
     * Replaces the adapter with a new drag-and-drop adapter over mDisplayName. bMode picks the
     * edit-mode or text-only row layout, and the listeners and editability are then rewired.
     */
    private void privateSetListAdapter( boolean bMode )
    {
        // Currently only available drag and drop =)
        {
            // Edit Mode
            if ( bMode == true )
            {
                setListAdapter(new DragNDropAdapter(this, new int[]{R.layout.dragitem_edit_mode}, new int[]{R.id.DnDTextView01},  mDisplayName));
            }
            else
            {
                // View Mode
                setListAdapter(new DragNDropAdapter(this, new int[]{R.layout.dragitem_text_only}, new int[]{R.id.DnDTextView01},  mDisplayName));
            }
        }

        // Listeners and editability are set only when the inflated list view is a
        // DragNDropListView. Any other list view shows the rows but cannot drag them.
        ListView listView = getListView();
        if(listView instanceof DragNDropListView)
        {
            ((DragNDropListView)listView).setDropListener(mDropListener);
            ((DragNDropListView)listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView)listView).setDragListener(mDragListener);
            ((DragNDropListView)listView).setIsEditable(bMode);
        }
    }

    /**
     * Loads the current playlist's rows into mDisplayName and mPaths, then shows them in view
     * mode. onCreate relies on mPlaylistIDString already being read from the intent.
     */
    private void setupDataBaseStuff()
    {
        mbDataChanged = false;

        mDBHelper = new OnePlaylistSQLiteHelper(this);
        mDatabase = mDBHelper.getWritableDatabase();

        // Selects only rows whose playlist ID column equals mPlaylistIDString, which is joined
        // into the clause as text rather than bound as an argument.
        String whereSelection = OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST + "=" + mPlaylistIDString;
        Cursor cursor = mDatabase.query(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, ALL_COLUMS, whereSelection, null, null, null, null);

        // Both lists are presized to the row count, but they may end up shorter because missing
        // files are skipped below.
        mDisplayName = new ArrayList<String>(cursor.getCount());
        mPaths = new ArrayList<String>(cursor.getCount());
        cursor.moveToFirst();
        String displayName;
        String path;
        while (!cursor.isAfterLast())
        {
            path = cursor.getString(cursor.getColumnIndex( OnePlaylistSQLiteHelper.COLUMN_PATH));
            // Rows whose path is no longer an existing file are left out of the lists. If anything
            // else changes later, the rewrite in destroyDataBaseStuff stores only the lists, so
            // those rows are then gone from the table too.
            if ( new File(path).isFile() == true )
            {
                mPaths.add(path);
                displayName = cursor.getString(cursor.getColumnIndex(OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME));
                mDisplayName.add(displayName);
            }
            cursor.moveToNext();
        }
        cursor.close();

        // The recent files playlist is shown newest first.
        if ( mPlaylistIDString != null )
        {
            String recentsIDString = AllPlaylistsActivity.getRecentFilesIDString_STATIC( this );
            if ( recentsIDString != null && recentsIDString.equals(mPlaylistIDString) == true )
            {
                // addToRecentFiles_STATIC deletes a played file and reinserts it, so it becomes
                // the newest row. Both lists are reversed together so they stay parallel.
                java.util.Collections.reverse(mDisplayName);
                java.util.Collections.reverse(mPaths);
            }
        }

        // Each load starts in view mode, whatever the previous state was.
        mbIsEditing = false;                        // Edit off.
        privateSetListAdapter( mbIsEditing );       // View mode, a.k.a. not editing.
    }

    /**
     * Persists the lists when they changed and then closes the helper. It runs once, from
     * onDestroy.
     */
    private void destroyDataBaseStuff()
    {
        try
        {
            if ( mbDataChanged == true && mPlaylistIDString != null )
            {
                // Undoes the reversal made for display, so the recent-files rows are stored oldest
                // first again. That keeps them consistent with how addToRecentFiles_STATIC adds
                // new rows.
                if ( mPlaylistIDString.equals(AllPlaylistsActivity.getRecentFilesIDString_STATIC(this)) == true  )
                {
                    java.util.Collections.reverse(mDisplayName);
                    java.util.Collections.reverse(mPaths);
                }

                String whereSelection = OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST + "=" + mPlaylistIDString;
                // Replaces the playlist wholesale: every row with this ID is deleted, then one row
                // is inserted per list entry in list order. Example: after dragging C to the top
                // of A,B,C, the rows are reinserted as C,A,B.
                mDatabase.delete(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, whereSelection, null);
                int ii;
                // The loop bound comes from mDisplayName, so mPaths.get(ii) relies on both lists
                // having the same length.
                int nSize = mDisplayName.size();
                for(ii=0;ii<nSize;++ii)
                {
                    ContentValues values = new ContentValues();
                    values.put(OnePlaylistSQLiteHelper.COLUMN_PATH, mPaths.get(ii));
                    values.put(OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME, mDisplayName.get(ii));
                    values.put(OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST, mPlaylistIDString);
                    mDatabase.insert(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, null, values);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in the rewrite is only logged. The helper is still closed below.
            e.printStackTrace();
        }

        mDBHelper.close();
    }


    /**
     * Builds the three-button layout and reads the playlist ID to set the title. It then loads the
     * rows; if loading throws, it shows a toast and finishes the activity.
     */
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.three_buttons_listview_layout);

        m_buttonAdd = (Button) findViewById(R.id.buttonLeft);
        m_buttonAdd.setText("Add");
        // With TalkBack on, focus starts on the Add button.
        if ( AccessibilityUtils.isTalkBackEnabled(this) == true )
        {
            m_buttonAdd.requestFocus();
        }

        m_buttonHide = (Button) findViewById(R.id.buttonMiddle);
        // The middle button has no role on this screen, so it is hidden but keeps its space.
        m_buttonHide.setVisibility(View.INVISIBLE);

        m_buttonEdit = (Button) findViewById(R.id.buttonRight);
        m_buttonEdit.setText("Edit");

        listViewSetOnFocusChangeListener();  // TalkBack fix..yay!


        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras. The ID string itself may be missing, and then no
        // title is set.
        mPlaylistIDString = extras .getString(Playlist_ID_Intent_String);
        if ( mPlaylistIDString != null )
        {
            String title = AllPlaylistsActivity.getNameForIDString_STATIC( this, mPlaylistIDString );
            if ( title != null )
            {
                setTitle(title);
            }
        }

        try
        {
            setupDataBaseStuff();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed to create database! Can not show songs!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Saving happens here, after super.onDestroy, and not in onPause. Edits are therefore
        // written only when the activity is destroyed.
        destroyDataBaseStuff();
    }

    /**
     * Hands the chosen entry back to the caller as a file URI, together with the playlist ID. It
     * also sets a static flag on MainActivity before finishing.
     */
    private void returnFileFinishActivity(final int position)
    {
        Intent intent = new Intent();
        intent.setData(Uri.fromFile(new File(mPaths.get(position))));
        intent.putExtra(Playlist_ID_Intent_String, mPlaylistIDString);
        MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = true;
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * position indexes mPaths directly, because the rows are drawn from mDisplayName, which stays
     * parallel to it.
     */
    public void onListItemClick (ListView listView, View view, int position, long id)
    {
        if ( mbIsEditing == true )
        {
            // Nothing to do while editing.
        }
        else
        {
            returnFileFinishActivity( position );
        }
    }


    /**
     * This listener is called when the user "drops" the item
     */
    private DropListener mDropListener =
        new DropListener()
        {
            // The adapter is told about the drop, and the same move is then repeated on mPaths.
            // Example: paths A,B,C with from 0 and to 2: removing A leaves B,C, and inserting at 2
            // gives B,C,A.
            public void onDrop(int from, int to)
            {
                ListAdapter adapter = getListAdapter();
                if(adapter instanceof DragNDropAdapter)
                {
                    ((DragNDropAdapter)adapter).onDrop(from, to);
                    ((DragNDropAdapter)adapter).notifyDataSetChanged();
                }

                String temp = mPaths.get(from);
                mPaths.remove(from);
                mPaths.add(to, temp);

                mbDataChanged = true;
            }
        };

    /**
     * This listener is called when the user swipes the item to remove it
     */
    private RemoveListener mRemoveListener =
        new RemoveListener()
        {
            // mPaths loses the entry and the data is marked changed only when which is a valid
            // index. Out-of-range values leave the paths and the flag untouched.
            public void onRemove(int which)
            {
                ListAdapter adapter = getListAdapter();
                if(adapter instanceof DragNDropAdapter)
                {
                    ((DragNDropAdapter)adapter).onRemove(which);
                    ((DragNDropAdapter)adapter).notifyDataSetChanged();
                }

                if (which > -1 && which < mPaths.size())
                {
                    mPaths.remove(which);

                    mbDataChanged = true;
                }
            }
        };

    /**
     * This listener is called when the user drags the item
     */
    private DragListener mDragListener =
        new DragListener()
        {
            // Background colour applied to the row while it is being dragged.
            int backgroundColor = Color.argb(224, 31, 124, 124);
            // Saved in onStartDrag and restored in onStopDrag. It is shared by every drag, so a
            // stop restores the colour saved by the last start.
            int  defaultBackgroundColor;

            public void onDrag(int x, int y, ListView listView)
            {
            }

            // Hides the picked row and records its drawing-cache background before tinting it.
            public void onStartDrag(View itemView)
            {
                itemView.setVisibility(View.INVISIBLE);
                defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                itemView.setBackgroundColor(backgroundColor);
            }

            public void onStopDrag(View itemView)
            {
                // When no view is given, the loop walks up to the adapter count. getChildAt
                // returns null beyond the attached children, so the null check skips those
                // indices.
                if ( itemView == null )
                {
                    // No dragged view given: restore the visible children of the list.
                    ListView listView = getListView();
                    int ii;
                    int nCount = listView.getCount();
                    for(ii=0;ii<nCount;++ii)
                    {
                        View listItem = listView.getChildAt( ii );
                        if ( listItem != null )
                        {
                            listItem.setVisibility(View.VISIBLE);
                            listItem.setBackgroundColor( defaultBackgroundColor );
                        }
                    }
                }
                else
                {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor( defaultBackgroundColor );
                }

            }

        };

    /** Called when the activity will start interacting with the user.
     * At this point your activity is at the top of the activity stack,
     * with user input going to it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Called when the activity loses focus, doesn't necessarily mean
     * that the activity will be killed
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * With TalkBack on, nothing is inflated and the menu stays empty. Every item present then gets
     * its title recoloured: white if enabled, gray if not.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if ( AccessibilityUtils.isTalkBackEnabled(this) == false )  // TalkBack enabled -> hide view help item
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate( R.menu.playlists_menu, menu);
        }

        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem mi = menu.getItem(i);

            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            if ( mi.isEnabled() == true )
            {
                s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
            }
            else
            {
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
            }
            mi.setTitle(s);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the help item is handled here. It opens WebViewActivity on the one-playlist page,
        // and every other item goes to the superclass.
        switch ( item.getItemId())
        {
        case R.id.menu_help:

            Intent helpIntent = new Intent(this, WebViewActivity.class);
            helpIntent.putExtra(  "Is_Web_View_Intent_String", WebViewActivity.Web_View_One_Playlist_long_Value );
            startActivity(helpIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When the list gains focus, has a first child and has a selected position, the first child
     * sends a focused accessibility event so TalkBack announces it.
     */
    private void listViewSetOnFocusChangeListener() // TalkBack fixing another TalkBack thing..yay!
    {
        ListView listView = getListView();
        listView.setOnFocusChangeListener(
            new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(hasFocus)
                    {
                        ListView mrListView = (ListView) v;
                        int nPos = mrListView.getSelectedItemPosition();

                        View view = mrListView.getChildAt(0);
                        if ( view == null )
                        {
                            // No children. Empty list view.
                        }
                        else if(nPos != AdapterView.INVALID_POSITION)
                        {
                            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }
                }
            }
        );
    }

    /**
     * Looks up the media-store audio URI for the path and returns its ID3 info. It returns "" when
     * no URI is found.
     */
    private String private_getID3InfoStringFromFilePath(String pathToFile)
    {
        String ret = "";

        Uri uri = MyMediaUtils.getAudioUriFromFilePath( pathToFile, getApplicationContext().getContentResolver());
        if ( uri != null )
        {
            ret = MyMediaUtils.getID3Info(uri, getApplicationContext().getContentResolver());
            if ( ret.isEmpty() == false )
            {
            }
            else
            {
                ret = "";
            }
        }

        return ret;
    }


    /**
     * The file browser and the music picker share this request code, so onActivityResult handles
     * both results the same way.
     */
    private final int RESULT_FOR_FILE_BROWSER_CODE = 1;
    /**
     * Opens the file browser at the folder the last file was added from. Hidden entries are off,
     * and only supported extensions are shown.
     */
    private void displayFileBrowser()
    {
        String defaultMusicPath = MainActivity.mFileBrowserDefaultMusicPath;


        Intent intent = new Intent(
            "com.belnovio.myjavalibrary.androidfilebrowser.SELECT_FILE_ACTION",
            null,
            this,
            FileBrowserActivity.class);

        intent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.startDirectoryPath", defaultMusicPath);
        intent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.showHiddenFilesAndDirs", false );
        intent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.filefilterExtensions", AmazingApplication.getSupportedFileExtensions() );

        startActivityForResult(intent, RESULT_FOR_FILE_BROWSER_CODE);
     }

    /**
     * Exceptions from starting the picker are swallowed, so the Add tap then has no visible
     * effect.
     */
    private void displayMusicPicker()
    {
        try
        {
            Intent myIntent = new Intent(this, PickitActivity.class);
            startActivityForResult( myIntent, RESULT_FOR_FILE_BROWSER_CODE );
        }
        catch (Exception ex)
        {
        }
    }

    public void onClick(View v)
    {
        if ( v == m_buttonAdd )
        {
            // Add stops here when the file permission check returns false.
            if ( MyAndroidUtils.doFilePermissionRequestTest( this ) == false )
            {
                return;
            }

            // AmazingApplication.bUseMusicPicker chooses between the picker and the file browser.
            // Both report back through the same request code.
            if (AmazingApplication.bUseMusicPicker)
            {
                displayMusicPicker();
            }
            else
            {
                displayFileBrowser();
            }
        }
        else if ( v == m_buttonEdit )
        {
            // Edit mode setting property
            mbIsEditing = !mbIsEditing;

            // Text property of the button
            m_buttonEdit.setText(( mbIsEditing == true ) ? "Done":"Edit");

            // Color property of the button
            m_buttonEdit.setTextColor(( mbIsEditing == true ) ? 0xFF00B000:Color.WHITE);

            // Scrolling...need to keep the same item on top! (Edit mode changes list items layout)
            int nFirstSelection = getListView().getFirstVisiblePosition();

            // Edit mode setting property for the UI a.k.a. list view
            privateSetListAdapter( mbIsEditing );

            // And setting the same item on top
            getListView().setSelection(nFirstSelection);
        }
    }

    /**
     * Turns a picked result into a readable local file, then appends it to both lists and saves
     * later. The activity stays open, so several files can be added in a row.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if ( requestCode == RESULT_FOR_FILE_BROWSER_CODE )
        {
            if ( resultCode == Activity.RESULT_OK )
            {
                try
                {
                    String filePath;

                    // The URI path is used when it already names an existing file. Otherwise
                    // MyAudioUriUtils is asked for a real path, with the raw URI path as a
                    // fallback when that returns null.
                    if ( (new File(intent.getData().getPath())).isFile() )
                    {
                        filePath = intent.getData().getPath();
                    }
                    else
                    {
                        filePath = MyAudioUriUtils.getRealFilePathFromUri(this, intent.getData());
                    }

                    if ( filePath == null )
                    {
                        filePath = intent.getData().getPath();
                    }

                    boolean bFileReady = false;
                    // When there is still no file at the path, ASDFileStreamCopy.doIt copies the
                    // content from the intent and returns the new path. A null result means
                    // failure and only shows a toast.
                    if ( (new File(filePath)).isFile() == false )
                    {
                        ASDFileStreamCopy fileCopy = new ASDFileStreamCopy();
                        String outputFilePath = fileCopy.doIt(this, intent);

                        if ( outputFilePath == null )
                        {
                            Toast.makeText(this, "Failed to open file\n" + filePath, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            filePath = outputFilePath;
                            bFileReady = true;
                        }
                    }
                    else
                    {
                        bFileReady = true;
                    }

                    if ( bFileReady == true )
                    {
                        // Remembers the file's folder so the next file browser starts there.
                        MainActivity.mFileBrowserDefaultMusicPath = MyStringUtils.deleteLastPathComponent( filePath );
                        String displayName = MyStringUtils.lastPathComponent( filePath );
                        // Prefer the file's ID3 info as display name when there is any.
                        String properDisplayName = private_getID3InfoStringFromFilePath( filePath );
                        if ( properDisplayName.isEmpty() == false )
                        {
                            displayName = properDisplayName;
                        }

                        // Inserting at the current size appends the entry at the same index in
                        // both lists, which keeps them parallel.
                        int insertAtIndex = mDisplayName.size();
                        mDisplayName.add( insertAtIndex, displayName );
                        mPaths.add( insertAtIndex, filePath );

                        ((DragNDropAdapter)getListAdapter()).notifyDataSetChanged();
                        // Scrolls to the new last row so the added entry is visible.
                        getListView().smoothScrollToPosition( insertAtIndex );

                        mbDataChanged = true;

                        // We don't quit this activity. Add could/should/would not be used for
                        // picking one file...rather adding the picked one to the list
                    }
                }
                catch (Exception ex)
                {
                    // Any failure while resolving or adding is only logged. The lists are
                    // unchanged if it happens before the add.
                    ex.printStackTrace();
                }

            }

        }
    }

    /**
     * Spotify IDs go to the Spotify recent list with their prefix stripped; other files go to the
     * local recent list. Example: "spotify:track:abc" is stored as "abc". Nothing is written when
     * no recent-list ID is known.
     */
    public static void addToRecentFiles_STATIC( Context context, String filePath, String displayName )
    {
        String recentFilesIDString;
        if ( SpotifyPlayerModel.IsSpotifyTrack(filePath) == true )
        {
            recentFilesIDString = AllPlaylistsActivity.mSpotifyRecetTracksIDString;

            if ( SpotifyPlayerModel.IsSpotifyPodcast(filePath) == true )
            {
                filePath = filePath.replace("spotify:episode:", "");
            }
            else
            {
                filePath = filePath.replace("spotify:track:", "");
            }
        }
        else
        {
            recentFilesIDString = AllPlaylistsActivity.getRecentFilesIDString_STATIC(context);
        }

        if ( recentFilesIDString == null )
        {
            return;
        }

        OnePlaylistSQLiteHelper dbHelper = new OnePlaylistSQLiteHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try
        {
            // If filePath is found, it's removed and it's new last item.
            String whereSelection = OnePlaylistSQLiteHelper.COLUMN_PATH + " = ?";
            whereSelection += " AND " + OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST;
            whereSelection += " = " + recentFilesIDString;
            // Deleting the path first keeps each file at most once in the recent list. The insert
            // below then gives it the newest row.
            db.delete(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, whereSelection, new String[]{ filePath });

            ContentValues values = new ContentValues();
            values.put(OnePlaylistSQLiteHelper.COLUMN_PATH, filePath);
            values.put(OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME, displayName);
            values.put(OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST, recentFilesIDString);

            db.insert(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, null, values);
        }
        catch (Exception e)
        {
            // A failed delete or insert is only logged, and the helper is still closed.
            e.printStackTrace();
        }

        dbHelper.close();
    }
}
