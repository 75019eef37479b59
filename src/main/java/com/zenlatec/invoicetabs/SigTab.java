/*
 * Runs the signature step of an invoice: it shows the amounts, captures a drawn signature and a
 * typed name, checks the invoice, and writes it with its details and signature to SQLite in one
 * transaction. It then prints or finalizes the invoice and steers the DEX and POD follow-up
 * activities. Nearly all state lives in static Common fields (current invoice, customer, print
 * status, option flags) that other screens share. LoadControls binds the views and calls
 * SetEnabledDisabledState, which picks the usable buttons from the saved and printed state. Save
 * runs TestCanWeSave, an optional confirmation dialog, then SaveInvoice; Print starts a printer
 * activity whose result reloads the invoice and runs CheckIfDEXorPODRequired.
 */
package com.zenlatec.invoicetabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.EzSign;
import com.zenlatec.classes.InvoiceDetail;
import com.zenlatec.classes.LockableScrollView;
import com.zenlatec.classes.Question;
import com.zenlatec.services.RouteMobileService;

import java.text.NumberFormat;
import java.util.concurrent.Callable;

/**
 * Every view field below stays null until LoadControls binds it, so any method that touches a view
 * needs LoadControls to have run first; close() sets them back to null.
 */
public class SigTab extends Activity {
    /**
     * Request codes given to startActivityForResult and switched on in onActivityResult. PrintTest
     * and PrintInvoice both use REQUEST_INVOICE_PRINT, and the result handler tells them apart
     * only through Common.PrintItem, which is "test" or "invoice".
     */
    private static final int REQUEST_PRINTER_SELECTION = 5;
    private static final int REQUEST_INVOICE_PRINT = 6;
    private static final int REQUEST_CAPTURE_PICTURE = 21;
    private static final int REQUEST_DEX_INVOICE = 24;

    /**
     * Saved instance state from onCreate; it is only stored here and cleared in close().
     */
    Bundle inState;
    /**
     * Currency formats for Common.Locale, built in LoadControls; nf4 keeps at least four decimals,
     * so 1.5 shows as 1.5000 with the locale's currency sign.
     */
    NumberFormat nf;
    NumberFormat nf4;
    EzSign ezSigControl;
    EditText txtSigBalance;
    EditText txtSigPaid;
    EditText txtNumberOfCopies;
    TextView lblSignMessage;
    TextView lblSignMessageLabel;
    TextView lblSigCustomerName;
    LockableScrollView SigTabScrollLayout;
    LinearLayout sigPrePay;
    LinearLayout sigControlLinearLayout;
    LinearLayout sigStatusMessageLinearLayout;
    Context thisContext;
    Activity thisActivity;
    /**
     * Set in onStart from the current configuration; when true, LoadControls skips its whole
     * portrait block, including every button listener.
     */
    private boolean isLandscape = false;
    ImageView btnDEXStatus;
    ImageView btnPODStatus;
    EditText txtPrintName;
    Button btnSaveInvoice;
    Button btnCancelInvoice;
    Button btnPrintInvoice;
    Button btnNoPrint;
    Button btnDEXInvoice;
    Button btnCapturePOD;
    Button btnPrintSetup;
    Button btnPrintTest;
    TextView lblInvoiceDEXStatus;
    TextView lblInvoicePODStatus;

    /**
     * Makes TestExtraSaveConditions run once per start: onStart clears it and the method sets it
     * after its checks, so later refreshes in the same start skip those checks and their dialogs.
     */
    boolean TestExtraSaveConditionsInvoked = false;
    /**
     * Text that SaveInvoice appends to the invoice notes when it is not empty; TestCanWeSave
     * resets it to an empty string at the start of every save attempt.
     */
    private String forcedNote;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inState = savedInstanceState;
        // Publishes this instance in the shared Common.RMV holder so it can be reached from
        // outside the activity; onDestroy sets the holder back to null.
        Common.RMV.Sig = this;
        thisContext = this;
        thisActivity = this;

