/*
 * Opens the app's SQLite database, named "RouteMobile" by default or by a name the caller gives,
 * at version 1 in both cases. onCreate creates no tables. onOpen records the handle so that
 * isDatabaseOpen can report whether that handle is still open.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context RouteMobileContext;

    public DatabaseHelper (Context context) {
        super(context, "RouteMobile", null, 1);

        this.RouteMobileContext = context;
    }

    public DatabaseHelper (Context context, String DBName) {
        super(context, DBName, null, 1);

        this.RouteMobileContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No code
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new UnsupportedOperationException ("Not supported yet.");
    }

    // The handle this helper opened last; onOpen runs each time the helper opens the database.
    private SQLiteDatabase openedDatabase;

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        openedDatabase = db;
    }

    /**
     * Returns false before the first open and after the recorded handle has been closed.
     */
    public synchronized boolean isDatabaseOpen() {
        return openedDatabase != null && openedDatabase.isOpen();
    }


}
