/*
 * Stores MonitoredPcSettings rows in the PC_Settings SQLite table through WatcherDBHelper and maps
 * them back into objects. Every method opens its own connection, runs one query, insert, update or
 * delete, and closes the connection again, so calls share nothing but the helper. Reads go through
 * getObjectFromCursor, which depends on the column order in CREATE_TABLE. Create and Update build
 * the same ContentValues and store the refresh rate as its enum ordinal.
 */
package com.RalleMex.Android.ScreenWatcher.Entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MonitoredPcSettingsRepository
{
    private static final String TAG = "MonitoredPcSettingsRepository";

    protected static final String TABLE_NAME = "PC_Settings";
    /**
     * Only id has a declared type, so the other columns keep whatever type each value was put
     * with.
     */
    protected static final String CREATE_TABLE = "create table " + TABLE_NAME
        + " (id integer primary key autoincrement,"
        + " name,"
        + " ip,"
        + " port,"
        + " scalefactor,"
        + " refreshrate,"
        + " password"
        + ")";

    private static final String COLUMN_ID_NAME = "id";
    /**
     * Each *_INDEX must match its column's position in CREATE_TABLE, because the queries select
     * all columns and rows are read by position.
     */
    private static final int COLUMN_ID_INDEX = 0;
    private static final String COLUMN_NAME_NAME = "name";
    private static final int COLUMN_NAME_INDEX = 1;
    private static final String COLUMN_IP_NAME = "ip";
    private static final int COLUMN_IP_INDEX = 2;
    private static final String COLUMN_PORT_NAME = "port";
    private static final int COLUMN_PORT_INDEX = 3;
    private static final String COLUMN_SCALE_NAME = "scalefactor";
    private static final int COLUMN_SCALE_INDEX = 4;
    private static final String COLUMN_REFRESH_RATE_NAME = "refreshrate";
    private static final int COLUMN_REFRESH_RATE_INDEX = 5;
    private static final String COLUMN_PASSWORD_NAME = "password";
    private static final int COLUMN_PASSWORD_INDEX = 6;

    private WatcherDBHelper dbHelper;

    public MonitoredPcSettingsRepository(Context context)
    {
        // Name and version come from WatcherDB, so every repository opens the same database file.
        dbHelper = new WatcherDBHelper(context, WatcherDB.DATABASE_NAME, null, WatcherDB.DATABASE_VERSION);
    }

    public List<MonitoredPcSettings> GetAll()
    {
        List<MonitoredPcSettings> allPCs = new ArrayList<MonitoredPcSettings>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Execute a query to retrieve all PCs
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        // moveToFirst is false on an empty table, so the method then returns an empty list rather
        // than null.
        if(cursor.moveToFirst())
        {
            //Add all entities to the list
            do {
                MonitoredPcSettings pc = getObjectFromCursor(cursor);
                allPCs.add(pc);
                // The cursor moves before the isAfterLast test, so the loop stops right after the
                // last row is read.
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }

        //Release any associated references
        cursor.close();
        db.close();

        return allPCs;
    }

    public MonitoredPcSettings GetById(long pcId)
    {
        MonitoredPcSettings pc = null;

        String where = COLUMN_ID_NAME + "=?";
        String[] params = { Long.toString(pcId) };

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Execute a query to retrieve the PC with the given id
        Cursor cursor = db.query(TABLE_NAME, null, where, params, null, null, null);
        // With no matching id the cursor is empty and null is returned.
        if(cursor.moveToFirst())
            pc = getObjectFromCursor(cursor);

        //Release any associated references
        cursor.close();
        db.close();

        return pc;
    }

    public MonitoredPcSettings GetByIpAddress(String ip)
    {
        MonitoredPcSettings pc = null;

        String where = COLUMN_IP_NAME + "=?";
        // Several rows may share an IP; only the first row the query returns is used.
        String[] params = { ip };

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Execute a query to retrieve the first PC with the given IP address
        Cursor cursor = db.query(TABLE_NAME, null, where, params, null, null, null);
        if(cursor.moveToFirst())
            pc = getObjectFromCursor(cursor);

        //Release any associated references
        cursor.close();
        db.close();

        return pc;
    }

    public void Delete(long id)
    {
        String where = COLUMN_ID_NAME + "=?";
        String[] params = { Long.toString(id) };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An id with no row deletes nothing and reports nothing.
        db.delete(TABLE_NAME, where, params);
        db.close();
    }

    public MonitoredPcSettings Create(MonitoredPcSettings pc)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_NAME, pc.getName());
        values.put(COLUMN_IP_NAME, pc.getIpAddress());
        values.put(COLUMN_PORT_NAME, pc.getPort());
        values.put(COLUMN_SCALE_NAME, pc.getScaleFactor());
        // Because the ordinal is stored, reordering RefreshRate constants or inserting new ones
        // would change the meaning of rows already saved.
        values.put(COLUMN_REFRESH_RATE_NAME, pc.getRefreshRate().ordinal());
        values.put(COLUMN_PASSWORD_NAME, pc.getPassword());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert(TABLE_NAME, null, values);
        db.close();

        // A failed insert returns -1, which is still written into the id below, so callers have to
        // check getId() for -1.
        if(id == -1)
            Log.e(TAG, "Failed to insert new MonitoredPcSettings object to the database");

        pc.setId(id);

        return pc;
    }

    public Boolean Update(MonitoredPcSettings pc)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_NAME, pc.getName());
        values.put(COLUMN_IP_NAME, pc.getIpAddress());
        values.put(COLUMN_PORT_NAME, pc.getPort());
        values.put(COLUMN_SCALE_NAME, pc.getScaleFactor());
        values.put(COLUMN_REFRESH_RATE_NAME, pc.getRefreshRate().ordinal());
        values.put(COLUMN_PASSWORD_NAME, pc.getPassword());

        String where = COLUMN_ID_NAME + "=?";
        String[] params = { Long.toString(pc.getId()) };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // update returns the number of rows changed; 0 means no row had this pc's id.
        long success = db.update(TABLE_NAME, values, where, params);
        db.close();

        return success > 0;
    }

    private MonitoredPcSettings getObjectFromCursor(Cursor cursor)
    {
        MonitoredPcSettings pc = new MonitoredPcSettings();
        pc.setId(cursor.getLong(COLUMN_ID_INDEX));
        pc.setName(cursor.getString(COLUMN_NAME_INDEX));
        pc.setIpAddress(cursor.getString(COLUMN_IP_INDEX));
        pc.setPort(cursor.getInt(COLUMN_PORT_INDEX));
        pc.setScaleFactor(cursor.getInt(COLUMN_SCALE_INDEX));
        // Turns the stored ordinal back into the enum; a value outside 0 to 6 would throw
        // ArrayIndexOutOfBoundsException.
        pc.setRefreshRate(RefreshRate.values()[cursor.getInt(COLUMN_REFRESH_RATE_INDEX)]);
        pc.setPassword(cursor.getString(COLUMN_PASSWORD_INDEX));
        return pc;
    }
}
