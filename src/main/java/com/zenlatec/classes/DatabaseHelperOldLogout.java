/*
 * Keeps one process-wide SQLite helper and connection, reopening the connection on demand and
 * tearing the helper down only in a two-step close. getInstance builds the helper from the
 * application context on first use, opens a writable connection into the static database field and
 * logs a method name taken from the stack trace. Later calls return the same instance whatever
 * database name is passed. closeSession closes the connection and arms PerformFinalClose, and only
 * a following close() closes the helper and clears the singleton, after which getInstance creates
 * a new one.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelperOldLogout extends SQLiteOpenHelper
{
    //Singleton reference to DatabaseHelper
    private static DatabaseHelperOldLogout instance;
    private static SQLiteDatabase database;

    /**
     * Set by the constructor so the first getWritableDatabase call fetches its connection from the
     * superclass; it is static and shared by every instance.
     */
    private static boolean CreateInitialDatabase = false;
    private static boolean isClosed = true;
    private boolean PerformFinalClose = false;
    private static boolean PerformDatabaseHelperLogging = true;

    @Override
    public void onConfigure(SQLiteDatabase database)
    { super.onConfigure(database); }

    /**
     * Schema version 1 with no cursor factory; onCreate creates no tables.
     */
    private DatabaseHelperOldLogout(Context context, String DatabaseName)
    { super(context, DatabaseName, null, 1);
        CreateInitialDatabase = true; }

    public static synchronized DatabaseHelperOldLogout getInstance(Context context, String DatabaseName)
    {   String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();

        if (instance == null)
        {instance = new DatabaseHelperOldLogout(context.getApplicationContext(), DatabaseName);
        database = instance.getWritableDatabase();
        isClosed = false;
        instance.PerformFinalClose = false;

        if(PerformDatabaseHelperLogging)
        { Log.d("RouteMobile", "DatabaseHelperOldLogout New Instance Created, called by " + methodName); }
        }
        else
        { if(PerformDatabaseHelperLogging) { Log.d("RouteMobile", "DatabaseHelperOldLogout Instance Used, called by " + methodName); }}

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {}

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db)
    { if(db.isDbLockedByCurrentThread()) { if(PerformDatabaseHelperLogging) { Log.d("RouteMobile", "DatabaseHelperOldLogout.onOpen isDbLockedByCurrentThread=TRUE"); }}
        super.onOpen(db);
        if(PerformDatabaseHelperLogging) { Log.d("RouteMobile", "DatabaseHelperOldLogout.onOpen Firing"); }
    }

    /**
     * Readable requests return the same writable connection the singleton holds, so readers and
     * writers share one handle.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase()
    {
        SQLiteDatabase db = DatabaseHelperOldLogout.instance.getWritableDatabase();
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase()
    {   Thread.currentThread().getStackTrace()[3].getMethodName();

        if(CreateInitialDatabase)
        { database = super.getWritableDatabase();
            CreateInitialDatabase = false; }

        //If Database Has Been Closed, Open The Database
        if (database.isOpen() == false)
        { database = super.getWritableDatabase(); }

        // After closeSession closes the connection, the isOpen check reopens it through the
        // superclass, so callers can keep using getWritableDatabase between sessions.
        return database;
    }

    @Override
    public synchronized void close()
    {
        // A plain close() without a prior closeSession does nothing, which keeps the shared
        // connection alive for other callers.
        if(PerformFinalClose)
        { super.close();
            PerformFinalClose = false;
            if(instance == this)
            { database = null;
                instance = null; } }
    }

    public synchronized void closeSession()
    {   String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();

        //Close Database
        if(database != null && database.isOpen())
        { if(PerformDatabaseHelperLogging) { Log.d("RouteMobile", "DatabaseHelperOldLogout Database Was Open! Closing Now. Called From " + methodName); }
            database.close(); }

        PerformFinalClose = true;
        isClosed = true;
    }

    public synchronized boolean isDatabaseClosed()
    {  //Returns TRUE if there is no helper or database, or if the session or database is closed
        // The helper counts as closed when there is no instance or connection, when closeSession
        // has run, or when the connection was closed elsewhere. isClosed stays true after
        // getWritableDatabase reopens the connection, until getInstance creates a new instance.
        if (DatabaseHelperOldLogout.instance != null && database != null)
        { if(isClosed) { return true; }
            else if (database != null && !database.isOpen()) { return true; }
            else { return false; } }
        else {return true;}
    }

    public synchronized boolean isDatabaseOpen()
    {
        return !isDatabaseClosed();
    }
}
