/*
 * Runs the logout screen end to end against the test back office in the server field. The first
 * test closes the session with an end mileage and transfers all inventory. It then prints, which
 * leads into the upload and sync steps, exits, and checks that the next start swaps in the
 * database downloaded at logout. The second test covers end-mileage validation, and a sync while
 * the server is stopped. advanceUntil moves the main looper's clock forward until a condition
 * holds, because the app posts delayed work.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.zenlatec.classes.Common;
import com.zenlatec.services.RouteMobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTest {

    @Test
    public void logoutClosesTheSessionTransfersAllAndSyncsTheDatabase() throws Exception {
        ActivityController<Main> main = loggedInMain();
        // Robolectric records a started service without running it, so the intent queued by the
        // login is fed to a built service by hand.
        Robolectric.buildService(RouteMobileService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        // Drops the activity starts queued by the login, so the next lookup sees only what the
        // logout menu opens.
        shadowOf(main.get()).clearNextStartedActivities();
        // The logout below runs syncs of its own, so the test first waits out any sync already in
        // progress.
        waitUntil(() -> !Common.SyncInProcess);
        shadowOf(main.get()).clickMenuItem(R.id.logout_menu);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // Main opens Logout for a result with request code 3. The same intent is handed back at
        // the end so that Main's result handler matches it to that code.
        assertEquals(3, started.requestCode);
        Logout logout = Robolectric.buildActivity(Logout.class, started.intent).setup().get();
        idle();

        ((EditText) logout.findViewById(R.id.txtEndMileage)).setText("1100");
        logout.findViewById(R.id.btnSubmitLogout).performClick();
        idle();
        // The submit wrote 1100 to the current session row and set its RouteUpdate to 1, and the
        // server copy checked later shows the same 1100.
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select EndMileage, RouteUpdate from DeviceLog where DeviceLogID=?",
                new String[]{String.valueOf(Common.CurrentDeviceLogID)})) {
            assertTrue(c.moveToFirst());
            assertEquals(1100, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select LastLogout from DeviceStatus", null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0) != null && c.getString(0).equals(Common.LastLogout));
        }

        logout.findViewById(R.id.btnLogoutTransferAll).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("All Inventory Transferred", lastDialogMessage());

        // A customer is added on the back office after login. Finding it locally after the restart
        // proves the database downloaded at logout is the one swapped in.
        server.execute("insert into Customer (CustomerID, CompanyName) select 104, 'New Customer'");
        logout.findViewById(R.id.btnPrintLogout2).performClick();
        ShadowActivity.IntentForResult print = shadowOf(logout).getNextStartedActivityForResult();
        // Printing is started for a result with request code 25, with Common.PrintItem set to
        // logout. Feeding back result 1 lets the logout go on to its transfer, upload and sync
        // steps.
        assertEquals(25, print.requestCode);
        assertEquals("logout", Common.PrintItem);
        waitUntil(() -> !Common.SyncInProcess);
        shadowOf(logout).receiveResult(print.intent, 1, new Intent());
        // The summary comes from delayed posts, so the clock has to move forward; idling alone
        // would not run them.
        advanceUntil(() -> String.valueOf(lastDialogMessage()).startsWith("Transfer All"));

        // Each step adds one line to the summary, in the order: transfer all, database upload,
        // partial sync, full sync.
        assertEquals("Transfer All To Warehouse Successful.\nDatabase Upload Successful.\nPartial Sync Successful.\nFull Sync Successful.\n", lastDialogMessage());
        // The server records the upload as a DatabaseUploaded event for device 7, and the event
        // text is a file path whose file must not be empty.
        String uploaded = (String) serverRows("select EventText from ServerDeviceEvents where DeviceID=7 and EventType='DatabaseUploaded'").get(0).get("EventText");
        assertTrue(new File(uploaded).length() > 0);
        assertEquals(1100, ((Number) serverRows("select EndMileage from DeviceLog where DeviceID=7 and DeviceLogID=?", Common.CurrentDeviceLogID).get(0).get("EndMileage")).intValue());
        assertTrue(!serverRows("select * from InventoryTransactions where Reason like 'Transfer All Back To Warehouse%'").isEmpty());
        // The full sync leaves the downloaded database next to the live one, with NEW added to the
        // path, until the next start swaps it in.
        assertTrue(new File(Common.dbh.getReadableDatabase().getPath() + "NEW").isFile());

        logout.findViewById(R.id.btnExitLogout).performClick();
        advanceUntil(logout::isFinishing);
        // The Logout result is passed to Main by hand with the original intent, because these
        // activities were built separately and Robolectric does not carry results between them.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(logout).getResultCode(), new Intent());
        assertEquals("RouteMobile Is Shutting Down...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Main shows the shutdown toast first and opens ExitActivity later, so the clock is moved
        // three seconds before looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("com.zenlatec.ExitActivity", shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // the next start's Login swaps the database downloaded at logout in
        String live = Common.dbh.getReadableDatabase().getPath();
        // Lets the app's background threads finish before a new Main is built on the same database
        // files.
        awaitAppThreads();
        ActivityController<Main> next = Robolectric.buildActivity(Main.class).setup();
        idle();
        // Building the Login that the new Main queued performs the swap. Afterwards the NEW file
        // is gone, the previous database is kept with OLD added to the path, and the customer
        // added at logout can be read.
        Robolectric.buildActivity(Login.class, shadowOf(next.get()).getNextStartedActivity()).setup();
        assertTrue(!new File(live + "NEW").exists() && new File(live + "OLD").isFile());
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select CompanyName from Customer where CustomerID=104", null)) {
            assertTrue(c.moveToFirst());
        }
        // The new start must also report itself to the server, which shows up as a LastStartUp
        // value for device 7.
        waitUntil(() -> !serverRows("select LastStartUp from DeviceStatus where DeviceID=7 and LastStartUp is not null").isEmpty());
    }

    @Test
    public void logoutChecksTheMileageAndReportsASyncWithTheBackOfficeDown() throws Exception {
        ActivityController<Main> main = loggedInMain();
        Robolectric.buildService(RouteMobileService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> !Common.SyncInProcess);
        shadowOf(main.get()).clickMenuItem(R.id.logout_menu);
        Logout logout = Robolectric.buildActivity(Logout.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        idle();
        EditText mileage = logout.findViewById(R.id.txtEndMileage);

        // An empty, a non-numeric and a too-low mileage each raise a different dialog. Only the
        // last one offers a confirmation.
        logout.findViewById(R.id.btnSubmitLogout).performClick();
        assertEquals("Mileage Required", lastDialogMessage());
        mileage.setText("abc");
        logout.findViewById(R.id.btnSubmitLogout).performClick();
        assertEquals("Mileage Must Be Numeric", lastDialogMessage());
        mileage.setText("900");
        logout.findViewById(R.id.btnSubmitLogout).performClick();
        // 900 is below the start mileage of 1000, so the screen asks for confirmation instead of
        // refusing. Once confirmed, 900 is written to the session row.
        assertEquals("Starting Mileage Is 1000.0. Are you sure that you would like to logout with this ending mileage?", lastDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select EndMileage from DeviceLog where DeviceLogID=?",
                new String[]{String.valueOf(Common.CurrentDeviceLogID)})) {
            assertTrue(c.moveToFirst());
            assertEquals(900, c.getInt(0));
        }

        // With the server stopped every network step fails. Exit is disabled before the sync is
        // tried and enabled once the failed attempt has been reported.
        server.stop();
        assertTrue(!logout.findViewById(R.id.btnExitLogout).isEnabled());
        logout.findViewById(R.id.btnPeformLogoutFullSync).performClick();
        // No transfer all was done in this test, so the summary begins with the upload line.
        advanceUntil(() -> String.valueOf(lastDialogMessage()).startsWith("Database Upload"));
        assertEquals("Database Upload FAILED!\nPartial Sync FAILED!\nFull Sync FAILED!\n", lastDialogMessage());
        assertTrue(logout.findViewById(R.id.btnExitLogout).isEnabled());
    }

    /** Runs the main looper, its clock moving on, until the condition holds (for the app's delayed posts). */
    static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 300 rounds of 500 ms looper time, which is up to 150 simulated seconds.
        // Each round also sleeps 10 ms of real time so the app's own threads can move on.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        // The failure message includes the last dialog text, which shows where the flow stopped.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out: " + lastDialogMessage());
    }
}
