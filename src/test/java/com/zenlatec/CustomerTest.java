/*
 * Robolectric tests of Main's customer handling. Each test seeds the server database with
 * server.execute and logs in with loggedInMain, so a full sync copies the data to the device. It
 * then drives the UI as the driver would and checks Common's static state, the device database
 * and, after a manual sync, the server rows. The private helpers act out touches the shadows
 * cannot make: pick calls a drop-down's item listener, tab finds a tab by name through
 * Common.MainTabs, selectRoute runs RouteSelection and returns its result to Main, and
 * drainStarted empties the started-intent queue so only the next step's intent is read.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;
import com.zenlatec.services.RouteMobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Customer list and selection, customer tabs, reminders, geocode / navigate / call. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest extends AppTest {

    @Test
    public void customerListShowsAllCustomersOrTheChosenRouteInSequence() throws Exception {
        // Seeds an empty second route, takes 103 off its route and adds it to every route through
        // the setting, and raises every SeqNo by one so the existing stops start at 2.
        server.execute("insert into Routes (RouteID, RouteDesc) values (2, 'Empty Route')");
        server.execute("delete from RouteCustomers where CustomerID=103");
        server.execute("update RouteCustomers set SeqNo=SeqNo+1");
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_CustomerIDsAddedToEveryRoute', '103')");
        ActivityController<Main> main = loggedInMain();
        // With all customers shown, the list is in name order and its first customer is selected.
        assertEquals(List.of("Corner Market (101)", "Harbor Bait Shop (103)", "Lakeview Gas & Go (102)"), shown());
        assertEquals("Corner Market (101)", main.get().ddlCustomers.getText());

        // The empty route is not offered; only the route with customers is listed.
        assertEquals(List.of("Monday North"), displays(Common.RoutesDisplay));
        selectRoute(main, "Monday North");

        // On the route, 103 comes first because it is added to every route, followed by the
        // route's own stops in sequence order. Choosing a route stores its ID as text under
        // routeid and selects the first customer on it.
        assertEquals(List.of("Harbor Bait Shop (103)", "Corner Market (101)", "Lakeview Gas & Go (102)"), shown());
        assertEquals("Route: Monday North", ((TextView) main.get().findViewById(R.id.lblInfo)).getText().toString());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("routeid", ""));
        assertEquals(103, Common.CurrentCustomer.CustomerID);

        // The all-customers menu restores the name-ordered list and its label.
        shadowOf(main.get()).clickMenuItem(R.id.all_menu);
        assertEquals(List.of("Corner Market (101)", "Harbor Bait Shop (103)", "Lakeview Gas & Go (102)"), shown());
        assertEquals("Showing All Customers", ((TextView) main.get().findViewById(R.id.lblInfo)).getText().toString());
    }

    @Test
    public void nextCustomerSkipsVisitedOnesAndInvoicedOnesShowRed() throws Exception {
        ActivityController<Main> main = loggedInMain();
        // An invoice for 103 under the current device log is written straight into the device
        // database, so 103 counts as invoiced on this run.
        Common.dbh.getWritableDatabase().execSQL("insert into Invoices (DeviceID, InvoiceNo, CustomerID, InvoiceDate, InvoiceTotal, "
                + "DeviceLogID, Shipped, Printed) values (?, '7-009001', 103, '12/01/2026', 10, ?, 0, 1)",
                new Object[]{Common.DeviceID, Common.CurrentDeviceLogID});

        // Skipping the selected 101 records a Skips row under the current log. Selection then
        // moves to the next customer in list order that is neither skipped nor invoiced: 103 is
        // passed over and 102 is chosen, drawn in black.
        shadowOf(main.get()).clickMenuItem(R.id.skip_menu);
        assertEquals(1, count("select count(*) from Skips where CustomerID=101 and DeviceLogID=?", Common.CurrentDeviceLogID));
        assertEquals("Lakeview Gas & Go (102)", main.get().ddlCustomers.getText());
        assertEquals(Color.BLACK, main.get().ddlCustomers._text.getCurrentTextColor());

        // A customer invoiced on this run can still be picked by hand, and its name is drawn in
        // red.
        pick(main.get().ddlCustomers, Common.CustomersDisplay, "Harbor Bait Shop (103)");
        assertEquals(103, Common.CurrentCustomer.CustomerID);
        assertEquals(Color.RED, main.get().ddlCustomers._text.getCurrentTextColor());

        // every customer visited: the list starts again at its first customer
        pick(main.get().ddlCustomers, Common.CustomersDisplay, "Lakeview Gas & Go (102)");
        // With 101 skipped and 103 invoiced, skipping 102 leaves no unvisited customer.
        shadowOf(main.get()).clickMenuItem(R.id.skip_menu);
        assertEquals("Corner Market (101)", main.get().ddlCustomers.getText());
        assertEquals(101, Common.CurrentCustomer.CustomerID);
    }

    @Test
    public void autoSelectPicksTheNearestGeocodedCustomerAndUnlocksInvoicing() throws Exception {
        // Seeds forced auto-select, gives 101 zero coordinates (no geocode), and adds a Downtown
        // route that holds only 101.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_ForceAutoSelect', '1')");
        server.execute("update Customer set Lattitude=0, Longitude=0 where CustomerID=101");
        server.execute("insert into Routes (RouteID, RouteDesc) values (2, 'Downtown')");
        server.execute("insert into RouteCustomers (RouteCustomerID, RouteID, CustomerID, SeqNo) values (4, 2, 101, 1)");
        // Common's fields are static and outlive a test, so the lock flag is reset before login.
        Common.LockForAutoSelect = false;
        ActivityController<Main> main = loggedInMain();
        // on the Deliveries tab (no customer tab made yet) the first customer is still selected
        assertEquals(101, Common.CurrentCustomer.CustomerID);
        // Opening the Cust1 tab creates the activity whose New Invoice button the auto-select lock
        // turns on and off.
        locationFix(39.7990, -89.6440);
        tab(main, "cust1");

        // a customer picked by hand can't be invoiced until the driver auto-selects
        pick(main.get().ddlCustomers, Common.CustomersDisplay, "Harbor Bait Shop (103)");
        assertFalse(Common.RMV.Cust1.btnNewInvoice.isEnabled());

        // the fix is at Corner Market, which has no coordinates: the nearest geocoded one is chosen
        main.get().btnAutoSelectCustomer.performClick();
        assertEquals(102, Common.CurrentCustomer.CustomerID);
        assertEquals("Lakeview Gas & Go (102)", main.get().ddlCustomers.getText());
        assertTrue(Common.RMV.Cust1.btnNewInvoice.isEnabled());

        // on a route with no geocoded customer, auto-select leaves the selection as it is
        selectRoute(main, "Downtown");
        assertEquals(101, Common.CurrentCustomer.CustomerID);
        // Downtown holds only 101, which has zero coordinates, so auto-select has no candidate.
        main.get().btnAutoSelectCustomer.performClick();
        assertEquals(101, Common.CurrentCustomer.CustomerID);
        assertEquals(List.of("Corner Market (101)"), shown());
    }

    @Test
    public void customerTabsShowTheSelectedCustomer() throws Exception {
        // Only 102's note is urgent, so 101's notes tab shows the box unchecked.
        server.execute("update Customer set UrgentNote=1 where CustomerID=102");
        ActivityController<Main> main = loggedInMain();

        // tab switches Main to that tab and returns the activity it hosts; the expected texts are
        // the seeded data of the first customer, 101.
        Activity cust1 = tab(main, "cust1");
        assertEquals("15 Elm Street", text(cust1, R.id.txtShippingLine1));
        // The third address line is compared exactly, including the two spaces before the postal
        // code.
        assertEquals("Springfield, IL  62702", text(cust1, R.id.txtShippingLine3));
        assertEquals("217-555-0111", text(cust1, R.id.txtPhoneNo));
        assertEquals("Ship Addr: (touch and hold here for directions)", text(cust1, R.id.lblShipAddress));

        Activity cust2 = tab(main, "cust2");
        assertEquals("JSMITH", text(cust2, R.id.txtRep));
        assertEquals("COD", text(cust2, R.id.txtPaymenttMthd));
        assertEquals("IL", text(cust2, R.id.txtDefaultTaxGroup));
        assertEquals("orders@cornermarket.example", text(cust2, R.id.txtCustomerEmail));

        Activity notes = tab(main, "customernotes");
        assertEquals("Deliver to the back door.", text(notes, R.id.txtCustomerNotes));
        assertFalse(((CheckBox) notes.findViewById(R.id.chkUrgent)).isChecked());

        // an urgent note opens the notes tab when its customer is selected
        tab(main, "cust1");
        pick(main.get().ddlCustomers, Common.CustomersDisplay, "Lakeview Gas & Go (102)");
        // Runs what the pick left on the main looper before the current tab is read.
        idle();
        assertEquals("customernotes", main.get().getTabHost().getCurrentTabTag());
        assertTrue(((CheckBox) tabHost(main).tabActivity("customernotes").findViewById(R.id.chkUrgent)).isChecked());
        // Cust1 now shows the balance of the newly selected 102.
        assertEquals("Customer Balance: $45.50", text(tab(main, "cust1"), R.id.lblCustomerBalance));
    }

    @Test
    public void invoiceHistoryOpensAPastInvoiceToEditViewOrCopy() throws Exception {
        // Four past invoices for 101: printed, unprinted, one with Shipped -1, and a pre-order.
        // The list is expected to hold three, newest first (102, 101, 104), without the Shipped -1
        // invoice.
        server.execute("insert into Invoices (DeviceID, InvoiceNo, CustomerID, InvoiceDate, InvoiceTotal, UnpaidBalance, Notes, Printed, "
                + "DeviceLogID, Shipped, PreOrder) values (7, '7-000101', 101, '11/02/2026', 24.9, 0, 'printed', 1, 0, 0, 0), "
                + "(7, '7-000102', 101, '12/01/2026', 12.45, 12.45, 'not printed', 0, 0, 0, 0), "
                + "(7, '7-000103', 101, '12/02/2026', 5, 5, 'voided', 0, 0, -1, 0), "
                + "(7, '7-000104', 101, '10/15/2026', 30, 30, 'pre-order', 1, 0, 0, 1)");
        ActivityController<Main> main = loggedInMain();
        Activity history = tab(main, "invoicehistory");
        ListView invoices = history.findViewById(R.id.lstInvoices);
        assertEquals(3, invoices.getAdapter().getCount());
        Button edit = history.findViewById(R.id.btnEditInvoice);

        // Clears intents started during login, so assertInvoiceView reads the one the button
        // starts.
        drainStarted();
        invoices.performItemClick(null, 0, 0);
        assertEquals("Selected Invoice: 7-000102", text(history, R.id.lblInvoices));
        // The unprinted invoice can be edited; the printed one below cannot, but it can still be
        // viewed or copied.
        assertTrue(edit.isEnabled());
        edit.performClick();
        assertInvoiceView("Edit", "7-000102");

        invoices.performItemClick(null, 1, 1);
        assertFalse(edit.isEnabled());
        history.findViewById(R.id.btnViewInvoice).performClick();
        assertInvoiceView("View", "7-000101");
        history.findViewById(R.id.btnCopyInvoice).performClick();
        assertInvoiceView("Copy", "7-000101");

        // a pre-order stays editable, printed or not
        invoices.performItemClick(null, 2, 2);
        assertEquals("Selected PreOrder Invoice: 7-000104", text(history, R.id.lblInvoices));
        assertTrue(edit.isEnabled());
    }

    @Test
    public void reminderIsCreatedShownWhenDueAndAcknowledgedOrCancelled() throws Exception {
        // Two seeded reminders: 102's falls due far in the future, 103's is already past due.
        server.execute("insert into Reminders (CustomerID, WhenCreated, Reminder, DueDate, RouteUpdate) values "
                + "(102, '01/01/2026 08:00:00', 'Bring the new freezer', '12/31/2099', 0), "
                + "(103, '01/01/2026 09:00:00', 'Ask about winter hours', '01/02/2026', 0)");
        ActivityController<Main> main = loggedInMain();
        drainStarted();

        // The reminder menu starts NewReminder for the selected 101; submitting with an empty
        // message is refused with a dialog before the second submit succeeds.
        shadowOf(main.get()).clickMenuItem(R.id.reminder_menu);
        Intent create = shadowOf(main.get()).getNextStartedActivity();
        NewReminder reminder = Robolectric.buildActivity(NewReminder.class, create).setup().get();
        assertEquals("Corner Market", text(reminder, R.id.lblCompanyName));
        reminder.findViewById(R.id.btnSubmitReminder).performClick();
        assertEquals("Reminder Message Is Required", lastDialogMessage());
        ((EditText) reminder.findViewById(R.id.txtReminder)).setText("Collect the cooler deposit");
        reminder.findViewById(R.id.btnSubmitReminder).performClick();
        // The result is handed back to Main by hand, as Robolectric does not deliver it; the
        // confirmation dialog is checked after that.
        shadowOf(main.get()).receiveResult(create, shadowOf(reminder).getResultCode(), new Intent());
        assertEquals("Reminder Has Been Set", lastDialogMessage());
        // The new reminder is stored on the device with RouteUpdate=1, waiting for upload.
        assertEquals(1, count("select count(*) from Reminders where CustomerID=101 and Reminder='Collect the cooler deposit' and RouteUpdate=1"));

        // due today: shown when its customer is selected, then acknowledged
        pick(main.get().ddlCustomers, Common.CustomersDisplay, "Corner Market (101)");
        // Picking a customer, even the one already selected, starts ViewReminder when one of its
        // reminders is due.
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.ViewReminder", view.getComponent().getClassName());
        ViewReminder shown = Robolectric.buildActivity(ViewReminder.class, view).setup().get();
        assertEquals("Collect the cooler deposit", text(shown, R.id.txtViewReminder));
        assertEquals("Corner Market", text(shown, R.id.lblViewReminderCompanyName));
        shown.findViewById(R.id.btnNotedReminder).performClick();
        // Noted returns result code 1 and stamps the reminder as acknowledged by rep 1, again
        // flagged for upload.
        assertEquals(1, shadowOf(shown).getResultCode());
        assertEquals(1, count("select count(*) from Reminders where CustomerID=101 and WhenAcknowledged<>'' and RepID=1 and RouteUpdate=1"));
        shadowOf(main.get()).receiveResult(view, 1, new Intent());
        assertEquals(101, Common.CurrentCustomer.CustomerID);
        // After the acknowledgement Main starts nothing more and keeps 101 selected.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // not yet due: not shown
        pick(main.get().ddlCustomers, Common.CustomersDisplay, "Lakeview Gas & Go (102)");
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // past due: shown, then cancelled
        pick(main.get().ddlCustomers, Common.CustomersDisplay, "Harbor Bait Shop (103)");
        view = shadowOf(main.get()).getNextStartedActivity();
        shown = Robolectric.buildActivity(ViewReminder.class, view).setup().get();
        assertEquals("Ask about winter hours", text(shown, R.id.txtViewReminder));
        shown.findViewById(R.id.btnCancelThisReminder).performClick();
        // Cancelling sets WhenCancelled and leaves WhenAcknowledged null, so cancelled and noted
        // reminders stay distinct.
        assertEquals(1, count("select count(*) from Reminders where CustomerID=103 and WhenCancelled<>'' and WhenAcknowledged is null and RouteUpdate=1"));

        // The wait also requires the sync's task to finish, so that it does not outlive the test.
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> serverRows("select * from Reminders where CustomerID=103 and WhenCancelled<>''").size() == 1
                && serverRows("select * from Reminders where CustomerID=101 and Reminder='Collect the cooler deposit' "
                        + "and WhenAcknowledged<>'' and RepID=1").size() == 1 && syncDone());
    }

    @Test
    public void customerPositionIsStoredFromAFixAndNavigationAndCallUseTheCustomer() throws Exception {
        // Enables the geocode menu through the setting, and blanks 103's work number for the
        // no-phone case at the end.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_AllowGeocodeUpdate', '1')");
        server.execute("update Customer set WorkNo='' where CustomerID=103");
        ActivityController<Main> main = loggedInMain();
        // invalidateOptionsMenu followed by idle rebuilds the menu; the geocode item stays hidden
        // until a location fix exists.
        main.get().invalidateOptionsMenu();
        idle();
        assertFalse(Common.geocode_menu.isVisible());
        locationFix(39.8001, -89.6441);
        main.get().invalidateOptionsMenu();
        idle();
        assertTrue(Common.geocode_menu.isVisible());
        Activity cust1 = tab(main, "cust1");
        drainStarted();

        // Geocoding asks for confirmation naming the selected customer. After OK, the capture is
        // expected to finish within the 400 ms the looper is advanced.
        shadowOf(main.get()).clickMenuItem(R.id.geocode_menu);
        assertTrue(lastDialogMessage().contains("'Corner Market'"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Customer Location Captured", lastDialogMessage());
        // The fix is stored as a device geocode for 101 with device 7 and rep 1, flagged for
        // upload, and the sync that follows must deliver it.
        assertEquals(1, count("select count(*) from DeviceCustomerGeocodes where CustomerID=101 and DeviceID=7 and RepID=1 "
                + "and Latitude=39.8001 and Longitude=-89.6441 and RouteUpdate=1"));
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> serverRows("select * from DeviceCustomerGeocodes where DeviceID=7 and CustomerID=101 and Latitude=39.8001").size() == 1 && syncDone());

        shadowOf(main.get()).clickMenuItem(R.id.navigate_menu);
        // The start is the current fix, and the destination is 101's coordinates passed through
        // float. Because (double) 39.7990f carries extra digits, the test expects the customer's
        // position to be held as float.
        assertEquals("http://maps.google.com/maps?saddr=39.8001,-89.6441&daddr=" + (double) 39.7990f + "," + (double) -89.6440f,
                shadowOf(cust1).getNextStartedActivity().getDataString());

        shadowOf(main.get()).clickMenuItem(R.id.call_menu);
        Intent call = shadowOf(main.get()).getNextStartedActivity();
        // ACTION_CALL places the call directly; the number is the customer's phone with its
        // separators removed.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2175550111", call.getDataString());

        // the same from the Cust1 tab: hold the address, touch the phone number
        cust1.findViewById(R.id.lblShipAddress).performLongClick();
        assertTrue(shadowOf(cust1).getNextStartedActivity().getDataString().contains("&daddr=" + (double) 39.7990f));
        // A single ACTION_DOWN event is all the test sends, and it already starts the call intent.
        cust1.findViewById(R.id.txtPhoneNo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("tel:2175550111", shadowOf(cust1).getNextStartedActivity().getDataString());

        // 103 has a blank work number, so the call menu shows a message and starts nothing;
        // drainStarted first clears whatever the pick started.
        pick(main.get().ddlCustomers, Common.CustomersDisplay, "Harbor Bait Shop (103)");
        drainStarted();
        shadowOf(main.get()).clickMenuItem(R.id.call_menu);
        assertEquals("Customer Has No Phone Number", lastDialogMessage());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** The driver chooses a route (menu, RouteSelection, Submit). */
    private void selectRoute(ActivityController<Main> main, String route) {
        // Drops intents started earlier, so the route menu's intent is the next one read.
        drainStarted();
        shadowOf(main.get()).clickMenuItem(R.id.route_menu);
        Intent select = shadowOf(main.get()).getNextStartedActivity();
        RouteSelection routes = Robolectric.buildActivity(RouteSelection.class, select).setup().get();
        pick((ItemDisplayComboBox<?>) routes.findViewById(R.id.ddlRoutes), Common.RoutesDisplay, route);
        routes.findViewById(R.id.btnSubmitRoute).performClick();
        // RouteSelection's result is handed to Main by hand. The looper is then advanced 600 ms,
        // so work Main has scheduled within that time runs before the caller checks the list.
        shadowOf(main.get()).receiveResult(select, shadowOf(routes).getResultCode(), new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void assertInvoiceView(String type, String invoiceNo) {
        // Intents started from the history tab are read from Common.RMV.MainForm, and the chosen
        // invoice is checked through Common's static fields.
        Intent started = shadowOf(Common.RMV.MainForm).getNextStartedActivity();
        assertEquals("com.zenlatec.InvoiceView", started.getComponent().getClassName());
        assertEquals(type, Common.SelectedTypeOfInvoice);
        assertEquals(invoiceNo, Common.SelectedInvoiceNo);
        assertEquals(101, Common.CurrentInvoiceCustomerID);
    }

    /** A fix from the device's location manager, with the service (that tracks it) running and location permitted. */
    private void locationFix(double latitude, double longitude) {
        // Grants location, creates the service, then simulates a fix stamped with the current
        // time, so the app holds a current position.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(RouteMobileService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    private static TabHostShadow tabHost(ActivityController<Main> main) {
        return (TabHostShadow) Shadow.extract(main.get().getTabHost());
    }

    /**
     * Maps the tab tags the tests use to the names held in Common.MainTabs, so tab can find a
     * tab's index by name.
     */
    private static final java.util.Map<String, String> TAB_NAMES = java.util.Map.of("deliveries", "HotShots", "cust1", "Cust1",
            "cust2", "Cust2", "invoicehistory", "InvoiceHistory", "customernotes", "CustomerNotes", "equipment", "Equipment");

    /** The driver touches a tab of Main: its activity. */
    private static Activity tab(ActivityController<Main> main, String tag) {
        // Every entry whose name matches the tag's name is selected; with unique names that is a
        // single switch.
        for (java.util.Map.Entry<Integer, String> tab : Common.MainTabs.entrySet()) {
            if (tab.getValue().equals(TAB_NAMES.get(tag))) main.get().getTabHost().setCurrentTab(tab.getKey());
        }
        idle();
        return tabHost(main).tabActivity(tag);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> displays(List<ItemDisplay> items) {
        List<String> shown = new ArrayList<>();
        for (ItemDisplay item : items) shown.add(item.Display);
        return shown;
    }

    private static List<String> shown() {
        return displays(Common.CustomersDisplay);
    }

    /** The driver touches an entry of a drop-down's list. */
    private static void pick(ItemDisplayComboBox<?> box, List<ItemDisplay> items, String display) {
        // The listener needs an AdapterView, so a new ListView over the same items is passed along
        // with the item's position.
        ListView list = new ListView(box.getContext());
        list.setAdapter(new ArrayAdapter<>(box.getContext(), android.R.layout.simple_list_item_1, items));
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).Display.equals(display)) {
                box._text.getOnItemClickListener().onItemClick(list, null, i, i);
                idle();
                return;
            }
        }
        // A display text missing from the list fails the test instead of leaving the selection
        // unchanged.
        throw new AssertionError("no " + display);
    }

    private static int count(String sql, Object... params) {
        String[] args = new String[params.length];
        // rawQuery binds only strings, so each parameter is converted with String.valueOf; for
        // example, the device log ID becomes its decimal text.
        for (int i = 0; i < params.length; i++) args[i] = String.valueOf(params[i]);
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery(sql, args)) {
            // A count query returns one row, so the first column of the first row is the answer.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The sync's task is done (its end is then handed to the main looper). */
    private static boolean syncDone() {
        // True when no AsyncTask is running on the shared pool; the cast needs
        // THREAD_POOL_EXECUTOR to be a ThreadPoolExecutor.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    private void drainStarted() {
        // Pops started intents until the queue is empty; the loop condition does all the work.
        while (shadowOf(Common.RMV.MainForm).getNextStartedActivity() != null) { }
    }
}
