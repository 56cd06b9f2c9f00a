/*
 * Shows the user's playlists from a SQLite table and lets them open, add, rename, reorder and
 * delete them. onResume loads every row into two index-aligned lists, mDisplayName and
 * mInternalName, and adds the built-in "My Recent Files" entry and, when enabled, the
 * mSpotifyIDString entry at the top if either is absent. Edits change only these lists and set
 * mbDataChanged. onPause then rewrites the whole table from the lists and closes the helper. A
 * browse-mode click starts a child activity with request code 1, and a RESULT_OK from it is passed
 * back to this activity's caller.
 */
package com.belnovio.asd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.Random;

public class AllPlaylistsActivity extends ListActivity {
	
    /**
     * Projection for reads that need the display name; the static lookups and setupDataBaseStuff
     * find each column by name in it.
     */
    static final String[] ALL_COLUMS = new String[] { 
    	AllPlaylistsSQLiteHelper.COLUMN_ID, 
    	AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING,     	
    	AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME,
    	};
    
    /**
     * Smaller projection used only when checking a new random ID against the stored internal IDs.
     */
    static final String[] INTERNAL_NAME_COLUM = new String[] { 
    	AllPlaylistsSQLiteHelper.COLUMN_ID, 
    	AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING,     	
    	};
    
	/**
	 * Display names of the two built-in entries, including the literal quote characters; the
	 * display-name lookups and the rename guard compare against these exact strings.
	 */
	private static final String mySpotifyNameString = "\"My Spotify Playlists\"";
	private static final String myRecentFilesNameString = "\"My Recent Files\"";
    /**
     * Reserved internal IDs built from Integer.MAX_VALUE and MAX_VALUE - 1;
     * createUniqueIDString_STATIC rejects a random ID equal to either.
     */
    private static final String mSpotifyIDString = Integer.toString(Integer.MAX_VALUE);
    public static final String mSpotifyRecetTracksIDString = Integer.toString(Integer.MAX_VALUE - 1); 
    
	/**
	 * Set by every edit and by built-in entries added on load; destroyDataBaseStuff rewrites the
	 * table only when it is true.
	 */
	private boolean mbDataChanged = false;

