/*
 * Database file name and schema version, visible only inside this package, that the repository
 * passes to WatcherDBHelper.
 */
package com.RalleMex.Android.ScreenWatcher.Entities;

public class WatcherDB
{
    protected static final String DATABASE_NAME = "watcher.db";
    protected static final int DATABASE_VERSION = 1;

    //Shared database settings; each entity's ***Repository connects to this database
    //and manages its own table
}
