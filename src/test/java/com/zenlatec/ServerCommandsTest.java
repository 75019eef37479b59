/*
 * Tests commands the back office queues in ServerDeviceUpdates for device 7: a pushed setting
 * ('MS'), a credit card ('CC'), an executed truck load ('TLE'), a database upload ('UploadDB') and
 * a wipe ('KILL'). A new HotShots delivery is also queued. Each is inserted on the server after
 * login, and a sync from the menu brings it down. The tests then check device tables, toasts, the
 * delivery notification and dialogs, and that a later sync reports the commands back.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenlatec.classes.Common;
import com.zenlatec.services.RouteMobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest extends AppTest {

    @Test
    public void aPushedSettingAndANewDeliveryArriveWithTheNextSyncAndAreAcknowledged() throws Exception {
        ActivityController<Main> main = loggedInMain();
        // Login's own sync must end first, so that the menu sync below is a new one that picks up
        // the rows inserted after it.
        waitUntil(() -> !Common.SyncInProcess);
        // The service is only created, not started, so that the restart after the setting change
        // has a service to stop and destroy.
        ServiceController<RouteMobileService> service = Robolectric.buildService(RouteMobileService.class, new Intent(context, RouteMobileService.class)).create();
        server.execute("update PocketRouteSettings set SettingValue='600000' where SettingName='RM_UploadTimerDelay'");
        server.execute("insert into ServerDeviceUpdates (DeviceID, UpdateType, KeyValue) values (7, 'MS', 'RM_UploadTimerDelay')");
        server.execute("insert into CreditCards values (501, 102, 'Fleet Visa', 'PN501', 4242, 11, 2028, 1, 0)");
        server.execute("insert into ServerDeviceUpdates (DeviceID, UpdateType, KeyValue) values (7, 'CC', '501')");
        // US-locale "MM/dd/yyyy hh:mm:ss a" text is used for the HotShots times. Due is 7200000
        // ms, two hours, after acceptance.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);
        String accepted = format.format(new java.util.Date());
        String due = format.format(new java.util.Date(System.currentTimeMillis() + 7200000));
        // The delivery is assigned to device 7 on the current truck load. WhenDeviceAcknowledged
        // starts empty and must be filled by the end.
        server.execute("insert into HotShots (HotShotID, CustomerID, AssignedToDeviceID, WhenAccepted, WhenAcceptedDate, WhenDue, WhenDeviceAcknowledged, WhenCompleted, "
                + "Cancelled, Priority, Comment, TruckLoadID, PaymentTypeID, PaymentID, CreditCardID, DetailCount) "
                + "values (501, 102, 7, ?, ?, ?, '', '', 0, 1, 'Two pallets to the back door', ?, 1, 0, 0, 0)", accepted, accepted, due, Common.SelectedTruckLoadID);

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> !Common.SyncInProcess && SyncTest.deviceInt("select count(*) from HotShots where HotShotID=501") == 1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("New Mobile Settings"));

        assertEquals(600000, SyncTest.deviceInt("select SettingValue from PocketRouteSettings where SettingName='RM_UploadTimerDelay'"));
        assertEquals(4242, SyncTest.deviceInt("select CreditCardLast4 from CreditCards where CreditCardID=501 and CustomerID=102 and Active=1"));
        // Notification id 2 carries the count of new deliveries.
        Notification delivery = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("You have 1 new delivery", shadowOf(delivery).getContentText().toString());

        // the setting takes effect as on a device: 6 s later the app stops its service and restarts, and Main starts again once the first run's threads have ended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The app asked to stop RouteMobileService; Robolectric only records that, so destroy is
        // called by hand.
        assertEquals(RouteMobileService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        awaitAppThreads();
        main = Robolectric.buildActivity(Main.class).setup();
        awaitAppThreads();
        loggedIn(main);

        // the next sync reports the applied command and card and the delivery's acknowledgement
        syncUntil(main, () -> serverRows("select * from ServerDeviceUpdates where WhenReturned is null").isEmpty());
        awaitAppThreads();
        // DeviceUpdatesReturn empties on the device once its reports have gone up.
        waitUntil(() -> !Common.SyncInProcess && SyncTest.deviceInt("select count(*) from DeviceUpdatesReturn") == 0);
        assertTrue(!"".equals(serverRows("select WhenDeviceAcknowledged from HotShots where HotShotID=501").get(0).get("WhenDeviceAcknowledged")));
    }

    @Test
    public void truckLoadExecutedDatabaseUploadAndWipeCommands() throws Exception {
        // Truck load 31 reaches the device before login with no LoadedDateTime.
        server.execute("insert into TruckLoads (TruckLoadID, LocationID, DriverID, LoadNumber, LoadDate, ExecutedBy, LoadedDateTime, Completed, RouteUpdate) "
                + "values (31, 1, 0, 'L-31', '12/16/2026', 0, null, 0, 0)");
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        // After login the server marks load 31 executed and queues its 'TLE' command together with
        // a database upload.
        server.execute("update TruckLoads set LoadedDateTime='12/16/2026 05:10:00 AM', ExecutedBy=1 where TruckLoadID=31");
        server.execute("insert into ServerDeviceUpdates (DeviceID, UpdateType, KeyValue) values (7, 'TLE', '31')");
        server.execute("insert into ServerDeviceUpdates (DeviceID, UpdateType, KeyValue) values (7, 'UploadDB', '')");

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> "Database Uploaded Successfully".equals(lastDialogMessage()));
        assertEquals("12/16/2026 05:10:00 AM", SyncTest.deviceString("select LoadedDateTime from TruckLoads where TruckLoadID=31"));
        // The DatabaseUploaded event's text is the path of the received file, which must not be
        // empty.
        File uploaded = new File(serverRows("select EventText from ServerDeviceEvents where EventType='DatabaseUploaded' and DeviceID=7").get(0).get("EventText").toString());
        assertTrue(uploaded.length() > 0);

        // A 'KILL' command with 'TRUE' makes the next sync clear the device's Customer and
        // Inventory tables.
        server.execute("insert into ServerDeviceUpdates (DeviceID, UpdateType, KeyValue) values (7, 'KILL', 'TRUE')");
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> !Common.SyncInProcess && SyncTest.deviceInt("select count(*) from Customer") == 0);
        assertEquals(0, SyncTest.deviceInt("select count(*) from Inventory"));
    }
}
