/*
 * Runs the end-of-route logout screen. The driver enters an ending mileage, PerformLogout closes
 * the current DeviceLog row with invoice totals and cash in one SQLite transaction, and the screen
 * then becomes a numbered list of post-logout steps: print, optional transfer or inventory report,
 * full sync, exit. Control passes from SubmitClicked to PerformLogout, then to
 * UploadDatabaseToKCSAndSync; CheckUploadResult and onActivityResult report the outcome and may
 * close the screen. State is shared through static Common flags and the instance flags
 * IsLoggedOut, FullSyncSuccessful and FullSyncAttempted, so AssignExitButtonStatus is rerun after
 * they change to keep the buttons in step.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.services.RouteMobileService;

import java.io.File;
import java.util.Date;

/**
 * Each method that opens the database closes it again before returning on its normal path, so no
 * handle stays open between user actions on this screen.
 */
public class Logout extends Activity {


    //region Variable Declarations
    LinearLayout logoutLinearLayout;
    /**
     * Holds the post-logout buttons; LoadControls hides it and PerformLogout makes it visible once
     * the logout has been written.
     */
    LinearLayout logoutButtonsLinearLayout;
    private TextView lblLogout;
    private TextView lblEndMileage;
    private EditText txtEndMileage;
    private CheckBox chkTruckLoadCompleted;
    private TextView lblTruckLoadCompleted;
    Button btnSubmit;
    Button btnCancel;
    Button btnPrintLogout;
    Button btnPrintLogout2;
    Button btnLogoutTransferAll;
    Button btnLogoutPrintInventoryReport;
    Button btnPeformLogoutFullSync;
    Button btnExitLogout;

    /**
     * Result of the last confirmed Transfer All; while true AssignExitButtonStatus disables the
     * transfer button, and ExitLogout resets it to false.
     */
    private boolean TransferAllPerformed;
    /**
     * Written only by CheckUploadResult and true only when all three logout sync steps succeeded;
     * it hides the full sync button, lowers the exit label number and lets ExitClicked leave
     * without another sync.
     */
    private boolean FullSyncSuccessful;
    /**
     * Set when the full sync button is pressed, and from then on enables the Exit button even if
     * the sync steps later fail.
     */
    private boolean FullSyncAttempted;
    /**
     * Set when the user confirms Transfer All; CheckUploadResult only reports the transfer result
     * when this is true.
     */
    private boolean TransferAllInitiated;

    /**
     * False until PerformLogout completes; it decides whether show2ButtonDialogResult treats its
     * buttons as the mileage warning answers or as the sync retry answers.
     */
    private boolean IsLoggedOut;

    /**
     * Hold this activity so that anonymous listeners and the Common helpers can reach it, since
     * inside a listener `this` is the listener.
     */
    private Context thisContext;
    private Activity thisActivity;

    /**
     * Recomputed by every AssignExitButtonStatus call and true only in its last branch; when
     * false, PerformLogout starts the sync by itself instead of waiting for the user.
     */
    private boolean AllowTransferAll;

