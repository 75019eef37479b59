/*
 * Robolectric tests for the deliveries tab of Main. Each test seeds delivery rows on the back
 * office through `server`, logs in, opens the tab, and checks the cards, the tab badge, local rows
 * and server rows, often after a sync. Rows seeded before loggedInMain arrive with the login sync.
 * Rows seeded later need sync(main), which first waits for the login sync and then for the menu
 * sync. The DELIVERY and LINE templates take a table name through String.format, so the same SQL
 * also writes the device's own sync tables directly. The @After method stops card timers and
 * drains queued syncs so no work carries into the next test.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlatec.classes.BadgeTabWidget;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.DeliveryControl;
import com.zenlatec.classes.ItemDisplayComboBox;
import com.zenlatec.customertabs.HotShotsTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeliveriesTest extends AppTest {

    /**
     * Computed once from the clock when the class loads. It is passed as WhenAcceptedDate, and it
     * is also the prefix that the tests expect timestamps written by the app to start with.
     */
    private static final String TODAY = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
    /**
     * The ten placeholders, in order, are HotShotID, CustomerID, WhenAccepted, WhenAcceptedDate,
     * WhenCompleted, InvoiceNo, Priority, WhenDue, Arrival and DetailCount. The fixed values
     * assign every seeded delivery to device 7 with WhenDeviceAcknowledged and Departure empty.
     * The amounts 12.45 + 0.78 = 13.23 match the single line that LINE adds.
     */
    private static final String DELIVERY = "insert into %s (HotShotID, CustomerID, WhenAccepted, WhenAcceptedDate, Comment, EnteredByID, "
            + "AssignedToDeviceID, AssignedToLocationID, WhenDeviceAcknowledged, WhenCompleted, InvoiceNo, Cancelled, Priority, ContactInfo, IsHotShot, "
            + "HotShotMinutes, AddressName, Address1, Address2, City, State, Zip, Latitude, Longitude, TruckLoadID, WhenDue, PONumber, InvoiceComments, "
            + "OrderedBy, Arrival, Departure, CountDownTimerThreshold, MerchandiseAmt, TaxAmt, OrderTotal, LockPricing, EmailInvoiceTo, PaymentID, "
            + "PrePayAmount, PaymentTypeID, CheckNoApprovalCode, CreditCardID, DetailCount, RouteUpdate) values "
            + "(?,?,?,?,'Leave at back door',2,7,2,'',?,?,0,?,'Ann 217-555-0199',1,30,'','','','Springfield','IL','62702',0,0,0,?,'PO-9','','Ann',"
            + "?,'',0,12.45,0.78,13.23,0,'',0,0,1,'',0,?,0)";
    /**
     * The two placeholders are HotShotDetailID and HotShotID. The fixed line is product 1,
     * quantity 5 at 2.49, so 5 × 2.49 = 12.45 merchandise plus 0.78 tax, matching the header
     * totals.
     */
    private static final String LINE = "insert into %s (HotShotDetailID, HotShotID, ProductID, Quantity, ChargeTax, Comment, UnitPrice, MerchandiseAmt, "
            + "TaxAmt, SaleTypeID, RouteUpdate) values (?,?,1,5,1,'',2.49,12.45,0.78,1,0)";

    /** A delivery of five ICE10 for the customer, assigned to device 7 on the back office, due in three hours. */
    private void delivery(int id, int customer, String completed, String invoiceNo, String arrival) throws Exception {
        // The defaults are due in 180 minutes and a DetailCount of 1, which agrees with the one
        // line row that is always inserted.
        delivery(id, customer, completed, invoiceNo, arrival, 180, 1);
    }

    private void delivery(int id, int customer, String completed, String invoiceNo, String arrival, int dueInMinutes, int detailCount)
            throws Exception {
        // WhenAccepted is one hour ago and Priority reuses the id. DetailCount is passed in
        // separately from the single inserted line, so a caller can claim 2 lines while only 1
        // exists.
        server.execute(String.format(DELIVERY, "HotShots"), id, customer, inMinutes(-60), TODAY, completed, invoiceNo, id, inMinutes(dueInMinutes),
                arrival, detailCount);
        // Passing id as both the detail id and the header id gives each delivery one line whose id
        // cannot collide with another delivery's line.
        server.execute(String.format(LINE, "HotShotDetails"), id, id);
    }

    private static String inMinutes(int minutes) {
        // Multiplying by 60000L makes the product a long before it overflows, so -60 gives a time
        // one hour ago. The 12-hour pattern with AM/PM drops milliseconds, so stored times are
        // accurate to the second.
        return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    private void setting(String name) throws Exception {
        // Inserts the named setting with value '1'. A test that needs a setting that already
        // exists turned off updates the existing row instead, as the ringing test does.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, '1')", name);
    }

    private HotShotsTab deliveriesTab(ActivityController<Main> main) throws Exception {
        // Lets the login sync finish before the tab switch, so the tab builds its cards from
        // synced rows.
        syncsDone();
        main.get().getTabHost().setCurrentTabByTag("deliveries");
        idle();
        // The tab's content activity is reached through the tab host's shadow and cast to
        // HotShotsTab.
        return (HotShotsTab) ((TabHostShadow) Shadow.extract(main.get().getTabHost())).tabActivity("deliveries");
    }

    private static LinearLayout list(HotShotsTab tab) {
        return tab.findViewById(R.id.hotShotDeliveriesLinearLayout);
    }

    private static DeliveryControl card(HotShotsTab tab, int index) {
        return (DeliveryControl) list(tab).getChildAt(index);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String local(String sql, String... args) {
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery(sql, args)) {
            // Returns the first column of the first row as text, or null when there are no rows.
            // This is why count(*) checks compare against "1" or "0". The try-with-resources
            // statement closes the cursor.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Waits for the partial syncs already started (the app runs them one after another on AsyncTask's serial executor),
     * then runs what they left for the main looper.
     */
    private static void syncsDone() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were submitted. The countdown therefore
        // runs only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // A wait of 30 seconds bounds a hung sync. The assertion fails the test instead of
        // blocking forever.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Main-looper work that the finished tasks posted runs only after this call.
        idle();
    }

    /** The driver's manual sync (Main's menu), after the one that login started. */
    private void sync(ActivityController<Main> main) throws Exception {
        // Draining the login sync first keeps the menu sync from queueing behind it and being
        // mistaken for finished.
        syncsDone();
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        syncsDone();
    }

    /** Cards count down on timer threads of their own: stopped here as closing the tab would; and syncs still queued finish. */
    @After
    public void stopCountdowns() throws Exception {
        // The null check covers a test whose form holds no delivery controls. The timers are
        // stopped before draining, so none of them fires during the wait.
        if (Common.RMV.DeliveryForm != null) Common.RMV.DeliveryForm.DisposeDeliveryControls();
        syncsDone();
    }

    @Test
    public void theDaysDeliveriesAreListedWithTheirCountOnTheTab() throws Exception {
        // Two open deliveries and one completed 30 minutes ago with an invoice number. Option 0
        // lists only the open ones.
        delivery(501, 101, "", "", "");
        delivery(502, 102, "", "", "");
        delivery(503, 103, inMinutes(-30), "07-100001", "");
        Common.SelectedDeliveryOption = 0;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);
        BadgeTabWidget tabs = main.get().findViewById(android.R.id.tabs);

        assertEquals(2, list(tab).getChildCount());
        assertEquals("Corner Market\nSpringfield, IL  62702", text(card(tab, 0), R.id.lblDeliveryCustomer));
        // The summary shows the quantity 5 and product from the single LINE row.
        assertEquals("  5    ICE10 (Normal) \n", text(card(tab, 0), R.id.lblDeliveryOrderSummary));
        assertEquals("Lakeview Gas & Go\nSpringfield, IL  62702", text(card(tab, 1), R.id.lblDeliveryCustomer));
        // The badge at index 0 follows the number of listed cards, so it drops from 2 to 1 when
        // option 1 shows only the completed delivery.
        assertEquals(2, tabs.getBadgeNumAtIndex(0));

        ((Spinner) tab.findViewById(R.id.ddlDeliveryOptions)).setSelection(1);
        idle();
        assertEquals(1, list(tab).getChildCount());
        // A completed delivery's make-delivery button becomes a reprint button.
        assertEquals("Reprint Delivery", ((Button) card(tab, 0).findViewById(R.id.btnMakeDelivery)).getText().toString());
        assertEquals(1, tabs.getBadgeNumAtIndex(0));
    }

    @Test
    public void aCardCountsDownToItsDueTimeAndFlagsLinesThatDidNotLoad() throws Exception {
        // The first delivery is due in two hours, the second is 30 minutes overdue, and the third
        // claims 2 lines but only 1 is inserted.
        delivery(501, 101, "", "", "", 120, 1);
        delivery(502, 102, "", "", "", -30, 1);
        delivery(503, 103, "", "", "", 120, 2);
        Common.SelectedDeliveryOption = 0;
        // Enables the countdown explicitly, since other tests may leave the shared static flag
        // turned off.
        Common.DisableHotShotCountDownTimer = false;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);

        // The countdown text appears only after the card timers tick, so the test polls instead of
        // reading it at once.
        waitUntil(() -> text(card(tab, 0), R.id.lblDeliveryTimeLeft).contains("Remaining") && text(card(tab, 1), R.id.lblDeliveryTimeLeft).contains("Overdue"));
        // The due time is 120 minutes away, and time passed since seeding leaves 01:5x remaining.
        // The pattern tolerates up to ten minutes of drift.
        assertTrue(text(card(tab, 0), R.id.lblDeliveryTimeLeft), text(card(tab, 0), R.id.lblDeliveryTimeLeft).matches("(?s)Due: .*Remaining: 01:5\\d:\\d\\d"));
        // The delivery was overdue by 30 minutes when seeded. Because stored times lose their
        // milliseconds, the elapsed time reads 00:29:xx or 00:30:xx.
        assertTrue(text(card(tab, 1), R.id.lblDeliveryTimeLeft), text(card(tab, 1), R.id.lblDeliveryTimeLeft).matches("(?s)Due: .*Overdue: 00:(29|30):\\d\\d"));
        assertEquals(Color.RED,
                ((ColorDrawable) card(tab, 1).findViewById(R.id.deliveryItemLinearLayout).getBackground()).getColor());

        // The third card's DetailCount of 2 does not match its 1 loaded line, so the card disables
        // delivery and explains the mismatch.
        Button loadError = card(tab, 2).findViewById(R.id.btnMakeDelivery);
        assertEquals("Sync/Load Error", loadError.getText().toString());
        assertFalse(loadError.isEnabled());
        assertTrue(text(card(tab, 2), R.id.lblDeliveryOrderSummary).contains("The Delivery should have 2 line item(s),\nbut 1 were loaded."));
    }

    @Test
    public void aDeliveryWithoutADueTimeIsListedWithoutACountdown() throws Exception {
        delivery(501, 101, "", "", "");
        delivery(502, 102, "", "", "");
        // A blank WhenDue is set on the back office before login, so the device receives it that
        // way.
        server.execute("update HotShots set WhenDue='' where HotShotID=501");
        Common.SelectedDeliveryOption = 0;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);

        waitUntil(() -> text(card(tab, 1), R.id.lblDeliveryTimeLeft).contains("Remaining"));
        String firstTick = text(card(tab, 1), R.id.lblDeliveryTimeLeft);
        // Waiting for the second card's text to change proves that a full tick has passed. The
        // empty text on card 0 then shows that ticks leave it blank, not merely that no tick has
        // run yet.
        waitUntil(() -> !text(card(tab, 1), R.id.lblDeliveryTimeLeft).equals(firstTick));
        assertEquals(2, list(tab).getChildCount());
        assertEquals(501, card(tab, 0).HotShotID);
        assertEquals("", text(card(tab, 0), R.id.lblDeliveryTimeLeft));
    }

    @Test
    public void aDeliveryArrivingBySyncIsAcknowledgedByRefreshAndTheSyncReportsIt() throws Exception {
        // With confirm-press acknowledgement on, a sync alone leaves the new delivery
        // unacknowledged.
        setting("RM_AcknowledgeDeliveryOnConfirmPress");
        Common.SelectedDeliveryOption = 0;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);
        assertEquals(0, list(tab).getChildCount());

        delivery(501, 101, "", "", "");
        sync(main);
        assertEquals("", local("select WhenDeviceAcknowledged from HotShots where HotShotID=501"));

        // Refresh both lists the card and stamps WhenDeviceAcknowledged locally.
        tab.findViewById(R.id.btnDeliveryRefresh).performClick();
        assertEquals(1, list(tab).getChildCount());
        assertEquals(1, ((BadgeTabWidget) main.get().findViewById(android.R.id.tabs)).getBadgeNumAtIndex(0));
        String acknowledged = local("select WhenDeviceAcknowledged from HotShots where HotShotID=501");
        assertTrue(acknowledged, acknowledged.startsWith(TODAY));

        sync(main);
        // The next sync uploads that same timestamp unchanged to the back office.
        assertEquals(acknowledged, serverRows("select WhenDeviceAcknowledged from HotShots where HotShotID=501").get(0).get("WhenDeviceAcknowledged"));
    }

    @Test
    public void aDeliveryArrivingBySyncIsListedWithoutRingingToo() throws Exception {
        // Turns off ringing and buzzing on new deliveries. The card is still expected to appear
        // after the sync without pressing refresh.
        server.execute("update PocketRouteSettings set SettingValue='0' where SettingName='RingBuzzOption'");
        Common.SelectedDeliveryOption = 0;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);
        assertEquals(0, list(tab).getChildCount());

        delivery(501, 101, "", "", "");
        sync(main);
        assertEquals(1, list(tab).getChildCount());
        assertEquals(501, card(tab, 0).HotShotID);
        assertEquals(1, ((BadgeTabWidget) main.get().findViewById(android.R.id.tabs)).getBadgeNumAtIndex(0));
    }

    @Test
    public void withoutConfirmPressTheSyncItselfAcknowledgesNewDeliveries() throws Exception {
        // No settings are added, so acknowledgement follows the default path, where the sync
        // stamps the time itself.
        ActivityController<Main> main = loggedInMain();
        deliveriesTab(main);
        delivery(501, 101, "", "", "");
        sync(main);
        String acknowledged = local("select WhenDeviceAcknowledged from HotShots where HotShotID=501");
        assertTrue(acknowledged, acknowledged.startsWith(TODAY));

        sync(main);
        assertEquals(acknowledged, serverRows("select WhenDeviceAcknowledged from HotShots where HotShotID=501").get(0).get("WhenDeviceAcknowledged"));
    }

    @Test
    public void theDriverRecordsArrivalAndDepartureAndTheSyncReportsThem() throws Exception {
        // Turns on arrival and departure tracking. Delivery 502 was completed 30 minutes ago after
        // arriving 45 minutes ago and has no departure yet, so it is still listed under option 0.
        setting("RM_UseArrivalDeparture");
        delivery(501, 101, "", "", "");
        delivery(502, 102, inMinutes(-30), "07-100001", inMinutes(-45));
        Common.SelectedDeliveryOption = 0;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);
        DeliveryControl open = card(tab, 0);
        DeliveryControl delivered = card(tab, 1);
        // Before arrival, an open card allows neither the delivery nor a departure.
        assertFalse(open.findViewById(R.id.btnMakeDelivery).isEnabled());
        assertFalse(open.findViewById(R.id.btnDeliveryDeparture).isEnabled());

        open.findViewById(R.id.btnDeliveryArrival).performClick();
        assertTrue(open.findViewById(R.id.btnMakeDelivery).isEnabled());
        assertFalse(open.findViewById(R.id.btnDeliveryArrival).isEnabled());
        assertTrue(text(open, R.id.lblDeliveryArrivalDepartureText).startsWith("Arrival: "));
        assertTrue(local("select Arrival from HotShots where HotShotID=501").startsWith(TODAY));
        // ArrivalUpdated marks the local arrival as not yet uploaded.
        assertEquals("1", local("select ArrivalUpdated from HotShotArriveDepart where HotShotID=501"));

        assertTrue(delivered.findViewById(R.id.btnDeliveryDeparture).isEnabled());
        delivered.findViewById(R.id.btnDeliveryDeparture).performClick();
        // Recording departure on a completed delivery hides its card.
        assertEquals(View.GONE, delivered.getVisibility());
        String departure = local("select Departure from HotShots where HotShotID=502");
        assertTrue(departure.startsWith(TODAY));

        sync(main);
        assertEquals(departure, serverRows("select Departure from HotShots where HotShotID=502").get(0).get("Departure"));
        assertEquals(local("select Arrival from HotShots where HotShotID=501"),
                serverRows("select Arrival from HotShots where HotShotID=501").get(0).get("Arrival"));
        // After the upload, the sync clears the departure flag back to 0.
        assertEquals("0", local("select DepartureUpdated from HotShotArriveDepart where HotShotID=502"));

        ((Spinner) tab.findViewById(R.id.ddlDeliveryOptions)).setSelection(1);
        idle();
        assertEquals(502, card(tab, 0).HotShotID);
        assertTrue(text(card(tab, 0), R.id.lblDeliveryArrivalDepartureText),
                text(card(tab, 0), R.id.lblDeliveryArrivalDepartureText).matches("Arrival: .+\nDeparture: .+\nTotal Time: 45 Minutes "));
    }

    @Test
    public void anArrivedDeliveryStaysOnTheDeviceWhenTheBackOfficeNoLongerSendsIt() throws Exception {
        setting("RM_UseArrivalDeparture");
        delivery(501, 101, "", "", "");
        Common.SelectedDeliveryOption = 0;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);
        card(tab, 0).findViewById(R.id.btnDeliveryArrival).performClick();

        // The back office moves the delivery to device 8 after the driver has arrived, so this
        // device's next sync no longer receives it.
        server.execute("update HotShots set AssignedToDeviceID=8 where HotShotID=501");
        sync(main);
        assertEquals("1", local("select count(*) from HotShots where HotShotID=501"));
        assertEquals("1", local("select count(*) from HotShotDetails where HotShotID=501"));
        // The arrival recorded on the device still reaches the back office.
        assertEquals(local("select Arrival from HotShots where HotShotID=501"),
                serverRows("select Arrival from HotShots where HotShotID=501").get(0).get("Arrival"));
    }

    @Test
    public void makeDeliveryStartsADeliveryInvoiceWithTheDeliveryLines() throws Exception {
        delivery(501, 102, "", "", "");
        Common.SelectedDeliveryOption = 0;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);
        // Discards any activity started earlier, so the next read returns the intent that the
        // button starts.
        shadowOf(main.get()).getNextStartedActivity();

        card(tab, 0).findViewById(R.id.btnMakeDelivery).performClick();
        Intent invoice = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.InvoiceView", invoice.getComponent().getClassName());
        assertEquals("Delivery", Common.SelectedTypeOfInvoice);
        assertEquals(501, Common.SelectedHotShotID);
        assertEquals(102, Common.CurrentCustomer.CustomerID);

        // Builds the invoice screen from that intent, which loads the delivery's line into the
        // current invoice details.
        Robolectric.buildActivity(InvoiceView.class, invoice).setup();
        idle();
        assertEquals(1, Common.CurrentInvoiceDetails.size());
        assertEquals(1, Common.CurrentInvoiceDetails.get(0).ProductID);
        assertEquals(5.0, Common.CurrentInvoiceDetails.get(0).Quantity, 0);
    }

    @Test
    public void aCompletedDeliveryIsReprintedAndAMobileOrderPrinted() throws Exception {
        // Delivery orders are turned on. The invoice row has the same number as the completed
        // delivery, which gives the reprint an invoice to print.
        setting("CreateDeliveryOrders");
        delivery(503, 103, inMinutes(-30), "07-100001", "");
        server.execute("insert into Invoices (DeviceID, InvoiceNo, CustomerID, InvoiceDate, MerchandiseAmt, TaxAmt, Shipping, InvoiceTotal, PaidOnSite, "
                + "UnpaidBalance, RepID, LastModifiedByID, LastModifiedDate, Notes, Printed, RouteUpdate, DeviceLogID, LastInvoiceDetailID, CustRefNo, "
                + "Shipped, PaymentTypeID, CheckNoApprovalCode, Comments, PreOrder) values "
                + "(7,'07-100001',103,?,12.45,0.78,0,13.23,13.23,0,1,1,?,'',1,0,1,1,'PO-9',0,1,'','',0)", TODAY, TODAY);
        Common.SelectedDeliveryOption = 1;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);
        // A delivery order the driver made on this device (job 9), not yet uploaded.
        Common.dbh.getWritableDatabase().execSQL(String.format(DELIVERY, "HotShotsSync"),
                new Object[]{-1, 101, inMinutes(-60), TODAY, "", "", 1, inMinutes(180), "", 1});
        // The negative ids keep this device-made order apart from back-office ids, and its single
        // line points at header -1.
        Common.dbh.getWritableDatabase().execSQL(String.format(LINE, "HotShotDetailsSync"), new Object[]{-1, -1});

        card(tab, 0).findViewById(R.id.btnMakeDelivery).performClick();
        // The reprint is started from the tab activity, not Main, so the tab's shadow is read
        // here.
        Intent print = shadowOf(tab).getNextStartedActivity();
        assertEquals(Common.PrinterActivityName, print.getComponent().getClassName());
        assertEquals("invoice", Common.PrintItem);
        assertEquals("07-100001", Common.CurrentInvoice.InvoiceNo);

        ((Spinner) tab.findViewById(R.id.ddlDeliveryOptions)).setSelection(3);
        idle();
        assertEquals("Mobile Order Has Not Synced!", text(card(tab, 0), R.id.lblDeliveryInvoiceInfo));
        Button printMobileOrder = card(tab, 0).findViewById(R.id.btnMakeDelivery);
        assertEquals("Print Mobile Order", printMobileOrder.getText().toString());
        // Clears the invoice activity started earlier, so the next read is the print started by
        // this click.
        shadowOf(main.get()).getNextStartedActivity();
        printMobileOrder.performClick();
        assertEquals(Common.PrinterActivityName, shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("mobileorder", Common.PrintItem);
        assertEquals(-1, Common.PrintHotShotID);
    }

    /** Picks the device in the delivery's transfer list, presses Transfer and confirms. */
    private static void transfer(DeliveryControl card, int position) {
        ItemDisplayComboBox<?> devices = card.findViewById(R.id.ddlDeliveryTransfer);
        // The dropdown has to be shown and the looper run before its adapter holds the device
        // entries.
        devices._text.showDropDown();
        idle();
        // The item is read before selecting it, so its text can form the expected confirmation
        // message.
        Object device = devices._text.getAdapter().getItem(position);
        devices._text.setListSelection(position);
        // performCompletion applies the selected list position as the combo box's chosen entry.
        devices._text.performCompletion();
        card.findViewById(R.id.btnTransferDelivery).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure that you would like to transfer this delivery to " + device + "?",
                lastDialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aDeliveryIsTransferredToAnotherDeviceUnlessTheBackOfficeRefuses() throws Exception {
        setting("RM_AllowDeliveryTransfer");
        // Adds device 8 and a status row for each device, which the transfer list is built from
        // after the next sync.
        server.execute("insert into Devices (DeviceID, DeviceDesc, LocationID, TruckID, LastInvoiceNo, LastDeviceLogID, PrinterWidthID, GPSEnabled, WebEnabled) "
                + "values (8, 'Truck 14 Handheld', 1, 3, 0, 0, 3, 1, 1)");
        server.execute("insert into CompanyDeviceStatus (DeviceID, DeviceDesc, Driver, LocationDesc) values (7, 'Truck 12 Handheld', 'JSMITH', 'Truck 12'), "
                + "(8, 'Truck 14 Handheld', 'BJONES', 'Truck 14')");
        delivery(501, 101, "", "", "");
        delivery(502, 102, "", "", "");
        Common.SelectedDeliveryOption = 0;
        ActivityController<Main> main = loggedInMain();
        HotShotsTab tab = deliveriesTab(main);
        // The sync after login brings the added device rows to the device, and refresh then
        // redraws the cards with transfer controls visible.
        sync(main);
        tab.findViewById(R.id.btnDeliveryRefresh).performClick();
        assertEquals(View.VISIBLE, card(tab, 0).findViewById(R.id.tblDeliveryTransferControls).getVisibility());

        ShadowDialog.reset();
        card(tab, 0).findViewById(R.id.btnTransferDelivery).performClick();
        // Pressing Transfer with nothing picked stops at a message and shows no confirmation.
        assertEquals("No Device Selected For Transfer!", lastDialogMessage());

        // The current network is saved so it can be restored after the offline attempt.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the confirmed transfer ends in a toast, and no request reaches
        // the back office.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        transfer(card(tab, 0), 2);
        idle();
        assertEquals("Network Not Detected\nInternet Not Available", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // The back office now assigns 501 elsewhere, so it refuses that transfer and the local row
        // stays.
        server.execute("update HotShots set AssignedToDeviceID=8 where HotShotID=501");
        transfer(card(tab, 0), 2);
        // The reply arrives asynchronously, so the test polls until the dialog text changes.
        waitUntil(() -> lastDialogMessage().startsWith("The Delivery"));
        assertEquals("The Delivery Is Not Assigned To This Device!", lastDialogMessage());
        assertEquals("1", local("select count(*) from HotShots where HotShotID=501"));

        // Delivery 501 is still listed, so 502 is the second card.
        transfer(card(tab, 1), 2);
        waitUntil(() -> "Delivery Successfully Transferred".equals(lastDialogMessage()));
        // Runs the list update that was posted after the success dialog.
        idle();
        assertEquals(8, ((Number) serverRows("select AssignedToDeviceID from HotShots where HotShotID=502").get(0).get("AssignedToDeviceID")).intValue());
        assertTrue(String.valueOf(serverRows("select EventText from ServerDeviceEvents where EventType='DeliveryTransferred'").get(0).get("EventText"))
                .startsWith("HotShotID 502 to device 8 by driver 1 at " + TODAY));
        assertEquals("0", local("select count(*) from HotShots where HotShotID=502"));
        assertEquals("0", local("select count(*) from HotShotDetails where HotShotID=502"));
        // The transferred delivery's header and line are removed locally, leaving only customer
        // 101's card.
        assertEquals(1, list(tab).getChildCount());
        assertEquals(101, card(tab, 0).CustomerID);
    }
}
