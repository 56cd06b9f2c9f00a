/*
 * Wraps the loops table for one song path. open() gets a writable database from the helper, the
 * read, insert and delete calls run against it, and close() releases it, so every call must sit
 * between an open and a close. Reads fetch all rows and keep those whose path equals the path
 * given at construction, while insertion takes its path as an argument. Rows become ASDLoop
 * objects by reading fixed column positions that the helper defines.
 */
package com.belnovio.loops;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ASDLoopDataSource {
    /**
     * Key that getAllLoops and deleteAllLoops use to select rows; it is fixed for the object's
     * lifetime.
     */
    private final String m_pathToFile;

    // Database fields
    private SQLiteDatabase database;
    private final ASDLoopsSQLiteHelper dbHelper;
    /**
     * Order matters: cursorToLoop reads by position, so entry n here must be the column named by
     * the helper's index constant with value n.
     */
    private final String[] allColumns = { ASDLoopsSQLiteHelper.COLUMN_ID,
            ASDLoopsSQLiteHelper.COLUMN_PATH,
            ASDLoopsSQLiteHelper.COLUMN_NAME,
            ASDLoopsSQLiteHelper.COLUMN_START_POINT,
            ASDLoopsSQLiteHelper.COLUMN_END_POINT,
            ASDLoopsSQLiteHelper.COLUMN_STRETCH,
            ASDLoopsSQLiteHelper.COLUMN_PITCH,
            ASDLoopsSQLiteHelper.COLUMN_MIX };


    public ASDLoopDataSource(Context context, String path2file)
    {   // We will use the path of the song as a key to our loop database.
        // the path is set upon object creation.
        m_pathToFile = new String(path2file);
        dbHelper = new ASDLoopsSQLiteHelper(context);
    }


    public void open() throws SQLException {
        // The database field stays null until this runs, so the other methods depend on open()
        // having been called first.
        database = dbHelper.getWritableDatabase();
    }


    public void close() {
        // Closes through the helper, which closes the database it opened; the field keeps the
        // closed handle until the next open().
        dbHelper.close();
    }


    public ASDLoop createAndInsertLoop(String path, String name, double start,
            double end, double stretch, double pitch, double mix) {
        ContentValues values = new ContentValues();
        values.put(ASDLoopsSQLiteHelper.COLUMN_PATH, path);
        values.put(ASDLoopsSQLiteHelper.COLUMN_NAME, name);
        values.put(ASDLoopsSQLiteHelper.COLUMN_START_POINT, start);
        values.put(ASDLoopsSQLiteHelper.COLUMN_END_POINT, end);
        values.put(ASDLoopsSQLiteHelper.COLUMN_STRETCH, stretch);
        values.put(ASDLoopsSQLiteHelper.COLUMN_PITCH, pitch);
        values.put(ASDLoopsSQLiteHelper.COLUMN_MIX, mix);

        // insert returns the new row's _id, which the query below uses to read the row back as
        // stored.
        long insertId = database.insert(ASDLoopsSQLiteHelper.TABLE_LOOPS, null,
                values);

        Cursor cursor = database.query(ASDLoopsSQLiteHelper.TABLE_LOOPS,
                allColumns, ASDLoopsSQLiteHelper.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        ASDLoop newLoop = cursorToLoop(cursor);
        cursor.close();
        return newLoop;
    }


    public void deleteLoop(ASDLoop loop) {

        try {
            long id = loop.getId();
            // Deletes by primary key alone, so the row goes whatever its path; an exception is
            // printed and swallowed, and the caller is not told.
            database.delete(ASDLoopsSQLiteHelper.TABLE_LOOPS, ASDLoopsSQLiteHelper.COLUMN_ID
                    + " = " + id + "", null);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteAllLoops() {
        try {
            // the path is passed as an argument so quotes in it can't break the statement
            String cmd="path = ?";
            database.delete(ASDLoopsSQLiteHelper.TABLE_LOOPS, cmd, new String[] { m_pathToFile });
        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Extract all relevant loops from the database for the current file
    public ArrayList<ASDLoop> getAllLoops() {
        ArrayList<ASDLoop> loops = new ArrayList<ASDLoop>();
        try {
            // Reads the whole table with no filter; the path match is done row by row below.
            Cursor cursor = database.query(ASDLoopsSQLiteHelper.TABLE_LOOPS,
                    allColumns, null, null, null, null, null);
            cursor.moveToFirst();
            ASDLoop loop = null;
            while (!cursor.isAfterLast()) {
                // Each match is added at index 0, so the list comes out in reverse cursor order;
                // when only one row matches, index 0 is that row.
                loop = cursorToLoop(cursor);
                // insert loop object only if the path matches the one we like to search
                if (loop.getPath().compareTo(m_pathToFile)==0)
                    loops.add(0, loop);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }

        catch (Exception e) {
            // On a query error the loops gathered so far are returned, possibly an empty list,
            // never null.
            e.printStackTrace();
        }
        return loops;
    }

    private ASDLoop cursorToLoop(Cursor cursor) {
        ASDLoop loop = new ASDLoop();
        // Indices refer to positions in allColumns, not in the table definition; here both orders
        // match.
        loop.setId(cursor.getLong(ASDLoopsSQLiteHelper.ID_COLUMN_INDEX));
        loop.setPath(cursor.getString(ASDLoopsSQLiteHelper.PATH_COLUMN_INDEX));
        loop.setName(cursor.getString(ASDLoopsSQLiteHelper.NAME_COLUMN_INDEX));
        loop.setStart(cursor.getDouble(ASDLoopsSQLiteHelper.START_COLUMN_INDEX));
        loop.setEnd(cursor.getDouble(ASDLoopsSQLiteHelper.END_COLUMN_INDEX));
        loop.setStretch(cursor.getDouble(ASDLoopsSQLiteHelper.STRETCH_COLUMN_INDEX));
        loop.setPitch(cursor.getDouble(ASDLoopsSQLiteHelper.PITCH_COLUMN_INDEX));
        loop.setMix(cursor.getDouble(ASDLoopsSQLiteHelper.MIX_COLUMN_INDEX));

        return loop;
    }

}
