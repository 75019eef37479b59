/*
 * Tests how an invoice is exchanged with an outside DEX app through the VersatileDEX screen.
 * dexCustomer writes the customer's DUNS and store number and the company's DEX settings on the
 * server before login. Each test finalizes an invoice, captures the VersatileDEX screen the Sig
 * tab started, and plays the DEX app's part by broadcasting the finished action with status
 * extras. Results are handed back to the Sig tab by hand with receiveResult, then checked in
 * dialogs and in the DEXResults, InvoiceDetails and Invoices tables. The cases are a successful
 * DEX with a quantity adjustment, a forced DEX that is first cancelled and then fails, and an
 * invoice mixing sale types that is never DEXed.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenlatec.classes.Common;
import com.zenlatec.invoicetabs.DetailTab;
import com.zenlatec.invoicetabs.SigTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DexTest extends InvoiceScreens {

    /**
     * The action the DEX app broadcasts when it finishes. The tests send it themselves through
     * context.sendBroadcast.
     */
    static final String DEX_FINISHED = "com.vms.android.VersatileDEX.ACTION_DEX_FINISHED";

    /** Customer 101 set up for DEX with the store's receiving system, and the company's DEX identity. */
    void dexCustomer() throws Exception {
        // StoreNumber "42" shows up in the route data padded to six digits as 000042.
        server.execute("update Customer set DEXAllowed=1, DUNSNumber=?, StoreNumber=? where CustomerID=?", "123456789", "42", 101);
        // Four settings in one statement; the eight bind values are read as name and value pairs
        // in order.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?), (?, ?), (?, ?), (?, ?)",
                "UseZenlaTecDox", "1", "ReddyDUNSNumber", "987654321", "ReddyLocationID", "7", "ReddyCommID", "9876543210");
    }

    /** The VersatileDEX screen the Sig tab started (request code 24). */
    ActivityController<VersatileDEX> dexScreen(SigTab sig) {
        // Takes the Sig tab's next activity started for a result, so each call uses up one DEX
        // start.
        ShadowActivity.IntentForResult started = shadowOf(sig).getNextStartedActivityForResult();
        assertEquals("com.zenlatec.VersatileDEX", started.intent.getComponent().getClassName());
        assertEquals(24, started.requestCode);
        // Kept because receiveResult must be given this same intent to deliver the DEX result to
        // the Sig tab.
        dexIntent = started.intent;
        ActivityController<VersatileDEX> dex = Robolectric.buildActivity(VersatileDEX.class, started.intent).setup();
        // Runs the work the new screen queued during setup. In the forced case this includes the
        // send to the DEX app.
        idle();
        return dex;
    }

    /**
     * Overwritten by every dexScreen call, so it always holds the latest DEX start.
     */
    Intent dexIntent;

    @Test
    public void finalizedInvoiceIsDexedAndTheStoresAdjustmentIsStoredShownAndUploaded() throws Exception {
        dexCustomer();
        ActivityController<Main> main = loggedInAt(101);
        SigTab sig = finalizedInvoice(main, "ICE10", "5"); // finalizing starts the DEX the customer requires
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;
        ActivityController<VersatileDEX> dex = dexScreen(sig);

        // Pressing Launch is what sends the route data to the DEX app in the unforced case.
        dex.get().findViewById(R.id.btnLaunchDEX).performClick();
        Intent send = shadowOf(dex.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.vms.android.VersatileDEX", send.getPackage());
        // Mode 0 is the value the send carries for this invoice.
        assertEquals(0, send.getIntExtra("mode", -1));
        String routeData = send.getStringExtra(Intent.EXTRA_TEXT);
        // Each route-data line ends in \n: the company DUNS, the customer DUNS, the padded store
        // number (42 to 000042) and the invoice number. The full text is the failure message.
        assertTrue(routeData, routeData.contains("DUNS 987654321\n") && routeData.contains("CUST_DUNS 123456789\n")
                && routeData.contains("CUST_LOCATION 000042\n") && routeData.contains("INVOICE " + invoiceNo + "\n"));

        // the DEX app reports that the store took 4 of the 5 bags
        context.sendBroadcast(new Intent(DEX_FINISHED).putExtra("status", 0).putExtra("lic_status", 0)
                .putExtra("lic_days_remaining", 200).putExtra("comm_status", 0)
                .putExtra("results", "ADJ_QTY 1 5 4\nINVC_STATUS 3").putExtra("activity", "ACK"));
        // Lets the screen's receiver handle the broadcast before the label is read.
        idle();
        assertTrue(dex.get().findViewById(R.id.lblDEXAdjustments).isShown());
        // The results line "ADJ_QTY 1 5 4" is shown against ICE10 as a change from 5.0 to 4.0.
        assertEquals("ICE10 Quantity Changed From 5.0 To 4.0\n", text(dex.get(), R.id.lblDEXAdjustments));
        dex.get().findViewById(R.id.btnCloseDEX).performClick();
        // Close finishes the DEX screen with result code 1, and that code is passed back to the
        // Sig tab on the next line.
        assertEquals(1, shadowOf(dex.get()).getResultCode());
        shadowOf(sig).receiveResult(dexIntent, 1, new Intent());
        idle();
        // With result 1, the Sig tab reports success and sets DEXSuccessful on the current
        // invoice.
        assertEquals("DEX Completed Successfully", lastDialogMessage());
        assertTrue(Common.CurrentInvoice.DEXSuccessful);

        // DEXInput keeps exactly the route data sent and DEXResults keeps the results extra
        // verbatim. InvoiceStatus 3 matches "INVC_STATUS 3".
        assertEquals(Arrays.asList("1", "0", "3", routeData, "ADJ_QTY 1 5 4\nINVC_STATUS 3", "1"), Arrays.asList(
                row("select DEXSuccessful, DEXFailed, InvoiceStatus, DEXInput, DEXResults, RouteUpdate from DEXResults where InvoiceNo=?", invoiceNo)));
        // The line takes the store's quantity and its total is recomputed: 9.96 is 4 × 2.49.
        assertEquals(Arrays.asList("4", "9.96"), Arrays.asList(row("select Quantity, LineTotal from InvoiceDetails where InvoiceNo=?", invoiceNo)));
        // A successful DEX marks the invoice as shipped.
        assertEquals("1", row("select Shipped from Invoices where InvoiceNo=?", invoiceNo)[0]);

        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        // Once the DEX has succeeded, Return leaves the invoice screen with result code 1.
        assertEquals(1, shadowOf(invoiceScreen.get()).getResultCode());
        returnFromInvoice(main, invoiceScreen.get());
        // The upload happens in a background sync after returning, so the server is polled.
        waitUntil(() -> !serverRows("select * from DEXResults where InvoiceNo=?", invoiceNo).isEmpty());
        Map<String, Object> uploaded = serverRows("select * from DEXResults where InvoiceNo=?", invoiceNo).get(0);
        assertEquals(1, ((Number) uploaded.get("DEXSuccessful")).intValue());
    }

    @Test
    public void forcedDexKeepsTheInvoiceOpenUntilTheDexIsDoneEvenIfItFails() throws Exception {
        dexCustomer();
        // With this setting, the DEX app is started as soon as the DEX screen is set up, without
        // Launch being pressed.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?)", "ReddyIceExport_ForceDEX", "1");
        ActivityController<Main> main = loggedInAt(101);
        SigTab sig = finalizedInvoice(main, "ICE10", "5");
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;

        // forced: the DEX app is started at once; the driver cancels
        ActivityController<VersatileDEX> dex = dexScreen(sig);
        // The send was already started during setup, so it is taken from the queue here.
        assertEquals(Intent.ACTION_SEND, shadowOf(dex.get()).getNextStartedActivity().getAction());
        dex.get().findViewById(R.id.btnCancelDEX).performClick();
        // Cancel finishes the DEX screen with result code -1.
        assertEquals(-1, shadowOf(dex.get()).getResultCode());
        shadowOf(sig).receiveResult(dexIntent, -1, new Intent());
        idle();
        assertEquals("DEX Cancelled", lastDialogMessage());
        // The cancelled attempt is still recorded, as attempted and cancelled but not successful.
        assertEquals(Arrays.asList("1", "1", "0"), Arrays.asList(row("select DEXAttempted, DEXCancelled, DEXSuccessful from DEXResults where InvoiceNo=?", invoiceNo)));

        // Return does not leave: the DEX is started again; this time the store's system refuses it
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        // Runs any work the Return press queued before isFinishing is read.
        idle();
        // A forced DEX that has not yet been done keeps the invoice open. The press starts the DEX
        // again, and the next line picks that up.
        assertTrue(!invoiceScreen.get().isFinishing());
        dex = dexScreen(sig);
        // Status 4 with comm_status 2 and a NAK is the store's refusal in this test.
        context.sendBroadcast(new Intent(DEX_FINISHED).putExtra("status", 4).putExtra("lic_status", 0)
                .putExtra("comm_status", 2).putExtra("results", "INVC_STATUS 1").putExtra("activity", "NAK"));
        idle();
        // After this broadcast the DEX screen ends itself with result code 0, without any button.
        assertEquals(0, shadowOf(dex.get()).getResultCode());
        shadowOf(sig).receiveResult(dexIntent, 0, new Intent());
        idle();
        assertEquals("DEX Failed", lastDialogMessage());
        // Status and CommStatus copy the broadcast's status 4 and comm_status 2.
        assertEquals(Arrays.asList("1", "0", "4", "2"), Arrays.asList(row("select DEXFailed, DEXSuccessful, Status, CommStatus from DEXResults where InvoiceNo=?", invoiceNo)));
        // A failed DEX leaves the invoice unshipped.
        assertEquals("0", row("select Shipped from Invoices where InvoiceNo=?", invoiceNo)[0]);

        // a DEX that was tried and failed no longer holds the invoice
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        // Once the forced DEX was tried and failed, Return leaves with result code 1.
        assertEquals(1, shadowOf(invoiceScreen.get()).getResultCode());
    }

    @Test
    public void invoiceMixingSalesWithReturnsIsNotDexed() throws Exception {
        dexCustomer();
        ActivityController<Main> main = loggedInAt(101);
        InvoiceView invoice = newInvoice(main.get());
        DetailTab detail = (DetailTab) tab(invoice, "detail");
        addLine(detail, "ICE10", "5");
        // The second line is ICE20 given the Return sale type, so the invoice mixes a sale with a
        // return.
        ActivityController<InvoiceDetailView> line = lineScreen(detail, R.id.btnDetailNew);
        pickProduct(line.get(), "ICE20");
        select(line.get().findViewById(R.id.ddlInvoiceDetailSaleType), "Return");
        line.get().findViewById(R.id.btnSaveInvoiceDetail).performClick();
        closeLine(detail, line);
        SigTab sig = (SigTab) tab(invoice, "sig");
        // Saving and then declining to print is the finalizing step that would start the DEX for
        // this customer.
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        sig.findViewById(R.id.btnNoPrint).performClick();
        idle();

        // The mixed sale types are refused with this message instead of starting a DEX.
        assertEquals("Cannot DEX Normal with Refund or Return Sale Types.", lastDialogMessage());
        // Drains every started activity and fails if any of them is the DEX screen.
        for (Intent next; (next = shadowOf(sig).getNextStartedActivity()) != null; )
            assertTrue(!"com.zenlatec.VersatileDEX".equals(next.getComponent().getClassName()));
        // No DEXResults row marks an attempt either.
        assertEquals(null, row("select * from DEXResults where DEXAttempted=1"));
    }
}
