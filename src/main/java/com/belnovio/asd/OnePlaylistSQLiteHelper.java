/*
 * Opens the app's SQLite playlist database, which holds one table of playlist entries. Each row
 * stores its owning playlist ID string, a file path and a display name, all non-null, plus an
 * autoincrementing _id. onCreate builds the table when the database file is first created.
 * onUpgrade drops the table and rebuilds it, discarding every stored entry.
 */
package com.belnovio.asd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class OnePlaylistSQLiteHelper extends SQLiteOpenHelper
{
    public static final String TABLE_PLAYLISTS = "playlists";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ID_STRING_FOR_ONE_PLAYLIST = "internal_ID_string";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_DISPLAY_NAME = "displayname";

    /**
     * Zero-based column positions in creation order, matching the projection order: _id 0,
     * playlist ID 1, path 2, display name 3.
     */
    public static final int ID_COLUMN_INDEX = 0;
    public static final int ID_STRING_FOR_ONE_PLAYLIST_COLUMN_INDEX = ID_COLUMN_INDEX + 1;
    public static final int PATH_COLUMN_INDEX = ID_STRING_FOR_ONE_PLAYLIST_COLUMN_INDEX + 1;
    public static final int DISPLAY_NAME_COLUMN_INDEX = PATH_COLUMN_INDEX + 1;

    private static final String DATABASE_NAME = "ASD_the_playlists.db";
    /**
     * Raising this makes the next open run onUpgrade, which wipes all playlists.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "" +
                                                  "create table "
                                                  + TABLE_PLAYLISTS
                                                  + "("
                                                  + COLUMN_ID + " integer primary key autoincrement, "
                                                  + COLUMN_ID_STRING_FOR_ONE_PLAYLIST + " text not null, "
                                                  + COLUMN_PATH + " text not null, "
                                                  + COLUMN_DISPLAY_NAME + " text not null"
                                                  + ");";

    public OnePlaylistSQLiteHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(OnePlaylistSQLiteHelper.class.getName(),
            "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
        // The whole table is dropped before the rebuild, whatever the old and new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS);
        onCreate(db);
    }

}
