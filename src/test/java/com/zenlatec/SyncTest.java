/*
 * Drives Main's syncing against the back-office server. It covers syncs from the menu and from
 * alarms that upload GPS fixes, the behaviour without a network and on network changes, the choice
 * of the Wi-Fi server, the clearing of pending rows the server already holds, and multi-byte text
 * in a compressed reply. Most tests start from a logged-in Main and wait for Common.SyncInProcess
 * to fall before acting, because the login starts a sync. Device state is read with deviceInt and
 * deviceString on Common.dbh, server state with serverRows, and icons with iconOf.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ProcessPendingUpdatesTask;
import com.zenlatec.classes.UploadAlarmBroadcastReceiver;
import com.zenlatec.services.RouteMobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTest {

    @Test
    public void syncMenuUploadsAGpsFixAndShowsTheSyncTime() throws Exception {
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        // The GPS fix has to be in place before the sync so that the service has a location to
        // log.
        startServiceAt(39.7817, -89.6501);

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        // Polls the server's GPSLog for device 7 at exactly these coordinates.
        waitUntil(() -> !serverRows("select * from GPSLog where DeviceID=7 and Latitude=39.7817 and Longitude=-89.6501").isEmpty());
        // The sync counts as ended when the local GPSLog is empty and the title has gained the
        // "RouteMobile - " prefix.
        waitUntil(() -> deviceInt("select count(*) from GPSLog") == 0 && main.get().getTitle().toString().startsWith("RouteMobile - "));

        // The title carries the time of the last successful sync.
        assertEquals("RouteMobile - " + Common.LastSuccessfulSync, main.get().getTitle().toString());
        // After a successful sync, the status icon goes back to the waiting drawable.
        waitUntil(() -> iconOf(main.get().imgSyncStatus) == R.drawable.waiting);
        main.get().imgSyncStatus.performLongClick();
        // A long press on the status icon shows the last sync error, and this text stands for no
        // error.
        assertEquals("No Error Message To Report", lastDialogMessage());
    }

    @Test
    public void withoutANetworkTheSyncStopsAndReportsWhy() throws Exception {
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network means the device has no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        main.get().imgNetworkConnection.performLongClick();
        // The reason is recorded in Common.SyncErrorMessage, and the network icon turns red.
        waitUntil(() -> "No WiFi or Mobile Connection Detected.".equals(Common.SyncErrorMessage));
        waitUntil(() -> iconOf(main.get().imgNetworkConnection) == R.drawable.bullet_red_thin);
        main.get().imgSyncStatus.performLongClick();
        assertEquals("No WiFi or Mobile Connection Detected.", lastDialogMessage());

        // the service's connectivity receiver sees the network come back
        Robolectric.buildService(RouteMobileService.class, new Intent(context, RouteMobileService.class)).create();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The CONNECTIVITY_ACTION broadcast is how the receiver of the service created above hears
        // that the network is back.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> iconOf(main.get().imgNetworkConnection) == R.drawable.bullet_green_thin);
        assertTrue(Common.NetworkConnectionAvailable);
    }

    @Test
    public void theConnectivityReceiverUsesTheWifiServerOnlyOnWifi() throws Exception {
        // url2 points at the same server under an extra "/wifi" path segment.
        String wifi = server.url().replace("/ZenlaTecDataService.asmx", "/wifi/ZenlaTecDataService.asmx");
        // With "wifiurl" set to "2", the URL in "url2" is expected to be used on Wi-Fi. commit()
        // writes synchronously, so both values are stored before the login reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url2", wifi).putString("wifiurl", "2").commit();
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        // The service is created so that its connectivity receiver is registered.
        Robolectric.buildService(RouteMobileService.class, new Intent(context, RouteMobileService.class)).create();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so that the broadcast is delivered before the asserts.
        idle();
        // The active URL carries the same version suffix on the service name.
        String versionedWifi = wifi.replace("ZenlaTecDataService", "ZenlaTecDataService5010F");
        assertTrue(Common.LocalWIFI);
        assertEquals(versionedWifi, Common.WebserviceURL);
        waitUntil(() -> iconOf(main.get().imgNetworkConnection_Type) == R.drawable.bullet_wifi_thin);

        // on mobile data the next sync goes back to the first server
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Switching to mobile data must clear Common.LocalWIFI.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(!Common.LocalWIFI);
        // This is cleared so that the wait can detect the end of the next sync.
        Common.LastSuccessfulSync = "";
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> !Common.SyncInProcess && !"".equals(Common.LastSuccessfulSync));
        // On mobile data, the sync runs against the first entry of WebserviceURLs.
        assertEquals(Common.WebserviceURLs.get(0), Common.WebserviceURL);
    }

    @Test
    public void theUploadAlarmLogsAGpsFixUploadsItAndReArmsItself() throws Exception {
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        startServiceAt(39.7817, -89.6501);
        // Robolectric's alarm manager shadow lets the test read and fire the alarms the service
        // scheduled, without waiting for their time.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // Firing the next alarm runs the upload receiver at once.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitUntil(() -> !serverRows("select * from GPSLog where DeviceID=7 and Latitude=39.7817").isEmpty());
        waitUntil(() -> !Common.SyncInProcess && deviceInt("select count(*) from GPSLog") == 0);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // After the upload, the next scheduled alarm targets UploadAlarmBroadcastReceiver again,
        // so the receiver has armed itself once more.
        assertEquals(UploadAlarmBroadcastReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

        // paused syncs: the fix is logged, nothing is sent, the status shows the hourglass
        Common.PauseSyncs = true;
        alarms.fireAlarm(next);
        waitUntil(() -> iconOf(main.get().imgSyncStatus) == R.drawable.bullet_hourglass_thin);
        // One local row shows that the fix was logged but not uploaded.
        assertEquals(1, deviceInt("select count(*) from GPSLog"));

        // a sync flagged in process for five alarms is taken as stuck, and the sixth starts one
        Common.PauseSyncs = false;
        // Left true to act like a sync that never ended.
        Common.SyncInProcess = true;
        // A second place, so that the rows logged from now on differ from the uploaded fix at
        // 39.7817.
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(39.8);
        moved.setLongitude(-89.6);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        // Each of the first five alarms only raises Common.SyncCounter by one, giving 1, 2, 3, 4
        // and 5, while SyncInProcess stays true.
        for (int i = 1; i <= 5; i++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            idle();
            assertEquals(i, Common.SyncCounter);
        }
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The sync started by the sixth alarm has ended once SyncInProcess is false and the local
        // GPSLog is empty.
        waitUntil(() -> !Common.SyncInProcess && deviceInt("select count(*) from GPSLog") == 0);
        // each alarm logged the fix; the service keeps one row a second (its key is the time stamp to the second)
        assertTrue(!serverRows("select * from GPSLog where DeviceID=7 and Latitude=39.8").isEmpty());
    }

    @Test
    public void pendingRowsTheServerAlreadyHoldsAreClearedAndOthersStayPending() throws Exception {
        loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        // The DeviceLogID of the session opened at login, as a string for the SQL arguments.
        String session = String.valueOf(Common.CurrentDeviceLogID);

        // the session reached the server but its acknowledgement never came back; session 99 never reached it
        server.execute("insert into DeviceLog (DeviceID, DeviceLogID, RepID, StartMileage) values (7, ?, 1, 1000)", session);
        // Marks the local session as pending upload with RouteUpdate=1.
        Common.dbh.getWritableDatabase().execSQL("update DeviceLog set RouteUpdate=1 where DeviceLogID=?", new Object[]{session});
        // Session 99 exists only on the device and is also pending.
        Common.dbh.getWritableDatabase().execSQL("insert into DeviceLog (DeviceID, DeviceLogID, RepID, StartDateTime, EndDateTime, RouteUpdate) values (7, 99, 1, '', '', 1)");
        // Replaces any map left from earlier syncs, so DeviceLog is its only entry.
        Common.PendingUpdatesMap = new HashMap<String, String>();
        Common.PendingUpdatesMap.put("DeviceLog", "2");

        new ProcessPendingUpdatesTask().execute();
        // The session the server already holds is expected to drop to RouteUpdate 0.
        waitUntil(() -> !Common.SyncInProcess && deviceInt("select RouteUpdate from DeviceLog where DeviceLogID=?", session) == 0);
        // Session 99 stays pending.
        assertEquals(1, deviceInt("select RouteUpdate from DeviceLog where DeviceLogID=99"));
        // Exactly one RouteMobileLogs row reports the one key that was not uploaded.
        assertEquals(1, deviceInt("select count(*) from RouteMobileLogs where Header='Check if DeviceLog have been uploaded shows that 1 have not been.' and Message='The KEYS are 99'"));
    }

    @Test
    public void textOfSeveralByteCharactersComesWholeThroughACompressedSyncReply() throws Exception {
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        // The Cyrillic letters take two bytes each in UTF-8, and the dash and euro sign take
        // three, so splitting or decoding the reply byte by byte would break characters.
        String reminder = "Заберите пустые стеллажи у заднего входа, ключ у охранника — 20 € залог";
        server.execute("insert into Reminders (CustomerID, WhenCreated, Reminder, WhenAcknowledged, WhenCancelled, RepID, DueDate, RouteUpdate) "
                + "values (101, '12/16/2026 09:05:00 AM', ?, '', '', 1, '12/17/2026', 0)", reminder);
        // This update row points device 7 at the reminder: its key joins CustomerID and
        // WhenCreated with '|', using the values inserted above.
        server.execute("insert into ServerDeviceUpdates (DeviceID, UpdateType, KeyValue) values (7, 'R', '101|12/16/2026 09:05:00 AM')");

        // the stand-in's settings have the sync replies compressed (UsePartialSyncCompression)
        syncUntil(main, () -> deviceInt("select count(*) from Reminders where CustomerID=101") == 1);
        // The whole string is compared, so any lost or replaced character fails the test.
        assertEquals(reminder, deviceString("select Reminder from Reminders where CustomerID=101"));
    }

    /** RouteMobileService as the login starts it, with location permissions and a GPS fix at the given place. */
    private void startServiceAt(double latitude, double longitude) {
        // Grants both location permissions so that the service can read the fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The "Start RouteMobileService" action reaches onStartCommand through startCommand, with
        // flags 0 and start id 1.
        Robolectric.buildService(RouteMobileService.class, new Intent(context, RouteMobileService.class).setAction("Start RouteMobileService")).create().startCommand(0, 1);
    }

    /**
     * Returns the resource id the icon's bitmap was created from, or 0 when the drawable is
     * missing or not a BitmapDrawable. A comparison with an R.drawable id therefore simply fails
     * until the icon is set.
     */
    static int iconOf(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    static String deviceString(String sql, String... args) {
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery(sql, args)) {
            // Returns null when the query gives no row, and try-with-resources closes the cursor
            // on every path.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static int deviceInt(String sql, String... args) {
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery(sql, args)) {
            // Gives -1 when there is no row, so a missing row can be told apart from a count of 0.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
