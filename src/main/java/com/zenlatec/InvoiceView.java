package com.zenlatec;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.invoicetabs.DeliveryAddressTab;
import com.zenlatec.invoicetabs.DeliveryScheduleTab;
import com.zenlatec.invoicetabs.DetailTab;
import com.zenlatec.invoicetabs.InvoiceNotesTab;
import com.zenlatec.invoicetabs.SigTab;
import com.zenlatec.invoicetabs.SummaryTab;

/**
 * Tab host for Common.CurrentInvoice. Delivery orders get Detail, Address, Schedule and Summary.
 * Other invoices get Detail, Summary, Notes and Sig, except maintenance orders, which get no tabs
 * at all.
 */
public class InvoiceView extends TabActivity {

    public InvoiceView() {
    }

    public TabHost invoiceTabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Common.SelectedCustomerIDForReminder = 0;

        try {

            // Don't allow syncs to occur
            Common.PauseSyncs = true;

            // Sets the current activity
            Common.RMV.InvoiceForm = this;

            // The order matters. CreateInvoiceObjects sets Common.CurrentInvoice, which CreateTabs
            // reads to choose the tab set. CreateFormControls must run before CreateTabs because
            // it fills invoiceTabHost.
            CreateInvoiceObjects();
            CreateFormControls();
            CreateTabs();


        } catch (Exception e) {
            ErrorLog.LogError(e, "Invoice View: OnCreate", true);
            ExitInvoiceWithFailure();
        }


    }

    @Override
    public void onStart() {

        super.onStart();

        // Loads the controls as the activity starts
        InvoiceView.this.LoadControls();

    }

    @Override
    public void onDestroy() {
        // Drops the form reference and resumes syncs. The signature object is closed and cleared
        // here, so the next invoice never starts with the previous one's Sig.
        super.onDestroy();

        // Release display reference
        Common.RMV.InvoiceForm = null;

        // Reallow syncs to occur
        Common.PauseSyncs = false;

        // Close the signature here
        if (Common.RMV.Sig != null) {
            Common.RMV.Sig.close();
            Common.RMV.Sig = null;
        }

    }


    private void CreateFormControls() {

        // Get this tabHost
        invoiceTabHost = getTabHost(); // The activity TabHost

    }


    private void CreateTabs() {

        // Get the resources from this object
        Resources res = getResources(); // Resource object to get Drawables

        // Variable declarations
        TabWidget tabs;

        // Set before the tabs are added, so selecting the first tab also reaches LoadControls.
        invoiceTabHost.setOnTabChangedListener(new OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                InvoiceView.this.TabChanged(tabId);
            }
        });

        // A delivery order will reveal 4 tabs
        if (Common.CurrentInvoice.IsDeliveryOrder) {
        	
        	// This add order fixes the delivery indexes used in LoadControls: 0 Detail, 1 Address,
        	// 2 Schedule, 3 Summary.
        	Intent intent; 
            TabSpec Spec;

            // Create the intent for this tab
            intent = new Intent().setClass(this, DetailTab.class);
            Spec = invoiceTabHost
                    .newTabSpec("detail")
                    .setIndicator("Detail",
                            res.getDrawable(R.drawable.detail_tab_xml))
                    .setContent(intent);
            invoiceTabHost.addTab(Spec);


            // Create the intent for this tab
            intent = new Intent().setClass(this, DeliveryAddressTab.class);
            Spec = invoiceTabHost
                    .newTabSpec("address")
                    .setIndicator("Address",
                            res.getDrawable(R.drawable.delivery_address_tab_xml))
                    .setContent(intent);
            invoiceTabHost.addTab(Spec);


            // Create the intent for this tab
            intent = new Intent().setClass(this, DeliveryScheduleTab.class);
            Spec = invoiceTabHost
                    .newTabSpec("schedule")
                    .setIndicator("Schedule",
                            res.getDrawable(R.drawable.delivery_schedule_tab_xml))
                    .setContent(intent);
            invoiceTabHost.addTab(Spec);

            // Create the intent for this tab
            intent = new Intent().setClass(this, SummaryTab.class);
            Spec = invoiceTabHost
                    .newTabSpec("summary")
                    .setIndicator("Summary",
                            res.getDrawable(R.drawable.summary_tab_xml))
                    .setContent(intent);
            invoiceTabHost.addTab(Spec);
        }

        // Regular invoices get detail, summary, notes and signature tabs; maintenance orders get none
        else if (!Common.CurrentInvoice.IsMaintenanceOrder) {
        	
        	// This add order fixes the indexes 0 Detail, 1 Summary, 2 Notes, 3 Sig. PaymentOnly
        	// invoices open on index 1 because Summary sits there.
        	Intent intent; 
            TabSpec Spec;
        	

            // Create the intent for this tab
            intent = new Intent().setClass(this, DetailTab.class);
            Spec = invoiceTabHost
                    .newTabSpec("detail")
                    .setIndicator("Detail",
                            res.getDrawable(R.drawable.detail_tab_xml))
                    .setContent(intent);
            invoiceTabHost.addTab(Spec);

            // Create the intent for this tab
            intent = new Intent().setClass(this, SummaryTab.class);
            Spec = invoiceTabHost
                    .newTabSpec("summary")
                    .setIndicator("Summary",
                            res.getDrawable(R.drawable.summary_tab_xml))
                    .setContent(intent);
            invoiceTabHost.addTab(Spec);

            // Create the intent for this tab
            intent = new Intent().setClass(this, InvoiceNotesTab.class);
            Spec = invoiceTabHost
                    .newTabSpec("notes")
                    .setIndicator("Notes",
                            res.getDrawable(R.drawable.invoice_notes_tab_xml))
                    .setContent(intent);
            invoiceTabHost.addTab(Spec);

            // Create the intent for this tab
            intent = new Intent().setClass(this, SigTab.class);
            Spec = invoiceTabHost.newTabSpec("sig")
                    .setIndicator("Sig",
                            res.getDrawable(R.drawable.sig_tab_xml))
                    .setContent(intent);
            invoiceTabHost.addTab(Spec);

        }

        // Reset the tabs text size
        tabs = (TabWidget) invoiceTabHost
                .findViewById(android.R.id.tabs);
        // Indexes 0 to 3 cover the four tabs either branch adds. A maintenance order has no tabs,
        // so every index goes to the catch.
        for (int i = 0; i <= 3; i++) {
            try {
                TextView textWidget = (TextView) tabs.getChildTabViewAt(i)
                        .findViewById(android.R.id.title);

                // Screen size codes 0, 10 and 20 give 12, 18 and 20 sp. Other codes use 12.
                switch (Common.ScreenSize) {

                    case 0:
                        textWidget.setTextSize(12);
                        break;

                    case 10:
                        textWidget.setTextSize(18);
                        break;

                    case 20:
                        textWidget.setTextSize(20);
                        break;

                    default:
                        textWidget.setTextSize(12);
                        break;

                }

            }

            catch (Exception e) {
                // Indexes past the last tab have no view; skip them
            }

        }


        // Payment only invoices open on the summary tab
        if ("PaymentOnly".equals(Common.SelectedTypeOfInvoice)) {

            // Set the current Tab to Summary Only
            invoiceTabHost.setCurrentTab(1);
        } else {
            // Set the current tab to the first index
            invoiceTabHost.setCurrentTab(0);
        }

    }


    private void TabChanged(String tabId) {
        InvoiceView.this.LoadControls();
    }

    /**
     * Refreshes the tab at the current index, reading the index map from the delivery or regular
     * branch. Maintenance orders load nothing.
     */
    public void LoadControls() {

        int tab = invoiceTabHost.getCurrentTab();
        // Every tab change or restart clears the selected detail line, so no selection carries
        // over between tabs.
        Common.SelectedInvoiceDetailID = "";

        if (Common.CurrentInvoice.IsDeliveryOrder) {

            switch (tab) {

                case 0:
                    if (Common.RMV.Detail != null)
                        Common.RMV.Detail.LoadControls();
                    break;


                case 1:
                    if (Common.RMV.DeliveryAddress != null)
                        Common.RMV.DeliveryAddress.LoadControls();
                    break;

                case 2:
                    if (Common.RMV.DeliverySchedule != null)
                        Common.RMV.DeliverySchedule.LoadControls();
                    break;

                case 3:
                    if (Common.RMV.Summary != null)
                        Common.RMV.Summary.LoadControls();
                    break;

            }
        } else if (!Common.CurrentInvoice.IsMaintenanceOrder) {

            switch (tab) {

                // Switching to Detail, Summary or Notes resets the signature prompts and the print
                // status. Switching to Sig (index 3) keeps them. The reset only happens when the
                // tab object exists.
                case 0:
                    if (Common.RMV.Detail != null) {

                        // Reset the prompts and statuses
                        Common.SignatureMessagesDisplayed = false;
                        Common.InvoicePrintStatus = Common.ProcessStatus.NONE;
                        Common.UserStayedOnSignatureTab = false;

                        Common.RMV.Detail.LoadControls();
                    }
                    break;

                case 1:
                    if (Common.RMV.Summary != null) {

                        // Reset the prompts and statuses
                        Common.SignatureMessagesDisplayed = false;
                        Common.InvoicePrintStatus = Common.ProcessStatus.NONE;
                        Common.UserStayedOnSignatureTab = false;

                        Common.RMV.Summary.LoadControls();
                    }
                    break;

                case 2:
                    if (Common.RMV.InvoiceNotes != null) {

                        // Reset the prompts and statuses
                        Common.SignatureMessagesDisplayed = false;
                        Common.InvoicePrintStatus = Common.ProcessStatus.NONE;
                        Common.UserStayedOnSignatureTab = false;

                        Common.RMV.InvoiceNotes.LoadControls();
                    }
                    break;

                case 3:
                    if (Common.RMV.Sig != null) {

                        Common.RMV.Sig.LoadControls();

                    }
                    break;

            }
        }

    }

    /**
     * Each type string is tested on its own, and at most one matches. Creating types pass 0 to
     * CreateNewInvoice, except Delivery, which passes the hot shot id. When creation fails, the
     * method exits with failure and returns at once.
     */
    private void CreateInvoiceObjects() {

        // Reset the prompts and statuses
        Common.SignatureMessagesDisplayed = false;
        // Resets at the start so no print status survives from an earlier invoice. Edit and View
        // set Success again below if the invoice was already printed.
        Common.InvoicePrintStatus = Common.ProcessStatus.NONE;

        // Create a normal invoice
        if ("Normal".equals(Common.SelectedTypeOfInvoice)) {

            Common.IsCurrentInvoiceEditable = true;
            if (!Common.CreateNewInvoice(0)) {
                // Something terrible has happened here, so
                // exit out and issue a fail exit code
                ExitInvoiceWithFailure();
                return;
            }
        }

        // If they are creating a new invoice from a Hot Shot
        if ("Delivery".equals(Common.SelectedTypeOfInvoice)) {
            Common.IsCurrentInvoiceEditable = true;
            // A delivery invoice is built from the selected hot shot. A true result alone is not
            // trusted, so CurrentInvoice is also checked for null.
            if (!Common.CreateNewInvoice(Common.SelectedHotShotID)) {
                // Something terrible has happened here, so
                // exit out and issue a fail exit code
                ExitInvoiceWithFailure();
                return;
            } else {

                // If the object is null, throw an error and exit
                if (Common.CurrentInvoice == null) {
                    ErrorLog.LogError(
                            // This should "NEVER" happen ..
                            "The call to create an invoice from the Delivery Order has" +
                                    " resulted in a NULL Invoice Object, so there must have been" +
                                    " errors. This process is being aborted!",
                            "InvoiceView: CreateInvoiceObjects", Common.Debugging);

                    ExitInvoiceWithFailure();
                    return;
                }
                // See if we need to issue a warning on the current invoice
                Common.IssueInventoryWarningIfNeeded(this);

            }

        }

        // If it's the normal Par Level Inventory REQUEST scan.
        if ("ParLevel".equals(Common.SelectedTypeOfInvoice)) {
            Common.IsCurrentInvoiceEditable = true;
            if (!Common.CreateNewInvoice(0)) {
                // Something terrible has happened here, so
                // exit out and issue a fail exit code
                ExitInvoiceWithFailure();
                return;
            }
            // See if we need to issue a warning on the current invoice
            Common.IssueInventoryWarningIfNeeded(this);
        }


        // If it's you're just creating a customer payment invoice for receivables, this is where it creates it
        if ("PaymentOnly".equals(Common.SelectedTypeOfInvoice)) {
            Common.IsCurrentInvoiceEditable = true;
            if (!Common.CreateNewInvoice(0)) {
                // Something terrible has happened here, so
                // exit out and issue a fail exit code
                ExitInvoiceWithFailure();
                return;
            }

        }

        // Enter a new delivery order
        if ("NewDeliveryOrder".equals(Common.SelectedTypeOfInvoice)) {

            Common.IsCurrentInvoiceEditable = true;
            if (!Common.CreateNewInvoice(0)) {
                // Something terrible has happened here, so
                // exit out and issue a fail exit code
                ExitInvoiceWithFailure();
                return;
            }

        }


        // Enter a new par level delivery order
        if ("NewParLevelDeliveryOrder".equals(Common.SelectedTypeOfInvoice)) {
            Common.IsCurrentInvoiceEditable = true;
            if (!Common.CreateNewInvoice(0)) {
                // Something terrible has happened here, so
                // exit out and issue a fail exit code
                ExitInvoiceWithFailure();
                return;
            }

        }


        // Edit an existing invoice object from the history list
        if ("Edit".equals(Common.SelectedTypeOfInvoice)) {
            Common.LoadInvoice();
            // The invoice is loaded by SelectedInvoiceNo, and the loaded number must match it.
            if (Common.CurrentInvoice.InvoiceNo.equals(Common.SelectedInvoiceNo)) {
                // ok
            } else {
                // The invoice # was not found in the local DB!
                ExitInvoiceWithFailure();
                return;
            }

            // -----------------------------------------------------------------------------
            // This is where we need to make sure the invoice date is updated for an open invoice
            // -----------------------------------------------------------------------------
            if (Common.CurrentInvoice.PreOrder == 1) {

                // We need to reset the following fields here
                Common.CurrentInvoice.DeviceID = Integer.parseInt(Common.DeviceID);
                Common.CurrentInvoice.InvoiceDate = Common.GetTodaysDate();
                // parseInt throws NumberFormatException for a non-numeric driver or device id.
                // That exception reaches the catch in onCreate, and the tabs are not built.
                Common.CurrentInvoice.RepID = Integer.parseInt(Common.SelectedDriverID);
                Common.CurrentInvoice.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
                Common.CurrentInvoice.LastModifiedDate = Common.GetTodaysDate();
                Common.CurrentInvoice.Printed = 0;
                Common.CurrentInvoice.DeviceLogID = Common.CurrentDeviceLogID;

            }


            // Edit and Copy open editable. View opens read-only.
            Common.IsCurrentInvoiceEditable = true;

            // An invoice already marked printed starts with Success as its print status.
            if (Common.CurrentInvoice.Printed == 1) {
                Common.InvoicePrintStatus = Common.ProcessStatus.Success;
            }

        }

        // View an existing invoice object from the history list
        if ("View".equals(Common.SelectedTypeOfInvoice)) {

            Common.LoadInvoice();
            if (Common.CurrentInvoice.InvoiceNo.equals(Common.SelectedInvoiceNo)) {
                // ok
            } else {
                // The invoice # was not found in the local DB!
                ExitInvoiceWithFailure();
            }

            Common.IsCurrentInvoiceEditable = false;

            if (Common.CurrentInvoice.Printed == 1) {
                Common.InvoicePrintStatus = Common.ProcessStatus.Success;
            }

        }

        // If the user is copying a new invoice from the historical invoice list
        if ("Copy".equals(Common.SelectedTypeOfInvoice)) {

            // The source invoice is loaded first. CreateCopiedInvoice then runs with editing
            // already switched on.
            Common.LoadInvoice();
            if (Common.CurrentInvoice.InvoiceNo.equals(Common.SelectedInvoiceNo)) {
                // ok
            } else {
                // The invoice # was not found in the local DB!
                ExitInvoiceWithFailure();
                return;
            }

            // Ensure that the current invoice is set as editable before the copy happens
            Common.IsCurrentInvoiceEditable = true;

            // Create a copy of the loaded invoice
            Common.CreateCopiedInvoice();
        }

    }


    /**
     * The failure exit unlocks the customer, clears CurrentInvoiceCustomerID and returns
     * RESULT_CANCELED.
     */
    public void ExitInvoiceWithFailure() {
        // Unlock here and return the parent customer
        Common.CurrentCustomer.LockedOn = false;
        Common.CurrentInvoiceCustomerID = 0;
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Enforces DEX and POD only when InvoiceDate compares equal to today. Each failing check shows
     * its own dialog, so both can appear, and the screen stays open.
     */
    public void ExitInvoiceWithSuccess() {

        try {

            boolean goodToGo = true;

            // DEX and POD requirements are only enforced for invoices dated today
            if (Common.CurrentInvoice.InvoiceDate.compareTo(Common
                    .GetTodaysDate()) == 0) {

                // DEX counts as satisfied once it has been attempted, whatever the outcome.
                if (Common.ReddyIceExport_ForceDEX) {
                    // If this invoice requires DEX but no attempt was made ...
                    if (Common.CurrentInvoice.DEXRequired
                            && Common.CurrentInvoice.DEXAttempted == false) {
                        Common.ShowDialogOnUI(this,
                                "This Customer Requires All " + "Invoices"
                                        + " To Be DEXED!", "DEX REQUIRED");
                        goodToGo = false;
                    }
                }

                // If they want to force POD capture from the user
                if (Common.ReddyIceExport_ForcePODCapture) {
                    // If this Customer requires POD but no attempt was made ...
                    if (Common.CurrentCustomer.PODRequired
                            && Common.CurrentInvoice.PODStatus == Common.ProcessStatus.NONE) {
                        Common.ShowDialogOnUI(this,
                                "This Customer Requires All " + "Invoices"
                                        + " To Include Proof Of Delivery!",
                                "POD REQUIRED");
                        goodToGo = false;
                    }
                }

            }

            // The screen closes only when no check failed. It returns result code 1, not RESULT_OK
            // (-1).
            if (goodToGo) {

                // Unlock here and return the parent customer
                Common.CurrentCustomer.LockedOn = false;
                Common.CurrentInvoiceCustomerID = 0;
                setResult(1, new Intent());
                finish();
            }

        } catch (Exception e) {
            ErrorLog.LogError(e, "InvoiceView: ExitInvoiceWithSuccess", true);
        }

    }

}
