/*
 * Drives the delivery-order flow end to end under Robolectric. The test enables
 * CreateDeliveryOrders on the server, opens the order screen from the customer tab's new-delivery
 * button and fills the detail, address, schedule and summary tabs in turn before saving. It then
 * checks the device rows the save wrote, returns to Main, syncs, and polls the server until the
 * uploaded rows appear. A second test switches RM_DateFormat to day-first and checks both the
 * schedule tab's default date and how the times entered there are stored. The static
 * Common.CurrentInvoice is read throughout, so every check depends on the order screen having just
 * set it.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;
import com.zenlatec.customertabs.Cust2Tab;
import com.zenlatec.invoicetabs.DeliveryAddressTab;
import com.zenlatec.invoicetabs.DeliveryScheduleTab;
import com.zenlatec.invoicetabs.DetailTab;
import com.zenlatec.invoicetabs.SummaryTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeliveryOrderTest extends InvoiceScreens {

    /** Picks the item shown as display in an ItemDisplayComboBox, as a touch on its suggestion does. */
    static void pick(ItemDisplayComboBox<?> box, String display) {
        // A fresh ListView hosts the box's own adapter, so the click listener gets a parent whose
        // positions match the adapter. The box itself never shows this list.
        ListView list = new ListView(box.getContext());
        list.setAdapter(box.thisAdapter);
        for (int i = 0; i < box.thisAdapter.getCount(); i++) {
            // Display is trimmed before the comparison, so padded display text still matches a
            // plain string such as "Unassigned Orders".
            if (display.equals(((ItemDisplay) box.thisAdapter.getItem(i)).Display.trim())) {
                // The position is passed as both position and id, and the clicked view is null.
                // This is enough for the selection handler the box installed.
                box._text.getOnItemClickListener().onItemClick(list, null, i, i);
                // Runs the work the selection queued before the caller goes on to read the box's
                // state.
                idle();
                return;
            }
        }
        // Fails with the missing display text named, rather than returning as if the pick had
        // worked.
        throw new AssertionError("no item " + display);
    }

    @Test
    public void driverOrdersADeliveryToANewAddressThatTheNextSyncSends() throws Exception {
        // Set on the server before loggedInAt, so the setting already exists when the device logs
        // in.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?)", "CreateDeliveryOrders", "1");
        ActivityController<Main> main = loggedInAt(101);
        Cust2Tab cust2 = (Cust2Tab) tab(main.get(), 2, "cust2");
        cust2.findViewById(R.id.btnNewDeliveryOrder).performClick();
        ShadowActivity.IntentForResult started = shadowOf(cust2).getNextStartedActivityForResult();
        // The order screen is started for a result with request code 23. Building InvoiceView from
        // that same intent passes its extras to the order screen.
        assertEquals(23, started.requestCode);
        invoiceScreen = Robolectric.buildActivity(InvoiceView.class, started.intent).setup();
        idle();
        InvoiceView order = invoiceScreen.get();
        // CurrentInvoice is static, shared state. This check shows the screen built a delivery
        // order rather than an ordinary invoice.
        assertTrue(Common.CurrentInvoice.IsDeliveryOrder);

        DetailTab detail = (DetailTab) tab(order, 0, "detail");
        // These 10 of ICE20 show up later in HotShotDetailsSync as ProductID 2, Quantity 10,
        // UnitPrice 3.99.
        addLine(detail, "ICE20", "10");

        DeliveryAddressTab address = (DeliveryAddressTab) tab(order, 1, "address");
        ((EditText) address.findViewById(R.id.txtDeliveryAddressAddress1)).setText("77 Dock Street");
        ((EditText) address.findViewById(R.id.txtDeliveryAddressCity)).setText("Springfield");
        ((EditText) address.findViewById(R.id.txtDeliveryAddressPurchaseOrderNumber)).setText("PO-881");
        EditText name = address.findViewById(R.id.txtDeliveryAddressAddressName);
        // Focus goes to the name field first, so that moving it to the city field afterwards
        // counts as leaving the name.
        name.requestFocus();
        name.setText("Loading Dock");
        address.findViewById(R.id.txtDeliveryAddressCity).requestFocus(); // leaving the name stores the new address
        idle();
        // The device-made address row is matched on exact values, AddressID -2 and RouteUpdate 1
        // included. Address1 and PONumber come from fields filled before the name was left.
        assertEquals(java.util.Arrays.asList("-2", "Loading Dock", "77 Dock Street", "PO-881", "1"), java.util.Arrays.asList(
                row("select AddressID, AddressName, Address1, PONumber, RouteUpdate from CustomerAddresses where CustomerID=101")));
        // The form still shows the address after it was stored, so storing did not clear the
        // fields.
        assertEquals("77 Dock Street", text(address, R.id.txtDeliveryAddressAddress1));

        DeliveryScheduleTab schedule = (DeliveryScheduleTab) tab(order, 2, "schedule");
        // Hot-shot with 45 minutes reaches HotShotsSync as IsHotShot 1 and HotShotMinutes 45.
        schedule.findViewById(R.id.radioHotShot).performClick();
        ((EditText) schedule.findViewById(R.id.txtDeliveryScheduleHotShotMinutes)).setText("45");

        SummaryTab summary = (SummaryTab) tab(order, 3, "summary");
        // This first save is made before any destination is chosen, so that the refusal path is
        // covered.
        summary.findViewById(R.id.btnSaveDeliveryOrder).performClick();
        idle();
        assertEquals("You must select a destination for this delivery order.", lastDialogMessage());
        // A refused save leaves Saved false, so nothing was written for the order yet.
        assertTrue(!Common.CurrentInvoice.Saved);
        // "Unassigned Orders" is accepted as a destination by the second save.
        pick(summary.findViewById(R.id.ddlSendDeliveryOrderToDeviceID), "Unassigned Orders");
        select(summary.findViewById(R.id.ddlPaymentType), "CASH");
        EditText prepaid = summary.findViewById(R.id.txtPaidOnSite);
        // As with the address name, focus enters and then leaves the paid-on-site field, and idle
        // runs the resulting work before the save.
        prepaid.requestFocus();
        prepaid.setText("20.00"); // paid ahead
        summary.findViewById(R.id.txtCheckNoApprovalCode).requestFocus();
        idle();
        summary.findViewById(R.id.btnSaveDeliveryOrder).performClick();
        idle();
        // With a prepayment, the save stops for confirmation; the message names the 20.00 in
        // dollars.
        assertTrue(lastDialogMessage().startsWith("There is a Pre-Payment on this delivery order in the amount of $20.00."));
        // Only the positive answer completes the save; Saved is checked straight after it.
        answer(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(Common.CurrentInvoice.Saved);
        // After saving, the cancel button's text changes to Return.
        assertEquals("Return", text(summary, R.id.btnCancelDeliveryOrder));
        // The synced order copies the new address's name and street, carries HotShotID -1 and is
        // flagged with RouteUpdate 1.
        assertEquals(java.util.Arrays.asList("-1", "101", "Loading Dock", "77 Dock Street", "1", "45", "1"), java.util.Arrays.asList(
                row("select HotShotID, CustomerID, AddressName, Address1, IsHotShot, HotShotMinutes, RouteUpdate from HotShotsSync")));
        // The line is tied to the same device HotShotID -1 as its order.
        assertEquals(java.util.Arrays.asList("-1", "2", "10", "3.99"), java.util.Arrays.asList(
                row("select HotShotID, ProductID, Quantity, UnitPrice from HotShotDetailsSync")));

        // The CASH choice is stored as PaymentTypeID 1, and the 20.00 entered becomes PaymentTotal
        // 20.
        assertEquals(java.util.Arrays.asList("101", "20", "1", "1"), java.util.Arrays.asList(
                row("select CustomerID, PaymentTotal, PaymentTypeID, RouteUpdate from PrePay")));
        summary.findViewById(R.id.btnCancelDeliveryOrder).performClick();
        idle();
        // Return finishes the order screen with result code 1, which Main receives.
        assertEquals(1, shadowOf(order).getResultCode());
        syncNow(main);
        // The sync runs in the background, so the test polls the server rather than checking at
        // once.
        waitUntil(() -> !serverRows("select * from HotShots where CustomerID=101").isEmpty());
        Map<String, Object> delivery = serverRows("select * from HotShots where CustomerID=101").get(0);
        assertEquals("77 Dock Street", delivery.get("Address1"));
        assertEquals("Springfield", delivery.get("City"));
        assertEquals(1, ((Number) delivery.get("IsHotShot")).intValue());
        // The detail is looked up by the HotShotID the server row carries, not by the device's -1.
        assertEquals(10.0, ((Number) serverRows("select Quantity from HotShotDetails where HotShotID=?", delivery.get("HotShotID")).get(0).get("Quantity")).doubleValue(), 0);
        Map<String, Object> prepay = serverRows("select * from PrePay").get(0);
        assertEquals(20.0, ((Number) prepay.get("PaymentTotal")).doubleValue(), 0);
        // The uploaded prepayment points at the uploaded delivery through the same HotShotID.
        assertEquals(delivery.get("HotShotID"), prepay.get("HotShotID"));
        // The address created on the device reached the server as well.
        assertEquals("Loading Dock", serverRows("select AddressName from CustomerAddresses where CustomerID=101").get(0).get("AddressName"));
    }

    @Test
    public void aDayFirstDateFormatIsKeptWhenTheScheduleIsShownAndEntered() throws Exception {
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?)", "CreateDeliveryOrders", "1");
        // Updated rather than inserted, so this relies on an RM_DateFormat row already being
        // present.
        server.execute("update PocketRouteSettings set SettingValue='dd/MM/yyyy' where SettingName='RM_DateFormat'");
        ActivityController<Main> main = loggedInAt(101);
        Cust2Tab cust2 = (Cust2Tab) tab(main.get(), 2, "cust2");
        cust2.findViewById(R.id.btnNewDeliveryOrder).performClick();
        invoiceScreen = Robolectric.buildActivity(InvoiceView.class, shadowOf(cust2).getNextStartedActivityForResult().intent).setup();
        idle();
        DeliveryScheduleTab schedule = (DeliveryScheduleTab) tab(invoiceScreen.get(), 2, "schedule");
        // The default scheduled date is today's date in the day-first pattern, e.g. 5 January
        // shows as 05/01/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(schedule, R.id.txtDeliveryScheduledDate));

        ((EditText) schedule.findViewById(R.id.txtDeliveryScheduledDate)).setText("05/01/2027");
        ((EditText) schedule.findViewById(R.id.txtDeliveryScheduledBeginTime)).setText("9:00 AM");
        ((EditText) schedule.findViewById(R.id.txtDeliveryScheduledEndTime)).setText("11:30 AM");
        // Returns the summary tab, which is not used here; only the switch away from the schedule
        // tab matters.
        tab(invoiceScreen.get(), 3, "summary"); // leaving the tab stores the schedule in the order
        // A fixed 24-hour pattern, so the checks do not depend on the app's display format.
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // "05/01/2027" read day-first is 5 January, hence 2027-01-05; "9:00 AM" becomes 09:00.
        assertEquals("2027-01-05 09:00", stored.format(Common.CurrentInvoice.ScheduledDateTimeBegin));
        // "11:30 AM" on the same date gives 2027-01-05 11:30 as the end.
        assertEquals("2027-01-05 11:30", stored.format(Common.CurrentInvoice.ScheduledDateTimeEnd));
    }
}
