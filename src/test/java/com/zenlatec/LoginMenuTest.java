/*
 * Exercises the login screen's options menu under Robolectric against a synced device and the
 * back-office server. Some items show facts in a dialog; others export or upload the database,
 * force a full sync, set the screen size, unlock the truck-load system, or download installers and
 * pass them to the package installer. Results are read from the last dialog, started intents, the
 * device database and the server's rows. Asynchronous items are awaited with waitUntil or by
 * advancing the main looper.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.zenlatec.classes.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest extends AppTest {

    @Test
    public void loginMenuShowsDeviceFactsExportsAndSetsTheScreenSize() throws Exception {
        ActivityController<Main> main = syncedMain();
        Login screen = loginScreen(main, "", "", "");

        shadowOf(screen).clickMenuItem(R.id.show_android_id_menu_login);
        idle();
        // The device ID is shown as given by the test environment.
        assertEquals("TESTDEVICE", lastDialogMessage());
        shadowOf(screen).clickMenuItem(R.id.routemobile_build_date_menu_login);
        idle();
        assertEquals(Common.RouteMobileBuildDate, lastDialogMessage());
        shadowOf(screen).clickMenuItem(R.id.show_versatiledex_version_menu_login);
        idle();
        // When no version can be found, the lookup reports its failure as the message.
        assertEquals("Failed to lookup Versatile DEX Version", lastDialogMessage());

        shadowOf(screen).clickMenuItem(R.id.permission_menu);
        assertEquals("com.zenlatec.permissions.PermissionsActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.performForcedFullSync_menu_login);
        // With the password field empty, the forced full sync is refused.
        assertEquals("Invalid Direct Full Sync Password", lastDialogMessage());

        // The Download folder is created in emulated storage so that the export has a target.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        shadowOf(screen).clickMenuItem(R.id.export_database_to_storage_menu_login);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(password).getView()).setText("FULLSYNC");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String copied = lastDialogMessage().replace("Database Copied To ", "");
        // The copy is named with the prefix and 4321 and has the same byte length as the live
        // database file.
        assertTrue(copied, copied.startsWith(Environment.getExternalStorageDirectory().getPath() + "/Download/RouteMobile_4321_"));
        assertEquals(new File(Common.dbh.getReadableDatabase().getPath()).length(), new File(copied).length());

        // Large is stored in the settings and also queued in MobileSettingUpdates with RouteUpdate
        // 1 for upload.
        shadowOf(screen).clickMenuItem(R.id.assign_screen_size_large_menu_login);
        assertEquals("Large", Common.RM_ScreenSize);
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select s.SettingValue, u.SettingValue, u.RouteUpdate from PocketRouteSettings s, MobileSettingUpdates u"
                + " where s.SettingName='RM_ScreenSize' and u.SettingName=s.SettingName", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Large", c.getString(0));
            assertEquals("Large", c.getString(1));
            assertEquals(1, c.getInt(2));
        }

        shadowOf(screen).clickMenuItem(R.id.exit_menu_login);
        // Exit sets result -1 (RESULT_OK) and starts ExitActivity.
        assertEquals(-1, shadowOf(screen).getResultCode());
        assertEquals("com.zenlatec.ExitActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginMenuUploadsTheDatabaseAndForcesAFullSync() throws Exception {
        ActivityController<Main> main = syncedMain();
        Login screen = loginScreen(main, "FULLSYNC", "", "");
        // Logging in with FULLSYNC starts a sync, which must finish before the upload item is
        // used.
        waitUntil(() -> !Common.SyncInProcess);

        shadowOf(screen).clickMenuItem(R.id.upload_database_to_kcs_menu_login);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Database Uploaded Successfully".equals(lastDialogMessage()));
        // The server records the upload as an event whose text is the stored file's path.
        String uploaded = (String) serverRows("select EventText from ServerDeviceEvents where DeviceID=7 and EventType='DatabaseUploaded'").get(0).get("EventText");
        assertTrue(new File(uploaded).length() > 0);

        // The local edit should be overwritten once the forced full sync reloads the customer from
        // the server.
        Common.dbh.getWritableDatabase().execSQL("update Customer set CompanyName=? where CustomerID=101", new Object[]{"Changed On Device"});
        shadowOf(screen).clickMenuItem(R.id.performForcedFullSync_menu_login);
        runFullSync(screen);
        assertTrue(lastDialogMessage(), lastDialogMessage().startsWith("Total Full Sync Time = "));
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select CompanyName from Customer where CustomerID=101", null)) {
            c.moveToFirst();
            assertEquals(serverRows("select CompanyName from Customer where CustomerID=101").get(0).get("CompanyName"), c.getString(0));
        }
    }

    @Test
    public void unlockCodeInThePasswordFieldTakesTheDeviceOutOfTheTruckLoadSystem() throws Exception {
        // The truck-load system is on, and the device starts out not excluded from it.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('UseTruckLoadSystem', '1'), ('RM_ExcludeFromTruckLoad', '0')");
        ActivityController<Main> main = syncedMain();
        Login screen = loginScreen(main, "", "", "");
        // Unlocking reads its code from the password field, so an empty field and a wrong code are
        // each refused with their own message.
        shadowOf(screen).clickMenuItem(R.id.unlock_menu_login);
        assertEquals("Unlock Code Must Be Entered In Password Field", lastDialogMessage());
        ((EditText) screen.findViewById(R.id.txtPassword)).setText("WRONG");
        shadowOf(screen).clickMenuItem(R.id.unlock_menu_login);
        assertEquals("Invalid Unlock Code", lastDialogMessage());

        ((EditText) screen.findViewById(R.id.txtPassword)).setText("UNLOCK");
        shadowOf(screen).clickMenuItem(R.id.unlock_menu_login);
        // The unlock notifies the server in the background, so the success message is awaited.
        waitUntil(() -> String.valueOf(lastDialogMessage()).startsWith("Device is unlocked"));
        assertEquals("Device is unlocked, and Dispatch notified.\n\nApplication Will Restart...", lastDialogMessage());
        assertEquals(1, serverRows("select * from ServerDeviceEvents where DeviceID=7 and EventType='TruckLoadSystemDisabled'").size());
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select SettingValue from PocketRouteSettings where SettingName='RM_ExcludeFromTruckLoad'", null)) {
            c.moveToFirst();
            // The setting flips to 1, taking the device out of truck loading.
            assertEquals("1", c.getString(0));
        }
        // The restart toast appears only after the clock is advanced by 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("RouteMobile Is Restarting...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginMenuDownloadsTheAppsAndHandsThemToTheInstaller() throws Exception {
        // The server's private work folder is reached by reflection so the installer files can be
        // put where it serves them.
        java.lang.reflect.Field workDir = com.zenlatec.backoffice.BackOfficeServer.class.getDeclaredField("workDir");
        workDir.setAccessible(true);
        File served = new File((File) workDir.get(server), "files/RouteMobile");
        ActivityController<Main> main = syncedMain();
        Login screen = loginScreen(main, "", "", "");
        // Each file's content is its own relative path, so the bytes read back through the
        // installer intent identify which file was downloaded.
        for (String apk : new String[]{"DEX/VersatileDEX.apk", "ScreenConnect/ScreenConnect.apk", "9999Z/routemobile.apk"}) {
            new File(served, apk).getParentFile().mkdirs();
            Files.write(new File(served, apk).toPath(), apk.getBytes(StandardCharsets.UTF_8));
        }
        File downloads = new File(Environment.getExternalStorageDirectory(), "download");

        int[] items = {R.id.download_versatiledex_and_install_menu_login, R.id.download_screenconnect_and_install_menu_login,
                R.id.download_latest_version_and_install_menu_login};
        String[][] expected = {{"VersatileDEX.apk", "DEX/VersatileDEX.apk"}, {"ScreenConnect.apk", "ScreenConnect/ScreenConnect.apk"},
                {"RouteMobile.apk", "9999Z/routemobile.apk"}};
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent install = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The intent points at the local file through the file provider; the third file is
            // saved under a different name from the one it is served as.
            assertEquals("content://com.zenlatec.fileprovider/download/" + expected[i][0], install.getDataString());
            assertEquals(expected[i][1], new String(context.getContentResolver().openInputStream(install.getData()).readAllBytes(), StandardCharsets.UTF_8));
        }

        // Deleting the earlier copy means the file's presence afterwards proves this download
        // wrote it.
        new File(downloads, "RouteMobile.apk").delete();
        shadowOf(screen).clickMenuItem(R.id.download_latest_version_menu_login);
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertTrue(new File(downloads, "RouteMobile.apk").isFile());
        // The download-only item saves the file but starts no installer.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
