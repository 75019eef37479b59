/*
 * Drives the invoice screens end to end under Robolectric: a logged-in main screen opens an
 * invoice, and lines, payment, notes and signature are entered through the Detail, Summary, Notes
 * and Sig tabs. Each scenario then reads the device database through row and the back-office
 * server through serverRows to check what was saved, finalized and uploaded. Common holds the
 * current customer, invoice and detail list that the tabs share, so assertions read it directly
 * between steps. Steps run in a fixed order: save before No Print or print, and close the invoice
 * before the sync checks. After each click, idle runs the queued main-looper work.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;
import com.zenlatec.customertabs.Cust1Tab;
import com.zenlatec.invoicetabs.DetailTab;
import com.zenlatec.invoicetabs.SigTab;
import com.zenlatec.invoicetabs.SummaryTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest extends InvoiceScreens {

    @Test
    public void driverWritesSignsAndFinalizesAnInvoiceThatTheNextSyncUploads() throws Exception {
        ActivityController<Main> main = loggedInAt(101);
        InvoiceView invoice = newInvoice(main.get());
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;
        assertTrue(invoiceNo, invoiceNo.matches("07-\\d00001")); // device, year digit, first number

        DetailTab detail = (DetailTab) tab(invoice, "detail");
        InvoiceDetailView line = addLine(detail, "ICE20", "4");
        // Four units at $3.99 each give the $15.96 line total.
        assertEquals("$3.99", text(line, R.id.txtInvoiceDetailEach));
        assertEquals("$15.96", text(line, R.id.txtInvoiceDetailLineTotal));
        assertEquals(1, Common.CurrentInvoiceDetails.size());

        SummaryTab summary = (SummaryTab) tab(invoice, "summary");
        // The total adds the line's TaxAmt of 0.9975, checked below, to 15.96: 16.9575 shows as
        // $16.96. The paid-on-site amount starts at that same full total.
        assertEquals("$16.96", text(summary, R.id.txtInvoiceTotal));
        assertEquals("$16.96", text(summary, R.id.txtPaidOnSite));
        // Picking CHECK opens a prompt for the check number; the number is later stored in
        // CheckNoApprovalCode and the payment type as 2.
        select(summary.findViewById(R.id.ddlPaymentType), "CHECK");
        android.app.AlertDialog checkNo = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Please Enter The Check Number", String.valueOf(shadowOf(checkNo).getTitle()));
        ((EditText) shadowOf(checkNo).getView()).setText("5521");
        checkNo.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs on the main looper, so it must be drained before the
        // Sig tab is used.
        idle();

        SigTab sig = (SigTab) tab(invoice, "sig");
        ((EditText) sig.findViewById(R.id.txtPrintName)).setText("MARY JONES");
        // Saving writes the invoice, its line and the typed name with a signature image, but
        // leaves Printed at 0; RouteUpdate 1 queues both rows for upload.
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        assertTrue(Common.CurrentInvoice.Saved);
        assertEquals(java.util.Arrays.asList("0", "16.96", "2", "5521", "1"), java.util.Arrays.asList(
                row("select Printed, PaidOnSite, PaymentTypeID, CheckNoApprovalCode, RouteUpdate from Invoices where InvoiceNo=?", invoiceNo)));
        assertEquals(java.util.Arrays.asList("2", "4", "3.99", "0.9975", "1", "1"), java.util.Arrays.asList(
                row("select ProductID, Quantity, Each, TaxAmt, SaleTypeID, RouteUpdate from InvoiceDetails where InvoiceNo=?", invoiceNo)));
        assertEquals("MARY JONES", row("select EZSign from InvoiceSigs where InvoiceNo=? and SignatureImage is not null", invoiceNo)[0]);

        // No Print finalizes the invoice: Printed becomes 1, a type 3 inventory transaction
        // records the 4 units of product 2, and the truck's stock of that product is left at 56.
        sig.findViewById(R.id.btnNoPrint).performClick();
        idle();
        assertEquals("1", row("select Printed from Invoices where InvoiceNo=?", invoiceNo)[0]);
        assertEquals(java.util.Arrays.asList("3", "2", "4", "1"), java.util.Arrays.asList(
                row("select TransTypeID, ProductID, Quantity, RouteUpdate from InventoryTransactions where Reason=?", "Normal (Invoice " + invoiceNo + ")")));
        assertEquals("56", row("select QtyRemaining from TruckInventory where ProductID=2")[0]);

        // Closing a finalized invoice hands result code 1 back to the main screen, which then
        // moves on from customer 101 to 103.
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        assertEquals(1, shadowOf(invoice).getResultCode());
        returnFromInvoice(main, invoice);
        assertEquals(103, Common.CurrentCustomer.CustomerID);

        // The sync runs in the background, so the wait ends only once the server holds the
        // invoice's transaction and the device has reset the invoice's RouteUpdate to 0; the
        // server reads below depend on both.
        waitUntil(() -> !serverRows("select * from InventoryTransactions where Reason like ?", "%" + invoiceNo + "%").isEmpty()
                && "0".equals(row("select RouteUpdate from Invoices where InvoiceNo=?", invoiceNo)[0]));
        java.util.Map<String, Object> uploaded = serverRows("select * from Invoices where InvoiceNo=?", invoiceNo).get(0);
        assertEquals(16.96, ((Number) uploaded.get("InvoiceTotal")).doubleValue(), 0.001);
        assertEquals("5521", uploaded.get("CheckNoApprovalCode"));
        assertEquals(1, ((Number) uploaded.get("Printed")).intValue());
        assertEquals(4.0, ((Number) serverRows("select Quantity from InvoiceDetails where InvoiceNo=?", invoiceNo).get(0).get("Quantity")).doubleValue(), 0);
        assertEquals("MARY JONES", serverRows("select EZSign from InvoiceSigs where InvoiceNo=?", invoiceNo).get(0).get("EZSign"));
    }

    @Test
    public void linesTakeTheCustomersPricesSaleTypesLotsAndScannedCodes() throws Exception {
        // Lot L2612 gets ID 5 under product 3, so the replacement line below can pick it and its
        // transaction carries LotID 5.
        server.execute("insert into Lots (LotID, LotNo, ProductID) values (?, ?, ?)", 5, "L2612", 3);
        ActivityController<Main> main = loggedInAt(102);
        assertEquals("Lakeview Gas & Go", Common.CurrentCustomer.CompanyName);
        InvoiceView invoice = newInvoice(main.get());
        DetailTab detail = (DetailTab) tab(invoice, "detail");

        // a code read by the barcode scanner app
        android.content.ComponentName scanner = new android.content.ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // Registering an activity with the SCAN filter lets the package manager resolve the intent
        // that the scan button starts.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        android.content.IntentFilter scanFilter = new android.content.IntentFilter("com.google.zxing.client.android.SCAN");
        scanFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, scanFilter);
        ActivityController<InvoiceDetailView> line = lineScreen(detail, R.id.btnDetailNew);
        line.get().findViewById(R.id.btnScan).performClick();
        Intent scan = shadowOf(line.get()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scanned code comes back as the activity result; on this customer's prices it
        // resolves to product 1 at $2.25.
        shadowOf(line.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "012345000010"));
        idle();
        assertEquals("$2.25", text(line.get(), R.id.txtInvoiceDetailEach));
        line.get().findViewById(R.id.btnCancelInvoiceDetail).performClick(); // "Done" in scan mode saves
        closeLine(detail, line);
        assertEquals(1, Common.CurrentInvoiceDetails.get(0).ProductID);
        assertEquals(1, Common.CurrentInvoiceDetails.get(0).Quantity, 0);

        // a return and a replacement from a lot
        line = lineScreen(detail, R.id.btnDetailNew);
        pickProduct(line.get(), "ICE20");
        ((EditText) line.get().findViewById(R.id.txtInvoiceDetailQuantity)).setText("2");
        // A Return turns the line negative: 2 × $3.99 gives -$7.98.
        select(line.get().findViewById(R.id.ddlInvoiceDetailSaleType), "Return");
        assertEquals("-$7.98", text(line.get(), R.id.txtInvoiceDetailLineTotal));
        line.get().findViewById(R.id.btnSaveInvoiceDetail).performClick();
        closeLine(detail, line);
        line = lineScreen(detail, R.id.btnDetailNew);
        pickProduct(line.get(), "BLOCK25");
        // This product has lots, so the lot picker is shown.
        assertEquals(android.view.View.VISIBLE, line.get().findViewById(R.id.ddlInvoiceDetailLotNo).getVisibility());
        ItemDisplayComboBox<?> lots = line.get().findViewById(R.id.ddlInvoiceDetailLotNo);
        // The combo box's click listener needs a parent list; a throwaway ListView on the same
        // adapter fills that role, and the listener is called at the index whose Display is L2612.
        ListView lotList = new ListView(line.get());
        lotList.setAdapter(lots.thisAdapter);
        for (int i = 0; i < lots.thisAdapter.getCount(); i++)
            if ("L2612".equals(((ItemDisplay) lots.thisAdapter.getItem(i)).Display))
                lots._text.getOnItemClickListener().onItemClick(lotList, null, i, i);
        select(line.get().findViewById(R.id.ddlInvoiceDetailSaleType), "Replace");
        // A replacement is priced at zero.
        assertEquals("$0.00", text(line.get(), R.id.txtInvoiceDetailEach));
        line.get().findViewById(R.id.btnSaveInvoiceDetail).performClick();
        assertEquals("The Quantity left on the truck is 0.0 and you are trying to sell 1.0", lastDialogMessage()); // none of lot L2612
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        closeLine(detail, line);

        // the scanned line edited to 3
        ListView lines = detail.findViewById(R.id.lstDetails);
        // Selecting row 0, the scanned line, tells the Edit button which line to open.
        lines.performItemClick(null, 0, 0);
        line = lineScreen(detail, R.id.btnDetailEdit);
        ((EditText) line.get().findViewById(R.id.txtInvoiceDetailQuantity)).setText("3");
        line.get().findViewById(R.id.btnSaveInvoiceDetail).performClick();
        closeLine(detail, line);
        assertEquals(3, Common.CurrentInvoiceDetails.size());
        // The edited line is 3 × $2.25 = $6.75.
        assertEquals(6.75, Common.CurrentInvoiceDetails.get(0).LineTotal, 0.001);

        SigTab sig = (SigTab) tab(invoice, "sig");
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        assertTrue(Common.CurrentInvoice.Saved);
        sig.findViewById(R.id.btnNoPrint).performClick();
        idle();
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;
        // The pattern matches reasons ending in the invoice number and a closing parenthesis;
        // ordering by TransactionID gives the lines in entry order.
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery(
                "select TransTypeID, ProductID, Quantity, LotID from InventoryTransactions where Reason like ? order by TransactionID", new String[]{"%" + invoiceNo + ")"})) {
            StringBuilder b = new StringBuilder();
            while (c.moveToNext()) b.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append(';');
            // Each entry is type, product, quantity, lot: sale type 3 for 3 of product 1, type 6
            // for the return of 2 of product 2 (stored as a positive quantity), and type 7 for 1
            // of product 3 from lot 5.
            assertEquals("3 1 3 0;6 2 2 0;7 3 1 5;", b.toString());
        }
    }


    @Test
    public void sigTabHoldsTheSaveToTheCompanysRulesAndStartsThePrinter() throws Exception {
        // The word REQUIRED as the customer's PO number makes the Sig tab demand a real PO before
        // saving.
        server.execute("update Customer set PurchaseOrderNumber=? where CustomerID=?", "REQUIRED", 101);
        // Two rules apply: the signer's typed name is required, and a valid signature needs at
        // least 5 points.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?), (?, ?)",
                "RM_RequireTypedSignature", "1", "RM_MinimumPointsForValidSignature", "5");
        // A stored printer address, the Bluetooth connect permission and an enabled adapter let
        // the print button reach the printer screen.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("printer", "00:11:22:33:44:55").commit();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setState(android.bluetooth.BluetoothAdapter.STATE_ON);
        ActivityController<Main> main = loggedInAt(101);

        // an invoice cancelled before it is saved leaves nothing behind
        InvoiceView invoice = newInvoice(main.get());
        String cancelledNo = Common.CurrentInvoice.InvoiceNo;
        SigTab sig = (SigTab) tab(invoice, "sig");
        // Closing before any save returns RESULT_CANCELED, keeps customer 101 current and leaves
        // no invoice row.
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(invoice).getResultCode());
        returnFromInvoice(main, invoice);
        assertEquals(101, Common.CurrentCustomer.CustomerID);
        assertEquals(null, row("select * from Invoices where InvoiceNo=?", cancelledNo));

        invoice = newInvoice(main.get());
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;
        addLine((DetailTab) tab(invoice, "detail"), "ICE10", "2");
        sig = (SigTab) tab(invoice, "sig");
        // The PO warning is raised as soon as the Sig tab is shown, and save stays disabled.
        assertEquals("Please return to the Notes Tab and enter the required PO Number in place of the word REQUIRED.", lastDialogMessage());
        assertTrue(!sig.findViewById(R.id.btnSaveInvoice).isEnabled());

        com.zenlatec.invoicetabs.InvoiceNotesTab notes = (com.zenlatec.invoicetabs.InvoiceNotesTab) tab(invoice, "notes");
        ((EditText) notes.findViewById(R.id.txtPurchaseOrderNumber)).setText("PO-77");
        ((EditText) notes.findViewById(R.id.txtInvoiceComments)).setText("Thank you");
        // Showing the Sig tab again after the Notes fields are filled rechecks the PO and enables
        // save.
        sig = (SigTab) tab(invoice, "sig");
        assertTrue(sig.findViewById(R.id.btnSaveInvoice).isEnabled());
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        assertEquals("The Typed Signature Is Required.\n\nPlease type in the signers name.", lastDialogMessage());
        // The neutral button only dismisses the warning; the invoice stays unsaved.
        answer(android.app.AlertDialog.BUTTON_NEUTRAL);
        assertFalse(Common.CurrentInvoice.Saved);

        ((EditText) sig.findViewById(R.id.txtPrintName)).setText("MARY JONES");
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        assertEquals("The Signature Does Not Meet The Minimum Requirements.\n\nPlease collect a valid signature.", lastDialogMessage());
        answer(android.app.AlertDialog.BUTTON_NEUTRAL);
        assertFalse(Common.CurrentInvoice.Saved);

        // answering a warning clears the pad and the typed name: the customer signs on the pad, the name typed again
        ((EditText) sig.findViewById(R.id.txtPrintName)).setText("MARY JONES");
        // The stroke is ten touch events: one down, eight moves 15 pixels apart that zigzag by 20
        // pixels, and one up. That is enough to pass the 5-point minimum.
        android.view.View pad = sig.findViewById(R.id.ezSigControl);
        long now = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 20, 40, 0));
        for (int i = 1; i <= 8; i++)
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10, android.view.MotionEvent.ACTION_MOVE, 20 + i * 15, 40 + (i % 2) * 20, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 140, 40, 0));
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        assertTrue(Common.CurrentInvoice.Saved);
        // The PO and comments typed on the Notes tab are saved as CustRefNo and Comments.
        assertEquals(java.util.Arrays.asList("PO-77", "Thank you"), java.util.Arrays.asList(row("select CustRefNo, Comments from Invoices where InvoiceNo=?", invoiceNo)));

        sig.findViewById(R.id.btnPrintInvoice).performClick();
        idle();
        // The printer screen is started for a result with request code 6, to print one copy of the
        // invoice.
        org.robolectric.shadows.ShadowActivity.IntentForResult print = shadowOf(sig).getNextStartedActivityForResult();
        assertEquals(Common.PrinterActivityName, print.intent.getComponent().getClassName()); // the one chosen for the company's printer
        assertEquals(6, print.requestCode);
        assertEquals("invoice", Common.PrintItem);
        assertEquals(1, Common.NumberOfCopiesThisPrint);
    }

    @Test
    public void testPrintOnANewInvoiceKeepsItsUnsavedLines() throws Exception {
        ActivityController<Main> main = loggedInAt(101);
        InvoiceView invoice = newInvoice(main.get());
        addLine((DetailTab) tab(invoice, "detail"), "ICE20", "4");
        SigTab sig = (SigTab) tab(invoice, "sig");
        // Test Print starts the printer screen with PrintItem "test". Feeding back result 1 must
        // neither save the invoice nor drop its unsaved line of 4.
        sig.findViewById(R.id.btnPrintTest).performClick();
        Intent print = shadowOf(sig).getNextStartedActivity();
        assertEquals("test", Common.PrintItem);
        shadowOf(sig).receiveResult(print, 1, new Intent());
        idle();
        assertFalse(Common.CurrentInvoice.Saved);
        assertEquals(1, Common.CurrentInvoiceDetails.size());
        assertEquals(4, Common.CurrentInvoiceDetails.get(0).Quantity, 0);
    }

    @Test
    public void paymentOnlyInvoiceCollectsTheCustomersBalance() throws Exception {
        ActivityController<Main> main = loggedInAt(102);
        // Tab 1 of the main screen holds the payment-only button; the intent it starts is built
        // into the invoice screen here.
        cust1 = (Cust1Tab) tab(main.get(), 1, "cust1");
        cust1.findViewById(R.id.btnNewPaymentOnlyInvoice).performClick();
        invoiceIntent = shadowOf(cust1).getNextStartedActivity();
        invoiceScreen = Robolectric.buildActivity(InvoiceView.class, invoiceIntent).setup();
        idle();
        InvoiceView invoice = invoiceScreen.get();
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;
        assertEquals("summary", invoice.getTabHost().getCurrentTabTag()); // payment-only invoices open on the Summary tab

        SummaryTab summary = (SummaryTab) tab(invoice, "summary");
        assertEquals("$0.00", text(summary, R.id.txtPaidOnSite)); // a billed (NET 30) customer is charged by default
        select(summary.findViewById(R.id.ddlPaymentType), "CASH");
        EditText paid = summary.findViewById(R.id.txtPaidOnSite);
        // Focus is moved away from the paid field after typing, as a user would, before anything
        // is saved.
        paid.requestFocus();
        paid.setText("45.50");
        summary.findViewById(R.id.txtCheckNoApprovalCode).requestFocus();
        idle();

        SigTab sig = (SigTab) tab(invoice, "sig");
        ((EditText) sig.findViewById(R.id.txtPrintName)).setText("TOM LAKE");
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        assertTrue(Common.CurrentInvoice.Saved);
        sig.findViewById(R.id.btnNoPrint).performClick();
        idle();
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        returnFromInvoice(main, invoice);
        // A payment-only invoice has no lines and a total of 0, with 45.50 paid by CASH, type 1.
        assertEquals(java.util.Arrays.asList("0", "45.5", "1", "0"), java.util.Arrays.asList(
                row("select InvoiceTotal, PaidOnSite, PaymentTypeID, (select count(*) from InvoiceDetails where InvoiceNo=?) from Invoices where InvoiceNo=?", invoiceNo, invoiceNo)));
        // The upload is asynchronous; the server row is awaited before its amount is read.
        waitUntil(() -> !serverRows("select * from Invoices where InvoiceNo=?", invoiceNo).isEmpty());
        assertEquals(45.5, ((Number) serverRows("select PaidOnSite from Invoices where InvoiceNo=?", invoiceNo).get(0).get("PaidOnSite")).doubleValue(), 0);
    }

    @Test
    public void invoiceIsRefusedWhereTheGpsPutsTheTruckOutOfTheCustomersRange() throws Exception {
        // Setting 1 turns on the GPS action at invoice start, with 500 as the allowed distance.
        server.execute("update PocketRouteSettings set SettingValue=? where SettingName=?", "1", "InvoiceGPSAction");
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?)", "InvoiceGPSDistanceAllowed", "500");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        ActivityController<Main> main = loggedInAt(101);
        // The service the main screen started is built and started here so that its location work
        // runs during the scenario.
        org.robolectric.Robolectric.buildService(com.zenlatec.services.RouteMobileService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        idle();

        // about 2 km from Corner Market
        android.location.Location far = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        far.setLatitude(39.8170);
        far.setLongitude(-89.6440);
        // The invoice opened next sees this fix as the GPS provider's last known location.
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, far);
        InvoiceView invoice = newInvoice(main.get());
        // Out of range, the invoice screen finishes at once with RESULT_CANCELED and a toast.
        assertTrue(invoice.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(invoice).getResultCode());
        assertEquals("Customer Is Out Of Range", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        returnFromInvoice(main, invoice);

        // at the back door
        android.location.Location near = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        // This point is 0.0178 degrees of latitude south of the far one, and the invoice opens for
        // customer 101.
        near.setLatitude(39.7992);
        near.setLongitude(-89.6441);
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, near);
        invoice = newInvoice(main.get());
        assertTrue(!invoice.isFinishing());
        assertEquals(101, Common.CurrentInvoice.CustomerID);
    }

    /** The invoice history tab's button, with the newest invoice selected; the invoice screen it opens. */
    InvoiceView fromHistory(ActivityController<Main> main, int button) {
        // Tab 3 is the invoice history. LoadControls reloads it so that the invoice just saved is
        // in the list before row 0 is clicked.
        com.zenlatec.customertabs.InvoiceHistoryTab history = (com.zenlatec.customertabs.InvoiceHistoryTab) tab(main.get(), 3, "invoicehistory");
        history.LoadControls();
        ((ListView) history.findViewById(R.id.lstInvoices)).performItemClick(null, 0, 0);
        history.findViewById(button).performClick();
        invoiceIntent = shadowOf(history).getNextStartedActivity();
        invoiceScreen = Robolectric.buildActivity(InvoiceView.class, invoiceIntent).setup();
        invoiceStarted = true;
        idle();
        return invoiceScreen.get();
    }

    @Test
    public void savedInvoiceIsEditedFromTheHistoryThenCopiedToANewOne() throws Exception {
        ActivityController<Main> main = loggedInAt(101);
        InvoiceView invoice = newInvoice(main.get());
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;
        addLine((DetailTab) tab(invoice, "detail"), "ICE10", "2");
        SigTab sig = (SigTab) tab(invoice, "sig");
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        sig.findViewById(R.id.btnCancelInvoice).performClick(); // Return, saved but not finalized
        idle();
        returnFromInvoice(main, invoice);
        // Moving the main screen back to customer 101 makes that customer's history, with the
        // saved invoice, the one shown.
        main.get().SetNextCustomer(101);
        idle();

        // Edit reopens the same invoice number with its one saved line.
        invoice = fromHistory(main, R.id.btnEditInvoice);
        assertEquals(invoiceNo, Common.CurrentInvoice.InvoiceNo);
        DetailTab detail = (DetailTab) tab(invoice, "detail");
        assertEquals(1, Common.CurrentInvoiceDetails.size());
        addLine(detail, "ICE20", "1");
        sig = (SigTab) tab(invoice, "sig");
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        sig.findViewById(R.id.btnNoPrint).performClick();
        idle();
        assertEquals(java.util.Arrays.asList("2", "1"), java.util.Arrays.asList(
                row("select count(*), (select Printed from Invoices where InvoiceNo=?) from InvoiceDetails where InvoiceNo=?", invoiceNo, invoiceNo)));
        // The second line's detail ID is the invoice number with the suffix -02.
        assertEquals(invoiceNo + "-02", row("select InvoiceDetailID from InvoiceDetails where InvoiceNo=? and ProductID=2", invoiceNo)[0]);
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        returnFromInvoice(main, invoice);
        main.get().SetNextCustomer(101);
        idle();

        // Copy gives the invoice a new number, and both lines are re-keyed to it and left
        // editable.
        invoice = fromHistory(main, R.id.btnCopyInvoice);
        String copyNo = Common.CurrentInvoice.InvoiceNo;
        assertTrue(!invoiceNo.equals(copyNo));
        assertEquals(2, Common.CurrentInvoiceDetails.size());
        assertEquals(copyNo, Common.CurrentInvoiceDetails.get(0).InvoiceNo);
        assertTrue(Common.IsCurrentInvoiceEditable);
    }

    @Test
    public void officeVoidsAFinalizedInvoiceAndPushesAReminderThroughTheNextSync() throws Exception {
        ActivityController<Main> main = loggedInAt(101);
        // The helper returns the Sig tab of a saved, finalized invoice selling 4 ICE20.
        SigTab sig = finalizedInvoice(main, "ICE20", "4");
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        returnFromInvoice(main, invoiceScreen.get());
        String sale = "Normal (Invoice " + invoiceNo + ")";
        // Waiting until no sync is running and the sale has reached the server keeps the office
        // changes below from racing the upload.
        waitUntil(() -> !Common.SyncInProcess && !serverRows("select * from InventoryTransactions where Reason=?", sale).isEmpty());

        // the office voids the invoice with a transaction reversing its sale, and adds a reminder for the customer
        server.execute("insert into InventoryTransactions (TransactionID, ProductID, LotID, TransTypeID, FromLocationID, ToLocationID, RepID, "
                + "TransDateTime, Quantity, Reason, InvoiceNo, InvoiceDetailID, RouteUpdate) select 9001, ProductID, LotID, TransTypeID, "
                + "FromLocationID, ToLocationID, RepID, TransDateTime, -Quantity, 'Voided', ?, '1', 0 from InventoryTransactions where Reason=?", invoiceNo, sale);
        server.execute("insert into Reminders (CustomerID, WhenCreated, Reminder, WhenAcknowledged, WhenCancelled, RepID, DueDate, RouteUpdate) "
                + "values (101, '12/16/2026 09:05:00 AM', 'Collect the empty racks', '', '', 1, '12/17/2026', 0)");
        // Device 7's update queue gets the void, keyed by transaction 9001, and the reminder,
        // keyed by customer and creation time joined with a bar.
        server.execute("insert into ServerDeviceUpdates (DeviceID, UpdateType, KeyValue) values (7, 'InvoiceDeletes', '9001'), "
                + "(7, 'R', '101|12/16/2026 09:05:00 AM')");

        // After a sync the device marks the invoice Shipped -1 and holds the one reminder.
        syncUntil(main, () -> SyncTest.deviceInt("select Shipped from Invoices where InvoiceNo=?", invoiceNo) == -1
                && SyncTest.deviceInt("select count(*) from Reminders where CustomerID=101") == 1);
        // The device stores the void under the negated ID -9001 with quantity -4.
        assertEquals(invoiceNo, row("select InvoiceNo from InventoryTransactions where TransactionID=-9001 and Quantity=-4")[0]);
        assertEquals("12/17/2026", row("select DueDate from Reminders where CustomerID=101 and Reminder='Collect the empty racks'")[0]);
        // A further sync reports both updates back, stamping WhenReturned on the two queue rows.
        syncUntil(main, () -> serverRows("select * from ServerDeviceUpdates where WhenReturned is not null").size() == 2);
    }
}
