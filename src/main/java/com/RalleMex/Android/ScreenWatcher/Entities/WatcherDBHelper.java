/*
 * Opens the app's SQLite database through SQLiteOpenHelper, which calls onCreate only when the
 * file is first made; that runs the settings repository's CREATE_TABLE statement.
 */
package com.RalleMex.Android.ScreenWatcher.Entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the shared database and creates the repositories' tables on first use.
 */
public class WatcherDBHelper extends SQLiteOpenHelper
{
    public WatcherDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(MonitoredPcSettingsRepository.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
