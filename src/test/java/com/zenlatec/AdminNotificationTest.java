/*
 * Robolectric tests of admin notifications. Each test stores back-office settings through setting,
 * logs a device in with loggedInMain, and fires one trigger: reprinting an old invoice, switching
 * GPS off and on, or starting an invoice far from the customer. It then checks the notification
 * row in the device database and the SMS captured by the shadow SmsManager, and for the reprint
 * also the e-mail caught by an in-process GreenMail SMTP server. Settings are written before login
 * so that the sync run by loggedInMain can deliver them to the app.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.SmsManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.Invoice;
import com.zenlatec.services.RouteMobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Date;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class AdminNotificationTest extends AppTest {

    @Test
    public void aRefusedReprintIsLoggedTextedMailedAndUploaded() throws Exception {
        // Port 0 with dynamicPort lets GreenMail choose a free port. That port is read back into
        // the SMTP port setting, and the GreenMail user matches the SMTP user name and password
        // settings, so the app's login to the server succeeds.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.setUser("routemobile@lakeside.example", "routemobile@lakeside.example", "secret");
        mail.start();
        try {
            // Mode 2 is tested first and is expected to refuse and notify. The later block covers
            // 1 (refuse quietly), 0 (allow quietly) and 3 (allow and notify).
            setting("ReprintAction", "2");
            setting("RouteMobileNotificationText", "2175550199");
            setting("RouteMobileNotificationEmail", "dispatch@lakeside.example");
            setting("KCSSMTPServerName", "127.0.0.1");
            setting("KCSSMTPPort", String.valueOf(mail.getSmtp().getPort()));
            setting("KCSSMTPUserName", "routemobile@lakeside.example");
            setting("KCSSMTPPassword", "secret");
            setting("KCSSMTPUseSSL", "0");
            ActivityController<Main> main = loggedInMain();
            // Waits for the sync started by login to end, so that the notification rows and the
            // server checks below do not race it.
            waitUntil(() -> !Common.SyncInProcess);

            // as PrinterActivity asks before printing an invoice not dated today
            Invoice old = new Invoice();
            old.InvoiceNo = "7-100042";
            // Three days back, so the invoice is not dated today and PerformReprintAction applies
            // the configured mode; false means the reprint was refused.
            old.InvoiceDate = new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
            old.DeviceID = 7;
            old.CustomerID = 101;
            assertFalse(Common.PerformReprintAction(main.get(), old));

            // A notification created on the device gets ID -1, and RouteUpdate=1 marks it as
            // waiting for upload.
            assertEquals(-1, SyncTest.deviceInt("select AdminNotificationID from AdminNotifications where AdminNotificationTypeID=2 and TableName='Invoices' and KeyValue='7-100042' and RouteUpdate=1"));
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            assertEquals("2175550199", sms.getDestinationAddress());
            // Only the prefix is compared, because the text goes on to the invoice date, which
            // depends on when the test runs.
            assertTrue(sms.getText().startsWith("Admin Notification for Reprint Action:\r\n\r\nInvoiceNo 7-100042 with an Invoice Date of "));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("Reprint Action Notification", sent.getSubject());
            assertEquals("dispatch@lakeside.example", sent.getAllRecipients()[0].toString());
            // The mail body equals the SMS text once trimmed, so both are built from the same
            // notification text.
            assertEquals(sms.getText(), String.valueOf(sent.getContent()).trim());

            // A manual sync uploads the row, and the server gives it a positive ID. The test then
            // waits for the device row to take that ID with RouteUpdate cleared, which shows the
            // upload was acknowledged.
            shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
            waitUntil(() -> !serverRows("select * from AdminNotifications where AdminNotificationTypeID=2 and KeyValue='7-100042' and DeviceID=7").isEmpty());
            int serverId = ((Number) serverRows("select AdminNotificationID from AdminNotifications where KeyValue='7-100042'").get(0).get("AdminNotificationID")).intValue();
            waitUntil(() -> SyncTest.deviceInt("select count(*) from AdminNotifications where AdminNotificationID=" + serverId + " and RouteUpdate=0") == 1);
            assertTrue(serverId > 0);

            // the other reprint actions: deny quietly, allow quietly, allow and notify
            Common.ReprintAction = 1;
            // Writing Common.ReprintAction directly switches the mode without another sync.
            assertFalse(Common.PerformReprintAction(main.get(), old));
            Common.ReprintAction = 0;
            assertTrue(Common.PerformReprintAction(main.get(), old));
            // Modes 1 and 0 add no notification: the table still holds only the uploaded row.
            assertEquals(1, SyncTest.deviceInt("select count(*) from AdminNotifications"));
            Common.ReprintAction = 3;
            assertTrue(Common.PerformReprintAction(main.get(), old));
            // Mode 3 writes a new local row with ID -2, the next after the uploaded -1, and sends
            // a second e-mail.
            assertEquals(1, SyncTest.deviceInt("select count(*) from AdminNotifications where AdminNotificationID=-2"));
            assertEquals(2, mail.getReceivedMessages().length);
        } finally {
            // Stopped in finally, so a failing assertion does not leave the SMTP server holding
            // its port.
            mail.stop();
        }
    }

    @Test
    public void switchingTheGpsOffAndOnIsLoggedForTheAdmin() throws Exception {
        // Turns on logging of GPS being switched on and off.
        setting("LogGPSEnabledDisabled", "1");
        loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        // Location permissions are granted before RouteMobileService is created; the provider
        // switches below are expected to reach the app through that service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(RouteMobileService.class, new Intent(context, RouteMobileService.class)).create();

        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each provider change is followed by idle, so the main looper delivers it before the
        // database is read.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        // Ordering ascending with limit 1 returns the lowest ID. Device rows count down (-1, then
        // -2), so after the second switch the later On message comes first.
        assertEquals("Location Services (GPS) Has Been Turned OFF!", SyncTest.deviceString("select Notification from AdminNotifications where AdminNotificationTypeID=4 order by AdminNotificationID limit 1"));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        assertEquals("Location Services (GPS) Has Been Turned On.", SyncTest.deviceString("select Notification from AdminNotifications where AdminNotificationTypeID=4 order by AdminNotificationID limit 1"));
    }

    @Test
    public void anInvoiceStartedOutOfRangeIsRefusedAndTheAdminTexted() throws Exception {
        // Invoice GPS mode 2 with an allowed distance of 500; the test expects an invoice started
        // beyond it to be refused and the admin texted.
        setting("InvoiceGPSAction", "2");
        setting("InvoiceGPSDistanceAllowed", "500");
        setting("InvoiceGPSDistanceMeasuredAs", "1");
        setting("RouteMobileNotificationText", "2175550199");
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A last known GPS fix set away from the seeded customer, before the service is created;
        // the test expects the distance check to use it.
        android.location.Location far = new android.location.Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(40.1164);
        far.setLongitude(-88.2434);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, far);
        Robolectric.buildService(RouteMobileService.class, new Intent(context, RouteMobileService.class)).create();

        // Switches Main to tab index 1 and takes the cust1 activity from the test's TabHostShadow.
        main.get().getTabHost().setCurrentTab(1);
        idle();
        com.zenlatec.customertabs.Cust1Tab cust1 = (com.zenlatec.customertabs.Cust1Tab) ((TabHostShadow) org.robolectric.shadow.api.Shadow.extract(main.get().getTabHost())).tabActivity("cust1");
        // The selected customer's name is read before the click so it can be matched in the
        // notification and SMS text.
        String customer = Common.CurrentCustomer.CompanyName;
        cust1.btnNewInvoice.performClick();
        // The intent Cust1 started is built into an InvoiceView by hand, because Robolectric
        // records started activities and does not launch them.
        InvoiceView screen = Robolectric.buildActivity(InvoiceView.class, shadowOf(cust1).getNextStartedActivity()).create().get();
        idle();

        // A refusal shows as the invoice screen finishing at once with RESULT_CANCELED.
        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The % wildcards in the LIKE pattern let the customer name appear anywhere after the
        // prefix.
        assertEquals(1, SyncTest.deviceInt("select count(*) from AdminNotifications where AdminNotificationTypeID=3 and Notification like ?",
                "Admin Notification for Invoice GPS Action:%" + customer + "%"));
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith(
                "Admin Notification for Invoice GPS Action:\r\n\r\nInvoice creation was just attempted for the customer named " + customer));
    }

    /**
     * Updates first and inserts only when no row matched (execute returned 0), so a setting can be
     * written whether or not the seeded database already has it.
     */
    private void setting(String name, String value) throws Exception {
        if (server.execute("update PocketRouteSettings set SettingValue=? where SettingName=?", value, name) == 0)
            server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?)", name, value);
    }
}
