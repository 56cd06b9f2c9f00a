/*
 * Defines the single playlists table, which has an autoincrement _id and two non-null text columns
 * for the internal ID and the display name. The index constants follow the column order of the
 * create statement.
 */
package com.belnovio.asd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AllPlaylistsSQLiteHelper extends SQLiteOpenHelper{
	
    private static final String DATABASE_NAME = "ASD_all_playlists.db";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_PLAYLISTS = "playlists";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_INTERNAL_ID_STRING = "internal_ID_string";
    public static final String COLUMN_DISPLAY_NAME = "displayname";
    	
    /**
     * Positions of the columns in the create statement, 0 to 2.
     */
    public static final int ID_COLUMN_INDEX = 0;
    public static final int INTERNAL_ID_STRING_COLUMN_INDEX = 1;
    public static final int DISPLAY_NAME_COLUMN_INDEX = 2;
    
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " 
      + TABLE_PLAYLISTS 
		+ "(" 
    		+ COLUMN_ID + " integer primary key autoincrement, " 
    		+ COLUMN_INTERNAL_ID_STRING + " text not null, " 
    		+ COLUMN_DISPLAY_NAME + " text not null" 
    		+ ");";

	public AllPlaylistsSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);		
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		 Log.w(AllPlaylistsSQLiteHelper.class.getName(), "Upgrading database from version "
			        + oldVersion + " to " + newVersion + ", which will destroy all old data");
		 // Any version change drops the table and recreates it empty, so all stored playlists are
		 // lost.
		 db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS);
		 onCreate(db);
	}

}