    /**
     * Shared by the mileage warning shown before logout and the retry prompts shown after a failed
     * full sync; IsLoggedOut picks which pair of actions the two buttons run.
     */
    DialogInterface.OnClickListener show2ButtonDialogResult = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (IsLoggedOut) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // After logout this dialog is a retry prompt, so Yes reruns whichever of
                        // the three sync steps has not yet succeeded.
                        UploadDatabaseToKCSAndSync();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No gives up on syncing: it hides the main form and closes this screen
                        // with RESULT_OK, without running any sync step.
                        Common.RMV.MainForm.setVisible(false);
                        Intent theIntent = new Intent();
                        setResult(RESULT_OK, theIntent);
                        finish();
                        break;
                }
            } else {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Before logout the dialog is the end-mileage-below-start warning, so Yes
                        // accepts the low mileage and logs out anyway.
                        PerformLogout();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No abandons the whole logout and returns RESULT_CANCELED, leaving the
                        // DeviceLog row unchanged.
                        CancelClicked();
                        break;
                }
            }
        }
    };
    /**
     * Answers the truck load question asked in onCreate; the checkbox it sets is what
     * PerformLogout and ExitClicked later read to mark the load completed.
     */
    DialogInterface.OnClickListener show2ButtonDialogResultCompleteTruckLoad = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE: //Yes Button Clicked
                    chkTruckLoadCompleted.setChecked(true);
                    break;
                case DialogInterface.BUTTON_NEGATIVE: //No Button Clicked
                    chkTruckLoadCompleted.setChecked(false);
                    break;
            }
        }
    };
    DialogInterface.OnClickListener show2ButtonDialogTransferAllResult = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE: //Transfer All Button Clicked
                    // Set before the transfer runs so that a failed transfer is still reported as
                    // FAILED by CheckUploadResult instead of being left out.
                    TransferAllInitiated = true;
                    // The boolean result is kept, and AssignExitButtonStatus then disables the
                    // transfer button when it was true, so a successful transfer cannot be
                    // repeated.
                    TransferAllPerformed = Common.ExecuteTransferAll(thisContext, true);
                    AssignExitButtonStatus();
                    break;
                // No Button Clicked
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };
    DialogInterface.OnClickListener show2ButtonDialogPrintInventoryResult = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE: //Simple Report Button Clicked
                    // PrintItem tells the printer activity which report to build; both report
                    // choices come back with PrintActivityCode.
                    Common.PrintItem="inventory";
                    //Print simple inventory report
                    Intent theIntent = new Intent();
                    theIntent.setClassName("com.zenlatec", Common.PrinterActivityName);
                    startActivityForResult(theIntent, Common.PrintActivityCode);
                    break;
                case DialogInterface.BUTTON_NEGATIVE: //Extended Report Button Clicked
                    Common.PrintItem="extended_inventory";
                    //Print extended report
                    theIntent = new Intent();
                    theIntent.setClassName("com.zenlatec", Common.PrinterActivityName);
                    startActivityForResult(theIntent, Common.PrintActivityCode);
                    break;
            }
        }
    };
    DialogInterface.OnClickListener show2ButtonDialogResultUploadDatabase = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // Direct database upload offered from the options menu, outside the normal
                        // sync sequence; any exception is only logged and the dialog simply
                        // closes.
                        Common.PerformUploadDatabaseToKCSAsync(thisContext, thisActivity, false, true);
                    } catch (Exception ex) {
                        ErrorLog.LogError(ex, "Logout: UploadDatabaseToKCS OnClick Main", true);
                    }
                    break;
            }
        }
    };

    //endregion

    //region onCreate Overrides
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisContext = this;
        thisActivity = this;

        // Publishes this instance through Common.RMV.LogoutForm, so code holding that shared
        // object can reach this screen.
        Common.RMV.LogoutForm = this;

        // Common.ScreenSize selects the layout: 20 picks the extra large one, 10 the large one,
        // and 0 or any other value the default layout.
        switch (Common.ScreenSize){
            case 20:
                setContentView(R.layout.logout_xlarge);
                break;
            case 10:
                setContentView(R.layout.logout_large);
                break;
            case 0:
                setContentView(R.layout.logout);
                break;
            default:
                setContentView(R.layout.logout);
                break;
        }

        //Force PORTRAIT view
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Load Controls on screen
        LoadControls();

        // The truck load question appears as soon as the screen opens and cannot be dismissed
        // without an answer, because its dialog is not cancelable.
        if (Common.UseTruckLoadSystem) {
            show2ButtonDialogCompleteTruckLoad("Have you Completed this Truck Load?", "Truck Load Completed?", "Yes,\nIt Is Completed", "No,\nIt Is NOT Completed", thisContext);
        }

    }

    /**
     * These lifecycle overrides only pass through to Activity and hold no logout state of their
     * own.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //endregion

    public void LoadControls() {
        // Every findViewById must succeed before the listeners are attached; if any step throws,
        // the remaining wiring is skipped and the error is logged.
        try {
            logoutLinearLayout = (LinearLayout)findViewById(R.id.logoutLinearLayout);
            logoutButtonsLinearLayout = (LinearLayout)findViewById(R.id.logoutButtonsLinearLayout);
            lblLogout = (TextView) findViewById(R.id.lblLogout);
            lblEndMileage = (TextView) findViewById(R.id.lblEndMileage);
            txtEndMileage = (EditText) findViewById(R.id.txtEndMileage);

            chkTruckLoadCompleted = (CheckBox) findViewById(R.id.chkTruckLoadCompleted);
            lblTruckLoadCompleted = (TextView) findViewById(R.id.lblTruckLoadCompleted);

            btnSubmit = (Button)findViewById(R.id.btnSubmitLogout);
            btnCancel = (Button)findViewById(R.id.btnCancelLogout);
            btnPrintLogout = (Button)findViewById(R.id.btnPrintLogout);
            btnPrintLogout2 = (Button)findViewById(R.id.btnPrintLogout2);
            btnLogoutTransferAll = (Button)findViewById(R.id.btnLogoutTransferAll);
            btnLogoutPrintInventoryReport = (Button)findViewById(R.id.btnLogoutPrintInventoryReport);
            btnPeformLogoutFullSync = (Button)findViewById(R.id.btnPeformLogoutFullSync);
            btnExitLogout = (Button)findViewById(R.id.btnExitLogout);

            // Restricts the soft keyboard to digits and a decimal point; SubmitClicked still
            // parses the text, because the text itself is not checked here.
            txtEndMileage.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            //Give the textbox a second to load up, then force the keyboard to start
            txtEndMileage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 1000 ms later on the UI thread, after HideKeyboard at the end of
                    // LoadControls has already run, so the keyboard ends up shown with focus in
                    // the mileage box.
                    txtEndMileage.requestFocusFromTouch();
                    Common.ShowKeyboard(txtEndMileage);
                }
            }, 1000);

            //A long click on the logout label opens the options menu.
            lblLogout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            openOptionsMenu();    // Open your options menu
                        }
                    });
                    // Returning false leaves the long click unconsumed, so other handling of the
                    // press still runs after the menu is posted.
                    return false;
                }
            });

            // Warehouse devices never enter a mileage; SubmitClicked and PerformLogout skip
            // parsing for them, so their end mileage is written as 0.
            if (Common.RM_WarehouseDevice){
                lblEndMileage.setVisibility(View.GONE);
                txtEndMileage.setVisibility(View.GONE);
            }

            if (!Common.UseTruckLoadSystem){
                chkTruckLoadCompleted.setVisibility(View.GONE);
                lblTruckLoadCompleted.setVisibility(View.GONE);
            }

            // All post-logout controls start hidden, and PerformLogout reveals them once the
            // logout has been written to the database.
            logoutButtonsLinearLayout.setVisibility(View.GONE);
            btnPrintLogout.setVisibility(View.GONE);
            btnLogoutTransferAll.setVisibility(View.GONE);
            btnLogoutPrintInventoryReport.setVisibility(View.GONE);
            btnPrintLogout2.setVisibility(View.GONE);
            btnPeformLogoutFullSync.setVisibility(View.GONE);
            btnExitLogout.setVisibility(View.GONE);
            // Run here so the step labels and enabled states are already set before the buttons
            // are ever shown.
            AssignExitButtonStatus();

            SetLogoutMessage();

            btnSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { SubmitClicked(); }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { CancelClicked(); }
            });
            btnPrintLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { PrintClicked(); }
            });
            btnPrintLogout2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { PrintClicked(); }
            });
            btnLogoutTransferAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { TransferAllClicked(); }
            });
            btnLogoutPrintInventoryReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { PrintInventoryClicked(); }
            });

            btnPeformLogoutFullSync.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Marked before the sync starts so that AssignExitButtonStatus enables Exit
                    // after this pass even if the sync fails.
                    FullSyncAttempted = true;
                    UploadDatabaseToKCSAndSync();
                }
            });
            btnExitLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { ExitClicked(); }
            });

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Logout: LoadControls", true);
        }

        // Kept outside the try so it still runs when wiring the controls failed partway through.
        Common.HideKeyboard(logoutLinearLayout);
    }

    /**
     * Recomputes button visibility, the numbered labels, AllowTransferAll and the exit state from
     * the config flags and the sync results. Example: UseInventory false and FullSyncSuccessful
     * false label the sync button "2)" and Exit "3)"; once the sync succeeds, the sync button is
     * hidden and Exit becomes "2)".
     */
    private void AssignExitButtonStatus() {
        try {
            String numberPrefix = "";
            AllowTransferAll = true;
            // Without inventory there is nothing to transfer or report on, so this branch hides
            // both inventory buttons and turns off AllowTransferAll.
            if (!Common.UseInventory) {
                AllowTransferAll = false;
                //If RouteMobile does not use inventory, then print button at top of screen.
                btnPrintLogout.setVisibility(View.VISIBLE);
                btnPrintLogout2.setVisibility(View.GONE);
                btnLogoutTransferAll.setVisibility(View.GONE);
                btnLogoutPrintInventoryReport.setVisibility(View.GONE);
                // The exit number depends on whether the sync step is still listed: it is one
                // lower once the full sync has succeeded and its button is hidden.
                if (FullSyncSuccessful) {
                    numberPrefix = "2";
                    btnExitLogout.setText(numberPrefix + ") Exit RouteMobile");
                    btnPeformLogoutFullSync.setVisibility(View.GONE);
                } else {
                    btnPeformLogoutFullSync.setText("2) Perform Logout Full Sync (REQUIRED)");
                    numberPrefix = "3";
                    btnExitLogout.setText(numberPrefix + ") Exit RouteMobile");
                }
            } else if (Common.UseTruckLoadSystem || Common.RM_WarehouseDevice || !Common.RM_AllowInventoryTransfer || Common.RemoveTransferAllFromLogout) {
                btnPrintLogout.setVisibility(View.VISIBLE);
                btnPrintLogout2.setVisibility(View.GONE);
                btnLogoutTransferAll.setVisibility(View.GONE);
                AllowTransferAll = false;
                if (FullSyncSuccessful) {
                    numberPrefix = "3";
                    btnExitLogout.setText(numberPrefix + ") Exit RouteMobile");
                    btnPeformLogoutFullSync.setVisibility(View.GONE);
                } else {
                    btnPeformLogoutFullSync.setText("3) Perform Logout Full Sync (REQUIRED)");
                    numberPrefix = "4";
                    btnExitLogout.setText(numberPrefix + ") Exit RouteMobile");
                }
            } else {
                // If RouteMobile has UseInventory
                // and doesn't use TruckLoad System
                // and is not a warehouse device
                // and also allows TransferInventory
                // and does not remove the TransferAll option from logout
                // Then put print button at bottom of screen beside Transfer All button.
                btnPrintLogout2.setVisibility(View.VISIBLE);
                btnPrintLogout.setVisibility(View.GONE);
                btnLogoutPrintInventoryReport.setText("1) Print Inventory Report");
                btnLogoutTransferAll.setText("2) Transfer All Inventory (optional)");
                if (FullSyncSuccessful) {
                    numberPrefix = "4";
                    btnExitLogout.setText(numberPrefix + ") Exit RouteMobile");
                    btnPeformLogoutFullSync.setVisibility(View.GONE);
                } else {
                    btnPeformLogoutFullSync.setText("4) Perform Logout Full Sync (REQUIRED)");
                    numberPrefix = "5";
                    btnExitLogout.setText(numberPrefix + ") Exit RouteMobile");
                }
            }
            // Kept outside the branches, so the transfer button is disabled after a successful
            // transfer whichever branch ran.
            btnLogoutTransferAll.setEnabled(!TransferAllPerformed);

            // All three logout sync flags must be true; a single failed step keeps the sync button
            // visible.
            boolean AllLogoutSyncStepsSucceeded = Common.LogoutUploadDatabaseSuccessful && Common.LogoutPartialSyncSuccessful && Common.LogoutDownloadDatabaseSuccessful;
            if (AllLogoutSyncStepsSucceeded) {
                //Since the Sync Commands have all succeeded, hide the full sync button to avoid confusion
                btnPeformLogoutFullSync.setVisibility(View.GONE);
            }
            // Exit is enabled only when every sync step succeeded or the user has at least pressed
            // the full sync button once.
            btnExitLogout.setEnabled(AllLogoutSyncStepsSucceeded || FullSyncAttempted);
        } catch (Exception ex) {
            // Logged with an empty location and only when Common.Debugging is set, unlike most
            // other handlers here.
            ErrorLog.LogError(ex, "", Common.Debugging);
        }
    }

    /**
     * Builds the red or green status text shown before logout from network state and the counts of
     * unsent rows. Green only when the network is up, the last connection is recent and nothing is
     * waiting to upload; any other combination gets red advice text.
     */
    private void SetLogoutMessage() {
        boolean InternetAvailable = false;
        boolean InternetRecentlyAvailable = false;
        long TotalSecondsInterval = 0;
        Date currentDateTime;
        // Opened before the try so that the finally block can close it on every path through the
        // method.
        SQLiteDatabase db = Common.dbh.getReadableDatabase();
        try {
            StringBuilder logoutMessage = new StringBuilder();
            logoutMessage.append("Logout:");

            if (!Common.isNetworkAvailable(thisContext)) {
                //In here the device has no internet at all.
                InternetAvailable = false;
                InternetRecentlyAvailable = false;

            } else {
                //The network is available; check how long ago the last internet connection was made.
                currentDateTime = new Date();
                // Seconds since the last recorded connection. Example: RM_UploadTimerDelay of
                // 60000 ms gives a limit of 60 + 30 = 90 s, so a connection 45 s ago counts as
                // available and one 120 s ago does not.
                TotalSecondsInterval = (currentDateTime.getTime() - Common.LastInternetConnection.getTime()) / 1000;
                //The upload timer delay plus 30 seconds of leeway.
                if (TotalSecondsInterval < ((Common.RM_UploadTimerDelay / 1000) + 30)) {
                    InternetAvailable = true;
                    InternetRecentlyAvailable = true;
                } else {
                    InternetAvailable = false;
                    InternetRecentlyAvailable = false;
                }
            }

            // Defaults to true and is cleared only when the check above finds no usable
            // connection.
            Common.InternetAvailableAtLogout = true;
            if (!InternetAvailable) {
                //There is no internet at all
                logoutMessage.append("\nYou currently do not have any Internet available.");
                logoutMessage.append("\nYou can log out, but your data will not upload.\n");
                Common.InternetAvailableAtLogout = false;
            }

            //Two separate counts, so that I can help inform of invoices waiting upload. If there are any.
            Cursor curCountInvoicesPendingUpload = db.rawQuery("Select Count(*) from Invoices where RouteUpdate=1", null);
            int TotalInvoicesPendingUpload = 0;
            // Count(*) returns a single row, so the loop reads exactly one value.
            while (curCountInvoicesPendingUpload.moveToNext()) {
                TotalInvoicesPendingUpload = curCountInvoicesPendingUpload.getInt(0);
            }
            curCountInvoicesPendingUpload.close();

            //HotShots Count next
            Cursor curCountHotShotsPendingUpload = db.rawQuery("Select Count(*) from HotShotsSync where RouteUpdate=1", null);
            int TotalHotShotsPendingUpload = 0;
            while (curCountHotShotsPendingUpload.moveToNext()) {
                TotalHotShotsPendingUpload = curCountHotShotsPendingUpload.getInt(0);
            }
            curCountHotShotsPendingUpload.close();


            //The total pending, including the invoices & hotshots
            int TotalOtherItemsPendingUpload = 0;
            // GetCountOfPendingUpdates returns the overall pending count; as the comment above
            // notes, it includes the invoices and hotshots counted separately.
            TotalOtherItemsPendingUpload = Common.GetCountOfPendingUpdates(db);

            if (TotalOtherItemsPendingUpload > 0) {
                if (TotalInvoicesPendingUpload > 0) {
                    logoutMessage.append("\nYou have ").append(String.valueOf(TotalInvoicesPendingUpload)).append(" Invoice(s) which have not uploaded yet.");
                }
                //We have hotshots that are uploading
                if (TotalHotShotsPendingUpload > 0) {
                    logoutMessage.append("\nYou have ").append(String.valueOf(TotalHotShotsPendingUpload)).append(" Mobile Order(s) which have not uploaded yet.");
                }
                int TotalItemsNotInvoicesOrHotShots = 0;
                // Example: 7 pending in total with 3 invoices and 1 mobile order leaves 7 - (3 +
                // 1) = 3 other items to report.
                TotalItemsNotInvoicesOrHotShots = TotalOtherItemsPendingUpload - (TotalInvoicesPendingUpload + TotalHotShotsPendingUpload);
                if (TotalItemsNotInvoicesOrHotShots > 0) {
                    logoutMessage.append("\nYou have ").append(String.valueOf(TotalItemsNotInvoicesOrHotShots)).append(" other item(s) which have not uploaded yet.");
                }
            }

            // Green path: the connection is available and nothing is waiting to upload.
            if (InternetAvailable && TotalOtherItemsPendingUpload <= 0) {
                //They haven't taken any actions yet to require an upload
                if (InternetRecentlyAvailable) {
                    logoutMessage.append("\n\nAn Internet Connection Was AVAILABLE just ").append(String.valueOf(TotalSecondsInterval)).append(" seconds ago, and there is no data waiting to be uploaded.");
                } else {
                    logoutMessage.append("\n\nAn Internet Connection Is Currently AVAILABLE and there is no data waiting to be uploaded.");
                }
                logoutMessage.append("\n\nThis device is ready for logout.");
                lblLogout.setTextColor(Color.GREEN);
            } else {
                //The best case scenario would be that they have an internet connection, and absolutely nothing to upload.
                //Otherwise we will recommend that they go back and have an internet connection - Just to be safe.
                if (!InternetAvailable && TotalOtherItemsPendingUpload > 0) {
                    logoutMessage.append("\n\nIf possible, get an internet connection and perform a Partial Sync before logging out.");
                }
                if (!InternetAvailable && TotalOtherItemsPendingUpload == 0) {
                    logoutMessage.append("\n\nIf possible, get an internet connection before logging out.");
                }
                if (InternetAvailable && TotalOtherItemsPendingUpload > 0) {
                    logoutMessage.append("\n\nAn Internet Connection Has Been Verified, But There Are Uploads Pending!");
                    logoutMessage.append("\n\nIt Is Recommended To Cancel The Logout And Peform A Partial Sync Before Logging Out!");
                }
                // Every path except the green one ends here, so any pending data or missing
                // connection turns the text red.
                lblLogout.setTextColor(Color.RED);
            }

            lblLogout.setText(logoutMessage.toString());

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Logout: SetLogoutMessage", true);
        } finally {
            // Closes the handle opened before the try, even when building the message failed.
            db.close();
        }
    }


    /**
     * Not cancelable, so the user must press one of the two buttons; show2ButtonDialogResult then
     * acts according to IsLoggedOut at the moment of the click.
     */
    public void show2ButtonDialog(String message, String title, String btnPositiveLabel, String btnNegativeLabel, Context context)
    {
        AlertDialog.Builder adb=new AlertDialog.Builder(context);
        adb.setMessage(message);
        adb.setTitle(title);
        adb.setPositiveButton(btnPositiveLabel, show2ButtonDialogResult);
        adb.setNegativeButton(btnNegativeLabel, show2ButtonDialogResult);
        adb.setCancelable(false);
        adb.create().show();
    }

    /**
     * Not cancelable, so the truck load checkbox is always set by an explicit Yes or No.
     */
    public void show2ButtonDialogCompleteTruckLoad(String message, String title, String btnPositiveLabel, String btnNegativeLabel, Context context)
    {
        AlertDialog.Builder adb=new AlertDialog.Builder(context);
        adb.setMessage(message);
        adb.setTitle(title);
        adb.setPositiveButton(btnPositiveLabel, show2ButtonDialogResultCompleteTruckLoad);
        adb.setNegativeButton(btnNegativeLabel, show2ButtonDialogResultCompleteTruckLoad);
        adb.setCancelable(false);
        adb.create().show();
    }

    /**
     * Validates the mileage and checks it against the DeviceLog start mileage, then either warns
     * or calls PerformLogout directly.
     */
    public void SubmitClicked() {
        try {
            double NewEndMileage = 0;
            if (!Common.RM_WarehouseDevice) {
                // An empty box is rejected here before parsing, so the user sees a "required"
                // message instead of a "numeric" one.
                if ("".equals(txtEndMileage.getText().toString())) {
                    Common.showDialog("Mileage Required", "Invalid Entry", this);
                    return;
                }

                try {
                    // Double.parseDouble accepts "12500" or "12500.5" but throws on text such as
                    // "12,500", which shows the numeric error dialog and stops.
                    NewEndMileage = Double.parseDouble(txtEndMileage.getText().toString());
                } catch (Exception ex) {
                    Common.showDialog("Mileage Must Be Numeric", "Invalid Entry", this);
                    return;
                }
            }
            SQLiteDatabase db = Common.dbh.getWritableDatabase();

            // Reads the start mileage of the current DeviceLogID; with no matching row
            // StartMileage stays 0 and no warning is raised.
            Cursor curStartMileage = db.rawQuery("Select StartMileage from DeviceLog where DeviceLogID="+ String.valueOf(Common.CurrentDeviceLogID), null);
            float StartMileage = 0;
            boolean EndMileageLowerThanStart = false;
            while (curStartMileage.moveToNext()) {
                StartMileage = curStartMileage.getFloat(0);
                // Example: start 12500.0 and end 12450 sets the flag, so the user must confirm
                // before logout goes on.
                if (StartMileage > NewEndMileage) {
                    EndMileageLowerThanStart = true;
                }
            }

            curStartMileage.close();
            db.close();
            // The warning returns without disabling Submit; if the user presses Yes, PerformLogout
            // runs from show2ButtonDialogResult and parses the mileage text again itself.
            if (EndMileageLowerThanStart == true) {
                show2ButtonDialog("Starting Mileage Is " + String.valueOf(StartMileage) + ". Are you sure that you would like to logout with this ending mileage?", "Starting Mileage Higher Than Ending", "Yes", "No", this);
                return;
            }

            // Disabled before PerformLogout so the logout cannot be started a second time from
            // this screen.
            btnSubmit.setEnabled(false);
            txtEndMileage.setEnabled(false);
            lblLogout.setText("Logout:");
            lblLogout.setTextColor(Color.WHITE);
            PerformLogout();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Logout: SubmitClicked", true);
        }
    }

    /**
     * Copies the database file, then in one transaction flags unprinted invoices as printed with
     * matching inventory transactions, writes the DeviceLog totals, snapshots truck inventory and
     * truck load data, and switches the screen to the post-logout steps. Any exception rolls the
     * transaction back.
     */
    public void PerformLogout() {
        SQLiteDatabase db = null;
        ContentValues valsTransactionID = null;
        int TransactionID = 0;
        try {
            Common.CreateRouteMobileLog(null, "RouteMobile PerformLogOut Started", lblLogout.getText().toString());
            Common.LoggingOut = true;
            //Make a copy of the database for this DeviceLogID.
            PerformLogoutDeviceLogIDDatabaseCopy();

            // Opened only after the file copy, because PerformLogoutDeviceLogIDDatabaseCopy closes
            // Common.dbh.
            db = Common.dbh.getWritableDatabase();

            String endDateTime = Common.GetCurrentDateTimeString(false);
            double NewEndMileage = 0;
            if (!Common.RM_WarehouseDevice) {
                try {
                    // Parsed again because this method can also be reached from the mileage
                    // warning dialog, not only from SubmitClicked.
                    NewEndMileage = Double.parseDouble(txtEndMileage.getText().toString());
                } catch (Exception ex) {
                    Common.showDialog("Mileage Must Be Numeric", "Invalid Entry", thisContext);
                    // This return happens before beginTransaction, so there is no transaction left
                    // open to end.
                    return;
                }
            }
            // Nothing written from here is kept until setTransactionSuccessful and endTransaction
            // run; the catch ends it without that call, which rolls everything back.
            db.beginTransaction();
            //Unprinted invoices are flagged as printed so that they will upload.
            Cursor curUnPrintedInvoices;
            int UnPrintedInvoiceCount = 0;
            // Counts only this device's unprinted invoices that are still waiting to upload.
            curUnPrintedInvoices = db.rawQuery("Select Count(*) From Invoices where Printed=0 and DeviceID="+Common.DeviceID+" and RouteUpdate=1", null);
            while (curUnPrintedInvoices.moveToNext()){
                UnPrintedInvoiceCount = curUnPrintedInvoices.getInt(0);
            }
            curUnPrintedInvoices.close();
            if (UnPrintedInvoiceCount>0){

                Common.CreateRouteMobileLog(db, "There are Unprinted Invoices", "The device has "+String.valueOf(UnPrintedInvoiceCount)+" Unprinted Invoice(s) which will now be flagged as printed so that they will upload.");

                // Walks the unprinted invoices; only column 1, the InvoiceNo, is read from each
                // row.
                curUnPrintedInvoices = db.rawQuery("SELECT DeviceID,InvoiceNo,CustomerID,InvoiceDate,MerchandiseAmt,TaxAmt,Shipping,InvoiceTotal,PaidOnSite,UnpaidBalance,RepID,LastModifiedByID,LastModifiedDate,Notes,Printed,DeviceLogID,LastInvoiceDetailID,CustRefNo,Shipped,PaymentTypeID,CheckNoApprovalCode,Comments, Printed FROM Invoices where RouteUpdate=1 and Printed=0", null);
                String CurInvoiceNo = "";
                while (curUnPrintedInvoices.moveToNext()){
                    CurInvoiceNo = curUnPrintedInvoices.getString(1); //InvoiceNo
                    // Marking the invoice printed is what lets it upload, as the comment above the
                    // count describes.
                    db.execSQL("Update Invoices Set Printed=1 where InvoiceNo=?", new Object[]{String.valueOf(CurInvoiceNo)});

                    //This is where we add into the inventory Transactions Table
                    Cursor curUnprintedInvoiceDetails = db.rawQuery("SELECT InvoiceNo,ProductID,Quantity,TaxAmt,Each,LineTotal,LastModifiedByID,LastModifiedDate,InvoiceDetailID,DeviceLogID,LotID,ChargeTax,Credit,SaleTypeID FROM InvoiceDetails where InvoiceNo=?", new String[]{String.valueOf(CurInvoiceNo)});
                    int ProductID;
                    int LotID;
                    String TransDateTime = endDateTime;
                    int TransactionType = 0;
                    double Quantity = 0;
                    int Credit = 0;
                    while (curUnprintedInvoiceDetails.moveToNext()){
                        ProductID = curUnprintedInvoiceDetails.getInt(1); //ProductID
                        Quantity = curUnprintedInvoiceDetails.getDouble(2); //Quantity
                        LotID = curUnprintedInvoiceDetails.getInt(10); //LotID
                        // The variable named Credit holds SaleTypeID, column 13 of the details
                        // query, and the switch below maps it to a transaction type.
                        Credit = curUnprintedInvoiceDetails.getInt(13); //SaleTypeID

                        int NextTransactionID = 0;
                        // Read again for every detail line, so rows inserted earlier in this loop
                        // are counted. Example: a current maximum of 250 gives the new row
                        // TransactionID 251.
                        Cursor curNextTransactionID = db.rawQuery("Select Max(TransactionID) from InventoryTransactions",null);
                        while (curNextTransactionID.moveToNext()){
                            NextTransactionID = curNextTransactionID.getInt(0);
                        }
                        curNextTransactionID.close();

                        // Maps SaleTypeID to TransTypeID: 1→3, 2→7, 3→9, 4→6, and any other value
                        // becomes 0.
                        switch (Credit){
                            case 1:
                                TransactionType = 3;
                                break;

                            case 2:
                                TransactionType = 7;
                                break;

                            case 3:
                                TransactionType = 9;
                                break;

                            case 4:
                                TransactionType = 6;
                                break;

                            default:
                                TransactionType = 0;
                                break;
                        }

                        // Quantities are stored as positive numbers, for example -3 becomes 3;
                        // type 9 rows are always written with quantity 0.
                        if (Quantity<0){Quantity= -Quantity;}
                        if (TransactionType==9){Quantity=0;};
                        TransactionID = NextTransactionID + 1;

                        //Skip -1 as a TransactionID
                        if (TransactionID == -1){ TransactionID += 1;};

                        valsTransactionID = new ContentValues();
                        valsTransactionID.put("TransactionID", TransactionID);
                        valsTransactionID.put("ProductID", ProductID);
                        valsTransactionID.put("LotID", LotID);
                        valsTransactionID.put("TransTypeID", TransactionType);
                        // Source and destination are both the selected truck, and the row is
                        // stamped with the logout time and the selected driver.
                        valsTransactionID.put("FromLocationID", Common.SelectedTruckID);
                        valsTransactionID.put("ToLocationID", Common.SelectedTruckID);
                        valsTransactionID.put("RepID", Common.SelectedDriverID);
                        valsTransactionID.put("TransDateTime", TransDateTime);
                        valsTransactionID.put("Quantity", Quantity);
                        valsTransactionID.put("Reason", "");
                        // Inserted with RouteUpdate 0, unlike the DeviceLog, truck inventory and
                        // truck load rows below, which are written with RouteUpdate 1.
                        valsTransactionID.put("RouteUpdate", 0);

                        long ReturnValue = 0;
                        ReturnValue = db.insert("InventoryTransactions", null, valsTransactionID);
                        // db.insert returns -1 on failure; the thrown exception goes to the outer
                        // catch, which rolls back the whole logout.
                        if (ReturnValue == -1){
                            throw new Exception("Failed To Insert Inventory Transaction");
                        }

                    }
                    curUnprintedInvoiceDetails.close();

                }
            }

            double TotalDollars = 0;
            double PaidOnSiteDollars = 0;
            double HotShotCashDollars = 0;
            int TotalNoInvoices = 0;
            String StartInvoiceNo = "";
            String EndInvoiceNo = "";

            Cursor dr;
            // Totals cover this DeviceLogID and device, skip rows with Shipped = -1, and are
            // ordered by InvoiceNo ignoring case.
            dr = db.rawQuery("Select InvoiceNo, InvoiceTotal, PaidOnSite, PaymentTypeID From Invoices where DeviceLogID="+String.valueOf(Common.CurrentDeviceLogID)+" and DeviceID="+Common.DeviceID+" and Shipped<>-1 order by InvoiceNo COLLATE NOCASE",null);
            while (dr.moveToNext()){
                // The first row fixes StartInvoiceNo and every row overwrites EndInvoiceNo, so
                // they hold the lowest and highest numbers in that order.
                if ("".equals(StartInvoiceNo)){
                    StartInvoiceNo = dr.getString(0);
                }
                EndInvoiceNo = dr.getString(0);
                TotalNoInvoices = TotalNoInvoices + 1;
                TotalDollars = TotalDollars + dr.getDouble(1); //InvoiceTotal
                // Only PaymentTypeID 1 or 2 counts as cash. Example: A001 total 100 paid 100 type
                // 1 and A002 total 50 type 3 give 2 invoices, sales 150 and cash 100.
                if (dr.getInt(3)==1 || dr.getInt(3)==2){ //PaymentTypeID 1 or 2
                    PaidOnSiteDollars = PaidOnSiteDollars + dr.getDouble(2); //PaidOnSite
                }

            }
            dr.close();

            // Mobile orders are matched by storing the DeviceLogID, as text, in their InvoiceNo
            // column.
            dr = db.rawQuery("Select HotShotID, OrderTotal, PrePayAmount, PaymentTypeID, PaymentID from HotShotsSync where InvoiceNo='"+String.valueOf(Common.CurrentDeviceLogID)+"' order by HotShotID COLLATE NOCASE",null);
            while (dr.moveToNext()){
                dr.getDouble(1); //OrderTotal
                if (dr.getInt(3)==1 || dr.getInt(3)==2){ //PaymentTypeID 1 or 2
                    // Only prepayments with PaymentTypeID 1 or 2 are added to the cash total.
                    HotShotCashDollars = HotShotCashDollars + dr.getDouble(2); //PrePayAmount
                }

            }
            dr.close();

            // Dates and invoice numbers are bound as parameters, while the numeric values are
            // concatenated. TotalCash adds invoice cash and mobile order prepayments, for example
            // 100 + 25 = 125, and RouteUpdate=1 queues the row for upload.
            String SQLStatement = "Update DeviceLog Set EndMileage="+String.valueOf(NewEndMileage)+", EndDateTime=?, StartInvoiceNo=?, EndInvoiceNo=?, TotalNoInvoices="+String.valueOf(TotalNoInvoices)+", TotalSales="+String.valueOf(TotalDollars)+", TotalCash="+String.valueOf(PaidOnSiteDollars+HotShotCashDollars)+", RouteUpdate=1 where DeviceLogID="+String.valueOf(Common.CurrentDeviceLogID);
            db.execSQL(SQLStatement, new Object[]{String.valueOf(endDateTime), String.valueOf(StartInvoiceNo), String.valueOf(EndInvoiceNo)});

            Common.LoggedOut = true;

            SharedPreferences settings_com = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor_com = settings_com.edit();
            // Saves the closed DeviceLogID in the default preferences, committed at once.
            editor_com.putInt("lastdevicelogid", Common.CurrentDeviceLogID);
            editor_com.commit();

            try {
                // Any failure in this block is swallowed, including the UpdateTruckInventory call;
                // the snapshot rows are written with IsLogin 0 and RouteUpdate 1.
                Common.UpdateTruckInventory(db);
                //Now we flag this for upload. If there is already a TI history for this DLID, we will cause an error. That is acceptable.
                String InsertTruckInventoryHistory =
                "Insert Into DeviceLogTruckInventory "+
                "Select "+Common.DeviceID+" as DeviceID, "+String.valueOf(Common.CurrentDeviceLogID)+" as DeviceLogID, 0 as IsLogin, ProductID, LotID, QtyRemaining as Quantity, 1 as RouteUpdate from TruckInventory";
                db.execSQL(InsertTruckInventoryHistory);
            } catch (Exception ex) {
                //Nothing to do here
            }

            if (Common.UseTruckLoadSystem) {
                try {
                    btnLogoutTransferAll.setVisibility(View.GONE);

                    // Resets QuantityAtLogout to 0 on every detail row of the selected truck load
                    // and queues them for upload.
                    String SQLTruckLoadDetails = "Update TruckLoadDetails Set QuantityAtLogout=0, RouteUpdate=1 where TruckLoadID=" + Common.SelectedTruckLoadID;
                    db.execSQL(SQLTruckLoadDetails);
                } catch (Exception ex) {
                    ErrorLog.LogError(ex, "Logout: PerformLogout - if use truckload=true, update truckloaddetails statement", true);
                }
                try {
                    // The load is marked completed only when the checkbox is ticked, and the saved
                    // truckloadid preference is then reset to "0".
                    if (chkTruckLoadCompleted.isChecked()) {
                        String SQLTruckLoads = "Update TruckLoads Set Completed=1, RouteUpdate=1 where TruckLoadID=" + Common.SelectedTruckLoadID;
                        db.execSQL(SQLTruckLoads);
                        editor_com.putString("truckloadid", "0");
                        editor_com.commit();
                    }
                } catch (Exception ex) {
                    ErrorLog.LogError(ex, "Logout: PerformLogout - if chkTruckLoadCompleted.IsChecked, update truckloads statement", true);
                }
            }

            // Commits, then closes both the handle and the helper, leaving no open connection for
            // the steps that follow.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            Common.dbh.close();

            Common.CapturedCustomerID = 0;

            // Setting INVISIBLE then GONE leaves the entry table GONE, so it no longer takes any
            // space in the layout.
            TableLayout viewGroup = (TableLayout)findViewById(R.id.tblLogout);
            viewGroup.setVisibility(View.INVISIBLE);
            viewGroup.setVisibility(View.GONE);

            lblEndMileage.setVisibility(View.INVISIBLE);
            txtEndMileage.setVisibility(View.INVISIBLE);
            btnSubmit.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
            lblEndMileage.setVisibility(View.GONE);
            txtEndMileage.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            lblLogout.setText("Logout:");
            lblLogout.setTextColor(Color.WHITE);
            logoutButtonsLinearLayout.setVisibility(View.VISIBLE);
            // Everything is made visible first, then AssignExitButtonStatus hides the buttons that
            // do not apply; reversing that order would show every button.
            btnPrintLogout.setVisibility(View.VISIBLE);
            btnLogoutTransferAll.setVisibility(View.VISIBLE);
            btnLogoutPrintInventoryReport.setVisibility(View.VISIBLE);
            btnPeformLogoutFullSync.setVisibility(View.VISIBLE);
            btnExitLogout.setVisibility(View.VISIBLE);
            logoutButtonsLinearLayout.setEnabled(false);
            AssignExitButtonStatus();
            // From here show2ButtonDialogResult treats its buttons as sync retry choices.
            IsLoggedOut = true;
            // GPS listening stops only when GPS is enabled and the service has created its GPS
            // object.
            if (Common.GPSEnabled && RouteMobileService.GPS != null){
                RouteMobileService.GPS.StopListening();
            }
            Common.AlreadyLoggedIn = false;
            RouteMobileService.LoggedIn = false;
            Common.LastLogout = Common.GetCurrentDateTimeString(false);
            Common.LogDeviceStatus(false, true, false, false, true, true);

            // When Transfer All is not offered, the sync starts right away; otherwise the user can
            // transfer first and start it from the print or full sync buttons.
            if (!AllowTransferAll) {
                UploadDatabaseToKCSAndSync();
            }
            // Cleared only on the success path; ExitLogout also clears it.
            Common.LoggingOut = false;
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Logout: PerformLogout - Main Try/Catch", true);
            // Ends the transaction without marking it successful, which rolls back every write
            // made since beginTransaction.
            if (db != null && db.isOpen()) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    /**
     * Lists whichever of the three sync steps are not yet successful and starts the async web
     * service call for them; if none are pending it only refreshes the buttons.
     */
    private void UploadDatabaseToKCSAndSync() {
        try {
            String message = "";
            int NumberOfSyncStepsToComplete = 0;
            boolean ActionTaken = false;

            // Example: upload already done, with partial sync and download still pending, gives 2
            // steps, so the message reads "2 Sync Steps".
            if (!Common.LogoutUploadDatabaseSuccessful){
                NumberOfSyncStepsToComplete++;
            }
            if (!Common.LogoutPartialSyncSuccessful){
                NumberOfSyncStepsToComplete++;
            }
            if (!Common.LogoutDownloadDatabaseSuccessful){
                NumberOfSyncStepsToComplete++;
            }
            String pluralLetter = "";
            if (NumberOfSyncStepsToComplete>1){
                pluralLetter = "s";
            }
            message = "We will now perform " + String.valueOf(NumberOfSyncStepsToComplete) + " Sync Step" + pluralLetter + ":\n";


            if (!Common.LogoutUploadDatabaseSuccessful) {
                ActionTaken = true;
                // Step numbers are fixed at 1 to 3, so a list with upload done starts at "2)".
                message += "\n1) Upload Database To Acme";
            }
            if (!Common.LogoutPartialSyncSuccessful) {
                ActionTaken = true;
                message += "\n2) Upload Pending Data";
            }
            if (!Common.LogoutDownloadDatabaseSuccessful) {
                ActionTaken = true;
                message += "\n3) Download New Database";
            }


            // ActionTaken is false only when all three steps have already succeeded, and then no
            // call is made.
            if (ActionTaken) {
                message += "\n" +
                        "\n" +
                        "You will be notified upon completion.\n" +
                        "Please Be Patient.";

                String[] parameters = new String[]{};

                // A false return means the call could not be started, and the failure dialog below
                // is shown.
                if (!Common.MakeAsyncWebServiceCall
                        (thisContext
                                , thisActivity
                                , Common.WebServiceCallTypes.UploadLogoutData
                                , "Uploading Your Data..."
                                , message
                                , false
                                , parameters
                                , false)) {
                    Common.ShowDialogOnUI(thisActivity, "Unable To Perform Sync Activities!\n\nDo you have an Internet Connection?", "Sync Actions FAILED");
                    // When Exit was waiting on this sync, its lock is cleared and the buttons are
                    // re-enabled so the user can retry or exit.
                    if (Common.LogoutExitClickedFinalSync) {
                        Common.LogoutExitClickedFinalSync = false;
                        btnLogoutPrintInventoryReport.setEnabled(true);
                        btnPeformLogoutFullSync.setEnabled(true);
                        btnExitLogout.setEnabled(true);
                    }
                }

            }
            // Runs whether or not a call was made, so the labels match the current sync flags.
            AssignExitButtonStatus();
        } catch (Exception ex) {
            ErrorLog.LogError(ex.toString(), "Logout.UploadDatabaseToKCSAndSync", true);
        }
    }

    //Copies the database file to a DeviceLogID-specific copy, unless that copy already exists.
    public void PerformLogoutDeviceLogIDDatabaseCopy() {
        try {
            String CurrentPath = "";
            String NewPath = "";
            File DeviceLogIDDatabaseFile;
            File DeviceLogIDDestinationPath;
            SQLiteDatabase db = Common.dbh.getReadableDatabase();
            CurrentPath = db.getPath();
            // The helper is closed before copying, so the file is not held open while it is
            // copied.
            Common.dbh.close();
            // Example: a database at <path> and DeviceLogID 42 is copied to <path>_DeviceLogID_42.
            NewPath = CurrentPath+"_DeviceLogID_"+String.valueOf(Common.CurrentDeviceLogID);

            DeviceLogIDDatabaseFile = new File(CurrentPath);
            DeviceLogIDDestinationPath = new File(NewPath);
            // An existing copy is kept, so logging out again with the same DeviceLogID does not
            // overwrite it.
            if (!DeviceLogIDDestinationPath.exists()){
                Common.CopyFile(DeviceLogIDDatabaseFile, DeviceLogIDDestinationPath);
            }


        } catch (Exception ex) {
            ErrorLog.LogError(ex, "PerformLogoutDeviceLogIDDatabaseCopy failed", Common.Debugging);
        }
    }

    /**
     * Builds a summary from the three Common.Logout...Successful flags and the transfer result,
     * stores the overall outcome in FullSyncSuccessful and shows it. Synchronized so that two
     * calls cannot interleave their updates of the flag and the buttons.
     */
    synchronized public void CheckUploadResult() {
        try {
            StringBuilder ResultMessage = new StringBuilder();
            boolean Success = true;

            // The transfer line appears only when Transfer All was offered and the user actually
            // confirmed it.
            if (AllowTransferAll){
                if (TransferAllInitiated){
                    if (TransferAllPerformed){
                        ResultMessage.append("Transfer All To Warehouse Successful.\n");
                    } else{
                        ResultMessage.append("Transfer All To Warehouse FAILED!.\n");
                    }
                }
            }

            if (Common.LogoutUploadDatabaseSuccessful){
                ResultMessage.append("Database Upload Successful.\n");
            } else{
                Success = false;
                ResultMessage.append("Database Upload FAILED!\n");
            }

            if (Common.LogoutPartialSyncSuccessful){
                ResultMessage.append("Partial Sync Successful.\n");
            } else{
                Success = false;
                ResultMessage.append("Partial Sync FAILED!\n");
            }

            if (Common.LogoutDownloadDatabaseSuccessful){
                ResultMessage.append("Full Sync Successful.\n");
            } else{
                Success = false;
                ResultMessage.append("Full Sync FAILED!\n");
            }
            // True only when all three steps succeeded; a single failure keeps the sync button
            // listed as required.
            FullSyncSuccessful = Success;

            Common.ShowDialogOnUI(thisActivity, ResultMessage.toString(), "Upload Result");

            // When Exit triggered this sync, the screen closes after 6000 ms whatever the result,
            // leaving time to read the dialog.
            if (Common.LogoutExitClickedFinalSync){
                ExitLogout(6000);
            }
            AssignExitButtonStatus();
        } catch (Exception ex) {
            ErrorLog.LogError(ex.toString(), "Logout.CheckUploadResult", true);
        }
    }

    /**
     * Leaves without logging out; the caller receives RESULT_CANCELED.
     */
    public void CancelClicked() {
        Intent theMainIntent = new Intent();
        setResult(RESULT_CANCELED, theMainIntent);
        finish();
    }

    /**
     * Returns through PrintLogoutReportActivityCode, and onActivityResult then starts the sync.
     */
    public void PrintClicked() {
        Common.PrintItem = "logout";
        Intent theIntent = new Intent();
        theIntent.setClassName("com.zenlatec", Common.PrinterActivityName);
        startActivityForResult(theIntent, Common.PrintLogoutReportActivityCode);
    }

    /**
     * Only asks for confirmation; nothing is transferred until Yes is pressed.
     */
    private void TransferAllClicked() {
        show2ButtonDialogTransferAll("Are you sure you want to transfer all items from your truck to the Warehouse",
                "Transfer All Verification",
                "Yes, Transfer All",
                "No, Do Not Transfer",
                this);
    }

    /**
     * Not cancelable, so the transfer only runs after an explicit Yes.
     */
    public void show2ButtonDialogTransferAll(String message, String title, String btnPositiveLabel, String btnNegativeLabel, Context context)
    {
        AlertDialog.Builder adb=new AlertDialog.Builder(context);
        adb.setMessage(message);
        adb.setTitle(title);
        adb.setPositiveButton(btnPositiveLabel, show2ButtonDialogTransferAllResult);
        adb.setNegativeButton(btnNegativeLabel, show2ButtonDialogTransferAllResult);
        adb.setCancelable(false);
        adb.create().show();
    }

    /**
     * Opens a choice between the simple and the extended inventory report.
     */
    private void PrintInventoryClicked() {
        show2ButtonDialogPrintInventory("Do you want to print the simple report, or the extended report?",
                "Report Select",
                "Simple Report\n(No Transactions)",
                "Extended Report\n(Includes All Transactions)",
                this);
    }

    public void show2ButtonDialogPrintInventory(String message, String title, String btnPositiveLabel, String btnNegativeLabel, Context context)
    {
        AlertDialog.Builder adb=new AlertDialog.Builder(context);
        adb.setMessage(message);
        adb.setTitle(title);
        adb.setPositiveButton(btnPositiveLabel, show2ButtonDialogPrintInventoryResult);
        adb.setNegativeButton(btnNegativeLabel, show2ButtonDialogPrintInventoryResult);
        adb.setCancelable(false);
        adb.create().show();
    }

    /**
     * Locks the buttons, saves the truck load completion, sets LogoutExitClickedFinalSync and then
     * either syncs first or schedules the close. Any exception unlocks the buttons again.
     */
    public void ExitClicked() {
        try {
            btnSubmit.setEnabled( false);
            btnLogoutPrintInventoryReport.setEnabled(false);
            btnLogoutTransferAll.setEnabled(false);
            btnPeformLogoutFullSync.setEnabled(false);
            btnExitLogout.setEnabled(false);
            // Runs whether or not PerformLogout already marked the load, so a box ticked after
            // logout also takes effect.
            if (chkTruckLoadCompleted.isChecked()) {
                SQLiteDatabase db = Common.dbh.getWritableDatabase();
                Common.CreateRouteMobileLog(db, "Flagging TruckLoadID As Completed", "TruckLoadID=" + Common.SelectedTruckLoadID);
                String SQLTruckLoads = "Update TruckLoads Set Completed=1, RouteUpdate=1 where TruckLoadID=" + Common.SelectedTruckLoadID;
                db.execSQL(SQLTruckLoads);

                db.close();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor_com = settings.edit();
                editor_com.putString("truckloadid", "0");
                editor_com.commit();
            }

            // Set before the sync so that CheckUploadResult closes the screen afterwards, and so a
            // failed start re-enables the buttons.
            Common.LogoutExitClickedFinalSync = true;
            if (!FullSyncSuccessful) {
                //Sync the data before closing down if the network is available.
                if (Common.isNetworkAvailable(thisContext)) {
                    UploadDatabaseToKCSAndSync();
                } else {
                    Common.ShowDialogOnUI(thisActivity, "You are exiting without syncing the data. Your company will not have this data until you have an internet connection and perform a full sync.\n\nPlease launch this application as soon as you have internet and perform a Full Sync.", "Data Not Synced!");
                    // Without a network the screen closes after 5000 ms, leaving time to read the
                    // warning.
                    ExitLogout(5000);
                }
            } else {
                // The sync already succeeded, so the screen closes almost at once.
                ExitLogout(100);
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Logout: ExitClicked", true);
            // Re-enables the buttons disabled at the top of the method so the user is not left
            // stuck on the screen.
            btnSubmit.setEnabled( true);
            btnLogoutPrintInventoryReport.setEnabled( true);
            btnLogoutTransferAll.setEnabled( true);
            btnPeformLogoutFullSync.setEnabled( true);
            btnExitLogout.setEnabled( true);
        }
    }

    /**
     * Clears the shared logout flags first, then finishes with RESULT_OK after the given delay;
     * the handler is created on the calling thread, the UI thread for every caller shown here.
     */
    private void ExitLogout(final int miliseconds) {
        try {
            //must assign all common variables back to their default values before exiting.
            Common.LoggingOut = false;
            TransferAllPerformed = false;
            Common.LogoutUploadDatabaseAttempted = false;
            Common.LogoutPartialSyncAttempted = false;
            Common.LogoutDownloadDatabaseAttempted = false;
            Common.LogoutUploadDatabaseSuccessful = false;
            Common.LogoutPartialSyncSuccessful = false;
            Common.LogoutDownloadDatabaseSuccessful = false;
            Common.LogoutExitClickedFinalSync = false;

            Handler filerHandler = new Handler();

            // The delay keeps the screen open long enough for a dialog shown just before to be
            // read.
            filerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent theIntent = new Intent();
                    setResult(RESULT_OK, theIntent);
                    finish();
                }
            }, miliseconds);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Logout: ExitLogout", true);
        }
    }

    /**
     * Handles the return from the full sync activity, whose result code sets the background color,
     * the retry prompt and the auto exit, and the return from the logout report print, which
     * starts the sync.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        Handler dialogHandler = new Handler();
        Handler exitLogoutHandler2 = new Handler();
        switch (requestCode) {
            case Common.PerformFullSyncActivityCode:
                // Exit is enabled for any result code from the full sync activity.
                btnExitLogout.setEnabled(true);
                switch (resultCode)
                {
                    // Upload failed: the background turns red and a retry prompt is shown; since
                    // IsLoggedOut is true by then, Yes reruns the sync and No exits.
                    case -1: //Database upload failed.
                        dialogHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                logoutLinearLayout.setBackgroundColor(Color.RED);
                            }
                        }, 200);

                        Common.CreateRouteMobileLog(null, "Logout Upload Failed!", "");
                        show2ButtonDialog("Sync Error:\n\nDatabase Upload Failed!\nYour Final Logout Data Has NOT Been Uploaded!\n\nIf a Retry fails, please confirm that you have an internet connection. If you do, then restart your device and try to sync again."
                                + "\n\n" +
                                "Do you want to try again?"
                                , "Retry Full Sync"
                                , "Yes, Perform a FULL SYNC"
                                , "No, I'll sync later."
                                , this);
                        break;

                    case 0: //We Have Failed To Sync With The Sync Service.
                        dialogHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                logoutLinearLayout.setBackgroundColor(Color.RED);
                            }
                        }, 200);

                        Common.CreateRouteMobileLog(null, "Logout Full Sync Failed", "");
                        show2ButtonDialog("Sync Error:\n\nIf a Retry fails, please restart your device.\n\nDo you want to try again?"
                                , "Retry Full Sync"
                                , "Yes, Perform a FULL SYNC"
                                , "No, I'll sync the next time i log in"
                                , this);

                        break;


                    // Upload and download succeeded: the background turns green, and the screen
                    // closes after 4000 ms only when FullSyncSuccessful is already true.
                    case 1: //Upload Succeeded, Download Succeeded.
                        dialogHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                logoutLinearLayout.setBackgroundColor(Color.argb(255,0,128,0));
                                Common.showDialog("Database Download Completed Successfully\nTotal Full Sync Time = "+Common.GetMinutesSecondsFromSeconds(Common.TotalSeconds),"Download Complete", thisContext);
                            }
                        }, 200);
                        Common.CreateRouteMobileLog(null, "Logout Full Sync Successful", "");
                        //After X number of seconds the application should exit.
                        if (FullSyncSuccessful) {
                            exitLogoutHandler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent theIntent = new Intent();
                                    setResult(RESULT_OK, theIntent);
                                    finish();
                                }
                            }, 4000);
                        }
                        break;

                    // Upload succeeded but download failed: the background turns yellow, and the
                    // screen always closes after 6000 ms.
                    case -2: //Upload Succeeded, Download Failed.
                        dialogHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                logoutLinearLayout.setBackgroundColor(Color.YELLOW);
                                Common.showDialog("Your Upload Has Succeeded,\n\nBut Your Database Download Has Failed.\n\nYour Logout Data HAS Been Uploaded. Be sure to perform a full sync before your next login."
                                        , "Upload Succeeded, Download Failed", thisContext);
                            }
                        }, 200);
                        Common.CreateRouteMobileLog(null, "Logout Download Database Failed", "");
                        exitLogoutHandler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent theIntent = new Intent();
                                setResult(RESULT_OK, theIntent);
                                finish();
                            }
                        }, 6000);
                        break;
                }
                break;
            // Printing the logout report is followed by the sync whatever the printer returned.
            case Common.PrintLogoutReportActivityCode:
                //This was the return of the printer form
                UploadDatabaseToKCSAndSync();
                break;
        }
    }


    //region ContextMenu Overrides
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single entry is added without an id, so it reports id 0, matching the case in
        // onOptionsItemSelected.
        menu.addSubMenu("Upload Database To Acme");
        Common.AssignMenuSize(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Case 0 is the upload entry added in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 0:
                show2ButtonDialogUploadDatabase("Are you sure that you would like to upload your database to Acme?", "Upload Database To Acme", "Yes, Upload Database", "No, Do Not Upload", thisContext);
                break;
        }
        return true;
    }

    /**
     * Not cancelable; only the positive button triggers an upload, while the negative one just
     * closes the dialog.
     */
    public void show2ButtonDialogUploadDatabase(String message, String title, String btnPositiveLabel, String btnNegativeLabel, Context context)
    {
        AlertDialog.Builder adb=new AlertDialog.Builder(context);
        adb.setMessage(message);
        adb.setTitle(title);
        adb.setPositiveButton(btnPositiveLabel, show2ButtonDialogResultUploadDatabase);
        adb.setNegativeButton(btnNegativeLabel, show2ButtonDialogResultUploadDatabase);
        adb.setCancelable(false);
        adb.create().show();
    }

    //The back button is disabled on this screen.
    @Override
    public void onBackPressed() {
    }
    //endregion

}
