/*
 * Tests par levels, which store a quantity, capacity and minimum per customer and product. They
 * are shown, edited and saved or cancelled on the ParLevel screen and uploaded by a sync. They are
 * also used as starting lines for delivery orders and invoices begun from the customer tabs.
 * Main's result handler is run by hand, passing it the ParLevel result code with the intent that
 * started the screen. The helpers open the screen from Main's menu, find a list row by stock
 * number, type into a field with a focus change, and read customer 101's local rows as a short
 * string.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatec.classes.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParLevelTest extends AppTest {

    @Test
    public void customersParLevelsShownEditedSavedAndUploaded() throws Exception {
        // Seeds one par level for customer 101 and product 3 with RouteUpdate 0, so it arrives at
        // login as an existing, unchanged row.
        server.execute("insert into ParLevels (CustomerID, ProductID, ParLevel, Capacity, Minimum, RouteUpdate) values (101, 3, 8, 10, 2, 0)");
        ActivityController<Main> main = loggedInMain();
        assertEquals(101, Common.CurrentCustomer.CustomerID);
        ActivityController<ParLevel> par = parLevels(main);
        ListView list = par.get().findViewById(R.id.lstParLevel);
        // The seeded product 3 shows as BLOCK25 on the first row, checked, with its par of 8.
        View block = row(list, "BLOCK25");
        assertEquals(0, list.indexOfChild(block));
        assertEquals(true, ((CheckBox) block.findViewById(R.id.parLevelUseCheckBoxColumn)).isChecked());
        assertEquals("8", text(block, R.id.parLevelQuantityEditTextColumn));

        View ice20 = row(list, "ICE20");
        ((CheckBox) ice20.findViewById(R.id.parLevelUseCheckBoxColumn)).performClick();
        type(ice20, R.id.parLevelQuantityEditTextColumn, "40");
        type(ice20, R.id.parLevelCapacityEditTextColumn, "60");
        type(ice20, R.id.parLevelMinimumEditTextColumn, "10");
        ((CheckBox) block.findViewById(R.id.parLevelUseCheckBoxColumn)).performClick();
        par.get().findViewById(R.id.btnParLevelOK).performClick();
        assertEquals(1, shadowOf(par.get()).getResultCode());
        shadowOf(main.get()).receiveResult(par.get().getIntent(), 1, new Intent());
        idle();
        assertEquals("Par Levels Updated", lastDialogMessage());
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select ProductID, ParLevel, Capacity, Minimum, RouteUpdate from ParLevels where CustomerID=101", null)) {
            // Only one row is left: product 2 (ICE20) with the typed 40, 60 and 10, and
            // RouteUpdate 1. The unchecked BLOCK25 row has been deleted.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("2 40 60 10 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4));
        }
        par.pause().stop().destroy();

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        // The sync runs in the background, so the test waits first for the row to reach the server
        // and then for TruckLogTest.pending to report 0 for ParLevels.
        waitUntil(() -> !serverRows("select * from ParLevels where CustomerID=101 and ProductID=2").isEmpty());
        waitUntil(() -> TruckLogTest.pending("ParLevels") == 0);
        Map<String, Object> row = serverRows("select * from ParLevels where CustomerID=101 and ProductID=2").get(0);
        assertEquals("40 60 10", ((Number) row.get("ParLevel")).intValue() + " " + ((Number) row.get("Capacity")).intValue() + " " + ((Number) row.get("Minimum")).intValue());
    }

    @Test
    public void parLevelDeliveryOrderStartsWithTheParLines() throws Exception {
        // With CreateDeliveryOrders set to 1, the par-level delivery order button on the cust2 tab
        // is expected to be visible.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('CreateDeliveryOrders', '1')");
        server.execute("insert into ParLevels (CustomerID, ProductID, ParLevel, Capacity, Minimum, RouteUpdate) values (101, 3, 8, 10, 2, 0), (101, 1, 25, 30, 5, 0)");
        ActivityController<Main> main = loggedInMain();
        main.get().getTabHost().setCurrentTab(2);
        idle();
        // The tab's activity is reached through TabHostShadow by its tag, cust2.
        com.zenlatec.customertabs.Cust2Tab cust2 = (com.zenlatec.customertabs.Cust2Tab) ((TabHostShadow) org.robolectric.shadow.api.Shadow.extract(
                main.get().getTabHost())).tabActivity("cust2");
        View order = cust2.findViewById(R.id.btnNewParLevelDeliveryOrder);
        assertEquals(View.VISIBLE, order.getVisibility());

        order.performClick();
        Intent intent = shadowOf(cust2).getNextStartedActivity();
        assertEquals("com.zenlatec.InvoiceView", intent.getComponent().getClassName());
        assertEquals("NewParLevelDeliveryOrder", Common.SelectedTypeOfInvoice);
        Robolectric.buildActivity(InvoiceView.class, intent).setup();
        idle();
        StringBuilder lines = new StringBuilder();
        for (com.zenlatec.classes.InvoiceDetail line : Common.CurrentInvoiceDetails)
            lines.append(line.StockNo).append(' ').append(line.Quantity).append(' ').append(line.Each).append(' ').append(line.HotShotID == Common.CurrentInvoice.HotShotID).append(';');
        // Each par becomes one line at its par quantity and the price shown, with BLOCK25 (8)
        // first and ICE10 (25) second. Every line carries the new order's HotShotID, which the
        // next assertion expects to be negative.
        assertEquals("BLOCK25 8.0 6.5 true;ICE10 25.0 2.49 true;", lines.toString());
        assertEquals(true, Common.CurrentInvoice.HotShotID < 0);
    }

    @Test
    public void parLevelInvoiceStartsWithTheParLinesOnTheCurrentLots() throws Exception {
        server.execute("insert into ParLevels (CustomerID, ProductID, ParLevel, Capacity, Minimum, RouteUpdate) values (101, 3, 8, 10, 2, 0), (101, 1, 25, 30, 5, 0)");
        // Lot L5 is for product 1 (ICE10) and L6 for product 3 (BLOCK25). The truck stock is then
        // set to ICE10 on L5 only.
        server.execute("insert into Lots (LotID, LotNo, ProductID) values (5, 'L5', 1), (6, 'L6', 3)");
        // The truck carries ICE10 of lot L5 only, and no BLOCK25.
        server.execute("update InventoryLocations set LotID=5 where LocationID=2 and ProductID=1");
        server.execute("delete from InventoryLocations where LocationID=2 and ProductID=3");
        ActivityController<Main> main = loggedInMain();
        main.get().getTabHost().setCurrentTab(1);
        idle();
        Activity cust1 = ((TabHostShadow) org.robolectric.shadow.api.Shadow.extract(main.get().getTabHost())).tabActivity("cust1");
        View invoice = cust1.findViewById(R.id.btnNewParLevelInvoice);
        assertEquals(View.VISIBLE, invoice.getVisibility());

        invoice.performClick();
        Intent intent = shadowOf(cust1).getNextStartedActivity();
        assertEquals("com.zenlatec.InvoiceView", intent.getComponent().getClassName());
        // The button on cust1 starts an invoice of type ParLevel, while the cust2 button starts a
        // NewParLevelDeliveryOrder.
        assertEquals("ParLevel", Common.SelectedTypeOfInvoice);
        Robolectric.buildActivity(InvoiceView.class, intent).setup();
        idle();
        StringBuilder lines = new StringBuilder();
        for (com.zenlatec.classes.InvoiceDetail line : Common.CurrentInvoiceDetails)
            lines.append(line.StockNo).append(' ').append(line.Quantity).append(' ').append(line.LotNo).append(' ').append(line.ChargeTax).append(';');
        // BLOCK25 is still invoiced at its par of 8 even though the truck holds none, with L6, the
        // lot recorded for product 3. ICE10 takes L5, the lot on the truck. Both lines have
        // ChargeTax 1.
        assertEquals("BLOCK25 8.0 L6 1;ICE10 25.0 L5 1;", lines.toString());
    }

    @Test
    public void cancelKeepsParLevelsAndABlankParIsSavedAsZero() throws Exception {
        server.execute("insert into ParLevels (CustomerID, ProductID, ParLevel, Capacity, Minimum, RouteUpdate) values (101, 3, 8, 10, 2, 0)");
        ActivityController<Main> main = loggedInMain();
        ActivityController<ParLevel> par = parLevels(main);
        ListView list = par.get().findViewById(R.id.lstParLevel);
        ((CheckBox) row(list, "BLOCK25").findViewById(R.id.parLevelUseCheckBoxColumn)).performClick();
        par.get().findViewById(R.id.btnParLevelCancel).performClick();
        assertEquals(0, shadowOf(par.get()).getResultCode());
        assertEquals("3 8 0", parLevelRows());
        par.pause().stop().destroy();

        shadowOf(main.get()).clickMenuItem(R.id.setParLevels_menu);
        par = Robolectric.buildActivity(ParLevel.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        idle();
        list = par.get().findViewById(R.id.lstParLevel);
        View ice10 = row(list, "ICE10");
        // ICE10 gets 12 typed in while its box is left unchecked, and BLOCK25's par is cleared.
        // The expected rows show nothing saved for ICE10 and BLOCK25 saved as 0 with RouteUpdate
        // 1.
        type(ice10, R.id.parLevelQuantityEditTextColumn, "12");
        View block = row(list, "BLOCK25");
        type(block, R.id.parLevelQuantityEditTextColumn, "");
        par.get().findViewById(R.id.btnParLevelOK).performClick();
        assertEquals(1, shadowOf(par.get()).getResultCode());
        assertEquals("3 0 1", parLevelRows());
    }

    @Test
    public void mainStaysOnTheCustomerWhoseParLevelsWereSaved() throws Exception {
        ActivityController<Main> main = loggedInMain();
        // Drops the activity start queued by the login, so later lookups return what the menu
        // opens.
        shadowOf(main.get()).getNextStartedActivity();
        com.zenlatec.classes.ItemDisplayComboBox<?> customers = main.get().findViewById(R.id.ddlCustomers);
        // Customer 102 is picked as a driver would pick it: open the drop-down, select the entry
        // whose ID is 102, and complete it.
        customers._text.showDropDown();
        idle();
        for (int i = 0; i < customers.thisAdapter.getCount(); i++)
            if (((com.zenlatec.classes.ItemDisplay) customers.thisAdapter.getItem(i)).ID == 102) {
                customers._text.setListSelection(i);
                customers._text.performCompletion();
            }
        idle();
        assertEquals(102, Common.CurrentCustomer.CustomerID);

        shadowOf(main.get()).clickMenuItem(R.id.setParLevels_menu);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused and stopped while ParLevel runs. It is then restarted, given the result
        // and resumed, which is the order Android uses when returning from a screen. The selected
        // customer must survive that round trip.
        main.pause().stop();
        ActivityController<ParLevel> par = Robolectric.buildActivity(ParLevel.class, intent).setup();
        idle();
        ((CheckBox) row(par.get().findViewById(R.id.lstParLevel), "ICE10").findViewById(R.id.parLevelUseCheckBoxColumn)).performClick();
        par.get().findViewById(R.id.btnParLevelOK).performClick();
        par.pause();
        main.restart();
        shadowOf(main.get()).receiveResult(intent, 1, new Intent());
        main.resume();
        par.stop().destroy();
        idle();
        assertEquals(102, Common.CurrentCustomer.CustomerID);
        // ParLevelCount 1 shows that the ICE10 par just saved is counted for customer 102 after
        // returning.
        assertEquals(1, Common.CurrentCustomer.ParLevelCount);
    }

    @Test
    public void parLevelTypedIntoTheFieldStillFocusedIsSavedOnOK() throws Exception {
        ActivityController<Main> main = loggedInMain();
        ActivityController<ParLevel> par = parLevels(main);
        View ice10 = row(par.get().findViewById(R.id.lstParLevel), "ICE10");
        ((CheckBox) ice10.findViewById(R.id.parLevelUseCheckBoxColumn)).performClick();
        EditText field = ice10.findViewById(R.id.parLevelQuantityEditTextColumn);
        field.requestFocus();
        // Robolectric's Activity keeps its own current focus, which a view's focus does not set.
        shadowOf(par.get()).setCurrentFocus(field);
        // The text is set while the field still has focus and nothing moves focus away, so OK
        // itself must read the focused field to save 15.
        field.setText("15");
        par.get().findViewById(R.id.btnParLevelOK).performClick();
        assertEquals(1, shadowOf(par.get()).getResultCode());
        // Product 1 (ICE10) is saved with par 15 and RouteUpdate 1.
        assertEquals("1 15 1", parLevelRows());
    }

    /** ProductID, ParLevel and RouteUpdate of customer 101's par levels. */
    private static String parLevelRows() {
        // Rows are ordered by ProductID and joined with ';'. Each row is written as ProductID,
        // ParLevel and RouteUpdate, so no rows gives an empty string.
        StringBuilder rows = new StringBuilder();
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select ProductID, ParLevel, RouteUpdate from ParLevels where CustomerID=101 order by ProductID", null)) {
            while (c.moveToNext())
                rows.append(rows.length() == 0 ? "" : ";").append(c.getInt(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2));
        }
        return rows.toString();
    }

    private ActivityController<ParLevel> parLevels(ActivityController<Main> main) {
        // Drops the activity start queued by the login, so the next lookup returns the ParLevel
        // start from the menu.
        shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).clickMenuItem(R.id.setParLevels_menu);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.ParLevel", intent.getComponent().getClassName());
        ActivityController<ParLevel> par = Robolectric.buildActivity(ParLevel.class, intent).setup();
        idle();
        return par;
    }

    /** Types a value the way a driver does: into the focused field, then on to the next. */
    private static void type(View row, int id, String value) {
        EditText field = row.findViewById(id);
        // Taking focus and then clearing it lets any focus-change handling on the field see the
        // new value, as moving on to the next field would.
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, String stockNo) {
        // Only rows the ListView has laid out as children are searched, so a row that is not laid
        // out cannot be found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (stockNo.equals(text(list.getChildAt(i), R.id.parLevelStockNoColumn)))
                return list.getChildAt(i);
        throw new AssertionError(stockNo + " not listed");
    }
}
