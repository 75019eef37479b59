/*
 * Robolectric tests of full sync. Main with no database must start exactly one activity for
 * result, with request code 17. A full sync accepted at the login prompt must upload a locally
 * inserted TruckLogs row and bring a customer added on the server into the local database. With
 * the server stopped, a full sync from the login menu must report "Database Upload Failed!".
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;

import com.zenlatec.classes.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FullSyncTest extends AppTest {

    @Test
    public void mainWithoutADatabaseStartsOneFullSync() throws Exception {
        register();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        assertEquals(17, shadowOf(main.get()).getNextStartedActivityForResult().requestCode);
        // A second null request proves Main started only one full sync.
        assertEquals(null, shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void loginPromptFullSyncUploadsPendingDataAndSwapsInTheNewDatabase() throws Exception {
        ActivityController<Main> main = syncedMain();
        // A local TruckLogs row that the server lacks stands for the pending data the sync must
        // upload.
        Common.dbh.getWritableDatabase().execSQL("insert into TruckLogs (DeviceID, DeviceLogID, RepID, LogDateTime, Odometer, Gallons, Dollars, LogDate, LogTime, State, RouteUpdate)"
                + " values (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{7, 1, 1, "12/01/2026 08:00:00", 1234.5, 20, 80, "12/01/2026", "08:00", "TX", 1});
        // This customer exists only on the server, so seeing it locally afterwards shows the new
        // database was swapped in.
        server.execute("insert into Customer (CustomerID, CompanyName) select 104, 'New Customer'");
        Login screen = Robolectric.buildActivity(Login.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(lastDialogMessage().contains("Do you want to perform a full sync"));
        // The prompt's Yes is clicked only after the sync begun at startup has finished.
        waitUntil(() -> !Common.SyncInProcess);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        runFullSync(screen);

        assertTrue(lastDialogMessage(), lastDialogMessage().startsWith("Total Full Sync Time = "));
        assertEquals(1234.5, ((Number) serverRows("select Odometer from TruckLogs where DeviceID=7").get(0).get("Odometer")).doubleValue(), 0);
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select CompanyName from Customer where CustomerID=104", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("New Customer", c.getString(0));
        }
        // The sync must also leave exactly one ServerDeviceProperties row for the device.
        assertEquals(1, serverRows("select * from ServerDeviceProperties where DeviceID=7").size());
    }

    @Test
    public void loginMenuFullSyncWithTheBackOfficeDownReportsTheFailure() throws Exception {
        ActivityController<Main> main = syncedMain();
        Login screen = loginScreen(main, "", "", "");
        // The server is stopped before the menu click, so the upload inside runFullSync fails.
        server.stop();
        shadowOf(screen).clickMenuItem(R.id.performFullSync_menu_login);

        runFullSync(screen);
        assertEquals("Database Upload Failed!", lastDialogMessage());
        // After the failed upload, the local Customer table is expected to still hold 3 rows.
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select count(*) from Customer", null)) {
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
        }
    }
}
