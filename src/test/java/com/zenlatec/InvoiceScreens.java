package com.zenlatec;

import static org.junit.Assert.assertEquals;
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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The invoice screen and its tabs as the tests of invoices, pictures and DEX reach them from Main. */
public abstract class InvoiceScreens extends AppTest {

    Cust1Tab cust1;
    Intent invoiceIntent;
    ActivityController<InvoiceView> invoiceScreen;
    boolean invoiceStarted;
    Intent lineIntent;

    /** The activity of a tab host's tab (index, tag), made current. */
    static Activity tab(android.app.TabActivity host, int index, String tag) {
        host.getTabHost().setCurrentTab(index);
        idle();
        assertEquals(tag, host.getTabHost().getCurrentTabTag());
        return ((TabHostShadow) Shadow.extract(host.getTabHost())).tabActivity(tag);
    }

    /** An invoice screen's tab: 0 detail, 1 summary, 2 notes, 3 sig. */
    static Activity tab(InvoiceView invoice, String tag) {
        return tab(invoice, java.util.Arrays.asList("detail", "summary", "notes", "sig").indexOf(tag), tag);
    }

    /** The invoice screen Cust1Tab's New Invoice button opens. */
    InvoiceView newInvoice(Main main) {
        cust1 = (Cust1Tab) tab(main, 1, "cust1");
        cust1.findViewById(R.id.btnNewInvoice).performClick();
        invoiceIntent = shadowOf(cust1).getNextStartedActivity();
        assertEquals("com.zenlatec.InvoiceView", invoiceIntent.getComponent().getClassName());
        invoiceScreen = Robolectric.buildActivity(InvoiceView.class, invoiceIntent).create();
        // an activity finished in onCreate goes on to onDestroy only, as the platform runs it
        invoiceStarted = !invoiceScreen.get().isFinishing();
        if (invoiceStarted) invoiceScreen.start().postCreate(null).resume().visible();
        idle();
        return invoiceScreen.get();
    }

    /** Hands the invoice screen's result back to Cust1Tab, Main coming back to the front. */
    void returnFromInvoice(ActivityController<Main> main, InvoiceView invoice) {
        main.pause();
        assertTrue(invoice.isFinishing());
        if (invoiceStarted) invoiceScreen.pause().stop();
        invoiceScreen.destroy();
        shadowOf(cust1).receiveResult(invoiceIntent, shadowOf(invoice).getResultCode(), new Intent());
        main.resume();
        idle();
    }

    /** Picks a product in the line screen's product box the way a touch on its suggestion does. */
    static void pickProduct(InvoiceDetailView line, String display) {
        ItemDisplayComboBox<?> box = line.findViewById(R.id.ddlInvoiceDetailProduct);
        ListView list = new ListView(line);
        list.setAdapter(box.thisAdapter);
        for (int i = 0; i < box.thisAdapter.getCount(); i++) {
            if (((ItemDisplay) box.thisAdapter.getItem(i)).Display.startsWith(display + " /")) {
                box._text.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError("no product " + display);
    }

    /** Adds a line through DetailTab's New button and InvoiceDetailView. */
    InvoiceDetailView addLine(DetailTab detail, String product, String quantity) {
        ActivityController<InvoiceDetailView> line = lineScreen(detail, R.id.btnDetailNew);
        pickProduct(line.get(), product);
        ((EditText) line.get().findViewById(R.id.txtInvoiceDetailQuantity)).setText(quantity);
        line.get().findViewById(R.id.btnSaveInvoiceDetail).performClick();
        closeLine(detail, line);
        return line.get();
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static Object[] row(String sql, String... args) {
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery(sql, args)) {
            if (!c.moveToFirst()) return null;
            Object[] r = new Object[c.getColumnCount()];
            for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
            return r;
        }
    }

    /** Selects the spinner item whose text is given, as a touch on it does. */
    static void select(android.widget.Spinner spinner, String display) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (display.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + display);
    }

    /** Opens the line screen from DetailTab's New (or, with a line selected, Edit) button, the invoice screen going behind it. */
    ActivityController<InvoiceDetailView> lineScreen(DetailTab detail, int button) {
        detail.findViewById(button).performClick();
        lineIntent = shadowOf(detail).getNextStartedActivity();
        invoiceScreen.pause().stop();
        ActivityController<InvoiceDetailView> line = Robolectric.buildActivity(InvoiceDetailView.class, lineIntent).setup();
        idle();
        return line;
    }

    /** Hands the finished line screen's result to DetailTab, the invoice screen coming back. */
    void closeLine(DetailTab detail, ActivityController<InvoiceDetailView> line) {
        idle();
        assertTrue(line.get().isFinishing());
        line.pause().stop().destroy();
        shadowOf(detail).receiveResult(lineIntent, shadowOf(line.get()).getResultCode(), new Intent());
        invoiceScreen.restart().resume();
        idle();
    }

    /** A new invoice for the current customer with one line, signed, saved and finalized without printing; its Sig tab. */
    SigTab finalizedInvoice(ActivityController<Main> main, String product, String quantity) {
        InvoiceView invoice = newInvoice(main.get());
        addLine((DetailTab) tab(invoice, "detail"), product, quantity);
        SigTab sig = (SigTab) tab(invoice, "sig");
        ((EditText) sig.findViewById(R.id.txtPrintName)).setText("MARY JONES");
        sig.findViewById(R.id.btnSaveInvoice).performClick();
        idle();
        org.robolectric.shadows.ShadowDialog.reset();
        sig.findViewById(R.id.btnNoPrint).performClick();
        idle();
        assertEquals(1, Common.CurrentInvoice.Printed);
        return sig;
    }

    /** Clicks the given button of the dialog last shown. */
    static void answer(int button) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Main's Sync menu item: a partial sync now. */
    static void syncNow(ActivityController<Main> main) {
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        idle();
    }

    /** Main after login with this customer chosen in its customer box. */
    ActivityController<Main> loggedInAt(int customerID) throws Exception {
        ActivityController<Main> main = loggedInMain();
        waitUntil(() -> !Common.SyncInProcess); // a sync begun at the start ends first
        main.get().SetNextCustomer(customerID);
        idle();
        assertEquals(customerID, Common.CurrentCustomer.CustomerID);
        return main;
    }
}
