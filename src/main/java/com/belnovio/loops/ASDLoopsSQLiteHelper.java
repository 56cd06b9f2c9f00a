/*
 * Owns the SQLite file that stores loop rows and defines its single table. SQLiteOpenHelper calls
 * onCreate when the file has no schema yet, and onUpgrade when the stored version is lower than
 * DATABASE_VERSION; here an upgrade drops the table and recreates it. Column names and positional
 * indices are published as constants so the data source can build projections and read cursors by
 * index.
 */
package com.belnovio.loops;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ASDLoopsSQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_LOOPS = "loops";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_START_POINT = "start";
    public static final String COLUMN_END_POINT = "end";
    public static final String COLUMN_STRETCH = "stretch";
    public static final String COLUMN_PITCH = "pitch";
    public static final String COLUMN_MIX = "mix";

    /**
     * These index a cursor built from ASDLoopDataSource's allColumns, so reordering either side
     * swaps fields; swapping START and END, for example, would exchange a loop's start and end.
     */
    public static final int ID_COLUMN_INDEX = 0;
    public static final int PATH_COLUMN_INDEX = 1;
    public static final int NAME_COLUMN_INDEX = 2;
    public static final int START_COLUMN_INDEX = 3;
    public static final int END_COLUMN_INDEX = 4;
    public static final int STRETCH_COLUMN_INDEX = 5;
    public static final int PITCH_COLUMN_INDEX = 6;
    public static final int MIX_COLUMN_INDEX = 7;

    /**
     * Every helper instance opens this one file, so all songs' loops share one table, told apart
     * by the path column.
     */
    private static final String DATABASE_NAME = "ASD_Loops.db";
    // When you have to change the schema you need to inc. the database version
    // Then it will be forced to re-install the database
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_LOOPS + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PATH
            + " text not null, " + COLUMN_NAME
            + " text not null, " + COLUMN_START_POINT
            + " REAL not null, " + COLUMN_END_POINT
            + " REAL not null, " + COLUMN_STRETCH
            + " REAL not null, " + COLUMN_PITCH
            + " REAL not null, " + COLUMN_MIX
            + " REAL not null" + ");";


    public ASDLoopsSQLiteHelper(Context context) {
        // Passing null as the factory uses the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(ASDLoopsSQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Every stored loop is lost here, since nothing is copied before the drop.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOOPS);
        onCreate(db);
    }
}
