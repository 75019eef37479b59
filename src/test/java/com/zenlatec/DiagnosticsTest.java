/*
 * Exercises Main's support menu items and two behaviors driven by settings. Each test logs in and
 * waits for Common.SyncInProcess to clear before using a menu, so the items never run alongside
 * the login sync. The first test covers the android-id dialog and clipboard, the build-date
 * dialog, the database upload to the server, and the remote-support download that ends in an
 * install intent. The second applies a wake lock type and follows its MobileSettingUpdates row
 * from flagged on the device to uploaded. The third passes an exception to the app's crash handler
 * on its own thread and checks an Errors row on the server and a log row on the device.
 */
package com.zenlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.TestCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends AppTest {

    @Test
    public void supportItemsShowTheDeviceFactsAndUploadTheDatabaseToHq() throws Exception {
        ActivityController<Main> main = loggedInMain();
        // Waits out the login sync, which is still running when loggedInMain returns.
        waitUntil(() -> !Common.SyncInProcess);

        shadowOf(main.get()).clickMenuItem(R.id.show_android_id_menu);
        idle();
        // The dialog text and the clipboard both carry the same id, TESTDEVICE.
        assertEquals("TESTDEVICE\n\n(the android id has been copied to your clipboard)", lastDialogMessage());
        assertEquals("TESTDEVICE", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        shadowOf(main.get()).clickMenuItem(R.id.routemobile_build_date_menu);
        idle();
        // The dialog shows Common.RouteMobileBuildDate as it stands.
        assertEquals(Common.RouteMobileBuildDate, lastDialogMessage());

        shadowOf(main.get()).clickMenuItem(R.id.upload_database_to_kcs_menu);
        idle();
        // The confirmation is captured before its message is checked, so that its own positive
        // button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure that you would like to upload your database to HQ?", lastDialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upload runs in the background; the success dialog is the sign that it finished.
        waitUntil(() -> "Database Uploaded Successfully".equals(lastDialogMessage()));
        // The server records the upload as a DatabaseUploaded event, with the stored file's path
        // as EventText.
        File uploaded = new File(serverRows("select EventText from ServerDeviceEvents where EventType='DatabaseUploaded' and DeviceID=7").get(0).get("EventText").toString());
        // Equal sizes show that the whole device database file arrived.
        assertEquals(new File(Common.dbh.getReadableDatabase().getPath()).length(), uploaded.length());

        // Arbitrary bytes stand for the package, so the installed content can be compared byte for
        // byte.
        byte[] apk = "remote support package".getBytes("UTF-8");
        File folder = new File(SelfUpdateTest.workDir(server), "files/RouteMobile/ScreenConnect");
        folder.mkdirs();
        // The file is placed under the server's work directory at
        // files/RouteMobile/ScreenConnect/ScreenConnect.apk, where the download menu is expected
        // to fetch it.
        Files.write(new File(folder, "ScreenConnect.apk").toPath(), apk);
        shadowOf(main.get()).clickMenuItem(R.id.download_screenconnect_and_install_menu);
        // The download runs in the background; the test polls until Main has started an install
        // intent.
        waitUntil(() -> SelfUpdateTest.installIntent(main.get()) != null);
        // Reading the intent's data URI through the content resolver must give back exactly the
        // bytes placed on the server.
        assertArrayEquals(apk, context.getContentResolver().openInputStream(SelfUpdateTest.installIntent(main.get()).getData()).readAllBytes());
    }

    @Test
    public void aWakeLockChoiceIsAppliedAndUploadedAsAMobileSetting() throws Exception {
        // Wake lock menu changes are honored only with this setting enabled.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('WakeLockUpdatesAllowed', '1')");
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);

        shadowOf(main.get()).clickMenuItem(R.id.full_wake_lock_menu);
        // The choice applies at once to Common.WakeLock1_Type and flags its MobileSettingUpdates
        // row with RouteUpdate 1.
        assertEquals("FULL_WAKE_LOCK", Common.WakeLock1_Type);
        assertEquals(1, SyncTest.deviceInt("select RouteUpdate from MobileSettingUpdates where SettingName='WakeLock1_Type'"));

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        // Both conditions are needed: the sync must have finished and the row's flag must be back
        // to 0.
        waitUntil(() -> !Common.SyncInProcess && SyncTest.deviceInt("select RouteUpdate from MobileSettingUpdates where SettingName='WakeLock1_Type'") == 0);
        assertEquals("FULL_WAKE_LOCK", serverRows("select SettingValue from MobileSettingUpdates where SettingName='WakeLock1_Type'").get(0).get("SettingValue"));
    }

    @Test
    public void aCrashIsLoggedAndItsErrorUploadedWhenTheSettingAsksForIt() throws Exception {
        // With this setting, the crash handler also sends the error to the server.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_UploadErrorLogs', '1')");
        loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        Common.ForceExit = true;   // the handler then ends the process instead of scheduling a restart

        // What the JVM does with an exception that escapes a thread: hand it to the app's handler.
        Thread crashing = new Thread(() -> TestCommon.appCrashHandler.uncaughtException(Thread.currentThread(),
                new IllegalStateException("Delivery list out of step", new ArithmeticException("divide by zero"))));
        crashing.start();
        crashing.join();

        // ErrMessage is "CRASH ERROR: " then the exception, then " | " before its cause; the
        // trailing % in the pattern accepts whatever follows.
        assertEquals(1, serverRows("select * from Errors where DeviceID=7 and DeviceString='TESTDEVICE' and ErrMessage like ?",
                "CRASH ERROR: java.lang.IllegalStateException: Delivery list out of step | java.lang.ArithmeticException: divide by zero | %").size());
        // The crash is also logged on the device under the header RouteMobile Has Crashed!.
        assertEquals(1, SyncTest.deviceInt("select count(*) from RouteMobileLogs where Header='RouteMobile Has Crashed!'"));
        // The handler clears ForceExit before returning.
        assertTrue(!Common.ForceExit);
    }
}