        // Common.CaptureScreenSizes fills Common.ScreenSize; 0, 10 and 20 pick the normal, large
        // and xlarge layouts, and any other value falls back to the normal layout. No views are
        // bound here; that happens in LoadControls.
        Common.CaptureScreenSizes(this);
        switch (Common.ScreenSize) {
            case 0: {
                setContentView(R.layout.sig);
                break;
            }
            case 10: {
                setContentView(R.layout.sig_large);
                break;
            }
            case 20: {
                setContentView(R.layout.sig_xlarge);
                break;
            }
            default: {
                setContentView(R.layout.sig);
                break;
            }
        }
    }

    public void close() {
        // All steps share one try, so if ezSigControl.close() throws, the fields after it keep
        // their references and the exception is only logged.
        try {
            thisContext = null;
            thisActivity = null;
            SigTabScrollLayout = null;
            lblSigCustomerName = null;
            sigPrePay = null;
            sigControlLinearLayout = null;
            if (ezSigControl != null) {
                ezSigControl.close();
                ezSigControl = null;
            }
            btnSaveInvoice = null;
            btnCancelInvoice = null;
            btnPrintInvoice = null;
            txtSigPaid = null;
            txtSigBalance = null;
            txtNumberOfCopies = null;
            lblSignMessageLabel = null;
            lblSignMessage = null;
            txtPrintName = null;
            btnNoPrint = null;
            btnDEXInvoice = null;
            btnCapturePOD = null;
            btnPrintSetup = null;
            btnPrintTest = null;
            lblInvoiceDEXStatus = null;
            btnDEXStatus = null;
            lblInvoicePODStatus = null;
            btnPODStatus = null;
            sigStatusMessageLinearLayout = null;
            nf = null;
            inState = null;
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.close", Common.Debugging);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            isLandscape = true;
        }
        // Clearing this flag lets TestExtraSaveConditions show its save-blocking dialogs again the
        // next time SetEnabledDisabledState runs.
        TestExtraSaveConditionsInvoked = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Marks that the user has left the tab. Starting the printer, camera or DEX activity
            // also pauses this activity, so it clears the flag too. On the next LoadControls a
            // saved but unprinted invoice then falls into state 101, which needs a new save, and
            // the 'Signature Invalidated' warning is shown.
            Common.UserStayedOnSignatureTab = false;
            // Keeps the typed name so LoadControls can put it back into txtPrintName; if
            // LoadControls never ran, the field is null and the resulting exception is only
            // logged.
            Common.CurrentInvoiceSig.EZSign = txtPrintName.getText().toString();
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab: onPause", false);
        }
    }

    @Override
    public void onBackPressed() {
        // *** the back key is ignored; the Save/Cancel buttons are used to leave ***
    }

    @Override
    public void onDestroy() {
        try {
            if (ezSigControl != null) {
                ezSigControl.close();
            }
            Common.RMV.Sig = null;
            // Removes the temporary signature file that LoadControls and SaveInvoice also delete;
            // any failure in this block is swallowed so that super.onDestroy still runs.
            deleteFile("SignatureImage");
            close();
        } catch (Exception e) {
            // do nothing, destroying
        }
        super.onDestroy();
    }

    /**
     * Bind the tab's controls and set their state for the current invoice
     */
    public void LoadControls() {
        nf = NumberFormat.getCurrencyInstance(Common.Locale);
        nf4 = NumberFormat.getCurrencyInstance(Common.Locale);
        nf4.setMinimumFractionDigits(4);

        if (null == Common.CurrentInvoice) {
            Common.showDialog("No Current Invoice", "Invoice Error", this);
            CancelInvoiceOrReturn();
        }
        SigTabScrollLayout = (LockableScrollView) findViewById(R.id.SigTabScrollLayout);
        sigPrePay = (LinearLayout) findViewById(R.id.sigPrePay);
        sigControlLinearLayout = (LinearLayout) findViewById(R.id.sigControlLinearLayout);
        sigStatusMessageLinearLayout = (LinearLayout) findViewById(R.id.sigStatusMessageLinearLayout);
        ezSigControl = (EzSign) findViewById(R.id.ezSigControl);
        lblSigCustomerName = (TextView) findViewById(R.id.lblSigCustomerName);
        btnSaveInvoice =(Button) findViewById(R.id.btnSaveInvoice);
        btnCancelInvoice =(Button) findViewById(R.id.btnCancelInvoice);
        btnPrintInvoice =(Button) findViewById(R.id.btnPrintInvoice);
        txtSigPaid = (EditText) findViewById(R.id.txtSigPaid);
        txtSigBalance = (EditText) findViewById(R.id.txtSigBalance);
        txtNumberOfCopies = (EditText) findViewById(R.id.txtNumberOfCopies);
        lblSignMessageLabel = (TextView) findViewById(R.id.lblSignMessageLabel);
        lblSignMessage = (TextView) findViewById(R.id.lblSignMessage);
        // The copies box starts from the shared Common.NumberOfCopies, which PrintInvoice
        // overwrites with the parsed value on each real print.
        txtNumberOfCopies.setText(String.valueOf(Common.NumberOfCopies));
        txtPrintName = (EditText) findViewById(R.id.txtPrintName);
        btnNoPrint = (Button) findViewById(R.id.btnNoPrint);
        btnDEXInvoice = (Button) findViewById(R.id.btnDEXInvoice);
        btnCapturePOD = (Button) findViewById(R.id.btnCapturePOD);
        btnPrintTest = (Button) findViewById(R.id.btnPrintTest);
        btnPrintSetup = (Button) findViewById(R.id.btnPrintSetup);
        lblInvoiceDEXStatus = (TextView) findViewById(R.id.lblInvoiceDEXStatus);
        btnDEXStatus = (ImageView) findViewById(R.id.btnDEXStatus);
        lblInvoicePODStatus = (TextView) findViewById(R.id.lblInvoicePODStatus);
        btnPODStatus = (ImageView) findViewById(R.id.btnPODStatus);

        // These two run before the portrait-only block, so the title and the DEX/POD status
        // bullets are set in both orientations.
        SetDisplay();
        UpdatePODDEXStatus();
        Common.setCapitalizeTextWatcher(txtPrintName);

        // The prepay row is hidden only when PrePayAmount is exactly zero; any other amount,
        // including a negative one, keeps it visible.
        if (0 == Common.CurrentInvoice.PrePayAmount) {
            sigPrePay.setVisibility(View.GONE);
        }

        // Everything in this block, including the amount texts and all seven button listeners, is
        // set up only in portrait; isLandscape comes from onStart.
        if (!isLandscape) {
            txtSigPaid.setEnabled(false);
            txtSigPaid.setTextColor(Color.WHITE);
            txtSigBalance.setEnabled(false);
            txtSigBalance.setTextColor(Color.WHITE);
            txtNumberOfCopies.setEnabled(true);
            txtNumberOfCopies.setInputType(InputType.TYPE_CLASS_NUMBER);
            lblSigCustomerName.setText("Customer: ".concat(Common.CurrentCustomer.CompanyName));
            // Long-pressing the customer name opens the options menu; returning false leaves the
            // long click unconsumed.
            lblSigCustomerName.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // Bring up the options menu
                    runOnUiThread(new Runnable() {
                        public void run() {
                            openOptionsMenu();
                        }
                    });

                    return false;
                }
            });

            // Packing-slip-only customers see blank amounts. The paid-on-site amount is filled in
            // only when Common.No$OnPrintAcceptsPaidOnSite is set and PaidOnSite is non-zero; for
            // example, 25 shows as $25.00 in a US locale while the balance stays blank.
            if (Common.CurrentCustomer.MobilePackingSlipOnly) {
                txtSigPaid.setText("");
                txtSigBalance.setText("");
                if (Common.No$OnPrintAcceptsPaidOnSite && Common.CurrentInvoice.PaidOnSite != 0) {
                    txtSigPaid.setText(nf.format(Common.CurrentInvoice.PaidOnSite));
                }
            } else {
                txtSigPaid.setText(nf.format(Common.CurrentInvoice.PaidOnSite));
                txtSigBalance.setText(nf.format(Common.CurrentInvoice.UnpaidBalance));
            }
            lblSignMessageLabel.setText(Common.RM_Invoice_BySigningMessage);
            lblSignMessage.setTextColor(Color.DKGRAY);
            lblSignMessage.setText(Common.SignatureNote);

            // Save never writes directly: TestCanWeSave validates first and then calls SaveInvoice
            // itself or through the confirmation dialog's Yes button.
            btnSaveInvoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TestCanWeSave();
                }
            });

            btnCancelInvoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        CancelInvoiceOrReturn();
                    } catch (Exception e) {
                        ErrorLog.LogError(e, "SigTab: LoadControls", true);
                    }
                }
            });

            // PrintInvoice(true) is the real print path; it needs Bluetooth, a selected printer
            // and a positive copy count, and its own early exits show dialogs rather than
            // throwing.
            btnPrintInvoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        PrintInvoice(true);
                    } catch (Exception e) {
                        Common.showDialog("Failed To Print", "Check Printer", thisContext);
                    }
                }
            });

            // Flags the invoice as printed without a printout, then runs the DEX/POD check because
            // true is passed.
            btnNoPrint.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        finalizeWithoutPrinting(true);
                    } catch (Exception e) {
                        Common.showDialog("Failed To Finalize Without Printing", "Finalize Without Printing Failed", thisContext);
                    }
                }
            });

            // This listener and the three below it catch any exception and show the same fixed
            // dialog text; the methods they call also log their own errors.
            btnDEXInvoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        LaunchDEX();
                    } catch (Exception e) {
                        Common.showDialog("Failed To Finalize Without Printing", "Finalize Without Printing Failed", thisContext);
                    }
                }
            });

            btnCapturePOD.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // With an empty ChainMessage the camera flow starts at once; otherwise the
                        // chain's message is shown first, and its Yes answer starts the capture.
                        if ("".equals(Common.CurrentCustomer.ChainMessage)) {
                            CapturePOD();
                        } else {
                            ShowChainMessage();
                        }
                    } catch (Exception e) {
                        Common.showDialog("Failed To Finalize Without Printing", "Finalize Without Printing Failed", thisContext);
                    }
                }
            });

            btnPrintSetup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        PrintSetup();
                    } catch (Exception e) {
                        Common.showDialog("Failed To Finalize Without Printing", "Finalize Without Printing Failed", thisContext);
                    }
                }
            });

            btnPrintTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        PrintTest();
                    } catch (Exception e) {
                        Common.showDialog("Failed To Finalize Without Printing", "Finalize Without Printing Failed", thisContext);
                    }
                }
            });

            // Making the amount fields unfocusable as well as disabled keeps the cursor and
            // keyboard out of them.
            txtSigPaid.setFocusable(false);
            txtSigBalance.setFocusable(false);
        }

        // On every load the pad is bound to the invoice number and wiped; a stored signature, if
        // there is one, is put back further down. The old signature file is also deleted, and
        // failures are ignored.
        ezSigControl.AssignInvoiceNo(Common.CurrentInvoice.InvoiceNo);
        ezSigControl.ClearSig();
        try {
            deleteFile("SignatureImage");
        } catch (Exception e) {
            // do nothing, ok to ignore error
        }

        // The printed test comes first, so a printed invoice opened in View mode shows a black
        // border, not a red one.
        if (Common.CurrentInvoice.Printed == 1) { // This means that the invoice has been printed
            sigControlLinearLayout.setBackgroundColor(Color.BLACK);
            ezSigControl.setEnabled(false);
        } else if ("View".equals(Common.SelectedTypeOfInvoice)) { // This is a read only invoice
            sigControlLinearLayout.setBackgroundColor(Color.RED);
            ezSigControl.setEnabled(false);
        } else { // this invoice has NOT been printed yet, allow for capturing signature
            sigControlLinearLayout.setBackgroundColor(Color.YELLOW);
            ezSigControl.setEnabled(true);
        }

        if (Common.CurrentInvoiceSig != null) {
            // A stored bitmap replaces the cleared pad only when the invoice is printed or a print
            // has started (status not NONE). A saved but unprinted invoice therefore comes back
            // with an empty pad.
            if (Common.CurrentInvoiceSig.SignatureImage != null && (Common.CurrentInvoice.Printed == 1 || Common.InvoicePrintStatus != Common.ProcessStatus.NONE)) {
                // show the stored signature for an invoice that has been printed
                ezSigControl.SetBitmapImage(Common.CurrentInvoiceSig.SignatureImage);
                sigControlLinearLayout.setBackgroundColor(Color.BLACK);
                ezSigControl.AssignEndingPrintInches(Common.PrinterWidthID);
            }
            // Restores the typed name kept in the signature record, which onPause also writes; a
            // null or empty name gives an empty box.
            if (!"".equals(Common.CurrentInvoiceSig.EZSign) && Common.CurrentInvoiceSig.EZSign != null) {
                txtPrintName.setText(Common.CurrentInvoiceSig.EZSign);
            } else {
                txtPrintName.setText("");
            }
        }

        Common.HideKeyboard(sigControlLinearLayout);

        // size the signature container to the height of the signature bitmap
        try {
            // The container's height follows the signature bitmap plus 20 pixels; for example, a
            // 300-pixel bitmap gives 320. A failure is logged and the layout keeps its previous
            // height.
            ViewGroup.LayoutParams params = sigControlLinearLayout.getLayoutParams();
            params.height = ezSigControl.bitmapHeight + 20;
            sigControlLinearLayout.setLayoutParams(params);
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.LoadControls - set sigControlLinearLayout Params", Common.Debugging);
        }

        AssignScrollLock();

        // Common.SignatureMessagesDisplayed is shared and is set true after the first visit to an
        // unsaved invoice, so these COD prompts are skipped while it stays true. The first prompt
        // is also limited to once per invoice by CODMessageShown.
        if (!Common.CurrentInvoice.Saved && !Common.SignatureMessagesDisplayed) { // only show these two messages on the first time in here
            if (Common.RM_ShowCollectCODMessage) {
                if (Common.CurrentInvoice.PaidOnSite > 0 && !Common.CurrentInvoice.DoNotCollectCOD && !Common.CurrentInvoice.CODMessageShown) {
                    Common.showDialog("Make sure that you have collected the Paid OnSite amount before you print out an invoice for the Customer.", "Have You Collected The Paid OnSite?", this);
                    Common.CurrentInvoice.CODMessageShown = true;
                }
                // A PaymentMthdID of 1, or a PaymentMethod of CASH in any letter case (such as
                // "Cash"), marks a COD customer; TestCanWeSave and the No-button handler use the
                // same test.
                if ((Common.CurrentCustomer.PaymentMthdID == 1 || "CASH".equals(Common.CurrentCustomer.PaymentMethod.toUpperCase())) && Common.CurrentInvoice.PaidOnSite == 0 && !Common.CurrentInvoice.DoNotCollectCOD) {
                    Common.showDialog("This is a COD Customer, but the Paid OnSite is ZERO.\nAre you sure that this is correct?", "Please Confirm Paid OnSite?", this);
                }
            }
            Common.SignatureMessagesDisplayed = true;
        }

        // Runs while UserStayedOnSignatureTab still holds its value from before this visit, so a
        // return after onPause counts as having left the tab; the flag is set to true only at the
        // end of this method.
        SetEnabledDisabledState();

        // Warns only when the invoice is saved, not printed, has no print attempt recorded, and
        // the user came back after leaving; the button state chosen just above already demands a
        // new save.
        if (Common.CurrentInvoice.Saved && Common.CurrentInvoice.Printed != 1 && Common.InvoicePrintStatus == Common.ProcessStatus.NONE && !Common.UserStayedOnSignatureTab) {
            Common.ShowDialogOnUI(thisActivity,"Leaving the signature tab after saving, but before printing, invalidates the signature.\n\nA New Signature Is Required!", "Signature Invalidated!");
        }
        Common.UserStayedOnSignatureTab = true;
    }

    private void AssignScrollLock() {
        // The scroll view is unlocked only when the invoice is saved and the pad reports a locked
        // signature; in every other state it is locked. SaveInvoice calls this from finally, so
        // the lock is updated even when a save fails.
        if (Common.CurrentInvoice.Saved && ezSigControl.IsSigLocked()) {
            SigTabScrollLayout.unlock();
        } else {
            SigTabScrollLayout.lock();
        }
    }

    /**
     * Test For Some Extra Conditions That Require On The Signature Tab
     */
    private void TestExtraSaveConditions() {
        // Returns at once after the first run in this start; onStart resets the flag.
        if (TestExtraSaveConditionsInvoked) { return; }

        // Each failing check shows its own dialog and disables Save, so several dialogs can stack.
        // SetEnabledDisabledState calls this method last so that these disables win over the
        // button states it has just set.
        boolean hasProducts;

        // test that there is at least one product with a quantity
        if (!Common.CurrentInvoice.PaymentOnlyInvoice) {
            // At least one detail needs a non-zero quantity, and negative quantities count: a
            // single line of -2 passes, while lines that are all zero fail.
            if (Common.RequireProductToCreateInvoice) {
                hasProducts = false;
                for (InvoiceDetail invdetail : Common.CurrentInvoiceDetails) {
                    if (invdetail.Quantity != 0) {
                        hasProducts = true;
                        break;
                    }
                }
                if (hasProducts == false) {
                    Common.showDialog("Your Company Requires At Least One Product To Create An Invoice!", "", this);

                    btnSaveInvoice.setEnabled(false);
                }
            }
        }

        // When this option is on, a zero-total invoice with zero paid-on-site needs notes; notes
        // made only of spaces count as empty because of trim().
        if (Common.RM_RequireNotesForZeroDollarInvoice && Common.CurrentInvoice.InvoiceTotal == 0 && Common.CurrentInvoice.PaidOnSite == 0 && "".equals(Common.CurrentInvoice.Notes.trim())) {
            Common.showDialog("Notes are required on all Zero Dollar, Zero Paid OnSite invoices!\n\nPlease return to the Notes Tab and explain in the 'Invoice Notes' section why this is a Zero Dollar Invoice.", "Notes Are Required On Zero Dollar Invoices!", this);

            btnSaveInvoice.setEnabled(false);
        }

        if (Common.CurrentInvoice.RequiresStamp && Common.CurrentInvoice.Stamped == false) {
            Common.showDialog("You have not checked the box to confirm that you will remember to stamp the invoice!\n\nPlease return to the Notes Tab and check the box to confirm that you will remember to stamp the invoice after printing it.", "This Invoice Requires A Stamp!", this);

            btnSaveInvoice.setEnabled(false);
        }

        // Fires when CustRefNo is the word REQUIRED in any letter case, or when the customer's PO
        // number is REQUIRED and CustRefNo is empty; a checked Stamped box skips the whole test.
        if (("REQUIRED".equals(Common.CurrentInvoice.CustRefNo.toUpperCase().trim()) || ("REQUIRED".equals(Common.CurrentCustomer.PurchaseOrderNumber.toUpperCase().trim()) && "".equals(Common.CurrentInvoice.CustRefNo.toUpperCase().trim()))) && Common.CurrentInvoice.Stamped == false) {
            Common.showDialog("Please return to the Notes Tab and enter the required PO Number in place of the word REQUIRED.", "This Customer Requires A P.O. Number To Create An Invoice!", this);

            btnSaveInvoice.setEnabled(false);
        }

        // is a CheckNoApprovalCode required on this invoice?
        if (Common.RequireCheckNoForChecks && Common.CurrentInvoice.PaidOnSite > 0 && Common.CurrentInvoice.PaymentTypeID == Common.CheckPaymentTypeID && "".equals(Common.CurrentInvoice.CheckNoApprovalCode)) {
            Common.showDialog("You have taken a check as a Paid OnSite, but have not entered the Check Number!\n\nPlease return to the Summary Tab and enter the Check Number before saving the Invoice.", "Check Number Is Required!", this);

            btnSaveInvoice.setEnabled(false);
        }

        // Opens the note picker when required-note options exist and none of them is in the notes
        // yet; the picker's handler disables Save if the choice still does not satisfy the rule.
        if ((Common.RouteMobileRequiredNotesListItems.size() > 0 && Common.IsRequiredRouteMobileNoteAssigned(Common.CurrentInvoice.Notes) == false)) {
            CallLaunchRouteMobileRequiredNotesList(false);  // display note selection list
        }
        TestExtraSaveConditionsInvoked = true;
   }

    /**
     * Adjust the Tab's Title With The Appropriate Title For The Processing That Will Occur
     */
    private void SetDisplay() {
        // Only the window title changes; an exception, such as one from a null current invoice, is
        // logged and the title keeps its previous value.
        try {
            if (Common.CurrentInvoice.IsDeliveryOrder) {
                setTitle("RouteMobile - Delivery Order Save/Print");
            } else {
                setTitle("RouteMobile - Invoice Signature/Save/Print");
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab: SetDisplay", false);
        }
    }

    /**
     * Determine if the Customer Paid Amounts are Consistent with the Type of Processing (ie: Cash or Credit) and if all other required information is existing
     */
    private void TestCanWeSave() {
        // Each check below that fails overwrites Warning and all three button labels, so only the
        // last failing check is shown. The order of the checks therefore decides the message, and
        // whether a Yes button (save anyway) is offered. An empty Warning at the end saves
        // straight away.
        String Warning = "";
        String OKLabel = "";
        String YesLabel = "";
        String NoLabel = "";
        boolean hasProducts;

        try {
            forcedNote = "";

            // Totals are recalculated first so that AmountDue, InvoiceTotal and PaidOnSite match
            // the current details before any comparison.
            Common.RecalculateInvoiceTotals(false);

            // Payment-only invoices skip the amount checks here and the paid-on-site match below,
            // but still go through the check-number, PO, stamp, signature and note checks.
            if (Common.CurrentInvoice.PaymentOnlyInvoice) {
                // do nothing, allow the save
            } else if (Common.CurrentInvoice.InvoiceTotal == 0) { // is this a ZERO dollar invoice?
                if (Common.RequireProductToCreateInvoice) {
                    hasProducts = false;
                    for (InvoiceDetail invdetail : Common.CurrentInvoiceDetails) {
                        if (invdetail.Quantity != 0) {
                            hasProducts = true;
                            break;
                        }
                    }
                    if (hasProducts == false) {
                        Warning = "Your Company Requires At Least One Product";
                        OKLabel = "OK";
                    }
                } else {
                    Warning = "This is a ZERO dollar invoice!\n\nAre you sure that the invoice total should be ZERO?";
                    YesLabel = "Yes, I am sure!";
                    NoLabel = "No, I need examine the invoice details";
                }
            } else { // this is NOT a zero invoice
                // A cash customer counts as COD only while AmountDue rounds above zero; a cash
                // customer whose AmountDue is 0 after a prepay is neither COD nor billed, so
                // neither payment warning fires.
                boolean CODCustomer = false;
                boolean BilledCustomer = false;

                if (Common.CurrentCustomer.PaymentMthdID == 1 || "CASH".equals(Common.CurrentCustomer.PaymentMethod.toUpperCase())) {
                    // a COD customer is only flagged while an amount is still due
                    // (the amount is rounded to avoid small rounding differences)
                    if (Common.round(Common.CurrentInvoice.AmountDue, 2) > 0) {
                        CODCustomer = true;
                    }
                } else {
                    BilledCustomer = true;
                }

                // Only changes the wording: "Credit Card" when the invoice uses the credit card
                // payment type and that option fills paid-on-site, otherwise "Billed".
                String CreditCardMethod = "Billed";
                if (Common.CurrentInvoice.PaymentTypeID == Common.CreditCardPaymentTypeID && Common.CreditCardPaymentMethodDefaultFillsPaidOnSite) {
                    CreditCardMethod = "Credit Card";
                }

                // For example, a billed customer with 50.00 taken on site gets the Yes/No warning;
                // a COD customer with 0.00 taken and an amount still due gets the opposite
                // warning.
                if (Common.round(Common.CurrentInvoice.PaidOnSite, 2) > 0) {
                    if (BilledCustomer) {
                        Warning = "This is a " + CreditCardMethod + " customer and you have taken a Paid OnSite\n\nAre you sure that you have collected on this invoice?";
                        YesLabel = "Yes, I am sure!";
                        NoLabel = "No, I need to clear the Paid OnSite";
                    }
                } else { // there is no Paid Onsite
                    if (CODCustomer) {
                        Warning = "This is NOT a Billed customer and you have NOT taken a Paid OnSite\n\nAre you sure that you want to create this invoice with NO Paid OnSite?";
                        YesLabel = "Yes, I am sure!";
                        NoLabel = "No, I need to enter the Paid OnSite";
                    }
                }
            }

            // is a CheckNoApprovalCode required on this invoice?
            if (Common.RequireCheckNoForChecks && Common.CurrentInvoice.PaidOnSite > 0 && Common.CurrentInvoice.PaymentTypeID == Common.CheckPaymentTypeID && "".equals(Common.CurrentInvoice.CheckNoApprovalCode)) {
                Warning = "Taking a check as a Paid OnSite requires entering the Check Number!";
                NoLabel = "";
                YesLabel = "";
                OKLabel = "OK, I Will Enter The Check Number";
            }

            // Same PO rule as in TestExtraSaveConditions, but without its Stamped exception;
            // because only the OK label is set, this dialog cannot lead to a save.
            if ("REQUIRED".equals(Common.CurrentInvoice.CustRefNo.toUpperCase().trim())) {
                Warning = "This Customer Requires A P.O. Number To Create An Invoice!";
                NoLabel = "";
                YesLabel = "";
                OKLabel = "OK, I Will Enter The P.O. Number";
            } else if ("REQUIRED".equals(Common.CurrentCustomer.PurchaseOrderNumber.toUpperCase().trim()) && "".equals(Common.CurrentInvoice.CustRefNo.toUpperCase().trim())) {
                Warning = "This Customer Requires A P.O. Number To Create An Invoice!";
                NoLabel = "";
                YesLabel = "";
                OKLabel = "OK, I Will Enter The P.O. Number";
            }

            // A customer PO value of REQUIRES STAMP makes CustRefNo read STAMPED in any letter
            // case before saving; "stamped" passes, while "Stamp" or "STAMPED " with a trailing
            // space does not, since nothing is trimmed.
            if ("REQUIRES STAMP".equals(Common.CurrentCustomer.PurchaseOrderNumber.toUpperCase())) {
                if (!"STAMPED".equals(Common.CurrentInvoice.CustRefNo.toUpperCase())) {
                    Warning = "This Customer Requires A STAMP To Pay An Invoice!\nGo to the Notes tab and change the PO Number to STAMPED to verify that you know that you must get the invoice printout Stamped, and then you will be able to save the invoice.\n\nMake Sure That You Stamp The Invoice After Printing!";
                    NoLabel = "";
                    YesLabel = "";
                    OKLabel = "OK, I Will STAMP The Invoice";
                }
            }

            if (Common.CurrentInvoice.RequiresStamp) {
                if (Common.CurrentInvoice.Stamped == false) {
                    Warning = "This Customer Requires A STAMP To Pay An Invoice!\nGo to the Notes tab and check the box that reads 'I Will Stamp The Invoice' to verify that you know that you must get the invoice printout Stamped, and then you will be able to save the invoice.\n\nMake Sure That You Stamp The Invoice After Printing!";
                    NoLabel = "";
                    YesLabel = "";
                    OKLabel = "OK, I Will STAMP The Invoice";
                }
            }

            // is the amount of money that was required collected from the customer?
            if (Common.CurrentInvoice.PaidOnSite > 0 && !Common.CurrentInvoice.PaymentOnlyInvoice) {
                // With a prepay (PaymentID above zero), paid-on-site must equal AmountDue;
                // otherwise it must equal InvoiceTotal, both rounded to cents. For example, if
                // AmountDue is 60.00 after a 40.00 prepay on a 100.00 total, paying 60.00 passes
                // and paying 100.00 warns.
                if (Common.CurrentInvoice.PaymentID > 0) {
                    // there is a prepay, the amount due may have been reduced by this credit
                    if (Common.round(Common.CurrentInvoice.AmountDue, 2) != Common.round(Common.CurrentInvoice.PaidOnSite, 2)) {
                        Warning = "The Paid OnSite Does Not Match The Amount Due After The PrePay\n\nAre you sure that this is correct?";
                        YesLabel = "Yes, I am sure!";
                        NoLabel = "No, I need to change the Paid OnSite";
                        OKLabel = "";
                    }
                } else {
                    // make sure that Invoice Total = Paid OnSite
                    if (Common.round(Common.CurrentInvoice.InvoiceTotal, 2) != Common.round(Common.CurrentInvoice.PaidOnSite, 2)) {
                        Warning = "The Paid OnSite Does Not Match The Invoice Total\n\nAre you sure that this is correct?";
                        YesLabel = "Yes, I am sure!";
                        NoLabel = "No, I need to change the Paid OnSite";
                        OKLabel = "";
                    }
                }
            }

            // A minimum of zero turns this check off; otherwise the pad's recorded points must
            // reach it, so a minimum of 50 with 49 points blocks the save.
            if (Common.RM_MinimumPointsForValidSignature > 0) {
                if (ezSigControl.Points.size() < Common.RM_MinimumPointsForValidSignature) {
                    Warning = "The Signature Does Not Meet The Minimum Requirements.\n\nPlease collect a valid signature.";
                    NoLabel = "";
                    YesLabel = "";
                    OKLabel = "OK, I will get a valid signature";
                }
            }

            if (Common.RM_RequireTypedSignature) {
                // The name is not trimmed, so a name made only of spaces passes this check.
                if ("".equals(txtPrintName.getText().toString())) {
                    Warning = "The Typed Signature Is Required.\n\nPlease type in the signers name.";
                    NoLabel = "";
                    YesLabel = "";
                    OKLabel = "OK, I will type in the name.";
                }
            }

            // Besides setting the warning, this check opens the note picker at once, so the dialog
            // and the picker appear together.
            if (Common.RouteMobileRequiredNotesListItems.size() > 0 && Common.IsRequiredRouteMobileNoteAssigned(Common.CurrentInvoice.Notes) == false) {
                Warning = "Your Company Requires A Selection From The Note Options";
                YesLabel = "";
                NoLabel = "";
                OKLabel = "OK";
                CallLaunchRouteMobileRequiredNotesList(false);  // display note selection list
            }

            if ("".equals(Warning)) {
                SaveInvoice(); // go ahead and save
            } else {
                show2ButtonDialog(Warning, "Attention!", YesLabel, NoLabel, OKLabel, this);
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab: TestCanWeSave", true);
        }
    }

    // Shows a decision dialog with Yes, No and OK buttons; buttons with an empty label are left out
    public void show2ButtonDialog(String message, String title, String ButtonYesLabel, String ButtonNoLabel, String ButtonOKLabel, Context ctx){
        // Yes maps to the positive button, OK to the neutral one and No to the negative one, and
        // all three share one listener; setCancelable(false) means the dialog can only be left
        // through a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message);
        builder.setTitle(title);
        if (!"".equals(ButtonYesLabel)) {
            builder.setPositiveButton(ButtonYesLabel, show2ButtonDialogResult);
        }
        if (!"".equals(ButtonOKLabel)) {
            builder.setNeutralButton(ButtonOKLabel, show2ButtonDialogResult);
        }
        if (!"".equals(ButtonNoLabel)) {
            builder.setNegativeButton(ButtonNoLabel, show2ButtonDialogResult);
        }
        builder.setCancelable(false);
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Yes saves despite the warning. No moves paid-on-site toward what the customer type expects
     * and reloads the tab; OK only recalculates and reloads, so the user can fix the invoice on
     * another tab.
     */
    DialogInterface.OnClickListener show2ButtonDialogResult = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //  Yes button clicked
                    SaveInvoice();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //  No button clicked
                    if (!(Common.CurrentCustomer.PaymentMthdID == 1 || "CASH".equals(Common.CurrentCustomer.PaymentMethod.toUpperCase()))) { // ie: NOT a COD Customer, assume zero paidonsite
                        // if the PaidOnSite > 0, then clear it
                        if (Common.round(Common.CurrentInvoice.PaidOnSite, 2) > 0) {
                            Common.CurrentInvoice.PaidOnSite = 0;
                        }
                    } else { // ie: This is a COD Customer
                        // if the PaidOnSite = 0, then fill with InvoiceTotal
                        if (Common.round(Common.CurrentInvoice.PaidOnSite, 2) == 0) {
                            Common.CurrentInvoice.PaidOnSite = Common.round(Common.CurrentInvoice.InvoiceTotal, 2);
                        }
                    }
                    // LoadControls attaches the listeners again and wipes the pad, so a signature
                    // drawn but not saved is cleared and must be drawn again.
                    Common.RecalculateInvoiceTotals(false);
                    LoadControls();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    //  OK button clicked
                    Common.RecalculateInvoiceTotals(false);
                    LoadControls();
                    break;
            }
        }
    };

    /**
     * Save The Invoice Including All Details That Have Non-Zero Quantities To The Database
     */
    private void SaveInvoice() {
        // Writes the invoice header, its non-zero details, the signature and related rows in one
        // transaction, then marks the invoice saved in memory and refreshes the buttons.
        SQLiteDatabase dbWrite = null;
        ContentValues values;
        String currentdate;
        byte[] filebytes = null;
        String signaturedatetimestamp;

        try {
            try {
                deleteFile("SignatureImage"); // clear the old signature file
            } catch (Exception e){
                // Do nothing, ok to ignore error
            }
            try {
                currentdate = Common.GetCurrentDateTimeString(false);
                dbWrite=null;

                // Recalculating again ensures the stored totals match the details, even when the
                // save came through the dialog after the user changed other tabs.
                Common.RecalculateInvoiceTotals(false);

                // append any forced note to the invoice notes
                if (!"".equals(forcedNote)) {
                    if ("".equals(Common.CurrentInvoice.Notes)) {
                        Common.CurrentInvoice.Notes = forcedNote;
                    } else {
                        Common.CurrentInvoice.Notes += "\r\n\r\n" + forcedNote;
                    }
                }

                // The pad is locked and its border turned black before its bitmap is read, and
                // Save is disabled so that a second tap cannot start another save.
                ezSigControl.LockSig();
                sigControlLinearLayout.setBackgroundColor(Color.BLACK);

                btnSaveInvoice.setEnabled(false);

                // RouteUpdate is set to 1 on the header here and on each saved detail below; the
                // blank DEX row gets 0.
                Common.CurrentInvoice.RouteUpdate = 1;

                // The stored bytes come from GetBitmapImage after the pad receives the printer
                // width id; the time stamp is the pad's SigDate formatted by Common.
                ezSigControl.AssignEndingPrintInches(Common.PrinterWidthID);
                filebytes = ezSigControl.GetBitmapImage();
                signaturedatetimestamp = Common.GetDateTimeAsString(ezSigControl.SigDate, true, false);

                // All deletes and inserts below share this transaction: it commits only if
                // setTransactionSuccessful is reached, and the catch ends it without that mark,
                // which rolls back every change.
                dbWrite = Common.dbh.getWritableDatabase();
                dbWrite.beginTransaction();

                // if this is an editable invoice, then clear out the details from the database so that changes can be saved
                values = new ContentValues();
                // For an editable invoice the old rows go first so the inserts below replace them.
                // Detail and signature rows are deleted only when no printed header exists for the
                // invoice number, and only an unprinted header is deleted. Emailed-invoice rows
                // are always cleared and are added again below when an address is set.
                if (Common.IsCurrentInvoiceEditable) {
                    // Make certain that we are only deleting these records when this invoice has NOT been printed!!!
                    dbWrite.execSQL("Delete from invoicedetails where invoiceno=? and (select count(*) from invoices where invoiceno=? and printed=1)=0", new Object[]{Common.CurrentInvoice.InvoiceNo, Common.CurrentInvoice.InvoiceNo});
                    dbWrite.execSQL("Delete from invoicesigs where invoiceno=? and (select count(*) from invoices where invoiceno=? and printed=1)=0", new Object[]{Common.CurrentInvoice.InvoiceNo, Common.CurrentInvoice.InvoiceNo});
                    dbWrite.execSQL("Delete From Invoices where Printed=0 and InvoiceNo=?", new Object[]{Common.CurrentInvoice.InvoiceNo});
                    dbWrite.execSQL("Delete From EmailInvoices where InvoiceNo=?", new Object[]{Common.CurrentInvoice.InvoiceNo});
                }

                // The stored notes receive generated lines that CurrentInvoice.Notes itself does
                // not get. The stamp and prepay lines get a blank line in front only when text
                // precedes them, so empty notes with Stamped give just the stamp sentence.
                StringBuilder sbValue = new StringBuilder();
                sbValue.append(Common.CurrentInvoice.Notes);

                if (Common.CurrentInvoice.Stamped) {
                    sbValue.append(("".equals(sbValue.toString()) ? "" : "\r\n\r\n") + "The Driver Has Checked The Box Indicating That The Invoice Printout Would Be Stamped.");
                }

                if (Common.CurrentInvoice.PaymentID > 0) {
                    // For example, PrePayAmount 40 with 25 used gives a line saying the amount is
                    // $40.00 and this invoice will use $25.00 (US locale); when nothing is used,
                    // the line says the prepay was not used.
                    if (Common.CurrentInvoice.PrePayAmountUsed == 0) {
                        sbValue.append(("".equals(sbValue.toString()) ? "" : "\r\n\r\n") + "This Invoice has a PrePay Payment assigned (PaymentID " + String.valueOf(Common.CurrentInvoice.PaymentID) + ") in the amount of " + nf.format(Common.CurrentInvoice.PrePayAmount) + ", but the PrePay amount was not used).");
                    } else {
                        sbValue.append(("".equals(sbValue.toString()) ? "" : "\r\n\r\n") + "This Invoice has a PrePay Payment assigned (PaymentID " + String.valueOf(Common.CurrentInvoice.PaymentID) + ") in the amount of " + nf.format(Common.CurrentInvoice.PrePayAmount) + " and this Invoice will use " + nf.format(Common.CurrentInvoice.PrePayAmountUsed) + " (assuming that the amount available on the PrePay Payment has not changed by the time this Invoice is uploaded).");
                    }
                }

                if (Common.CurrentInvoice.CreditCardID > 0) {
                    sbValue.append("\r\n\r\nThis Invoice has a Credit Card assigned for Charge Upon Delivery (CreditCardID " + String.valueOf(Common.CurrentInvoice.CreditCardID) + ")");
                }

                values.put("DeviceID", Common.CurrentInvoice.DeviceID);
                values.put("InvoiceNo", Common.CurrentInvoice.InvoiceNo);
                values.put("CustomerID", Common.CurrentInvoice.CustomerID);
                // InvoiceDate is stored as MM/dd/yyyy text passed through GetLeadingZeroDateText;
                // LastModifiedDate is the time captured at the start of this save, which the
                // details share.
                values.put("InvoiceDate", Common.GetLeadingZeroDateText(DateFormat.format("MM/dd/yyyy", Common.CurrentInvoice.InvoiceDate).toString(), false));
                values.put("MerchandiseAmt", Common.CurrentInvoice.MerchandiseAmt);
                values.put("TaxAmt", Common.CurrentInvoice.TaxAmt);
                values.put("Shipping", Common.CurrentInvoice.Shipping);
                values.put("InvoiceTotal", Common.CurrentInvoice.InvoiceTotal);
                values.put("PaidOnSite", Common.CurrentInvoice.PaidOnSite);
                values.put("UnpaidBalance", Common.CurrentInvoice.UnpaidBalance);
                values.put("RepID", Common.CurrentInvoice.RepID);
                values.put("LastModifiedByID", Common.CurrentInvoice.LastModifiedByID);
                values.put("LastModifiedDate", currentdate);
                values.put("Notes", sbValue.toString());
                values.put("Printed", Common.CurrentInvoice.Printed);
                values.put("RouteUpdate", Common.CurrentInvoice.RouteUpdate);
                values.put("DeviceLogID", Common.CurrentInvoice.DeviceLogID);
                values.put("LastInvoiceDetailID", Common.CurrentInvoice.LastInvoiceDetailID);
                values.put("CustRefNo", Common.CurrentInvoice.CustRefNo);
                values.put("Shipped", Common.CurrentInvoice.Shipped);
                values.put("PaymentTypeID", Common.CurrentInvoice.PaymentTypeID);
                values.put("CheckNoApprovalCode", Common.CurrentInvoice.CheckNoApprovalCode);
                values.put("Comments", Common.CurrentInvoice.Comments);

                dbWrite.insert("Invoices", null, values);
                values.clear();

                // Only lines with a non-zero quantity are written, so quantities 3, 0 and -1 store
                // two rows; each written line is also flagged RouteUpdate 1 in memory.
                for(InvoiceDetail invdetail : Common.CurrentInvoiceDetails) {
                    if (invdetail.Quantity != 0) {
                        invdetail.RouteUpdate = 1;

                        // Only save non-zero Current Invoice Details
                        values.clear();
                        values.put("InvoiceNo", invdetail.InvoiceNo);
                        values.put("ProductID", invdetail.ProductID);
                        values.put("Quantity", invdetail.Quantity);
                        values.put("TaxAmt", invdetail.TaxAmt);
                        values.put("Each", invdetail.Each);
                        values.put("LineTotal", invdetail.LineTotal);
                        values.put("LastModifiedByID", invdetail.LastModifiedByID);
                        values.put("LastModifiedDate", currentdate);
                        values.put("InvoiceDetailID", invdetail.InvoiceDetailID);
                        values.put("RouteUpdate", invdetail.RouteUpdate);
                        values.put("DeviceLogID", invdetail.DeviceLogID);
                        values.put("LotID", invdetail.LotID);
                        values.put("ChargeTax", invdetail.ChargeTax);
                        values.put("Credit", invdetail.Credit);
                        values.put("SaleTypeID", invdetail.SaleTypeID);

                        dbWrite.insert("InvoiceDetails", null, values);
                        values.clear();
                    }
                }

                // store the signature
                values.clear();
                // One signature row holds the typed name, the bitmap bytes and the pad's time
                // stamp for this invoice number.
                values.put("InvoiceNo", Common.CurrentInvoice.InvoiceNo);
                values.put("EZSign", txtPrintName.getText().toString());
                values.put("SignatureImage", filebytes);
                values.put("DateTimeStamp", signaturedatetimestamp);
                dbWrite.insert("InvoiceSigs", null, values);
                values.clear();

                // store an empty DEX record for invoices that require DEX
                if (Common.CurrentInvoice.DEXRequired) {
                    values.put("InvoiceNo", Common.CurrentInvoice.InvoiceNo);
                    values.put("DEXRequired", 1);
                    values.put("DEXAttempted", 0);
                    values.put("DEXInput", "");
                    values.put("DEXCancelled", 0);
                    values.put("DEXSuccessful", 0);
                    values.put("DEXFailed", 0);
                    values.put("DEXDateTime", "");
                    values.put("Status", 0);
                    values.put("LicenseStatus", 0);
                    values.put("LicenseDaysRemaining", 0);
                    values.put("CommStatus", 0);
                    values.put("DEXResults", "");
                    values.put("DEXActivity", "");
                    values.put("RouteUpdate", 0);

                    dbWrite.insert("DEXResults", null, values);
                    values.clear();
                }

                // if this is a HotShot invoice, then complete the HotShot
                if (Common.CurrentInvoice.HotShotID > 0) {
                    // Marks the linked HotShot row as completed, with this save's time and the
                    // invoice number.
                    dbWrite.execSQL("Update HotShots Set WhenCompleted=?, InvoiceNo=?, RouteUpdate=1 where HotShotID=" + Common.CurrentInvoice.HotShotID, new Object[]{currentdate, Common.CurrentInvoice.InvoiceNo});
                }

                if (!"".equals(Common.CurrentInvoice.EmailInvoiceTo)) {
                    dbWrite.execSQL("Insert Into EmailInvoices(InvoiceNo, EmailAddress) values (?,?)", new Object[]{Common.CurrentInvoice.InvoiceNo, Common.CurrentInvoice.EmailInvoiceTo});
                }

                // Update the DeviceID in the database with the last invoice number
                dbWrite.execSQL("Update Devices Set LastInvoiceNo=" + Common.LastInvoiceNo + " where DeviceID=" + Common.DeviceID);

                // The commit comes before both closes, and both the database and its helper are
                // closed.
                dbWrite.setTransactionSuccessful();
                dbWrite.endTransaction();
                dbWrite.close();
                Common.dbh.close();

                // remember the highest saved invoice number
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putInt("HighestInvoiceNoSaved", Common.LastInvoiceNo);
                editor.commit();

                // Saved is set only after the database work succeeds, so SetEnabledDisabledState
                // now picks state 1 (saved, not printed) while the user is still on the tab.
                Common.CurrentInvoice.Saved = true;

                SetEnabledDisabledState();

                // Set only when Printed is 0; an invoice that is already printed keeps its
                // previous IsFirstPrint value.
                if (Common.CurrentInvoice.Printed == 0) {
                    Common.CurrentInvoice.IsFirstPrint = true;
                }

                // A location capture tagged with the invoice number runs only when the service's
                // GPS object exists.
                if (RouteMobileService.GPS != null) {
                    RouteMobileService.GPS.CaptureGPSNow(Common.CurrentInvoice.InvoiceNo, true);
                }
            } catch (Exception e) {
                // Rollback path: ending without setTransactionSuccessful discards every change;
                // close failures are ignored and the original error is logged next.
                if (dbWrite != null) {
                    try {
                        dbWrite.endTransaction();
                        dbWrite.close();
                    } catch (Exception e1) {
                        // do nothing:  This is already a fail safe operation ... nothing can really be done here
                    }
                }
                ErrorLog.LogError(e, "SigTab: SaveInvoice", true);
            }
        } finally {
            AssignScrollLock();
        }
    }

    /**
     * Have The User Verify That The Current Invoice Will Really Be Cancelled (Or Returned)
     */
    private void CancelInvoiceOrReturn() {
        // The pad is wiped first, whichever path follows.
        ezSigControl.ClearSig();
        try {

            // was the invoice not yet saved???
            if (!Common.CurrentInvoice.Saved) {
                // the invoice was not saved, the cancel will abort the invoice ... all is good
                Common.RMV.InvoiceForm.ExitInvoiceWithFailure();
                return;
            }
            // When invoices are always uploaded, a saved but unprinted invoice is finalized
            // without printing; false skips the DEX/POD check because the tests below decide
            // whether the user may leave.
            if (Common.CurrentInvoice.Saved && Common.CurrentInvoice.Printed != 1 && Common.RM_AlwaysUploadInvoices) {
                finalizeWithoutPrinting(false);
            }

            // if the invoice was saved, but for some reason a mandatory DEX or POD task is outstanding,
            // then we don't let the invoice be cancelled ... instead, the appropriate DEX or POD action
            // is taken

            // this applies to invoices dated today only
            if (Common.CurrentInvoice.InvoiceDate.compareTo(Common.GetTodaysDate()) == 0) {
               if  (IsDEXStillRequired() && Common.ReddyIceExport_ForceDEX) {
                   /// DEX is required and is flagged as forced, so we force a DEX now
                   CheckIfDEXorPODRequired();  // Launch will automatically prompt
                   return;
                } else {
                  // Read once and reused by both tests that follow.
                  boolean TmpIsPODStillRequired = IsPODStillRequired();
                  if (TmpIsPODStillRequired && Common.ReddyIceExport_ForcePODCapture) {
                      /// POD is required and is flagged as forced, so we force a POD now
                      CheckIfDEXorPODRequired();  // Launch will automatically prompt
                      return;
                  } else {
                     if (TmpIsPODStillRequired && Common.CurrentCustomer.IsReddyIceCustomer == false) {
                         /// POD is required but this is not a ReddyIce customer, we are going to ask
                         CheckIfNonReddyPODRequired();
                         return;
                      } else {
                         // IsPODStillRequired returns false when the POD status is Failure, so a
                         // failed capture reaches this branch instead of the prompts above. A
                         // failure line is added to the stored notes, after a blank line when the
                         // in-memory notes are not empty, so 'Left at dock' becomes 'Left at
                         // dock\n\nCapture POD FAILED!'.
                         if (Common.CurrentCustomer.PODRequired && !Common.CurrentInvoice.PODExists) {
                             if (Common.CurrentInvoice.PODStatus == Common.ProcessStatus.Failure) {
                                 // Place in Invoice Notes that the POD Has Failed

                                 SQLiteDatabase db = null;
                                 try {
                                     db = Common.dbh.getWritableDatabase();
                                     db.beginTransaction();
                                     db.execSQL("Update Invoices Set Notes=Notes || ? where InvoiceNo=?", new Object[]{((Common.CurrentInvoice.Notes.length() > 0) ? "\n\n" : "") + "Capture POD FAILED!", Common.CurrentInvoice.InvoiceNo});
                                     db.setTransactionSuccessful();
                                     db.endTransaction();
                                 } catch (Exception e) {
                                     db.endTransaction();
                                     ErrorLog.LogError(e, "SigTab.CancelInvoice - POD Failure, writing to Invoice Notes", Common.Debugging);
                                 } finally {
                                     db.close();
                                     Common.dbh.close();
                                 }
                             }
                         }
                      }
                  }
                }
            }
            // When the invoice is allowed to close, the hot shot selection is cleared, the
            // customer list is reloaded, a sync is requested and the invoice form exits with
            // success.
            try {
                if (Common.SelectedHotShotCustomerID != 0) {
                    Common.SelectedHotShotCustomerID = 0;
                    Common.RMV.MainForm.ReloadCustomers();
                }
            } catch (Exception e) {
                ErrorLog.LogError(e, "SigTab: CancelInvoice Button when set as Return", Common.Debugging);
            }
            Common.SyncRequired = true;
            Common.RMV.InvoiceForm.ExitInvoiceWithSuccess();
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab: CancelInvoice Button Main", Common.Debugging);
        }
    }

    /**
     * Launch the printer activity to print the current invoice, or finalize it without printing
     * @param IncrementInvoiceNumber true to print, false to flag the invoice as printed without printing
     */
    private void PrintInvoice(boolean IncrementInvoiceNumber) {
        // Without a current invoice there is nothing to print, so the invoice form exits with
        // failure.
        if (Common.CurrentInvoice == null) {
            // we can't print a blank invoice ... exit
            Common.RMV.InvoiceForm.ExitInvoiceWithFailure();
            return;
        }

        if (IncrementInvoiceNumber) {
            if (Common.IsBluetoothAvailable(this) == false) {
                Common.showDialog("Bluetooth Is Disabled In The Device!", "Bluetooth Is Disabled", thisContext);
                return;
            }
            // Copies must parse as a positive int: "2" prints two copies, while "0" or "-3" are
            // refused by the check below.
            if (Common.IsNumeric(txtNumberOfCopies.getText().toString()) == false) {
                Common.showDialog("The Number Of Copies To Print Must Be A Number", "Number Of Copies Is Invalid", this);
                return;
            }
            Common.NumberOfCopies = Integer.parseInt(txtNumberOfCopies.getText().toString());
            if (Common.NumberOfCopies <= 0) {
                Common.showDialog("The Number Of Copies To Print Must Be A Positive Number", "Number Of Copies Is Invalid", this);
                return;
            }
        } else {
            // The no-print path writes 1 into the box but leaves Common.NumberOfCopies unchanged,
            // and that stored value is what NumberOfCopiesThisPrint receives.
            txtNumberOfCopies.setText("1");
        }
        Common.NumberOfCopiesThisPrint = Common.NumberOfCopies;

        // Both print buttons stay disabled until SetEnabledDisabledState runs again, which happens
        // after a no-print finalize or after the print result.
        btnPrintInvoice.setEnabled(false);

        btnNoPrint.setEnabled(false);

        Common.CurrentInvoice.PrintStatusText = "";

        // Unsaved invoices stop here with both print buttons left disabled.
        if (Common.CurrentInvoice.Saved) { // only print SAVED invoices
            Common.CurrentInvoice.PrintStatusText = "";
            // A saved invoice that can no longer be edited and was never printed gets a DRAFT
            // banner, and a printed one gets a REPRINT banner; the brace tokens are used only for
            // one printer activity name, and other printers get plain text.
            if (!Common.IsCurrentInvoiceEditable && Common.CurrentInvoice.Printed == 0) {
                if ("com.zenlatec.PrinterActivity".equals(Common.PrinterActivityName)) {
                    Common.CurrentInvoice.PrintStatusText = "{reset}{center}{b}{h}{w}***DRAFT***{br}";
                } else {
                    Common.CurrentInvoice.PrintStatusText = "***DRAFT***";
                }
            } else if (Common.CurrentInvoice.Printed == 1) {
                if ("com.zenlatec.PrinterActivity".equals(Common.PrinterActivityName)) {
                    Common.CurrentInvoice.PrintStatusText = "{reset}{center}{b}{h}{w}***REPRINT***{br}";
                } else {
                    Common.CurrentInvoice.PrintStatusText = "***REPRINT***";
                }
            }

            // In this mode the invoice is flagged printed and the status set to Attempted before
            // the printer runs, so later button states treat it as printed even if printing then
            // fails.
            if (Common.UseOriginalPrintRoutine) {
                Common.FlagCurrentInvoiceAsPrinted();
                Common.InvoicePrintStatus = Common.ProcessStatus.Attempted; // assume that this attempted is correct, even if it later fails
            }

            if (IncrementInvoiceNumber) {
                try {
                    if (Common.IsBluetoothAvailable(this) == false) { // this test is performed twice, check both times
                        Common.showDialog("Bluetooth Is Disabled In The Device!", "Bluetooth Is Disabled", thisContext);
                    } else if ("".equals(Common.SelectedPrinterMacAddress)) {
                        Common.showDialog("The Printer Has Not Been Selected Yet", "No Printer Selected", thisContext);
                    } else {
                        Common.PrintItem = "invoice";
                        Intent i = new Intent();
                        i.setClassName("com.zenlatec", Common.PrinterActivityName);
                        startActivityForResult(i, REQUEST_INVOICE_PRINT);
                    }
                } catch (Exception e) {
                    Common.showDialog("Failed To Print", "Check Printer", thisContext);
                }
            } else {
                // The no-print path flags the invoice as printed and records Success at once, then
                // refreshes the buttons.
                Common.FlagCurrentInvoiceAsPrinted();
                Common.InvoicePrintStatus = Common.ProcessStatus.Success;
                SetEnabledDisabledState();
            }
        }
    }

    private void PrintSetup() {
        try {
            // A result code of 1 from the selection activity shows a confirmation; any other
            // result is silent.
            Intent intent = new Intent().setClassName("com.zenlatec", "com.zenlatec.PrinterSelection");
            startActivityForResult(intent, REQUEST_PRINTER_SELECTION);
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.PrintSetup", Common.Debugging);
        }
    }

    private void PrintTest() {
        try {
            // Uses the same request code as invoice printing, so after a test print
            // onActivityResult still sets SelectedInvoiceNo, may reload the invoice, runs the
            // DEX/POD check and requests a sync.
            Common.PrintItem =  "test";
            Intent i = new Intent();
            i.setClassName("com.zenlatec", Common.PrinterActivityName);
            startActivityForResult(i, REQUEST_INVOICE_PRINT);
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.PrintTest", Common.Debugging);
        }
    }

    private void finalizeWithoutPrinting(boolean checkDEXorPOD) {
        try {
            // PrintInvoice(false) flags only a saved invoice; the rest of this method runs either
            // way.
            PrintInvoice(false); // this will finalize the invoice without printing

            // clear the hot shot customer selection
            try {
                if (Common.SelectedHotShotCustomerID != 0) {
                    Common.SelectedHotShotCustomerID = 0;
                    // The customer list is reloaded only when a route is selected, meaning a
                    // SelectedRouteID that is not blank.
                    if ("".equals(Common.SelectedRouteID.trim()) == false) {
                        Common.RMV.MainForm.ReloadCustomers();
                    }
                }
            } catch (Exception e) {
                ErrorLog.LogError(e, "SigTab: onOptionsItemSelected", false);
            }

            // A new invoice may not have a selected number yet, and DEX and reloading use
            // SelectedInvoiceNo.
            if (Common.SelectedInvoiceNo.equals("")) {
                Common.SelectedInvoiceNo = Common.CurrentInvoice.InvoiceNo;
            }

            if (checkDEXorPOD) {
                // test for DEX and POD
                CheckIfDEXorPODRequired();
            }
        } catch (Exception e) {
            ErrorLog.LogError(e,"SigTab.finalizeWithoutPrinting", Common.Debugging);
        }
    }

    private void UpdatePODDEXStatus() {
        try {
            // All four status widgets start hidden and are shown only by the branches below.
            lblInvoiceDEXStatus.setVisibility(View.GONE);
            btnDEXStatus.setVisibility(View.GONE);
            lblInvoicePODStatus.setVisibility(View.GONE);
            btnPODStatus.setVisibility(View.GONE);

            if (Common.CurrentInvoice.Saved && Common.CurrentInvoice.Printed == 1 && (Common.CurrentCustomer.DEXAllowed || Common.CurrentCustomer.PODRequired)) {
                sigStatusMessageLinearLayout.setVisibility(View.VISIBLE);
                if (Common.CurrentCustomer.DEXAllowed) {
                    // The DEX bullet needs a DUNSNumber of exactly nine characters and a
                    // StoreNumber that is not blank.
                    if (Common.CurrentCustomer.DUNSNumber.length() == 9) { // verify customer contains a valid DUNS number
                        if (Common.CurrentCustomer.StoreNumber.trim().length() > 0) {

                            lblInvoiceDEXStatus.setVisibility(View.VISIBLE);
                            btnDEXStatus.setVisibility(View.VISIBLE);
                            // Later tests override earlier ones, so success outranks failure,
                            // which outranks cancellation; an invoice flagged both cancelled and
                            // successful shows green.
                            btnDEXStatus.setImageResource(R.drawable.bullet_white);
                            if (Common.CurrentInvoice.DEXCancelled) {
                                btnDEXStatus.setImageResource(R.drawable.bullet_red);
                            }
                            if (Common.CurrentInvoice.DEXFailed) {
                                btnDEXStatus.setImageResource(R.drawable.bullet_error);
                            }
                            if (Common.CurrentInvoice.DEXSuccessful) {
                                btnDEXStatus.setImageResource(R.drawable.bullet_green);
                            }
                        }
                    }
                }
                // With this option off, the POD widgets stay hidden even when the panel itself is
                // visible.
                if (Common.UseZenlaTecDox) {
                    if (Common.CurrentCustomer.PODRequired) {
                        lblInvoicePODStatus.setVisibility(View.VISIBLE);
                        btnPODStatus.setVisibility(View.VISIBLE);
                        btnPODStatus.setImageResource(R.drawable.bullet_white);
                        switch (Common.CurrentInvoice.PODStatus) {
                            case NONE: {
                                btnPODStatus.setImageResource(R.drawable.bullet_white);
                                break;
                            }
                            case Attempted: {
                                btnPODStatus.setImageResource(R.drawable.bullet_yellow);
                                break;
                            }
                            case Success: {
                                btnPODStatus.setImageResource(R.drawable.bullet_green);
                                break;
                            }
                            case Failure: {
                                btnPODStatus.setImageResource(R.drawable.bullet_error);
                                break;
                            }
                            case Cancelled: {
                                btnPODStatus.setImageResource(R.drawable.bullet_red);
                                break;
                            }
                        }
                    }
                }
            } else {
                sigStatusMessageLinearLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.UpdatePODDEXStatus", false);
        }
    }

    /**
     * Validate the current invoice and launch the DEX activity for it
     */
    private void LaunchDEX() {
        try {
            // set the current invoice number ... if this is a new invoice, this has not yet been done
            if (Common.SelectedInvoiceNo.equals("")) {
                Common.SelectedInvoiceNo = Common.CurrentInvoice.InvoiceNo;
            }

            // make sure that the invoice viewed is a driver acceptable invoice:
            //     invoice date must be today only
            //     invoice must belong to the current session log id
            //     invoice must already be saved

            // invoice date must be today only
            if (Common.CurrentInvoice.InvoiceDate.getDate() != Common.GetTodaysDate().getDate()) {
                Common.ShowDialogOnUI(this, "Only Today's Invoices Can Perform DEX Operation.", "Invoice Date Error");
                return;
            } else if (Common.CurrentInvoice.InvoiceDate.before(Common.GetTodaysDate()) || Common.CurrentInvoice.InvoiceDate.after(Common.GetTodaysDate())) {
                Common.ShowDialogOnUI(this, "Only Today's Invoices Can Perform DEX Operation.", "Invoice Date Error");
                return;
            }
            // invoice must belong to the current session log id
            else if (Common.CurrentInvoice.DeviceLogID != Common.CurrentDeviceLogID) {
                Common.ShowDialogOnUI(this, "Only The Current Sessions Invoices Can Perform DEX Operation.", "Invoice Out Of Session");
                return;
            } else if (!Common.CurrentInvoice.Saved) {
                Common.ShowDialogOnUI(this, "Please Save Before Performing DEX Operation.", "Invoice Not Saved");
                return;
            } else if (Common.CurrentInvoice.DEXSuccessful) {
                Common.ShowDialogOnUI(this, "The DEX process has already been successfully completed with this Invoice.", "DEX SUCCESS!");
                return;
            } else {
                // count the products by sale type; normal items cannot be mixed with sale types 3 and 4
                int NormalDEX = 0;
                int FReturnDEX = 0;
                int CReturn = 0;
                for (InvoiceDetail item : Common.CurrentInvoiceDetails) {
                    switch (item.SaleTypeID) {
                        case 1: {
                            NormalDEX += 1;
                            break;
                        }
                        case 2: {
                            break;
                        }
                        case 3: {
                            FReturnDEX += 1;
                            break;
                        }
                        case 4: {
                            CReturn += 1;
                            break;
                        }
                    }
                }

                // test for any invalid combinations
                String displayerror = "";

                // test for any combination of Normal and anything other than Normal
                if (NormalDEX > 0 && (FReturnDEX + CReturn) > 0) {
                    displayerror = "Cannot DEX Normal with Refund or Return Sale Types.";
                }

                // is there an error???
                if (!"".equals(displayerror)) {
                    Common.ShowDialogOnUI(this, displayerror, "Invalid Invoice For DEX");
                    return;
                }
            }

            // The DEX activity is started with no extras; its class name comes from
            // Common.DEXActivityName.
            Intent intent = new Intent();
            intent.setClassName("com.zenlatec", Common.DEXActivityName);
            startActivityForResult(intent, REQUEST_DEX_INVOICE);
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.LaunchDEX", false);
        }
    }  // LaunchDEX

    private void ShowChainMessage() {
        try {
            // When POD capture is forced, the message also says that the invoice cannot be left
            // without the picture.
            String MsgLabel = "This Customer Requires a Proof of Delivery as follow:\n\n".concat(Common.CurrentCustomer.ChainMessage).concat("\n\nAre you ready to capture the POD now?");
            if (Common.ReddyIceExport_ForcePODCapture) {
                MsgLabel = "This Customer Requires a Proof of Delivery as follow:\n\n".concat(Common.CurrentCustomer.ChainMessage).concat("\n\nYou will not be able to exit the invoice until a picture has been taken of the POD.").concat("\n\nAre you ready to capture the POD now?");
            }
            Question dlg = new Question();
            // Yes schedules CapturePOD 300 ms later on a Handler created inside the callback,
            // which binds it to the calling thread's Looper; No does nothing.
            dlg.show2ButtonDialogForResult(MsgLabel, "Chain POD Message", "Yes", "No", thisContext, new Callable<Void> (){
                @Override
                public Void call() throws Exception {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CapturePOD();
                        }
                    }, 300L);  // short delay before starting the next activity
                    return null;
                }
            }, new Callable<Void> (){
                @Override
                public Void call() throws Exception {
                    return null;
                }
            });
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.ShowChainMessage", Common.Debugging);
        }
    }

    /**
     * Capture a POD picture, asking first when a POD already exists
     */
    private void CapturePOD() {
        try {
            // An existing POD is only replaced after the user confirms; without one, the camera
            // starts directly.
            if (Common.CurrentInvoice.PODExists) {
                // ask the user if they want to recapture the image NOW because the previous image will be overwritten
                // allow the user to abort out of a recapture
                // there is actually no logic for the cancelation callable as it does nothing ...
                Question dlg = new Question();
                dlg.show2ButtonDialogForResult("Capturing a NEW POD will overwrite the existing POD.\n\nAre you sure you want to capture a NEW POD now, and overwrite the original?", "Re-Capture POD NOW (and Overwrite Original)", "Yes, Recapture POD Now", "No, Keep Existing POD", thisContext, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                LaunchCapturePOD();
                            }
                        }, 300L); // short delay before starting the next activity
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                });
            } else {
                LaunchCapturePOD();
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.CapturePOD", false);
        }
    }

    private void LaunchCapturePOD() {
        try {
            // The picture type and the invoice number are set in Common before launch, because the
            // intent carries no extras.
            Common.CurrentPictureType = Common.PictureType.POD;
            Common.CurrentPictureID = Common.CurrentInvoice.InvoiceNo;  // we always want to place this on an invoice
            Intent intent = new Intent();
            intent.setClassName("com.zenlatec", "com.zenlatec.CameraActivity");
            startActivityForResult(intent, REQUEST_CAPTURE_PICTURE);
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.LaunchCapturePOD", false);
        }
    }

    /**
     * Handles the results of the printer selection, printer, camera and DEX activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PRINTER_SELECTION: {
                // Only result code 1 shows a confirmation; other results are ignored.
                if (resultCode == 1) {
                    Common.ShowDialogOnUI(this, "Printer Selection Complete", "Printer Selected");
                }
                break;
            }
            case REQUEST_INVOICE_PRINT: {
                try { // this next block should never blow up
                    // For an invoice print, the invoice is flagged printed when it is editable,
                    // the print reported success and it was unprinted, or in every case when
                    // invoices are always uploaded.
                    if ("invoice".equals(Common.PrintItem)) {
                        if ((Common.IsCurrentInvoiceEditable && Common.CurrentInvoice.PrintWasSuccessful && Common.CurrentInvoice.Printed == 0) || Common.RM_AlwaysUploadInvoices) {
                            // flag the invoice as printed
                            Common.FlagCurrentInvoiceAsPrinted();
                            SetEnabledDisabledState();  // set the invoice print controls
                        }
                    }
                } catch (Exception e) {
                    ErrorLog.LogError(e, "SigTab: OnActivityResult - Assigning Invoice To Set Print Flag = 1", false);
                    // non-fatal:  do nothing
                }

                Common.SelectedInvoiceNo = Common.CurrentInvoice.InvoiceNo;
                // A result of 1 means the print worked. Only then, and only for a saved invoice, is
                // the invoice reloaded from the database and the tab rebuilt.
                if (resultCode == 1 && Common.CurrentInvoice.Saved) {
                    Common.LoadInvoice();
                    LoadControls();
                }

                // Runs after every print result, including failures and test prints.
                CheckIfDEXorPODRequired();  // DEX/POD check

                Common.SyncRequired = true;  // invoice was added, so force a sync
                break;
            }
            case REQUEST_CAPTURE_PICTURE: {
                // The camera's codes are read as 1 for success, -1 for cancelled and 0 for failed;
                // -1 and 0 equal the platform's RESULT_OK and RESULT_CANCELED, so the called
                // activity's own values decide the message.
                if (resultCode == 1) {
                    Common.ShowDialogOnUI(this, "Captured Imaged Successfully", "Image Captured Successfully");
                } else if (resultCode == -1) {
                    Common.ShowDialogOnUI(this, "Capture Image Cancelled", "Capture Image Cancelled");
                } else if (resultCode == 0) {
                    Common.ShowDialogOnUI(this, "Capture Image Failed", "Capture Image FAILED");
                }
                Common.SelectedInvoiceNo = Common.CurrentInvoice.InvoiceNo;
                // The invoice is reloaded and the tab rebuilt after any camera result, so
                // PODExists and PODStatus are fresh.
                Common.LoadInvoice();
                LoadControls();
                break;
            }
            case REQUEST_DEX_INVOICE: {
                if (resultCode == 1) {
                    Common.ShowDialogOnUI(this, "DEX Completed Successfully", "DEX Completed Successfully");
                } else if (resultCode == -1) {
                    Common.ShowDialogOnUI(this, "DEX Cancelled", "DEX Cancelled");
                } else if (resultCode == 0) {
                    Common.ShowDialogOnUI(this, "DEX Failed", "DEX FAILED");
                }
                Common.SelectedInvoiceNo = Common.CurrentInvoice.InvoiceNo;
                Common.LoadInvoice();
                LoadControls();
                // LoadControls already refreshes the status bullets; this call repeats it after
                // the DEX result.
                UpdatePODDEXStatus();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Will the DEX operation be required for this Invoice???
     */
    private boolean IsDEXStillRequired() {
        boolean Result = false;

        // InvoiceDate must compare equal to Common.GetTodaysDate(); any other date returns false.
        if (Common.CurrentInvoice.InvoiceDate.compareTo(Common.GetTodaysDate()) != 0) { // only todays invoices allowed
            return Result;
        }
        Result = (Common.CurrentInvoice.DEXRequired && !Common.CurrentInvoice.DEXSuccessful && !Common.CurrentInvoice.DEXFailed);

        return Result;
    }

    /**
     * Will the POD operation be required for this Invoice???
     */
    private boolean IsPODStillRequired() {
        boolean Result = false;

        if (Common.CurrentInvoice.InvoiceDate.compareTo(Common.GetTodaysDate()) != 0) { // only todays invoices allowed
            return Result;
        }
        // A Failure status counts as no longer required, so a failed capture does not keep the
        // user on the invoice.
        Result = (Common.CurrentCustomer.PODRequired && !Common.CurrentInvoice.PODExists && Common.CurrentInvoice.PODStatus != Common.ProcessStatus.Failure);

        return Result;
    }

    /**
     * Will perform the DEX Data Exchange If Required Automatically
     * Will prompt for POD Capture If Required Automatically
     */
    private void CheckIfDEXorPODRequired() {
        try {
            // Does nothing for invoices not dated today.
            if (Common.CurrentInvoice.InvoiceDate.compareTo(Common.GetTodaysDate()) != 0) {
                return;
            }
            // DEX comes first: while DEX is still pending only LaunchDEX runs, and the POD prompt
            // is not reached in this call.
            if (Common.CurrentInvoice.DEXRequired && !Common.CurrentInvoice.DEXSuccessful && !Common.CurrentInvoice.DEXFailed) {
                LaunchDEX();
            } else  {
                // invoice is either already complete or has no DEX requirement
                if (Common.CurrentCustomer.ChainRequiresPOD && Common.CurrentInvoice.PODExists == false) { // test for POD, go to POD screen when appropriate
                    if ("".equals(Common.CurrentCustomer.ChainMessage)) {
                        String strmsg = "This Customer Requires a Proof of Delivery.\n\nAre you ready to capture the POD now?";
                        if (Common.ReddyIceExport_ForcePODCapture) {
                            strmsg = "This Customer Requires a Proof of Delivery, and you will not be able to exit the invoice until it is acquired.\n\nAre you ready to capture the POD now?";
                        }
                        Question dlg = new Question();
                        dlg.show2ButtonDialogForResult(strmsg, "Capture POD NOW", "Yes", "No", thisContext, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CapturePOD();
                                    }
                                }, 300L); // short delay before starting the next activity

                                return null;
                            }
                        }, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                return null;
                            }
                        });
                    } else {
                        ShowChainMessage();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.CheckIfDEXorPODRequired", Common.Debugging);
        }
    }

    /**
     * Prompts for the POD capture of today's invoice when no POD exists yet
     */
    private void CheckIfNonReddyPODRequired() {
        try {
            if (Common.CurrentInvoice.InvoiceDate.compareTo(Common.GetTodaysDate()) != 0) {
                return;
            }
            // Only PODExists is tested here, and the message always says the invoice cannot be
            // left until the picture is taken.
            if (Common.CurrentInvoice.PODExists != true) { // test for POD, go to POD screen when appropriate
                String pod_msg = "This Customer Requires a Proof of Delivery, and you will not be able to exit the invoice until it is acquired.\n\nAre you ready to capture the POD now?";
                Question dlg = new Question();
                dlg.show2ButtonDialogForResult(pod_msg, "Capture POD NOW", "Yes", "No", thisContext, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CapturePOD();
                            }
                        }, 300L); // short delay before starting the next activity
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.CheckIfDEXorPODRequired", Common.Debugging);
        }
    }

    /**
     * Sets the enabled/visible state of the tab's buttons from the invoice's saved and printed state
     */
    private void SetEnabledDisabledState() {
        try {
            // Every control starts from this baseline (Save and Print disabled, no-print, DEX and
            // POD hidden, name locked), and the switch below turns on only what each state allows.
            btnSaveInvoice.setEnabled(false);

            btnPrintInvoice.setEnabled(false);

            btnNoPrint.setVisibility(View.INVISIBLE);

            btnDEXInvoice.setVisibility(View.INVISIBLE);

            btnCapturePOD.setVisibility(View.INVISIBLE);

            txtPrintName.setEnabled(false);

            btnCancelInvoice.setText("Cancel");

            // saved = 1, saved but the user left the tab = 101, printed adds 10
            int SaveYesPrint = 0;
            if (Common.CurrentInvoice.Saved) {
                SaveYesPrint = Common.UserStayedOnSignatureTab ? 1 : 101;
            }
            // Saved, left and came back, with a print already attempted: 101 + 10 = 111. Unsaved
            // but flagged printed gives 10, which falls to default and leaves every control at the
            // baseline.
            int PrintYesPrint = ((Common.CurrentInvoice.Printed == 1 || Common.InvoicePrintStatus != Common.ProcessStatus.NONE) ? 1 : 0) * 10;

            switch (SaveYesPrint + PrintYesPrint) {
                case 0: { // unsaved and unprinted
                    btnSaveInvoice.setEnabled(true);

                    txtPrintName.setEnabled(true);
                    break;
                }
                case 1: { // saved and not printed
                    btnPrintInvoice.setEnabled(true);
                    btnNoPrint.setVisibility(View.VISIBLE);
                    btnNoPrint.setEnabled(true);

                    btnCancelInvoice.setText("Return");

                    break;
                }
                // The DEX and POD buttons can appear only in these two printed states.
                case 11:
                case 111: { // saved and printed
                    btnCancelInvoice.setText("Return");

                    btnPrintInvoice.setEnabled(true);

                    ShowDexPODButtons();

                    break;
                }
                case 101: { // saved, not printed, and the user left the tab: a new save is required
                    btnSaveInvoice.setEnabled(true);

                    txtPrintName.setEnabled(true);

                    btnCancelInvoice.setText("Return");

                    break;
                }
                default: {
                    // do nothing
                }
            }

            // hide the DEX and POD buttons if the invoice date is not today
            if (Common.CurrentInvoice.InvoiceDate.compareTo(Common.GetTodaysDate()) != 0) {
                btnDEXInvoice.setVisibility(View.INVISIBLE);
                btnCapturePOD.setVisibility(View.INVISIBLE);
            }

            // Editable invoices run the extra save checks last so their disables win; otherwise
            // no-print stays hidden and the name box locked.
            if (Common.IsCurrentInvoiceEditable) {
                TestExtraSaveConditions(); // must be here to override the above items
            } else {
                btnNoPrint.setVisibility(View.INVISIBLE);

                txtPrintName.setEnabled(false);
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.SetEnabledDisabledState", Common.Debugging);
        }
    }

    /**
     * This will determine if the DEX or POD buttons are to be shown
     */
    private void ShowDexPODButtons() {
        try {
            if (Common.CurrentInvoice.InvoiceDate.compareTo(Common.GetTodaysDate()) == 0) { // only todays invoices allowed
                // With UseZenlaTecDox off, neither the POD nor the DEX button is shown. With it
                // on, the POD button is always shown, labelled Required or Capture.
                if (Common.UseZenlaTecDox) { // if this option is disabled, then no buttons can be shown
                    btnCapturePOD.setVisibility(View.VISIBLE); // always place here -- will either be Required or Capture

                    Drawable draw;
                    if (Common.CurrentCustomer.PODRequired) {
                        draw = getResources().getDrawable(R.drawable.camera_required);
                        btnCapturePOD.setCompoundDrawablesWithIntrinsicBounds(null, draw, null, null);

                        btnCapturePOD.setText("POD Required");
                    } else {
                        draw = getResources().getDrawable(R.drawable.camera);
                        btnCapturePOD.setCompoundDrawablesWithIntrinsicBounds(null, draw, null, null);

                        btnCapturePOD.setText("Capture POD");
                    }

                    // The DEX button needs DEX allowed, a nine-character DUNSNumber and no
                    // successful DEX yet; unlike the status line, StoreNumber is not checked here.
                    if (Common.CurrentCustomer.DEXAllowed && Common.CurrentCustomer.DUNSNumber.length() == 9 && !Common.CurrentInvoice.DEXSuccessful) { // verify customer contains a valid DUNS number
                        btnDEXInvoice.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab.ShowDexPODButtons", Common.Debugging);
        }
    }

    /**
     * Launch The Dialog allowing the user to choose a note for the Invoice's Notes
     * @param CancelButton
     */
    private void CallLaunchRouteMobileRequiredNotesList(boolean CancelButton) {
        // CancelButton is passed unchanged to the picker, and both callers here pass false.
        try {
            DialogInterface.OnClickListener itemslistener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    // The chosen note is placed in front of the existing notes on its own line, so
                    // notes 'Left at dock' and choice 'Closed' give 'Closed\nLeft at dock'. If the
                    // required-note test still fails, Save is disabled.
                    if (Common.RouteMobileRequiredNotesListItems.size() >= which && which >= 0) {
                        String selectednote = Common.RouteMobileRequiredNotesListItems.get(which);
                        String notestring = Common.CurrentInvoice.Notes;
                        if (notestring.length() > 0) {
                            notestring = "\n" + notestring;
                        }
                        Common.CurrentInvoice.Notes = selectednote + notestring;

                        if (Common.IsRequiredRouteMobileNoteAssigned(Common.CurrentInvoice.Notes) == false) {
                            Common.showDialog("Your company requires that one of the listed options be selected for the Invoice Notes.", "Note Selection Is Required!", thisContext);
                            btnSaveInvoice.setEnabled(false);
                        }
                    }

                }
            };
            Common.LaunchRouteMobileRequiredNotesList(thisContext, Common.CurrentInvoice, CancelButton, itemslistener);
        } catch (Exception e) {
            ErrorLog.LogError(e, "SigTab: CallLaunchRouteMobileRequiredNotesList", false);
        }
    }
}
