/*
 * Covers Main's two start-up paths. On a registered device with no local database, Main starts
 * PerformFullSync; once that finishes with result code 1 and the customers are stored, it starts
 * Login. With a database already synced, Main goes straight to Login, and the start-up time
 * reaches the server's DeviceStatus row for device 7.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.zenlatec.classes.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTest {

    @Test
    public void registeredWithoutDatabaseFullSyncsThenAsksForLogin() throws Exception {
        register();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        // With no local database, Main's first started activity is expected to be the full sync.
        Intent sync = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.PerformFullSync", sync.getComponent().getClassName());

        PerformFullSync fullSync = Robolectric.buildActivity(PerformFullSync.class, sync).setup().get();
        // The full sync finishes itself asynchronously, so the test polls until the activity is
        // finishing.
        waitUntil(fullSync::isFinishing);
        assertEquals(1, shadowOf(fullSync).getResultCode());
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select count(*) from Customer", null)) {
            c.moveToFirst();
            // Three customer rows are expected to have been copied into the device database.
            assertEquals(3, c.getInt(0));
        }

        // Passes PerformFullSync's result back to Main as the platform would, and after that Main
        // starts Login.
        shadowOf(main.get()).receiveResult(sync, 1, new Intent());
        idle();
        assertEquals("com.zenlatec.Login", shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withADatabaseMainLogsTheStartUpAndAsksForLogin() throws Exception {
        syncedMain();
        // Lets threads from the earlier sync settle before a second Main is built.
        awaitAppThreads();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        assertEquals("com.zenlatec.Login", shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // LastStartUp is written asynchronously, so the test waits until device 7's row has a
        // value.
        waitUntil(() -> !serverRows("select LastStartUp from DeviceStatus where DeviceID=7 and LastStartUp is not null").isEmpty());
    }
}