	private SQLiteDatabase mDatabase;
	private boolean mbIsEditing = false;
	Button m_buttonNew;
	Button m_buttonHide;
	Button m_buttonEdit;
	private AllPlaylistsSQLiteHelper mDBHelper;
	/**
	 * Draws a random int, formats it in decimal and scans every row, comparing it with each row's
	 * internal ID and, in that same scan, with the two reserved IDs. It draws again while any
	 * comparison matches. If the query throws, it returns the last value drawn, or "0" if none
	 * was.
	 */
	private static String createUniqueIDString_STATIC(SQLiteDatabase tmpDB){    
		String random = "0";
		try{
			boolean bExists;
			do{
				bExists = false;    
				Random generator = new Random();            
				int idAsInt = generator.nextInt(); 
				random = String.format("%d", idAsInt);
				Cursor cursor = tmpDB.query(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS, INTERNAL_NAME_COLUM, null, null, null, null, null);
				int internalIDColumnIndex = cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING);
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false){
					if(random.compareTo(cursor.getString(internalIDColumnIndex)) == 0){
						bExists = true;
						break;
					}else if(random.compareTo(mSpotifyIDString) == 0){
						bExists = true;
						break;
					}else if(random.compareTo(mSpotifyRecetTracksIDString) == 0){
						bExists = true;
						break;
					}
					cursor.moveToNext();
				}
				cursor.close();
				        
			}while(bExists == true);
		}catch(Exception e){
			e.printStackTrace();
		}
		return random;
	}
	
	/**
	 * Opens its own helper and returns the internal ID of the first row whose display name equals
	 * myRecentFilesNameString. It returns null when no row matches or any step throws.
	 */
	public static String getRecentFilesIDString_STATIC(Context context){
		
		String idString = null;
		try{
			AllPlaylistsSQLiteHelper dbHelp = new AllPlaylistsSQLiteHelper(context);
			SQLiteDatabase db = dbHelp.getReadableDatabase();
			Cursor cursor = db.query(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS, ALL_COLUMS, null, null, null, null, null);
			int internalIDColumnIndex = cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING);
			int displayNameIndex = cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false){
				String displayName = cursor.getString(displayNameIndex);
				if(myRecentFilesNameString.compareTo(displayName) == 0){
					idString = cursor.getString(internalIDColumnIndex);
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
			dbHelp.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return idString;
	}
	
	/**
	 * Reverse lookup: returns the display name of the first row whose internal ID equals idString,
	 * or null if no row matches or an exception is caught.
	 */
	public static String getNameForIDString_STATIC(Context context, String idString){
		
		String displayName = null;
		try{
			AllPlaylistsSQLiteHelper dbHelp = new AllPlaylistsSQLiteHelper(context);
			SQLiteDatabase db = dbHelp.getReadableDatabase();
			Cursor cursor = db.query(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS, ALL_COLUMS, null, null, null, null, null);
			int internalIDColumnIndex = cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING);
			int displayNameIndex = cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false){
				String id = cursor.getString(internalIDColumnIndex);
				if(idString.compareTo(id) == 0){
					displayName = cursor.getString(displayNameIndex);
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
			dbHelp.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return displayName;
	}
	
	ArrayList<String>mDisplayName;
	ArrayList<String>mInternalName;

	// set by the RemoveListener, read by the delete dialog
	private int mWhichItemToDelete;
	
	/**
	 * Passed to showDialog by the remove listener; onCreateDialog builds the delete confirmation
	 * for this id.
	 */
	private final int mDeleteDialogID = 0;

	// this is the dialog to rename a playlist in edit mode	
	private AlertDialog mAlert = null;
	
	/**
	 * Saves edits by deleting every row and inserting one row per list index. One ContentValues is
	 * reused, so each put replaces the previous pair. New rows receive fresh autoincrement _id
	 * values, while internal IDs carry over. The helper is closed even when nothing changed.
	 */
	private void destroyDataBaseStuff(){	
		 try{
			 // delete all entries and then reinsert them
			 if(mbDataChanged){
		         mDatabase.delete(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS, null, null);
	             
		         ContentValues values = new ContentValues();
		         int count = mDisplayName.size();  
		         for(int tmpIDX = 0; tmpIDX < count; tmpIDX++){		            
		            values.put(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING, mInternalName.get(tmpIDX));
		            values.put(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME, mDisplayName.get(tmpIDX));
		            mDatabase.insert(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS, null, values);
		         }
			 }   		        
	         mDBHelper.close();
	} catch (Exception e) {
		 e.printStackTrace();
	}
}
	

	/**
	 * Highlights the dragged row while dragging and restores its look when the drag stops.
	 */
	private DragListener mDragListener = new DragListener() {

		int backgroundColor = Color.argb(0xE0, 0x1F, 0x7C, 0x7C);
		int defaultBackgroundColor;
		public void onDrag(int x, int y, ListView listView) {
		}

		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// Remembers the row's prior background so onStopDrag can put it back.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);

		}

		public void onStopDrag(View itemView) {
			// With no item view, resets every row. getChildAt returns null past the attached
			// children, so the null check skips those positions.
			if(itemView == null) {
				ListView listView = getListView();
				int size = listView.getCount(); 
				for(int i = 0; i < size; i++) {
					View listItem = listView.getChildAt(i);
					if(listItem != null) {
						listItem.setVisibility(View.VISIBLE);
						listItem.setBackgroundColor( defaultBackgroundColor );
					}
				}
			} else {
				itemView.setVisibility(View.VISIBLE);
				itemView.setBackgroundColor( defaultBackgroundColor );
			}
		}

	};

	private RemoveListener mRemoveListener =
		new RemoveListener() { 
		// Removal is deferred until the user confirms in the delete dialog.
		public void onRemove(int which) {
			mWhichItemToDelete = which;
			showDialog(mDeleteDialogID);
	}};

	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if(adapter instanceof DragNDropAdapter){
				((DragNDropAdapter)adapter).onDrop(from, to);
				((DragNDropAdapter)adapter).notifyDataSetChanged();
			}
			
			// Mirrors the adapter's move on the internal ID list so both lists stay aligned by
			// index. Example: from 3 to 0 takes index 3 out and reinserts it at 0, shifting former
			// rows 0 to 2 down by one.
			String tmpString = mInternalName.get(from);
			mInternalName.remove(from);
			mInternalName.add(to, tmpString);
			mbDataChanged = true;
		}
	};
	
	/**
	 * Runs when the delete dialog's YES is pressed. The adapter drops the shown entry, and the
	 * matching internal ID is removed here. The range check keeps an out-of-range index from
	 * throwing.
	 */
	private void doRemoveItem(int which) {

		ListAdapter adapter = getListAdapter();
		if(adapter instanceof DragNDropAdapter){
			DragNDropAdapter dndAdapter = ((DragNDropAdapter)adapter);
			dndAdapter.onRemove(which);
			dndAdapter.notifyDataSetChanged();
		}
		
		if(which >= 0 && which < mInternalName.size()){
			mInternalName.remove(which);
			mbDataChanged = true;
		}				
	}

	private void listViewSetOnFocusChangeListener(){
		// when the list gains focus, send the focus event for the first item
		// manually so TalkBack can read it
		ListView listView = getListView();
		listView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The event is sent for the first attached child only when the list has a selected
				// position and that child exists.
				if(hasFocus){
					ListView list = (ListView)v;
					int selection = list.getSelectedItemPosition();
					View tmpView = list.getChildAt(0);
					if(tmpView != null){
						if(selection != AdapterView.INVALID_POSITION){
							tmpView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						}
					}
				}									
			}});
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used for both child activities. On RESULT_OK their data is forwarded
		// to this activity's caller and this activity closes; any other result leaves it open.
		if(requestCode == 1){
			if(resultCode == RESULT_OK){	
				setResult(RESULT_OK, data);
				finish();			
			}
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Reuses a generic three-button layout: the left button becomes New, the middle one is
        // hidden and the right one becomes Edit.
        setContentView(R.layout.three_buttons_listview_layout);
    	
    	// init the buttons
		m_buttonNew = (Button) findViewById(R.id.buttonLeft);
		m_buttonNew.setText("New");
		
		
		// give focus to first selectable item if we're currently using Talkback
        if(AccessibilityUtils.isTalkBackEnabled(AllPlaylistsActivity.this)){
        	m_buttonNew.requestFocus();        	
        }
		
		
		m_buttonHide = (Button) findViewById(R.id.buttonMiddle);		
		m_buttonHide.setVisibility(View.INVISIBLE);
				
		m_buttonEdit = (Button) findViewById(R.id.buttonRight);
		m_buttonEdit.setText("Edit");
									      
        
        listViewSetOnFocusChangeListener();
        
        // quit right away if the main activity asked for it
        if(MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK){
        	finish();
        }
    }
    
    
    
	/**
	 * Called from onResume; mbDataChanged is reset before loading, so only built-in entries added
	 * here or later edits cause a rewrite on pause.
	 */
	private void setupDataBaseStuff(){

		mbDataChanged = false;
		
		mDBHelper = new AllPlaylistsSQLiteHelper(this);
        
        mDatabase = mDBHelper.getWritableDatabase();		
        Cursor cursor;
        try {
			cursor = mDatabase.query(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS, ALL_COLUMS, null, null, null, null, null);
            mDisplayName = new ArrayList<String>(cursor.getCount());
            mInternalName = new ArrayList<String>(cursor.getCount());
            int displayNameColum = cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME);
            int internalNameColum = cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING);   
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false){	        	      	
            	String tmpName = cursor.getString(internalNameColum);
            	// The mSpotifyIDString row is kept only while AmazingApplication.bSpotifyEnabled
            	// is set. Otherwise it is skipped in both lists, and since the next write replaces
            	// the table, a rewrite on pause drops it.
            	if(tmpName.equals(mSpotifyIDString)){
            		// only list the Spotify entry while Spotify is enabled
            		if(AmazingApplication.bSpotifyEnabled){
            			mInternalName.add(tmpName);
            		}else{
            			// Advancing before continue is required because continue skips the
            			// moveToNext at the end of the loop body.
            			cursor.moveToNext();
            			continue;
            		}                        		
            	}else{
            		mInternalName.add(tmpName);
            	}
	            mDisplayName.add(cursor.getString(displayNameColum));
                cursor.moveToNext();
            }
            cursor.close();
		} catch (Exception e) {

			e.printStackTrace();			
		}
                        
		// Checked by display name. Each missing built-in entry is inserted at index 0. The
		// mSpotifyIDString entry is inserted second, so on an empty table with that flag set the
		// result is [mySpotifyNameString, myRecentFilesNameString].
		if(!mDisplayName.contains(myRecentFilesNameString)){
			// add to the lists, saved to the database in destroyDataBaseStuff
			int atPosition = 0;
			mDisplayName.add(atPosition, myRecentFilesNameString);
			mInternalName.add(atPosition, createUniqueIDString_STATIC(mDatabase));
			
			mbDataChanged = true;
		}
        
        if(AmazingApplication.bSpotifyEnabled){
        	        	
        	if(!mInternalName.contains(mSpotifyIDString)){
        		// add to the lists, saved to the database in destroyDataBaseStuff
        		int atPosition = 0;
    			mDisplayName.add(atPosition, mySpotifyNameString);
    			mInternalName.add(atPosition, mSpotifyIDString);
    			mbDataChanged = true;
        	}
        }    
		// Every reload starts in browse mode and resets the Edit button to match.
		mbIsEditing = false;
		m_buttonEdit.setText("Edit");
		m_buttonEdit.setTextColor(Color.WHITE);
        privateSetListAdapter(mbIsEditing);
	}
    
    
    
	/**
	 * Installs a new adapter over mDisplayName each time, with a row layout chosen by mode. It
	 * then reattaches the drag, drop and remove listeners and sets editability on the list view.
	 */
	private void privateSetListAdapter(boolean bIsEditingMode){

		if(bIsEditingMode){
			setListAdapter(new DragNDropAdapter(this,
					new int[]{R.layout.dragitem_edit_mode},
					new int[]{R.id.DnDTextView01},
					mDisplayName));
		}else{
			setListAdapter(new DragNDropAdapter(this,
					new int[]{R.layout.dragitem_text_only},
					new int[]{R.id.DnDTextView01},
					mDisplayName));
		}


		ListView listView = getListView();
		
		if(listView instanceof DragNDropListView){
			((DragNDropListView) listView).setDropListener(mDropListener);
			((DragNDropListView) listView).setRemoveListener(mRemoveListener);
			((DragNDropListView) listView).setDragListener(mDragListener);
			((DragNDropListView) listView).setIsEditable(bIsEditingMode);
		}
		   		
	}

	/**
	 * Lets other code mark the lists as changed so onPause writes them back.
	 */
	public void setDataChanged(){
		mbDataChanged = true;
	}
	
	

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	
		// The rename dialog is held in mAlert so it can be dismissed here if it is still showing.
		if(mAlert != null){
			if(mAlert.isShowing()){
				mAlert.dismiss();
			}
		}
	}

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id){
    	
    	// handle clicks in edit mode
    	if(mbIsEditing){
	    	// the built-in lists can not be renamed
	    	String current = mDisplayName.get(position);
	    	// Built-in entries are recognised by display name, so clicks on them do nothing in
	    	// edit mode.
	    	if(	current.compareTo(mySpotifyNameString) == 0 ||
	    		current.compareTo(myRecentFilesNameString) == 0){
	    		// do nothing
	    		return;
	    	}	    	
	    	// RENAME THE PLAYLIST TO THE ENTERED TEXT
			mAlert = new MyRenamePlaylistDialog(AllPlaylistsActivity.this, mDisplayName.get(position), mDisplayName, position).getDialogHandle();						    	    		    
			return;
    	}

		// In browse mode the internal ID at the same index picks the target: the reserved
		// mSpotifyIDString opens SpotifyPlaylistsActivity, and any other ID is passed to
		// OnePlaylistActivity as "PlaylistID_String".
		String tmpIDString = mInternalName.get(position);
		if(tmpIDString.compareTo(mSpotifyIDString) == 0){
			Intent intent = new Intent(this, SpotifyPlaylistsActivity.class);
			startActivityForResult(intent, 1);
		}else{
		  	// just start one activity for this playlist
			
			Intent intent = new Intent(this, OnePlaylistActivity.class);
		  	intent.putExtra("PlaylistID_String", tmpIDString);

		  	startActivityForResult(intent,1);
		}	   
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only when TalkBack is off. The loop then recolours each title white
		// if enabled and gray if not, and does nothing on an empty menu.
		if(!AccessibilityUtils.isTalkBackEnabled(AllPlaylistsActivity.this)){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.playlists_menu, menu);
		}
		
		for(int i = 0; i < menu.size(); i++){
			MenuItem item = menu.getItem(i);
			SpannableString ss1 = new SpannableString(menu.getItem(i).getTitle().toString());
			if(item.isEnabled()){
			    ss1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss1.length(), 0);
			}else{
			    ss1.setSpan(new ForegroundColorSpan(Color.GRAY), 0, ss1.length(), 0);			
			}
		    item.setTitle(ss1);		    
		}

		return true;
	}

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.menu_help:
				Intent intent = new Intent(this, WebViewActivity.class);
				// Tells WebViewActivity which page to show via a long constant it defines.
				intent.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_All_Playlists_long_Value);
				startActivity(intent);
				return true;	
		}
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume(){
        super.onResume();
    
        try {
        	// A failure to open or read the database shows a toast and closes the activity.
        	setupDataBaseStuff();		
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(
					getApplicationContext(), 
					"Failed to create database! Can not show lists!", 
					Toast.LENGTH_SHORT).show();
			finish();
		}

    }


    
    @Override
    protected void onPause(){
    	super.onPause();
    	// Pairs with the load in onResume, so edits are saved each time the activity leaves the
    	// foreground.
    	destroyDataBaseStuff();
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {

    	if(id == mDeleteDialogID){
    		return new AlertDialog.Builder(AllPlaylistsActivity.this)
    		.setTitle("Delete this playlist?")
    		.setPositiveButton("YES", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// Uses the index the remove listener stored before showing this dialog.
    				doRemoveItem(mWhichItemToDelete);
    			}
    		})
    		.setNegativeButton("NO", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				/* User clicked Cancel */
    			}
    		})
    		.create();
    	}

        return null;

    }
    
	/**
	 * New appends a "New playlist" row with a fresh unique ID at the end, refreshes the adapter
	 * and scrolls to it. For example, with 4 rows it is added at position 4. Edit toggles the mode
	 * and swaps in a new adapter, then restores the first visible position.
	 */
	public void onClick(View v) {
	
		if(v == m_buttonNew){
			
			// just put a "new playlist" item at the bottom and do a smooth scroll to it
			int position = mDisplayName.size();
			mDisplayName.add(position, "New playlist");
			mInternalName.add(position, createUniqueIDString_STATIC(mDatabase));	
			
            ((DragNDropAdapter)getListAdapter()).notifyDataSetChanged();
			getListView().smoothScrollToPosition(position);

			mbDataChanged = true;
			
		}else if(v == m_buttonEdit){
			mbIsEditing = !mbIsEditing;
			
			m_buttonEdit.setText(mbIsEditing ? "Done" : "Edit");
			m_buttonEdit.setTextColor(mbIsEditing ? Color.rgb(0x00, 0xB0, 0x00) : Color.WHITE);
			int current = getListView().getFirstVisiblePosition();
				
			privateSetListAdapter(mbIsEditing);	
			getListView().setSelection(current);
		}
	}

}
