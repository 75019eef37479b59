/*
 * Runs the app's main tabbed screen. At creation it loads stored device settings into the shared
 * Common state, builds the ordered list of sync service URLs and picks a layout by screen size;
 * then it starts a full database download, the login screen, or the tabs and the customer list.
 * The customer combo, the tabs and the options menu all act on the one customer held in
 * Common.CurrentCustomer. SetNextCustomer, SetSelectedCustomer and AutoSelectCustomer choose an
 * ID, LoadCustomer fills that customer from SQLite and checks due reminders, and LoadControls
 * refreshes whichever tab is showing. Child screens start for a result, and onActivityResult sends
 * each request code to its follow-up. Shutdown goes through ExitRouteMobile, which raises
 * Common.ForceExit and Common.FinalShutdown so that lifecycle callbacks and a recreated activity
 * finish the exit instead of rebuilding the screen.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenlatec.classes.BadgeTabManager;
import com.zenlatec.classes.BadgeTabWidget;
import com.zenlatec.classes.CheckForRouteMobileUpdateTask;
import com.zenlatec.classes.CheckPermissions;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.Customer;
import com.zenlatec.classes.DatabaseHelper;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;
import com.zenlatec.classes.Question;
import com.zenlatec.classes.RouteMobileViews;
import com.zenlatec.classes.UploadPendingInvoicesTask;
import com.zenlatec.customertabs.Cust1Tab;
import com.zenlatec.customertabs.Cust2Tab;
import com.zenlatec.customertabs.CustomerNotesTab;
import com.zenlatec.customertabs.EquipmentTab;
import com.zenlatec.customertabs.HotShotsTab;
import com.zenlatec.customertabs.InvoiceHistoryTab;
import com.zenlatec.services.RouteMobileService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Hosts one child activity per enabled tab. The set of tabs changes with the settings, so the
 * position-to-caption map in Common.MainTabs, not a fixed index, tells which screen is showing.
 */
public class Main extends TabActivity {

    /**
     * Set when the stored settings are incomplete and the Configuration screen was launched. While
     * it is true, LoadControls does nothing and onStart skips the delayed network check, because
     * no customer controls were built.
     */
    private boolean ConfigRequired;
    /**
     * Kept from the last menu preparation so that the compression item's checked state can be read
     * when the item is chosen.
     */
    private MenuItem compression_menu;
    /**
     * Points at the print setup item, refreshed on each menu preparation so that its title names
     * the chosen printer.
     */
    MenuItem printSetup_menu;
    private ProgressDialog progressBar;
    /**
     * thisActivity and thisContext both point at this instance, so anonymous listeners and delayed
     * runnables can pass the activity on without a qualified this.
     */
    Activity thisActivity;
    Context thisContext;
    /**
     * Header panels that ChangeHeaderVisibility shows or hides together, for example hidden while
     * the deliveries tab is showing.
     */
    private RelativeLayout rlCustomerSelection, rlInfo;
    private TextView lblInfo;

    // region OnCreate

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity that finds FinalShutdown still set by ExitRouteMobile completes the
        // exit instead of rebuilding the screen.
        if (Common.FinalShutdown) {
            PerformFinalShutdown();
        } else {
            MainCreated();
        }
    } // onCreate(Bundle savedInstanceState)

    // endregion OnCreate

    // region PerformFinalShutdown

    private void PerformFinalShutdown() {
        // The flag is cleared before exiting so that a later launch starts normally instead of
        // exiting again at once.
        Common.FinalShutdown = false;
        ExitActivity.exitApplication(this);
    }

    // endregion PerformFinalShutdown

    // region MainCreated

    private void MainCreated() {
        thisContext = this;
        thisActivity = this;
        // A new view registry is made on every creation. MainForm is how the web-service helpers
        // and other classes reach this screen, so it must be set before any of them run.
        Common.RMV = new RouteMobileViews();
        Common.RMV.MainForm = this;

        // ExitRouteMobile only schedules the shutdown for 3 seconds later, so the setup below
        // still runs in the meantime.
        if (Common.ForceExit) {
            ExitRouteMobile(false);
        }

        // These shared flags are reset on every creation: full-sync compression on, not logged
        // out, no sync running and a truck inventory sync due. The download flag starts false and
        // is raised below only when no database exists yet.
        Common.Locale = getResources().getConfiguration().locale;
        Common.UseFullSyncCompression = true;
        Common.LoggedOut = false;
        Common.SyncInProcess = false;
        Common.FirstSync = true;
        Common.ApplicationContext = getApplicationContext();
        Common.TruckInventorySyncRequired = true;
        Common.InitialDatabaseDownloadRequired = false;

        Common.android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // make this particular id unique with the bluetooth address
        if ("9774d56d682e549c".equals(Common.android_id))
        {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String bluetoothaddress = mBluetoothAdapter.getAddress();
            // The combined value is the fixed ID, then ' : ', then the adapter address. It becomes
            // Common.android_id, which the menu later shows and copies to the clipboard.
            Common.android_id = Common.android_id + " : " + bluetoothaddress;
        }

        Common.AppPath = getFilesDir().getPath();
        Common.IsDevDevice();

        // Any error in reading settings or preparing the database is logged and leaves the screen
        // partly built; the activity is not closed.
        try {
            // get pocketroute info from shared preferences
            Common.dbh = new DatabaseHelper(this);
            Common.RMV.MainForm = this;

            // Locks the screen to portrait before any layout is set.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);

            ConfigRequired = false;

            // A device ID of 0 is the default when the key is missing. Together with an empty URL,
            // RMID or company name, it marks the device as not configured.
            int DeviceId = settings.getInt("deviceid", 0);
            Common.CompanyPassword = settings.getString("password", "");
            String WebServiceURL = settings.getString("url", "");
            String PrinterMacAddress = settings.getString("printer", "");
            String PrinterName = settings.getString("printerName", "");
            String PrinterPortName = settings.getString("printerPortName", "");
            String LogoDithering = settings.getString("logoDithering", "");
            // Logo dithering defaults to 2. Only the stored texts '0', '1' and '2' replace it, so
            // a blank value or '3' keeps 2 and Integer.parseInt never receives bad input.
            Common.RM_LogoDithering = 2;

            if ("0".equals(LogoDithering) || "1".equals(LogoDithering) || "2".equals(LogoDithering))
            {
                Common.RM_LogoDithering = Integer.parseInt(LogoDithering);
            }

            String RMID = settings.getString("rmid", "");
            String CompanyName = settings.getString("rmcompanyname", "");
            String WebServiceURL2 = settings.getString("url2", "");
            String WebServiceURL3 = settings.getString("url3", "");
            String WebServiceURL4 = settings.getString("url4", "");
            String WebServiceURL5 = settings.getString("url5", "");
            Common.WifiURLNumber = settings.getString("wifiurl", "");
            String RouteID = settings.getString("routeid", "");
            String RouteName = settings.getString("routename", "");
            // The truck load ID defaults to the text '0' when none was ever stored.
            Common.SelectedTruckLoadID = settings.getString("truckloadid", "0");
            Common.SelectedTruckLoadDisplay = settings.getString("truckloaddisplay", "");
            Common.LastDeviceLogID = settings.getInt("lastdevicelogid", 0);


            // check to see if pocketroute has been set up
            if (DeviceId == 0 || "".equals(WebServiceURL)
                    || "".equals(RMID) || "".equals(CompanyName)) {
                // Without the four required settings, the Configuration screen opens for a result.
                // onActivityResult then shows a restart notice and restarts the app whatever the
                // result is.
                ConfigRequired = true;

                Intent cIntent = new Intent();
                cIntent.setClassName("com.zenlatec",
                        "com.zenlatec.Configuration");
                this.startActivityForResult(cIntent, Common.ConfigurationActivityCode);
            } else {
                Common.DeviceID = String.valueOf(DeviceId);

                // Web service paths
                String Version = Common.RouteMobileVersion.replace(".", "").replace(" ","");
                // Version is the app version with dots and spaces removed, so '4.5.6' becomes
                // '456'. Each configured URL gets the service-name segment suffixed with it, so
                // the request path carries the device's own version.
                Common.WebserviceURLs = new ArrayList<>();
                Common.CurrentURLIndex = 0;

                String NewWebServiceURL = WebServiceURL.replace("ZenlaTecDataService", "ZenlaTecDataService" + Version);
                Common.WebserviceURLs.add(NewWebServiceURL);

                // Blank second to fifth URLs are skipped, so the list is compacted. For example,
                // with url2 blank and url3 set, url3 lands at index 1. That compacted index is
                // what the wifi setting and the server menu items refer to.
                if (!"".equals(WebServiceURL2.trim())) {
                    NewWebServiceURL = WebServiceURL2.replace("ZenlaTecDataService", "ZenlaTecDataService" + Version);
                    Common.WebserviceURLs.add(NewWebServiceURL);
                }
                if (!"".equals(WebServiceURL3.trim())) {
                    NewWebServiceURL = WebServiceURL3.replace("ZenlaTecDataService", "ZenlaTecDataService" + Version);
                    Common.WebserviceURLs.add(NewWebServiceURL);
                }
                if (!"".equals(WebServiceURL4.trim())) {
                    NewWebServiceURL = WebServiceURL4.replace("ZenlaTecDataService", "ZenlaTecDataService" + Version);
                    Common.WebserviceURLs.add(NewWebServiceURL);
                }
                if (!"".equals(WebServiceURL5.trim())) {
                    NewWebServiceURL = WebServiceURL5.replace("ZenlaTecDataService", "ZenlaTecDataService" + Version);
                    Common.WebserviceURLs.add(NewWebServiceURL);
                }

                // The first URL, at index 0, is the starting service. Initialize may switch to a
                // server saved from the menu.
                if (Common.WebserviceURLs.size() > 0) {
                    Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
                }

                // Wifi URL
                try {
                    int WifiUrlIndex = 0;
                    try {
                        // The wifi setting is a 1-based position in the compacted list, so '2'
                        // picks index 1. A non-numeric value or '0' leaves WIFIServiceURL unset,
                        // and a position beyond the list size is ignored.
                        WifiUrlIndex = Integer.parseInt(Common.WifiURLNumber);
                    } catch (Exception ex) {
                        // do nothing, just launch
                    }
                    if (WifiUrlIndex > 0) {
                        if (Common.WebserviceURLs.size() >= WifiUrlIndex) {
                            Common.WIFIServiceURL = Common.WebserviceURLs.get(WifiUrlIndex - 1);
                        }
                    }

                    // General
                    Common.SelectedPrinterMacAddress = PrinterMacAddress;
                    Common.SelectedPrinterName = PrinterName;
                    Common.SelectedPrinterPortName = PrinterPortName;
                    Common.RMID = RMID;
                    Common.CompanyName = CompanyName;
                    // The stored route ID and route name replace Common's values only when they
                    // are non-empty.
                    if (!"".equals(RouteID))
                    {
                        Common.SelectedRouteID = RouteID;
                    }
                    if (!"".equals(RouteName)) {
                        Common.SelectedRouteName = RouteName;
                    }

                    // When no database file exists yet, schema updates are skipped and the
                    // download flag is raised. Initialize then resets the flag and works it out
                    // again from whether its inventory query succeeds.
                    if (!Common.DoesRouteMobileDatabaseExist())
                    {
                        Common.InitialDatabaseDownloadRequired = true;
                    }

                    if (!Common.InitialDatabaseDownloadRequired)
                    {
                        // update database if needed
                        Common.ExecuteUpdates();
                    }

                    // Mobile settings are read from the database before the autostart preference
                    // is written, so the preference matches the setting just loaded. commit writes
                    // synchronously before setup continues.
                    Common.LoadMobileSettings();

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("autostart", Common.RM_AutoStart);
                    editor.commit();

                    // With forced auto-select, the invoice buttons start locked until the driver
                    // uses the auto-select button.
                    if (Common.RM_ForceAutoSelect)
                    {
                        Common.LockForAutoSelect = true;
                    }

                    // choose appropriate layout for screen size
                    switch (Common.ScreenSize) {
                        case 0: // small screen
                        case 1: // normal screen
                        {
                            setContentView(R.layout.main);
                            break;
                        }
                        case 10: // large screen
                        {
                            setContentView(R.layout.main_large);
                            break;
                        }
                        case 20: // extra large screen
                        {
                            setContentView(R.layout.main_xlarge);
                            break;
                        }
                        default:
                            setContentView(R.layout.main);
                    }

                    // Initialize looks up views by ID, so it needs the content view set above.
                    this.Initialize();

                    // This reads the flag as Initialize left it. It is true only when the
                    // inventory query there failed and a full sync was started, and then the
                    // startup logging and the update check wait.
                    if (Common.InitialDatabaseDownloadRequired) {

                        return;

                    } else {


                        try {
                            // Logs the startup to the server asynchronously. The app-update check
                            // runs only when the driver is not already logged in.
                            Common.MakeAsyncWebServiceCall(Common.RMV.MainForm, Common.RMV.MainForm, Common.WebServiceCallTypes.LogDeviceStartup, "", "", false, null, false);

                            if (!Common.AlreadyLoggedIn) {
                                Common.CreateRouteMobileLog(null, "RouteMobile Starting Up / Not Logged In", "", true);
                                new CheckForRouteMobileUpdateTask().execute();
                            } else {
                                Common.CreateRouteMobileLog(null, "RouteMobile Starting Up / Already Logged In", "", true);
                            }
                        }
                        catch (Exception ex)
                        {
                            ErrorLog.LogError(ex, "Main: OnCreate - CheckForRouteMobileUpdateTask", Common.Debugging);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ErrorLog.LogError(ex, "Main: OnCreate", true);
                }
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: OnCreate", true);
        }
    } // MainCreated

    // endregion MainCreated

    // region IsInitialDatabaseFullSyncRequired

    public boolean IsInitialDatabaseFullSyncRequired()
    {
        // Any failure of the inventory count, such as a missing table in a fresh database, is
        // taken to mean the local database must be downloaded. The full-sync screen starts and
        // true is returned, which makes Initialize stop before it builds any controls.
        boolean result = false;
        try
        {
            SQLiteDatabase db = Common.dbh.getReadableDatabase();

            Cursor cursor = db.rawQuery("Select count(*) from Inventory where Inventory=1 and Active=1", null);

            // count(*) yields exactly one row. UseInventory becomes true when at least one active
            // inventoried product exists, so a count of 3 gives true and 0 gives false.
            while(cursor.moveToNext())
            {
                boolean InventoryAvailable = (cursor.getInt(0) > 0);
                Common.UseInventory = InventoryAvailable;
            }

            cursor.close();
            db.close();
        }
        catch(Exception ex)
        {
            Common.InitialDatabaseDownloadRequired = true;
            Intent pfsIntent = new Intent();
            pfsIntent.setClassName("com.zenlatec",
                    "com.zenlatec.PerformFullSync");
            startActivityForResult(pfsIntent, Common.PerformFullSyncActivityCode);
            result = true;
        }
        return result;
    }

    // endregion IsInitialDatabaseFullSyncRequired

    // region OnStart
    @Override
    public void onStart() {
        try {
            super.onStart();

            // A pending logout exit, or a logout in progress, takes precedence over refreshing the
            // screen.
            if (Common.LoggedOut) {
                this.ExitRouteMobile(false);
            } else if (Common.LoggingOut) {
                SendToLogoutScreen();
            } else {

                // Until the database has been downloaded, there are no customer controls to
                // refresh.
                if (!Common.InitialDatabaseDownloadRequired)
                {

                    LoadControls();

                    if (RouteMobileService.LoggedIn) {
                        // recall selection
                        if (Common.SelectedCustomerIDForReminder == 0) {
                            if (Common.SelectedCustomerIDForInvoiceHistory != 0) {
                                SetNextCustomer(Common.SelectedCustomerIDForInvoiceHistory);
                                Common.SelectedCustomerIDForInvoiceHistory = 0;
                            } else {
                                SetNextCustomer(Common.CapturedCustomerID);
                            }
                        }

                    }

                    if (!this.ConfigRequired) {
                        // check the network after a short delay
                        Handler handler = new Handler();
                        // The network check runs 3 seconds after start, on this thread's looper,
                        // and only when configuration is not pending.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Common.isNetworkAvailable(Common.RMV.MainForm);
                            }
                        }, 3000);
                    }

                    // Syncs paused while another screen was open resume once this screen is
                    // visible again.
                    Common.PauseSyncs = false;

                }

            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: OnStart", true);
        }
    } // end OnStart

    // endregion OnStart

    // region OnPause
    @Override
    public void onPause() {
        super.onPause();
    }
    // endregion OnPause

    // region OnRestart
    @Override
    public void onRestart() {
        super.onRestart();

        try {
            // When both onRestart and onResume run on return to this screen, the first one to see
            // SyncRequired starts the upload and clears the flag, so the upload starts only once.
            if (Common.ForceExit) {
                this.ExitRouteMobile(false);
            } else {
                Common.PauseSyncs = false;

                if (Common.SyncRequired) {
                    try {
                        // A failure to start the upload task is ignored, and the flag is cleared
                        // anyway, so no retry is queued from here.
                        UploadPendingInvoicesTask uploadPendingInvoicesTask = new UploadPendingInvoicesTask();
                        uploadPendingInvoicesTask.execute();
                    }
                    catch(Exception ex)
                    {
                        // do nothing
                    }

                    Common.SyncRequired = false;

                } // end if
            } // end if

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: OnRestart", true);
        }

    } // end OnReStart

    // endregion OnRestart

    // region OnResume
    @Override
    public void onResume() {
        super.onResume();
        try {
            // A pending exit takes precedence here too, so a screen resumed during shutdown starts
            // the exit instead of syncing.
            if (Common.ForceExit) {
                this.ExitRouteMobile(false);
            } else {
                if (Common.SyncRequired) {
                    try {
                        UploadPendingInvoicesTask uploadPendingInvoicesTask = new UploadPendingInvoicesTask();
                        uploadPendingInvoicesTask.execute();
                    } catch (Exception ex) {
                        // do nothing
                    }

                    Common.SyncRequired = false;
                }

                if (Common.DeliveryNotificationTouched) {
                    // A touched delivery notification brings the first tab forward. That tab is
                    // the deliveries tab only when hot shots are enabled.
                    customerTabHost.setCurrentTab(0);
                    Common.DeliveryNotificationTouched = false;
                }

            } // end if
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: OnResume", true);
        }
    } // end OnResume

    // endregion OnResume

    // region OnDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
    } // end OnDestroy

    // endregion OnDestroy

    // region Initialize

    TabHost customerTabHost;
    /**
     * customerTabHost and ddlCustomers are assigned in CreateFormControls. The image views and the
     * version label are looked up in Initialize, and several other classes reach these public
     * fields through Common.RMV.MainForm.
     */
    public Button btnAutoSelectCustomer;
    public ItemDisplayComboBox ddlCustomers;
    public TextView lblCustomers;
    TextView lblVersion;
    public ImageButton imgNetworkConnection_Type;
    public ImageButton imgNetworkConnection;
    public ImageView imgSyncStatus;

    public void Initialize() {
        try {
            // Cleared here, and set again by IsInitialDatabaseFullSyncRequired if the database
            // turns out to be unusable.
            Common.InitialDatabaseDownloadRequired = false;

            Common.TruckInventorySyncRequired = true;

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);

            // Restores the server last chosen from the menu. The saved URL is compared with each
            // entry in the list, and the index of a match becomes current. With no match the
            // current index stays. With duplicate entries the last match wins, because the loop
            // does not stop early.
            String tWebServiceURL = settings.getString("currentWebServiceURL","");
            int CurrentURLIndex = 0;

            for (String tURL: Common.WebserviceURLs) {
                if (tURL.equals(tWebServiceURL)) {
                    Common.CurrentURLIndex = CurrentURLIndex;
                    Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
                }
                CurrentURLIndex ++;
            }

            imgNetworkConnection_Type = (ImageButton) findViewById(R.id.imgNetworkConnection_Type);
            imgNetworkConnection = (ImageButton) findViewById(R.id.imgNetworkConnection);

            imgSyncStatus = (ImageView) findViewById(R.id.imgSyncStatus);
            imgSyncStatus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press on the sync status icon shows the last stored sync error. It
                    // shows a 'no message' dialog when the error is null or only whitespace.
                    if (Common.SyncErrorMessage == null)
                    {
                        Common.showDialog("No Error Message To Report", "No Error Message Stored", Common.RMV.MainForm);
                    }
                    else
                    {
                        if ("".equals(Common.SyncErrorMessage.trim())) {
                            Common.showDialog("No Error Message To Report", "No Error Message Stored", Common.RMV.MainForm);
                        }
                        else
                        {
                                Common.showDialog(Common.SyncErrorMessage, "Last Reported Sync Error", Common.RMV.MainForm);
                        }
                    }
                    return true;
                }
            });

            imgNetworkConnection.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // A long press on the network icon forces a sync. It requests a GPS capture, clears
            // the in-process and paused flags that would otherwise hold syncs back, and starts an
            // upload task. Any failure is ignored.
            imgNetworkConnection.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if (RouteMobileService.GPS != null) {
                            RouteMobileService.GPS.CaptureGPSNow("",true);
                        }

                        if (Common.SyncInProcess) {
                            Common.SyncInProcess = false;
                        }

                        if (Common.PauseSyncs) {
                            Common.PauseSyncs = false;
                        }

                        UploadPendingInvoicesTask uploadPendingInvoicesTask = new UploadPendingInvoicesTask();
                        uploadPendingInvoicesTask.execute();
                    } catch (Exception ex) {
                        // just do nothing
                    }
                    return true;
                }
            });

            imgNetworkConnection_Type.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // Same forced sync as the network icon, wired to the connection-type icon.
            imgNetworkConnection_Type.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if (RouteMobileService.GPS != null) {
                            RouteMobileService.GPS.CaptureGPSNow("",true);
                        }

                        if (Common.SyncInProcess) {
                            Common.SyncInProcess = false;
                        }

                        if (Common.PauseSyncs) {
                            Common.PauseSyncs = false;
                        }

                        UploadPendingInvoicesTask uploadPendingInvoicesTask = new UploadPendingInvoicesTask();
                        uploadPendingInvoicesTask.execute();
                    } catch (Exception ex) {
                        // just do nothing
                    }
                    return true;
                }
            });

            // Stops here while a full database download runs. onActivityResult calls Initialize
            // again once the download succeeds, and that call builds everything below.
            if (IsInitialDatabaseFullSyncRequired()) { return; }

            // Must come before the listeners below, because it assigns btnAutoSelectCustomer,
            // ddlCustomers and the tab host.
            CreateFormControls();

            this.btnAutoSelectCustomer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AutoSelectCustomer();
                    // Choosing by location also lifts the auto-select lock, so the invoice buttons
                    // are enabled once a customer is loaded and the Cust1 screen has registered
                    // itself.
                    Common.LockForAutoSelect = false;
                    if (Common.RMV.Cust1 != null && Common.CurrentCustomer != null) {
                        Common.RMV.Cust1.btnNewInvoice.setEnabled(true);
                        Common.RMV.Cust1.btnNewParLevelInvoice.setEnabled(true);
                        Common.RMV.Cust1.btnNewPaymentOnlyInvoice.setEnabled(true);
                    }
                }
            });

            this.lblCustomers = (TextView) findViewById(R.id.lblCustomers);
            // Long-pressing the customers label, like the version label, opens the options menu
            // through runOnUiThread.
            this.lblCustomers.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openOptionsMenu();
                        }
                    });
                    return false;
                }
            });

            ddlCustomers._text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                                        final int position, final long id) {
                    // Resetting the reminder customer makes ProcessReminders treat the pick as a
                    // new customer and show its due reminders again. With forced auto-select, a
                    // manual pick relocks the invoice buttons.
                    Common.SelectedCustomerIDForReminder = 0;
                    if (Common.RM_ForceAutoSelect) {
                        Common.LockForAutoSelect = true;
                    }
                    ShowSelectedCustomer(parent, view, position, id);
                }
            });

            Common.CaptureScreenSizes(this);

            // The rep, payment method, equipment, inventory and route lists are read before the
            // tabs exist, so the tab activities find them already in Common.
            LoadCommonData();

            // initialize common data storage classes
            Common.InitializeData(this);

            //Create Tabs
            Resources res = getResources(); // Resource object to get Drawables

            // set tab header click to reload the control
            customerTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabId) {
                    // Every tab switch refreshes the screen of the newly shown tab through
                    // LoadControls, including switches made by code.
                    TabChanged(tabId);
                }
            });

            TabHost.TabSpec spec; // Resusable TabSpec for each tab
            Intent intent; // Reusable Intent for each tab

            // MainTabs maps each tab's position to a caption. Positions count only enabled tabs,
            // so with hot shots off and Cust1 on, Cust1 is position 0. LoadControls and the
            // urgent-note redirect find tabs through these captions.
            Common.MainTabs = new HashMap<>();

            int TabID = 0;
            // The deliveries tab, when enabled, is always added first, so it sits at position 0.
            if (Common.RM_ShowHotShots) {
                // Create an Intent to launch an Activity for the tab (to be reused)
                intent = new Intent().setClass(this, HotShotsTab.class);
                // Initialize a TabSpec for each tab and add it to the TabHost
                spec = customerTabHost.newTabSpec("deliveries").setIndicator("Deliv", res.getDrawable(R.drawable.hot_shots_tab_xml))
                        .setContent(intent);
                customerTabHost.addTab(spec);
                Common.MainTabs.put(TabID, "HotShots");
                TabID += 1;
            }

            if (Common.RM_ShowCust1Tab) {
                // Create an Intent to launch an Activity for the tab (to be reused)
                intent = new Intent().setClass(this, Cust1Tab.class);
                // Initialize a TabSpec for each tab and add it to the TabHost
                spec = customerTabHost.newTabSpec("cust1").setIndicator("Cust1", res.getDrawable(R.drawable.cust1_tab_xml))
                        .setContent(intent);
                customerTabHost.addTab(spec);
                Common.MainTabs.put(TabID, "Cust1");
                TabID += 1;
            }

            if (Common.RM_ShowCust2Tab) {
                // Create an Intent to launch an Activity for the tab (to be reused)
                intent = new Intent().setClass(this, Cust2Tab.class);
                // Initialize a TabSpec for each tab and add it to the TabHost
                spec = customerTabHost.newTabSpec("cust2").setIndicator("Cust2", res.getDrawable(R.drawable.cust2_tab_xml))
                        .setContent(intent);
                customerTabHost.addTab(spec);
                Common.MainTabs.put(TabID, "Cust2");
                TabID += 1;
            }

            if (Common.RM_ShowInvoiceHistoryTab) {
                // Create an Intent to launch an Activity for the tab (to be reused)
                intent = new Intent().setClass(this, InvoiceHistoryTab.class);
                // Initialize a TabSpec for each tab and add it to the TabHost
                spec = customerTabHost.newTabSpec("invoicehistory").setIndicator("Inv. Hist.", res.getDrawable(R.drawable.invoice_history_tab_xml))
                        .setContent(intent);
                customerTabHost.addTab(spec);
                Common.MainTabs.put(TabID, "InvoiceHistory");
                TabID += 1;
            }

            if (Common.RM_ShowNotesTab) {
                // Create an Intent to launch an Activity for the tab (to be reused)
                intent = new Intent().setClass(this, CustomerNotesTab.class);
                // Initialize a TabSpec for each tab and add it to the TabHost
                spec = customerTabHost.newTabSpec("customernotes").setIndicator("Notes", res.getDrawable(R.drawable.notes_tab_xml))
                        .setContent(intent);
                customerTabHost.addTab(spec);
                Common.MainTabs.put(TabID, "CustomerNotes");
                TabID += 1;
            }

            if (Common.RM_ShowEquipmentTab) {
                // Create an Intent to launch an Activity for the tab (to be reused)
                intent = new Intent().setClass(this, EquipmentTab.class);
                // Initialize a TabSpec for each tab and add it to the TabHost
                spec = customerTabHost.newTabSpec("equipment").setIndicator("Equip", res.getDrawable(R.drawable.equip_tab_xml))
                        .setContent(intent);
                customerTabHost.addTab(spec);
                Common.MainTabs.put(TabID, "Equipment");
                TabID += 1;
            }

            // set default tab
            customerTabHost.setCurrentTab(0);

            BadgeTabWidget badgeTabWidget = ((BadgeTabWidget) findViewById(android.R.id.tabs));

            // The tab widget in the layout is the badge-capable subclass, and it is registered
            // with BadgeTabManager before other code sets badges.
            BadgeTabManager.init(badgeTabWidget);

            final TabWidget tabWidget = (TabWidget) customerTabHost.findViewById(android.R.id.tabs);

            //****set tab text size****//
            for (int i=0; i<=5; i++){
                try{
                    // set the text size of this tab
                    final View tab = tabWidget.getChildTabViewAt(i);
                    final TextView tv = (TextView) tab.findViewById(android.R.id.title);

                    // Tab title sizes are 12 for small and normal screens, 18 for large and 20 for
                    // extra large.
                    switch (Common.ScreenSize)
                    {
                        case 0: // small screen
                        case 1: // normal screen
                        {
                            tv.setTextSize(12);
                            break;
                        }
                        case 10: // large screen
                        {
                            tv.setTextSize(18);
                            break;
                        }
                        case 20: // extra large screen
                        {
                            tv.setTextSize(20);
                            break;
                        }
                        default:
                            tv.setTextSize(12);
                    }
                }catch(Exception ex)
                {
                    // do nothing
                }
            }


            Common.LogDeviceStatus(false, false, true, false, true, true);

            // When not yet logged in, the service is marked logged out and the Login screen opens.
            // A result of 1 loads settings and lists, and any other result exits.
            if (!Common.AlreadyLoggedIn) {
                RouteMobileService.LoggedIn = false;

                Intent intent1 = new Intent();
                intent1.setClassName("com.zenlatec",
                        "com.zenlatec.Login");
                startActivityForResult(intent1, Common.LoginActivityCode);
            } else {
                RouteMobileService.LoggedIn = true;

                // When already logged in, the background service starts in the foreground only if
                // an upload timer delay above 0 is configured and no download is pending. Controls
                // are then refreshed.
                if (Common.RM_UploadTimerDelay > 0) {
                    if (!Common.InitialDatabaseDownloadRequired) {

                        try {
                            Common.DatabaseAlreadyUploaded = false;
                            Intent logoutintent = new Intent(this, RouteMobileService.class);
                            logoutintent.setAction("Start RouteMobileService");
                            ContextCompat.startForegroundService(this, logoutintent);
                            LoadControls();
                        } catch (Exception ex) {
                            ErrorLog.LogError(ex, "Error Starting Service From Main Screen", Common.Debugging);
                        }
                    }
                }

                Common.TruckInventorySyncRequired = true;
                Toast.makeText(Common.ApplicationContext, "Attempting partial sync to obtain  Inventory and Deliveries.", Toast.LENGTH_LONG).show();

                // Only this branch sets Initialized here. ProcessReminders returns false until it
                // is set.
                Common.Initialized = true;
            } // end if


            this.lblVersion = (TextView) findViewById(R.id.lblVersion);

            // The version label reads, for example, 'Device 12 - Van 3 (4.5.6)'. A non-empty
            // revision is appended straight after the version, as in '(4.5.6b)'.
            if ("".equals(Common.RouteMobileRevision))
            {
                this.lblVersion.setText("Device " + Common.DeviceID + " - " + Common.DeviceDescription + " (" + Common.RouteMobileVersion + ")");
            }
            else
            {
                this.lblVersion.setText("Device " + Common.DeviceID + " - " + Common.DeviceDescription + " (" + Common.RouteMobileVersion + Common.RouteMobileRevision + ")");
            }

            this.lblVersion.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) { runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openOptionsMenu();
                    }
                });
                    return false;
                }
            });

            rlCustomerSelection = (RelativeLayout) findViewById(R.id.rlCustomerSelection);
            rlInfo = (RelativeLayout) findViewById(R.id.rlInfo);


            // Customers load now only when already logged in. Otherwise the Login result handler
            // loads them.
            if (Common.AlreadyLoggedIn) {
                ReloadCustomers();
            }

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: Initialize", true);
        }
    } // end Initialize

    // endregion Initialize

    // region ChangeHeaderVisibility
    public void ChangeHeaderVisibility(boolean visible) {
        try {

            // The auto-select button is hidden first and shown again only when the header is
            // visible and the setting does not hide it.
            this.btnAutoSelectCustomer.setVisibility(View.GONE);

            if (visible) {
                if (!Common.HideAutoSelectCustomer) {
                    this.btnAutoSelectCustomer.setVisibility(View.VISIBLE);
                }
                this.lblCustomers.setVisibility(View.VISIBLE);
                this.rlCustomerSelection.setVisibility(View.VISIBLE);
                this.rlInfo.setVisibility(View.VISIBLE);
                this.ddlCustomers.setVisibility(View.VISIBLE);
            } else {
                this.lblCustomers.setVisibility(View.GONE);
                this.rlCustomerSelection.setVisibility(View.GONE);
                this.rlInfo.setVisibility(View.GONE);
                this.ddlCustomers.setVisibility(View.GONE);
            }
        } // ChangeHeaderVisibility
        catch (Exception ex) {
            // do nothing
        }
    }

    // endregion

    // region ShowTruckInventory
    public void ShowTruckInventory() {
        try {
            Intent cIntent = new Intent();
            cIntent.setClassName("com.zenlatec",
                    "com.zenlatec.TruckInventory");
            // onActivityResult has no branch for this request code, so the screen's result is not
            // acted on here.
            startActivityForResult(cIntent, Common.TruckInventoryActivityCode);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: ShowTruckInventory", true);
        }
    }

    // endregion

    // region TabChanged

    private void TabChanged(String tabId) {
        try {
            // The tab ID is not needed, because LoadControls reads the current tab position
            // itself.
            LoadControls();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: TabChanged", true);
        }
    }

    // endregion TabChanged

    // region CreateFormControls

    private void CreateFormControls() {
        try {
            // TabActivity supplies the host, which expects the standard tab views in the layout
            // set by MainCreated.
            customerTabHost = getTabHost();
            this.btnAutoSelectCustomer = (Button) findViewById(R.id.btnAutoSelectCustomer);
            this.ddlCustomers = (ItemDisplayComboBox) findViewById(R.id.ddlCustomers);
            this.lblInfo = (TextView) findViewById(R.id.lblInfo);

            if (Common.HideAutoSelectCustomer) {
                this.btnAutoSelectCustomer.setVisibility(View.GONE);
            }

            // The info line shows the route name, or a notice that all customers are shown when no
            // route is selected.
            if ("".equals(Common.SelectedRouteName))
            {
                this.lblInfo.setText("Showing All Customer");
            }
            else
            {
                this.lblInfo.setText("Route: " + Common.SelectedRouteName);
            }

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: CreateFormControls", true);
        }
    } // end CreateFormControls

    // endregion

    // region onConfigurationChanged

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch(Exception ex)
        {
            ErrorLog.LogError(ex,"Main: onConfigurationChanged",true);
        }
    }

    // end region onConfigurationChanged

    // region ReloadCustomers

    public void ReloadCustomers() {
        try {

            // While the suggestion popup is showing, the reload is deferred. Only
            // CustomerListReloadRequired is raised, and the current list stays in place.
            if (this.ddlCustomers._text.isPopupShowing())
            {
                // flag for update when not visible
                Common.CustomerListReloadRequired = true;
                return;
            }
            else
            {
                Common.CustomerListReloadRequired = false;
            }

            // The current customer's ID is kept so that the same customer is selected again after
            // the reload. An ID of 0 means none, and SetNextCustomer then picks the first
            // unvisited customer.
            int CustomerID = 0;

            if (Common.CurrentCustomer != null) {
                CustomerID = Common.CurrentCustomer.CustomerID;
            }

            Common.CustomerListReloadRequired = false;

            SQLiteDatabase db = Common.dbh.getReadableDatabase();

            String SQL = "";

            // Without a route, all customers are listed, sorted by name regardless of case. With a
            // route, a union is ordered by SeqNo: the hot-shot delivery customer as 0, the
            // customers listed for every route as 1, then the route's own customers in their
            // stored order.
            if ("".equals(Common.SelectedRouteID)) {
                // load all customers
                SQL = "Select CustomerID as _id, CompanyName || ' (' || CustomerID || ')' as Display from Customer Order By CompanyName COLLATE NOCASE";
            } else {

                // The setting's text is placed unchanged inside an IN list, so it must be a
                // comma-separated list of numeric IDs.
                if (!"".equals(Common.RM_CustomerIDsAddedToEveryRoute.trim())) {
                    SQL = "Select c.CustomerID as _id, c.CompanyName || ' (' || c.CustomerID || ')' as Display, 0 as SeqNo from Customer c where c.CustomerID=" + String.valueOf(Common.SelectedHotShotCustomerID)
                    + " union "
                    + "Select c.CustomerID as _id, c.CompanyName || ' (' || c.CustomerID || ')' as Display, 1 as SeqNo from Customer c where c.CustomerID in (" + Common.RM_CustomerIDsAddedToEveryRoute + ")"
                    + " union "
                    + "Select c.CustomerID as _id, c.CompanyName || ' (' || c.CustomerID || ')' as Display, rc.SeqNo from Customer c inner join RouteCustomers rc on c.CustomerID=rc.CustomerID where rc.RouteID=" + Common.SelectedRouteID
                    + " Order By SeqNo COLLATE NOCASE";
                }
                else {
                    // load custom route
                    SQL = "Select c.CustomerID as _id, c.CompanyName || ' (' || c.CustomerID || ')' as Display, 0 as SeqNo from Customer c where c.CustomerID=" + String.valueOf(Common.SelectedHotShotCustomerID)
                    + " union "
                    + "Select c.CustomerID as _id, c.CompanyName || ' (' || c.CustomerID || ')' as Display, rc.SeqNo from Customer c inner join RouteCustomers rc on c.CustomerID=rc.CustomerID where rc.RouteID=" + Common.SelectedRouteID
                    + " Order By SeqNo COLLATE NOCASE";
                }
            }

            // Asks the helper again if the handle it returned is already closed.
            if (!db.isOpen())
                db = Common.dbh.getReadableDatabase();

            Cursor cursor = db.rawQuery(SQL, null);

            Common.CustomersDisplay = new ArrayList<>();
            Common.CustomerInfo = new HashMap<>();

            while (cursor.moveToNext()) {
                // Each row's display text has the form 'Name (ID)', for example 'Corner Market
                // (42)'. LoadControls compares the combo text with this form, and CustomerInfo
                // maps the text back to the ID as a string.
                ItemDisplay customerDisplay = new ItemDisplay(cursor.getInt(0), cursor.getString(1));
                Common.CustomersDisplay.add(customerDisplay);

                Common.CustomerInfo.put(cursor.getString(1), cursor.getString(0));
            }

            cursor.close();
            db.close();

            // Dropdown width is a base width scaled by screen density: 300 on small and normal
            // screens, 350 on large, 700 on extra large. So 300 at density 2.0 gives 600 pixels.
            // The text size grows to 24 and 28 on the larger screens.
            switch (Common.ScreenSize) {
                case 0: // small screen
                case 1: // normal screen
                {
                    this.ddlCustomers.setSuggestionSource(Common.CustomersDisplay, "Display", (int) (300 * Common.getDensity()), 0);
                    this.ddlCustomers._text.setTextSize((float) 14);
                    break;
                }
                case 10: // large screen
                {
                    this.ddlCustomers.setSuggestionSource(Common.CustomersDisplay, "Display", (int) (350 * Common.getDensity()), 0);
                    this.ddlCustomers._text.setTextSize((float) 24);
                    break;
                }
                case 20: // extra large screen
                {
                    this.ddlCustomers.setSuggestionSource(Common.CustomersDisplay, "Display", (int) (700 * Common.getDensity()), 0);
                    this.ddlCustomers._text.setTextSize((float) 28);
                    break;
                }
                default:
                    this.ddlCustomers.setSuggestionSource(Common.CustomersDisplay, "Display", (int) (300 * Common.getDensity()), 0);
                    this.ddlCustomers._text.setTextSize((float) 14);
            }

            this.ddlCustomers.requestFocus();

            // An empty list shows a toast. Otherwise the remembered customer is selected again, or
            // the first unvisited one when none was remembered.
            if (Common.CustomersDisplay.isEmpty()) {
                Common.ToastOnMainForm("There are no Customers to display!", 1);
            } else {
                SetNextCustomer(CustomerID);
            }

            this.CloseDropDown();

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: ReloadCustomers", true);
        }
    }

    // endregion

    // region LoadCommonData

    public void LoadCommonData() {
        try {
            // One writable handle serves all the queries and is closed at the end. Each list is
            // rebuilt from scratch and ordered by its display text regardless of case.
            SQLiteDatabase db = Common.dbh.getWritableDatabase();

            Cursor cursor = db.rawQuery("Select RepID as _id, Rep as Display from SalesRep Order By Rep COLLATE NOCASE",null);

            Common.SaleRepDisplay = new ArrayList<>();
            Common.SalesRepInfo = new HashMap<>();

            while (cursor.moveToNext()) {
                ItemDisplay rep = new ItemDisplay(cursor.getInt(0),cursor.getString(1));
                Common.SaleRepDisplay.add(rep);

                // Lookup maps are keyed by the ID as text, so '7' maps to that rep's name.
                Common.SalesRepInfo.put(cursor.getString(0),cursor.getString(1));
            }

            cursor.close();

            // Populate PaymentMthds
            cursor = db.rawQuery("Select PaymentMthdID as _id, PaymentMthdDesc as Display from PaymentMthd Order By PaymentMthdDesc COLLATE NOCASE",null);

            Common.PaymentMthdDisplay = new ArrayList<>();
            Common.PaymentMthdInfo = new HashMap<>();

            while (cursor.moveToNext()) {

                ItemDisplay paymentMthd = new ItemDisplay(cursor.getInt(0),cursor.getString(1));
                Common.PaymentMthdDisplay.add(paymentMthd);

                Common.PaymentMthdInfo.put(cursor.getString(0),cursor.getString(1));
            }

            cursor.close();


            // Populate Equipment
            cursor = db.rawQuery("Select Equip_ID as _id, EquipmentNo as Display from Equipment Order By EquipmentNo COLLATE NOCASE",null);

            Common.EquipmentDisplay = new ArrayList<>();


            while (cursor.moveToNext()) {

                ItemDisplay paymentMthd = new ItemDisplay(cursor.getInt(0),cursor.getString(1));
                Common.EquipmentDisplay.add(paymentMthd);
            }

            cursor.close();


            // Populate EquipmentTypes
            cursor = db.rawQuery("Select Equip_TypeID as _id, Equip_Type_Desc as Display from EquipmentTypes Order By Equip_Type_Desc COLLATE NOCASE",null);
            Common.EquipmentTypesDisplay = new ArrayList<>();

            while (cursor.moveToNext()) {

                ItemDisplay equipmentType = new ItemDisplay(cursor.getInt(0),cursor.getString(1));
                Common.EquipmentTypesDisplay.add(equipmentType);
            }

            cursor.close();

            // Populate Inventory StockNo
            String SQL = "Select ProductID as _id, StockNo || ' / ' || ProductDesc as Display, ifnull(ProductDesc,'') as ProductDesc, ifnull(BarCode,'') as Extra, QuantityDecimals, TaxType, " + Common.ProductsDisplaySQL + " as Product from Inventory Where Active=1 Order By StockNo COLLATE NOCASE";
            // Only active products are listed, and they are listed twice: once as 'StockNo /
            // Description' sorted by stock number, and once as 'Description / StockNo' sorted by
            // description. Common.ProductsDisplaySQL supplies the expression stored as 'Product'.
            cursor = db.rawQuery(SQL,null);

            Common.InventoryStockNoDisplay = new ArrayList<>();

            while (cursor.moveToNext()) {

                ItemDisplay inventory = new ItemDisplay(cursor.getInt(0),cursor.getString(1));
                inventory.ExtraData = new HashMap<>();
                // ExtraData keys follow column positions. Here 'Extra' holds the product
                // description (blank when null) and 'BarCode' holds the barcode (blank when null),
                // followed by the quantity decimals, the tax type and the product expression, all
                // as text.
                inventory.ExtraData.put("Extra",cursor.getString(2));
                inventory.ExtraData.put("BarCode",cursor.getString(3));
                inventory.ExtraData.put("QuantityDecimals",cursor.getString(4));
                inventory.ExtraData.put("TaxType",cursor.getString(5));
                inventory.ExtraData.put("Product",cursor.getString(6));
                Common.InventoryStockNoDisplay.add(inventory);
            }

            cursor.close();

            // Populate Inventory Description
            SQL = "Select ProductID as _id, ProductDesc || ' / ' || StockNo as Display, StockNo, ifnull(BarCode,'') as Extra, QuantityDecimals, TaxType, " + Common.ProductsDisplaySQL + " as Product from Inventory Where Active=1 Order By ProductDesc COLLATE NOCASE";
            cursor = db.rawQuery(SQL,null);

            Common.InventoryDescriptionDisplay = new ArrayList<>();

            while (cursor.moveToNext()) {

                ItemDisplay inventory = new ItemDisplay(cursor.getInt(0),cursor.getString(1));
                inventory.ExtraData = new HashMap<>();
                // In this list 'Extra' holds the stock number instead of the description.
                inventory.ExtraData.put("Extra",cursor.getString(2));
                inventory.ExtraData.put("BarCode",cursor.getString(3));
                inventory.ExtraData.put("QuantityDecimals",cursor.getString(4));
                inventory.ExtraData.put("TaxType",cursor.getString(5));
                inventory.ExtraData.put("Product",cursor.getString(6));
                Common.InventoryDescriptionDisplay.add(inventory);
            }

            cursor.close();

            // Populate Routes
            cursor = db.rawQuery("Select r.RouteID as _id, r.RouteDesc as Display from Routes r where Exists (select * from RouteCustomers where RouteID=r.RouteID) Order By RouteDesc COLLATE NOCASE",null);

            // Only routes that have at least one customer in RouteCustomers are offered.
            Common.RoutesDisplay = new ArrayList<>();

            while (cursor.moveToNext()) {

                ItemDisplay route = new ItemDisplay(cursor.getInt(0),cursor.getString(1));
                Common.RoutesDisplay.add(route);
            }

            cursor.close();

            db.close();

            // Rebinds the customer combo to the current CustomersDisplay, using the same size
            // table as ReloadCustomers.
            switch (Common.ScreenSize) {
                case 0: // small screen
                case 1: // normal screen
                {
                    this.ddlCustomers.setSuggestionSource(Common.CustomersDisplay, "Display", (int) (300 * Common.getDensity()), 0);
                    this.ddlCustomers._text.setTextSize((float) 14);
                    break;
                }
                case 10: // large screen
                {
                    this.ddlCustomers.setSuggestionSource(Common.CustomersDisplay, "Display", (int) (350 * Common.getDensity()), 0);
                    this.ddlCustomers._text.setTextSize((float) 24);
                    break;
                }
                case 20: // extra large screen
                {
                    this.ddlCustomers.setSuggestionSource(Common.CustomersDisplay, "Display", (int) (700 * Common.getDensity()), 0);
                    this.ddlCustomers._text.setTextSize((float) 28);
                    break;
                }
                default:
                    this.ddlCustomers.setSuggestionSource(Common.CustomersDisplay, "Display", (int) (300 * Common.getDensity()), 0);
                    this.ddlCustomers._text.setTextSize((float) 14);
            }

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: LoadCommonData", true);
        }
    }

    // endregion

    //region IsInteger

    public boolean isInteger( String input )
    {
        // True only when Integer.parseInt accepts the text. '42' and '-7' pass; null, '', '4.2'
        // and out-of-range values such as '3000000000' fail.
        try
        {
            Integer.parseInt( input );
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    //endregion IsInteger

    // region ShowCustomer

    public void ShowSelectedCustomer(AdapterView<?> av,
                                     View view, int pos, long id) {
        try {
            // The adapter's item at the tapped position carries the customer ID, so the filtered
            // suggestion order need not match CustomersDisplay.
            int SelectedCustomerID = ((ItemDisplay)av.getItemAtPosition(pos)).ID;
            ClearCustomer();
            LoadCustomer(SelectedCustomerID,false);
            LoadControls();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: ShowSselectedCustomer", true);
        }
    } // ShowCustomer

    // endregion

    // region Customer

    private boolean FirstCustomerLoad;

    public void LoadCustomer(int customerID, boolean SkipReminders) {
        try {

            // A customer marked LockedOn stays selected, and loading another is refused silently;
            // ClearCustomer refuses in the same way.
            if ((Common.CurrentCustomer != null) && Common.CurrentCustomer.LockedOn)
            {
                return;
            }

            // One query reads the customer with its payment method description, the number of
            // invoices this device made for it in the current device log, its par level count and
            // its chain settings. Chain columns default to 0 or '' when no chain is linked.
            // Because the payment method join is inner, a customer whose payment method has no
            // PaymentMthd row returns no row.
            SQLiteDatabase db = Common.dbh.getWritableDatabase();

            // Populate Customer
            Cursor cursor = db.rawQuery("Select c.CustomerID, c.CompanyName, c.SalesRepID, c.ReferenceNo, c.ShipAddress1, c.ShipAddress2, c.ShipCity, c.ShipState, c.ShipZip, " +
                    "c.PaymentMthdID, c.TaxEntityID, c.Lattitude, c.Longitude, c.Notes, c.UrgentNote, " +
                    "c.ReqTaxEntityID, c.BillFromID, c.PurchaseOrderNumber, c.WorkNo, c.HostBalance, " +
                    "c.EmailAddress, c.CustomerDiscount, c.MobilePackingSlipOnly, c.InvoiceComments, c.DeliveryInfo, " +
                    "c.InvoiceTerms, c.WarehouseID, c.DefaultDeliveryStart, c.DefaultDeliveryEnd," +
                    "c.CustomerProfileID int, c.DUNSNumber, c.StoreNumber, c.DEXAllowed, c.PODRequired, c.StampRequired, pm.PaymentMthdDesc, " +
                    "(select count(*) from Invoices where DeviceID=" + Common.DeviceID + " and DeviceLogID=" + Common.CurrentDeviceLogID + " and CustomerID=c.CustomerID) as TotalInvoices, " +
                    "(select count(*) from ParLevels where CustomerID=" + Integer.toString(customerID) + ") as ParLevelCount, " +
                    "ifnull(rc.ChainID,0) as ChainID, ifnull(rc.ChainCode,'') as ChainCode, ifnull(rc.Chain,'') as Chain, " +
                    "ifnull(rc.IsPODRequired,0) as IsPODRequired, ifnull(rc.IsStoreStampRequired,0) as IsStoreStampRequired, " +
                    "ifnull(rc.Message,'') as Message, " +
                    "ifnull(rc.OnSitePORequired,0) as OnSitePORequired, ifnull(rc.CustomerConfirmationNumberLabel,'') as CustomerConfirmationNumberLabel, ifnull(rc.PORequiredDigits,0) as PORequiredDigits " +
                    " from Customer c inner join PaymentMthd pm on c.PaymentMthdId=pm.PaymentMthdId " +
                    "left outer join ReddyCustomerChains rcc on c.CustomerID=rcc.CustomerID " +
                    "left outer join ReddyChains rc on rcc.ChainID=rc.ChainID " +
                    "where c.CustomerID=" + Integer.toString(customerID),null);

            while (cursor.moveToNext()) {

                // A new Customer is built for each row, so any field not set here starts at its
                // default. The column indexes follow the order of the select list.
                Common.CurrentCustomer = new Customer();

                Common.CurrentCustomer.CustomerID = cursor.getInt(0);
                Common.CurrentCustomer.CompanyName = cursor.getString(1);
                Common.CurrentCustomer.SalesRepID = cursor.getInt(2);
                Common.CurrentCustomer.ReferenceNo = cursor.getString(3);
                Common.CurrentCustomer.ShipAddress1 = cursor.getString(4);
                Common.CurrentCustomer.ShipAddress2 = cursor.getString(5);
                Common.CurrentCustomer.ShipCity = cursor.getString(6);
                Common.CurrentCustomer.ShipState = cursor.getString(7);
                Common.CurrentCustomer.ShipZip = cursor.getString(8);
                Common.CurrentCustomer.PaymentMthdID = cursor.getInt(9);
                Common.CurrentCustomer.TaxEntityID = cursor.getString(10);
                Common.CurrentCustomer.Lattitude = cursor.getFloat(11);
                Common.CurrentCustomer.Longitude = cursor.getFloat(12);
                Common.CurrentCustomer.Notes = cursor.getString(13);
                Common.CurrentCustomer.UrgentNote = cursor.getInt(14);
                Common.CurrentCustomer.ReqTaxEntityID = cursor.getString(15);
                Common.CurrentCustomer.BillFromID = cursor.getInt(16);
                Common.CurrentCustomer.PurchaseOrderNumber = cursor.getString(17);
                Common.CurrentCustomer.WorkNo = cursor.getString(18);
                Common.CurrentCustomer.HostBalance = cursor.getFloat(19);
                Common.CurrentCustomer.EmailAddress = cursor.getString(20);
                Common.CurrentCustomer.CustomerDiscount = cursor.getFloat(21);
                Common.CurrentCustomer.MobilePackingSlipOnly = Common.CBool(cursor.getInt(22));
                Common.CurrentCustomer.InvoiceComments = cursor.getString(23);
                Common.CurrentCustomer.DeliveryInfo = cursor.getString(24);
                Common.CurrentCustomer.InvoiceTerms = cursor.getInt(25);
                Common.CurrentCustomer.WarehouseID = cursor.getInt(26);
                Common.CurrentCustomer.DefaultDeliveryStart = cursor.getString(27);
                Common.CurrentCustomer.DefaultDeliveryEnd = cursor.getString(28);
                Common.CurrentCustomer.CustomerProfileID = cursor.getInt(29);
                Common.CurrentCustomer.DUNSNumber = cursor.getString(30);
                Common.CurrentCustomer.StoreNumber = cursor.getString(31);
                Common.CurrentCustomer.DEXAllowed = Common.CBool(cursor.getInt(32));
                Common.CurrentCustomer.PODRequired = Common.CBool(cursor.getInt(33));
                Common.CurrentCustomer.StampRequired = Common.CBool(cursor.getInt(34));
                Common.CurrentCustomer.PaymentMethod = cursor.getString(35);
                Common.CurrentCustomer.TotalInvoicesThisDeviceLogID = cursor.getInt(36);
                Common.CurrentCustomer.ParLevelCount = cursor.getInt(37);
                Common.CurrentCustomer.ChainID = cursor.getInt(38);
                Common.CurrentCustomer.ChainCode = cursor.getString(39);
                Common.CurrentCustomer.Chain = cursor.getString(40);
                Common.CurrentCustomer.ChainRequiresPOD = Common.CBool(cursor.getInt(41));
                Common.CurrentCustomer.ChainRequiresStoreStamp = Common.CBool(cursor.getInt(42));
                Common.CurrentCustomer.ChainMessage = cursor.getString(43);
                Common.CurrentCustomer.ChainOnSitePORequired = Common.CBool(cursor.getInt(44));
                Common.CurrentCustomer.ChainCustomerConfirmationNumberLabel = cursor.getString(45);
                Common.CurrentCustomer.ChainPORequiredDigits = cursor.getInt(46);

                // The warehouse name is looked up in Common.WarehousesDisplay. If several entries
                // share the ID, the last one wins; if none matches, the name stays unset.
                for (ItemDisplay l: Common.WarehousesDisplay) {
                    if ( l.ID ==  Common.CurrentCustomer.WarehouseID) {
                        Common.CurrentCustomer.WarehouseName = l.Display;
                    }
                }
            }

            cursor.close();

            Common.CurrentCustomer.DeliveryReferenceCustomer = false;

            // A customer counts as a delivery-reference customer when its payment method ID is in
            // Common.DeliveryReferencePaymentMethodIDs.
            if ((Common.DeliveryReferencePaymentMethodIDs.size() > 0) && (Common.DeliveryReferencePaymentMethodIDs.contains(Common.CurrentCustomer.PaymentMthdID))) {
                Common.CurrentCustomer.DeliveryReferenceCustomer = true;
            }

            Common.CurrentCustomer.ReddyIceCustomerNumber = "";
            Common.CurrentCustomer.IsReddyIceCustomer = false;

            // Any row in the customer price table marks the customer with IsReddyIceCustomer and
            // supplies its customer number. Grouping returns each distinct number once, and when
            // there are several the last one read is kept.
            Cursor cursorReddyIceCustomer = db.rawQuery("select CustomerNumber from ReddyCustomerPrices where CustomerID=" + Common.CurrentCustomer.CustomerID + " group by CustomerNumber", null);

            while(cursorReddyIceCustomer.moveToNext()) {
                Common.CurrentCustomer.ReddyIceCustomerNumber = cursorReddyIceCustomer.getString(0);
                Common.CurrentCustomer.IsReddyIceCustomer = true;
            }

            cursorReddyIceCustomer.close();

            db.close();

            // When the upper-cased company name contains one fixed chain name and the customer has
            // price rows, both POD flags are cleared.
            if ((Common.CurrentCustomer.CompanyName.toUpperCase().contains("DOLLAR GENERAL")) && (Common.CurrentCustomer.IsReddyIceCustomer)) {
                // adjust POD links
                Common.CurrentCustomer.PODRequired = false;
                Common.CurrentCustomer.ChainRequiresPOD = false;
            }

            Common.CurrentCustomer.HasRICsAssigned = false;
            // HasRICsAssigned is set only when Common.UseRouteIce is on and the ID is in
            // Common.RouteIceCustomerIDs.
            if ((Common.UseRouteIce) && (Common.RouteIceCustomerIDs != null) && (Common.RouteIceCustomerIDs.contains(customerID))) {
                Common.CurrentCustomer.HasRICsAssigned = true;
            }

            // Marks a fresh load, so LoadControls can redirect once to the notes tab for an urgent
            // note.
            FirstCustomerLoad = true;

            // The combo text turns red for a customer already invoiced in this device log, and
            // black otherwise.
            if (Common.CurrentCustomer.TotalInvoicesThisDeviceLogID == 0) {
                this.ddlCustomers._text.setTextColor(Color.BLACK);
            } else {
                this.ddlCustomers._text.setTextColor(Color.RED);
            }

            this.ddlCustomers._text.setSelection(0, 0);

             // Deliveries and reprints pass SkipReminders so that their own flow handles
             // reminders. MakeDelivery, for example, calls ProcessReminders(true) itself.
             if (!SkipReminders) {
                 ProcessReminders(false);
             }

            this.CloseDropDown();

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: LoadCustomer", true);
        }
    }

    /**
     * Shows at most one due reminder per call. It returns true when it opened the reminder screen,
     * so callers can wait for that result instead of carrying on.
     */
    public boolean ProcessReminders(boolean asDelivery) {

        boolean Result = false;

        try
        {
            // Returns false until Common.Initialized is set.
            if (!Common.Initialized)
            {
                return false;
            }

            // Switching customers starts a new shown-list, so a reminder already shown is skipped
            // only while the same customer stays selected.
            if (Common.SelectedCustomerIDForReminder != Common.CurrentCustomer.CustomerID) {
                Common.RemindersDisplayed = new ArrayList<String>();
                Common.SelectedCustomerIDForReminder = Common.CurrentCustomer.CustomerID;
            }

            SQLiteDatabase db = Common.dbh.getWritableDatabase();

            // Populate Reminders
            String SQLString = "Select r.CustomerID, r.WhenCreated, r.Reminder, c.CompanyName, r.DueDate from Reminders r inner join Customer c on r.CustomerID=c.CustomerID where " +
                    "r.CustomerID=" + String.valueOf(Common.CurrentCustomer.CustomerID) + " and (WhenAcknowledged is null or WhenAcknowledged='') and (WhenCancelled is null or WhenCancelled='') " +
                    " order by WhenCreated ASC";

            // Open reminders are those with neither an acknowledgement nor a cancellation time
            // (null or empty), read oldest first.
            Cursor cursor = db.rawQuery(SQLString, null);

            boolean AlreadyShown = false;

            String ShowAsDelivery = "FALSE";
            if (asDelivery)
            {
                ShowAsDelivery = "TRUE";
            }

            while (cursor.moveToNext()) {

                if (AlreadyShown) {
                    break;
                }

                // skip reminders already displayed
                if (Common.RemindersDisplayed.contains(cursor.getString(1))) {
                    // Reminders are identified by the text of their creation time, so two
                    // reminders created at the same instant count as one.
                    continue;
                }

                Date dueDate = Common.GetDateFromDatabaseText(cursor.getString(4));

                Date todaysDate = Common.GetTodaysDate();

                // check to see if the due date has passed
                if (dueDate.before(todaysDate) || dueDate.equals(todaysDate)) {

                    // show the first reminder for today and bail out.
                    Common.RemindersDisplayed.add(cursor.getString(1));

                    Intent cIntent = new Intent();
                    cIntent.setClassName("com.zenlatec",
                            "com.zenlatec.ViewReminder");
                    cIntent.putExtra("CustomerID", cursor.getString(0));
                    cIntent.putExtra("WhenCreated", cursor.getString(1));
                    cIntent.putExtra("Reminder", cursor.getString(2));
                    cIntent.putExtra("CompanyName", cursor.getString(3));
                    cIntent.putExtra("", ShowAsDelivery);
                    // The reminder screen's result 1 selects the reminder customer again, and
                    // result 2 opens a delivery invoice; both are handled in onActivityResult.
                    startActivityForResult(cIntent, Common.ViewReminderActivityCode);

                    AlreadyShown = true;
                    Result = true;
                }
            }

            cursor.close();

            db.close();

        }
        catch(Exception ex) {
            ErrorLog.LogError(ex, "Main: ProcessReminders", true);
        }
        return Result;
    }

    // endregion

    // region LoadControls

    public void LoadControls() {
        try {
            // Nothing is built while configuration is pending.
            if (this.ConfigRequired) {
                return;
            }

            this.ChangeHeaderVisibility(true);

            // clear all out
            if (Common.CurrentCustomer == null) {
                // With no customer, pending selections are cleared and the first tab is shown.
                ClearCustomer();

                this.customerTabHost.setCurrentTab(0);
                return;
            }

            // update customer
            if (!this.ddlCustomers.getText().equals(Common.CurrentCustomer.CompanyName + " ("	+ Common.CurrentCustomer.CustomerID + ")")) {

                // The combo text is rewritten only when it differs from 'Name (ID)', so a text
                // that already matches is left untouched.
                this.ddlCustomers.setText(Common.CurrentCustomer.CompanyName + " (" + Common.CurrentCustomer.CustomerID + ")");
            }

            int currentTab = this.customerTabHost.getCurrentTab();

            // pop up the notes window when urgent notes set to true and you are on another tab
            if (!"HotShots".equals(Common.MainTabs.get(currentTab))) {
                // An urgent note redirects to the notes tab once per customer load, unless the
                // deliveries tab is showing. setCurrentTab fires the tab listener, which calls
                // LoadControls again. FirstCustomerLoad is already false by then, so the second
                // pass does not redirect.
                if ((FirstCustomerLoad) && (Common.CurrentCustomer.UrgentNote == 1)) {
                    FirstCustomerLoad = false;

                    // The notes tab's position is found by caption, because positions depend on
                    // which tabs are enabled. If notes are disabled, no redirect happens and the
                    // current tab refreshes instead.
                    for (int x = 0; x < Common.MainTabs.size(); x++) {
                        if ("CustomerNotes".equals(Common.MainTabs.get(x))) {
                            this.customerTabHost.setCurrentTab(x);

                            // bail as we have changed screens
                            return;
                        }
                    }
                }
            }

            String currentTabCaption = Common.MainTabs.get(currentTab);

            if ("HotShots".equals(currentTabCaption)) {

                // The deliveries tab hides the customer header. Its form is started only if it has
                // not loaded yet, and the soft keyboard is then closed.
                this.ChangeHeaderVisibility(false);

                if (Common.RMV.DeliveryForm != null)
                {
                    if (!Common.RMV.DeliveryForm.Loaded) {
                        Common.RMV.DeliveryForm.onStart();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {
                            imm.hideSoftInputFromWindow(this.customerTabHost.getApplicationWindowToken(), 0);
                        }
                    }
                }
            }
            // Each customer tab refreshes by calling its activity's onStart directly, and only
            // when that activity has registered itself in Common.RMV.
            if (("Cust1".equals(currentTabCaption)) && (Common.RMV.Cust1 != null)) {
                Common.RMV.Cust1.onStart();
            }
            if (("Cust2".equals(currentTabCaption)) && (Common.RMV.Cust2 != null)) {
                Common.RMV.Cust2.onStart();
            }
            if (("InvoiceHistory".equals(currentTabCaption)) && (Common.RMV.InvoiceHistory != null)) {
                Common.RMV.InvoiceHistory.onStart();
            }
            if (("CustomerNotes".equals(currentTabCaption)) && (Common.RMV.CustomerNotes != null)) {
                Common.RMV.CustomerNotes.onStart();
            }
            if (("Equipment".equals(currentTabCaption)) && (Common.RMV.Equipment != null)) {
                Common.RMV.Equipment.onStart();
            }
            if (("TruckInventory".equals(currentTabCaption)) && (Common.RMV.TruckInventory != null)) {
                Common.RMV.TruckInventory.LoadControls();
            }

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: LoadControls", true);
        }
    }

    // endregion

    // region ClearCustomer

    public void ClearCustomer() {
        try {

            // A locked customer keeps its invoice and equipment selections.
            if ((Common.CurrentCustomer != null) && Common.CurrentCustomer.LockedOn) { return; }

            Common.SelectedInvoiceNo = "";
            Common.SelectedEquipmentID = "";
            Common.CurrentInvoiceCustomerID = 0;
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: ClearCustomer", true);
        }
    }

    // endregion

    // region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Item references are captured on every creation and every preparation, so the stored
            // items, their visibility and their titles follow the current settings each time the
            // menu opens.
            getMenuInflater().inflate(R.menu.menu, menu);

            AssignMenuValues(menu);

            return true;
        } // end try
        catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: onCreateOptionsMenu", true);
        }

        return false;
    } // end onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            super.onPrepareOptionsMenu(menu);
            AssignMenuValues(menu);
        } catch(Exception ex)
        {
            ErrorLog.LogError(ex, "Main: OnPrepareOptionsMenu", true);
            return false;
        }
        return true;
    }

    /**
     * Stores menu items in Common so that the selection handler and the route result handler can
     * check them. It then applies visibility, titles and check marks from the current state.
     */
    private void AssignMenuValues(Menu menu) {

        Common.geocode_menu = menu.findItem(R.id.geocode_menu);
        Common.all_menu = menu.findItem(R.id.all_menu);
        Common.route_menu = menu.findItem(R.id.route_menu);
        Common.server_menu = menu.findItem(R.id.server_menu);
        Common.server1_menu = menu.findItem(R.id.server1_menu);
        Common.server2_menu = menu.findItem(R.id.server2_menu);
        Common.server3_menu = menu.findItem(R.id.server3_menu);
        Common.server4_menu = menu.findItem(R.id.server4_menu);
        Common.server5_menu = menu.findItem(R.id.server5_menu);
        compression_menu = menu.findItem(R.id.compression_menu);

        // The compression toggle mirrors UsePartialSyncCompression and is visible only on
        // development devices.
        if (compression_menu != null)
        {
            compression_menu.setCheckable(true);
            compression_menu.setChecked(Common.UsePartialSyncCompression);

            if (!Common.IsDevDevice()) {
                compression_menu.setVisible(false);
            }
        }

        MenuItem show_versatiledex_version_menu = menu
                .findItem(R.id.show_versatiledex_version_menu);

        // The version item is hidden when the lookup returns '' or '-1'.
        String VersatileDEXVersion = Common.getVersatileDEXVersion(this);
        if ("".equals(VersatileDEXVersion)
                || "-1".equals(VersatileDEXVersion)) {
            show_versatiledex_version_menu.setVisible(false);
        }

        Common.exit_menu = menu.findItem(R.id.exit_menu);
        if (Common.RM_RemoveExitMenu) {
            Common.exit_menu.setVisible(false);
        }

        // Geocoding is offered only when the GPS helper exists and the setting allows geocode
        // updates.
        Common.geocode_menu.setVisible(false);
        if ((RouteMobileService.GPS != null) && (Common.RM_AllowGeocodeUpdate)) {
            Common.geocode_menu.setVisible(true);
        }


        // All-customers is checked when no route is selected; otherwise the route item is checked.
        if ("".equals(Common.SelectedRouteID))
        {
            Common.all_menu.setChecked(true);
        }
        else
        {
            Common.route_menu.setChecked(true);
        }

        if (!Common.IsDevDevice())
        {
            menu.findItem(R.id.download_debug_database_menu).setVisible(false);
        }

        if (!Common.RM_ShowZenlaTecReports)
        {
            menu.findItem(R.id.zenlaTecReports_menu).setVisible(false);
        }

        // always hide this regardless
        menu.findItem(R.id.new_delivery_order_menu).setVisible(false);
        menu.findItem(R.id.new_par_level_delivery_order_menu).setVisible(false);

        // Server items start hidden. One is shown per configured URL, up to five, in the compacted
        // list order.
        Common.server1_menu.setVisible(false);
		Common.server2_menu.setVisible(false);
		Common.server3_menu.setVisible(false);
		Common.server4_menu.setVisible(false);
		Common.server5_menu.setVisible(false);

        for (int x=0; x <= (Common.WebserviceURLs.size()-1); x++) {
            String tURL = Common.WebserviceURLs.get(x);
            String[] ParsedURL = tURL.split("/");

            // trim down the URL
            if (ParsedURL.length >= 3) {
                tURL = ParsedURL[2];
            }

            String ServerCredentials = "";
            if (ParsedURL.length >= 4) {
                ServerCredentials = ParsedURL[3];
            }

            tURL = tURL.replace("www.", "");

            if (ServerCredentials.toUpperCase().endsWith("DEV")) {
                tURL = "*" + tURL;
            }

            switch (x) {
                case 0: {
                    Common.server1_menu.setTitle(tURL);
                    Common.server1_menu.setVisible(true);
                    break;
                }
                case 1: {
                    Common.server2_menu.setTitle(tURL);
                    Common.server2_menu.setVisible(true);
                    break;
                }
                case 2: {
                    Common.server3_menu.setTitle(tURL);
                    Common.server3_menu.setVisible(true);
                    break;
                }
                case 3: {
                    Common.server4_menu.setTitle(tURL);
                    Common.server4_menu.setVisible(true);
                    break;
                }
                case 4: {
                    Common.server5_menu.setTitle(tURL);
                    Common.server5_menu.setVisible(true);
                    break;
                }
            }
        }

        // The item for the current index gets the check mark.
        switch (Common.CurrentURLIndex) {
            case 0: {
                Common.server1_menu.setChecked(true);
                break;
            }
            case 1: {
                Common.server2_menu.setChecked(true);
                break;
            }
            case 2: {
                Common.server3_menu.setChecked(true);
                break;
            }
            case 3: {
                Common.server4_menu.setChecked(true);
                break;
            }
            case 4: {
                Common.server5_menu.setChecked(true);
                break;
            }
        }

        printSetup_menu = menu.findItem(R.id.printSetup_menu);

        // The print setup title shows the chosen printer, or '(not set up)' when no MAC address is
        // stored. For one specific printer name it also shows the logo dithering value, for
        // example the name followed by ' 2'.
        if (printSetup_menu != null) {
            if ("".equals(Common.SelectedPrinterMacAddress)) {
                printSetup_menu.setTitle("Print Setup (not set up)");
            } else {
                if ("WOOSIM".equals(Common.SelectedPrinterName.toUpperCase())) {
                    printSetup_menu.setTitle("Print Setup (" + Common.SelectedPrinterName + " " + String.valueOf(Common.RM_LogoDithering) + ")");
                } else {
                    printSetup_menu.setTitle("Print Setup (" + Common.SelectedPrinterName + ")");
                }
            }
        }

        // The wake lock submenu is shown only when Common.WakeLockUpdatesAllowed is set.
        menu.findItem(R.id.wake_lock_menu).setVisible(Common.WakeLockUpdatesAllowed);

        // wake lock type
        MenuItem partial_wake_lock_menu = menu.findItem(R.id.partial_wake_lock_menu);
        MenuItem full_wake_lock_menu = menu.findItem(R.id.full_wake_lock_menu);
        MenuItem screen_bright_wake_lock_menu = menu.findItem(R.id.screen_bright_wake_lock_menu);
        MenuItem screen_dim_wake_lock_menu = menu.findItem(R.id.screen_dim_wake_lock_menu);
        MenuItem wake_lock_action_none_menu = menu.findItem(R.id.wake_lock_action_none_menu);
        MenuItem acquire_causes_wakeup_menu = menu.findItem(R.id.acquire_causes_wakeup_menu);
        MenuItem on_after_release_menu = menu.findItem(R.id.on_after_release_menu);

        partial_wake_lock_menu.setChecked(false);
        full_wake_lock_menu.setChecked(false);
        screen_bright_wake_lock_menu.setChecked(false);
        screen_dim_wake_lock_menu.setChecked(false);

        int checkIndex = 0;
        // The stored wake lock type maps to one checked item, and an unrecognised value checks the
        // partial wake lock item. The action setting below maps NONE, ACQUIRE_CAUSES_WAKEUP and
        // ON_AFTER_RELEASE the same way, with NONE as the fallback.
        switch (Common.WakeLock1_Type) {
            case "PARTIAL_WAKE_LOCK":
                checkIndex = 0;
                break;
            case "FULL_WAKE_LOCK":
                checkIndex = 1;
                break;
            case "SCREEN_BRIGHT_WAKE_LOCK":
                checkIndex = 2;
                break;
            case "SCREEN_DIM_WAKE_LOCK":
                checkIndex = 3;
                break;
            default:
                checkIndex = 0;
        }

        switch (checkIndex) {
            case 0:
                partial_wake_lock_menu.setChecked(true);
                break;
            case 1:
                full_wake_lock_menu.setChecked(true);
                break;
            case 2:
                screen_bright_wake_lock_menu.setChecked(true);
                break;
            case 3:
                screen_dim_wake_lock_menu.setChecked(true);
                break;
            default:
                partial_wake_lock_menu.setChecked(true);
        }

        wake_lock_action_none_menu.setChecked(false);
        acquire_causes_wakeup_menu.setChecked(false);
        on_after_release_menu.setChecked(false);

        switch (Common.WakeLock2_Action)  {
            case "NONE":
                checkIndex = 0;
                break;
            case "ACQUIRE_CAUSES_WAKEUP":
                checkIndex = 1;
                break;
            case "ON_AFTER_RELEASE":
                checkIndex = 2;
                break;
            default:
                checkIndex = 0;
        }

        switch (checkIndex) {
            case 0:
                wake_lock_action_none_menu.setChecked(true);
                break;
            case 1:
                acquire_causes_wakeup_menu.setChecked(true);
                break;
            case 2:
                on_after_release_menu.setChecked(true);
                break;
            default:
                wake_lock_action_none_menu.setChecked(true);
        }

        Common.AssignMenuSize(menu);


    } // end AssignMenuValues

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Cases that return handle themselves. Cases that break reach the final return true. The
        // default case defers to the platform, and any exception is logged and gives false.
        SharedPreferences.Editor editor = settings.edit();

        try
        {
            switch (item.getItemId()) {
                case R.id.exit_menu: {
                    // The exit is logged before shutdown starts.
                    Common.CreateRouteMobileLog(null,"Driver Selected Exit Menu","");
                    this.ExitRouteMobile(false);

                    return true;
                }
                case R.id.new_delivery_order_menu: {
                    Common.NewDeliveryOrder(this,this, false);

                    return true;
                }
                case R.id.new_par_level_delivery_order_menu: {
                    Common.NewDeliveryOrder(this,this, true);

                    return true;
                }
                case R.id.all_menu: {

                    Common.all_menu.setChecked(true);

                    // Clearing the route stores empty route values, reloads all customers and
                    // selects the first unvisited one.
                    Common.SelectedRouteID = "";
                    Common.SelectedRouteName = "";

                    editor.putString("routeid", "");
                    editor.putString("routename", "");
                    editor.commit();

                    this.ReloadCustomers();
                    this.lblInfo.setText("Showing All Customers");
                    this.SetNextCustomer(0);

                    return true;
                }
                case R.id.route_menu: {

                    Intent cIntent = new Intent();
                    cIntent.setClassName("com.zenlatec",
                            "com.zenlatec.RouteSelection");
                    // The route choice comes back through onActivityResult, which reloads the list
                    // for the new route.
                    startActivityForResult(cIntent, Common.RouteSelectionActivityCode);

                    return true;
                }
                case R.id.server1_menu: {
                    Common.server1_menu.setChecked(true);
                    // Choosing a server switches the current URL at once and saves it as
                    // currentWebServiceURL, which Initialize matches on the next start.
                    Common.CurrentURLIndex = 0;
                    Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
                    editor.putString("currentWebServiceURL", Common.WebserviceURL);
                    editor.commit();

                    return true;
                }
                case R.id.server2_menu: {
                    Common.server2_menu.setChecked(true);
                    Common.CurrentURLIndex = 1;
                    Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
                    editor.putString("currentWebServiceURL", Common.WebserviceURL);
                    editor.commit();

                    return true;
                }
                case R.id.server3_menu: {
                    Common.server3_menu.setChecked(true);
                    Common.CurrentURLIndex = 2;
                    Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
                    editor.putString("currentWebServiceURL", Common.WebserviceURL);
                    editor.commit();

                    return true;
                }
                case R.id.server4_menu: {
                    Common.server4_menu.setChecked(true);
                    Common.CurrentURLIndex = 3;
                    Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
                    editor.putString("currentWebServiceURL", Common.WebserviceURL);
                    editor.commit();

                    return true;
                }
                case R.id.server5_menu: {
                    Common.server5_menu.setChecked(true);
                    Common.CurrentURLIndex = 4;
                    Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
                    editor.putString("currentWebServiceURL", Common.WebserviceURL);
                    editor.commit();

                    return true;
                }
                case R.id.sync_menu: {
                    // A manual sync takes the same steps as the network icon long press, and also
                    // asks for the customer combo to be rebuilt.
                    try {
                        if (RouteMobileService.GPS != null) {
                            RouteMobileService.GPS.CaptureGPSNow("", true);
                        }

                        if (Common.SyncInProcess) {
                            Common.SyncInProcess = false;
                        }

                        if (Common.PauseSyncs) {
                            Common.PauseSyncs = false;
                        }

                        UploadPendingInvoicesTask uploadPendingInvoicesTask = new UploadPendingInvoicesTask();
                        uploadPendingInvoicesTask.execute();

                        // cause a reload of the customer combo so that values get rebound to the list
                        Common.CustomerListReloadRequired = true;

                    } catch (Exception ex) {
                        // just do nothing
                    }
                    return true;
                }

                case R.id.skip_menu: {
                    // Records the skip and moves on to the next unvisited customer.
                    this.SkipSelectedCustomer();
                    return true;
                }
                case R.id.navigate_menu: {

                    // Requests a GPS capture, then passes the current position and the customer's
                    // stored coordinates to the navigation helper.
                    RouteMobileService.GPS.CaptureGPSNow("", false);

                    Common.ShowNavigation(Common.RMV.Cust1, Common.CurrentLatitude, Common.CurrentLongitude, Common.CurrentCustomer.Lattitude, Common.CurrentCustomer.Longitude);

                    return true;
                }
                case R.id.call_menu: {

                    if (Common.CurrentCustomer != null) {

                        // Dials the customer's work number, trimmed. A blank number shows a dialog
                        // instead.
                        if (!"".equals(Common.CurrentCustomer.WorkNo.trim())) {
                            Common.MakeCall(this, Common.CurrentCustomer.WorkNo.trim());
                        } else {
                            Common.showDialog("Customer Has No Phone Number", "Call Failed", this);
                        }
                    }

                    return true;
                }
                case R.id.geocode_menu: {
                    // Asks for confirmation first. The positive button runs GeocodeCustomer 300 ms
                    // later.
                    this.show2ButtonDialogUpdateGPSCoordinates("Are you sure that you would like to capture GPS coordinates at your current location to store for the customer '" + Common.CurrentCustomer.CompanyName + "'?", "Update Customer Coordinates Using THIS Location", "Yes, Update The Coordinates", "No, Do Not Update", this);
                    return true;
                }
                case R.id.printSetup_menu: {
                    Common.CaptureCurrentCustomerID();
                    Intent cIntent = new Intent();
                    cIntent.setClassName("com.zenlatec",
                            "com.zenlatec.PrinterSelection");
                    startActivityForResult(cIntent, Common.PrinterSetupActivityCode);

                    return true;
                }
                case R.id.printTest_menu: {

                    // The test print sets PrintItem to 'test' and starts whichever printer
                    // activity Common.PrinterActivityName names. Any result other than 1 shows a
                    // failure dialog.
                    Common.PrintItem = "test";
                    Intent cIntent = new Intent();
                    cIntent.setClassName("com.zenlatec",
                            Common.PrinterActivityName);
                    startActivityForResult(cIntent, Common.PrintActivityCode);

                    return true;
                }
                case R.id.inventory_menu: {

                    // The truck inventory screen opens only when IsInitialDatabaseFullSyncRequired
                    // found active inventoried products.
                    if (Common.UseInventory) {
                        Common.CaptureCurrentCustomerID();
                        this.ShowTruckInventory();
                    }
                    else
                    {
                        Common.showDialog("No Inventoried Products", "Inventory Disabled", this);
                    }
                    return true;
                }
                case R.id.enterTruckLog_menu: {

                    Common.CaptureCurrentCustomerID();
                    Intent cIntent = new Intent();
                    cIntent.setClassName("com.zenlatec",
                            "com.zenlatec.TruckLog");
                    startActivityForResult(cIntent, Common.TruckLogActivityCode);

                    return true;
                }
                case R.id.logout_menu: {
                    this.SendToLogoutScreen();

                    break;
                }
                case R.id.setParLevels_menu: {
                    Common.CaptureCurrentCustomerID();
                    Intent cIntent = new Intent();
                    cIntent.setClassName("com.zenlatec",
                            "com.zenlatec.ParLevel");
                    startActivityForResult(cIntent, Common.ParLevelActivityCode);
                    break;
                }
                case R.id.customer_picture_menu: {

                    // A customer picture is tagged with the customer type and ID before the camera
                    // opens. The result code then picks a success, failure or cancel dialog.
                    if (Common.CurrentCustomer == null)
                    {
                        Common.ShowDialogOnUI(this, "Please select the customer before trying to take the picture.", "No Customer Selected");
                    }
                    else {
                        Common.CurrentPictureType = Common.PictureType.Customer;
                        Common.CurrentPictureID = String.valueOf(Common.CurrentCustomer.CustomerID);

                        Intent cIntent = new Intent();
                        cIntent.setClassName("com.zenlatec",
                                "com.zenlatec.CameraActivity");
                        startActivityForResult(cIntent, Common.PictureActivityCode);
                    }
                    break;
                }
                case R.id.reminder_menu: {
                    Intent cIntent = new Intent();
                    cIntent.setClassName("com.zenlatec",
                            "com.zenlatec.NewReminder");
                    startActivityForResult(cIntent, Common.NewReminderActivityCode);
                    break;
                }
                case R.id.show_android_id_menu: {
                    // Shows the device identifier built in MainCreated and copies it to the
                    // clipboard.
                    Common.ShowDialogOnUI(this, Common.android_id + "\n\n(the android id has been copied to your clipboard)", "Android ID (fingerprint)");
                    Common.copyToClipBoard(this, Common.android_id,"The Android ID has been placed on your clipboard.");
                    break;
                }
                case R.id.show_locale_menu: {
                    Common.ShowDialogOnUI(this, Common.Locale.toString(), "Device Locale");
                    break;
                }
                case R.id.partial_wake_lock_menu: {
                    // Each wake lock choice updates Common and the stored mobile setting. The
                    // check mark follows on the next menu preparation.
                    Common.WakeLock1_Type = "PARTIAL_WAKE_LOCK";
                    Common.UpdateMobileSetting("WakeLock1_Type",Common.WakeLock1_Type);
                    break;
                }
                case R.id.full_wake_lock_menu: {
                    Common.WakeLock1_Type = "FULL_WAKE_LOCK";
                    Common.UpdateMobileSetting("WakeLock1_Type",Common.WakeLock1_Type);
                    break;
                }
                case R.id.screen_bright_wake_lock_menu: {
                    Common.WakeLock1_Type = "SCREEN_BRIGHT_WAKE_LOCK";
                    Common.UpdateMobileSetting("WakeLock1_Type",Common.WakeLock1_Type);
                    break;
                }
                case R.id.screen_dim_wake_lock_menu: {
                    Common.WakeLock1_Type = "SCREEN_DIM_WAKE_LOCK";
                    Common.UpdateMobileSetting("WakeLock1_Type",Common.WakeLock1_Type);
                    break;
                }
                case R.id.wake_lock_action_none_menu: {
                    Common.WakeLock2_Action = "NONE";
                    Common.UpdateMobileSetting("WakeLock2_Action",Common.WakeLock2_Action);
                    break;
                }
                case R.id.acquire_causes_wakeup_menu: {
                    Common.WakeLock2_Action = "ACQUIRE_CAUSES_WAKEUP";
                    Common.UpdateMobileSetting("WakeLock2_Action",Common.WakeLock2_Action);
                    break;
                }
                case R.id.on_after_release_menu: {
                    Common.WakeLock2_Action = "ON_AFTER_RELEASE";
                    Common.UpdateMobileSetting("WakeLock2_Action",Common.WakeLock2_Action);
                    break;
                }
                case R.id.permission_menu: {

                    CheckPermissions checkPermissions = new CheckPermissions();

                    // PerformPermissionsRequestRequired returns false when nothing needs
                    // requesting, and that case is reported in a dialog. Otherwise its request
                    // flow runs.
                    if (!checkPermissions.PerformPermissionsRequestRequired(this))
                    {
                        Common.ShowDialogOnUI(this, "The required permissions have already been granted.", "All Required Permissions Granted");
                    }

                    break;
                }
                case R.id.download_debug_database_menu: {
                    // This item is shown only on development devices, as set in AssignMenuValues.
                    Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadDebugDatabase, "Downloading RouteMobile Database", "Please Restart RouteMobile When The Download Is Complete", true, null, false);

                    break;
                }
                case R.id.upload_database_to_kcs_menu: {
                    // The upload needs confirmation through a dialog that cannot be cancelled.
                    this.show2ButtonDialogUploadDatabase("Are you sure that you would like to upload your database to HQ?", "Upload Database To HQ", "Yes, Upload Database", "No, Do Not Upload", this);
                    break;
                }
                case R.id.download_versatiledex_and_install_menu: {
                    Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadAndInstallVersatileDEX, "Downloading VersatileDEX", "Please Select Install When Asked", true, null, false);
                    break;
                }
                case R.id.download_screenconnect_and_install_menu: {
                    Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadAndInstallScreenConnect, "Downloading ScreenConnect", "Please Select Install When Asked", true, null, false);
                    break;
                }
                case R.id.show_versatiledex_version_menu: {
                    String VersatileDEXVersion = Common.getVersatileDEXVersion(this);
                    if (("".equals(VersatileDEXVersion)) || ("-1".equals(VersatileDEXVersion))) {
                        Common.ShowDialogOnUI(this, "Failed to lookup Versatile DEX Version", "Notice:");
                    }
                    else {
                        Common.ShowDialogOnUI(this, VersatileDEXVersion, "Current Versatile DEX Version");
                    }
                    break;
                }
                case R.id.refresh_configuration_menu: {

                    // Refreshing the server URL list runs asynchronously and shows a progress
                    // message.
                    Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.RefreshSyncServerURLs, "Refreshing Sync Server URL's", "The Sync Server URL's Are Being Refreshed", true, null, false);
                    break;
                }
                case R.id.perform_image_test_menu: {
                    StringBuilder sb = new StringBuilder();
                    sb.append("This process will launch the camera and capture what you snap. Then it will create LOTS of images in the RouteMobile folder at the root of internal storage.")
                            .append("the images will be sized from 300 to 1200 in steps of 50, with quality cycling from 10 to 100 in steps of 5.")
                            .append("\n\n")
                            .append("Are you sure that you would like to launch the Image Test?");
                    final Question newQuestion = new Question();

                    // Confirming sets Common.UseNextPictureToCaptureSamples before LaunchImageTest
                    // runs. Cancel does nothing.
                    newQuestion.show2ButtonDialogForResult(sb.toString(), "Launch The Image Test", "Launch Image Test", "Cancel", this, new Callable<Void>() {
                        @Override
                        public Void call() {
                            Common.UseNextPictureToCaptureSamples = true;
                            LaunchImageTest();
                            return null;
                        }
                    }, new Callable<Void>() {
                        @Override
                        public Void call() {
                            return null;
                        }
                    });

                    break;
                }
                case R.id.compression_menu: {

                    // The platform does not toggle checkable menu items, so the current check is
                    // read and inverted. Checked means compression is on, so choosing the item
                    // turns both flags off and stores '0'. The menu shows the new state at its
                    // next preparation.
                    Common.UseFullSyncCompression = !compression_menu.isChecked();
                    Common.UsePartialSyncCompression = !compression_menu.isChecked();

                    try {

                        String SettingValue = "0";

                        if (Common.UseFullSyncCompression) {
                            SettingValue = "1";
                        }

                        SQLiteDatabase db = Common.dbh.getWritableDatabase();

                        // Both settings rows receive the same value.
                        db.execSQL("Update PocketRouteSettings Set SettingValue=" + SettingValue + " where SettingName='UseFullSyncCompression'");
                        db.execSQL("Update PocketRouteSettings Set SettingValue=" + SettingValue + " where SettingName='UsePartialSyncCompression'");

                        db.close();

                    } catch (Exception ex) {
                        ErrorLog.LogError(ex, "Main: onOptionsItemSelected - compression_menu", true);
                    }

                    break;
                }
                case R.id.zenlaTecReports_menu: {

                    // Reports open in a browser at an https address built from the host part of
                    // the current service URL and a fixed reports path. A URL with fewer than
                    // three '/'-separated parts falls back to a fixed host.
                    String[] ParsedURL = Common.WebserviceURL.split("/");

                    // trim down the URL
                    String tURL = "reports.example";

                    if (ParsedURL.length >= 3) {
                        tURL = ParsedURL[2];
                    }

                    String ZenlaTecReportsURL = "https://" + tURL + "/routemanreports";

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(ZenlaTecReportsURL));
                    startActivity(i);

                    break;
                }
                case R.id.dashboard_menu: {
                    String baseURL = Common.WebserviceURL.replace("\\", "/").trim();
                    baseURL = baseURL.replace("https://","").trim();
                    baseURL = baseURL.replace("http://","").trim();
                    String[] URLParts = baseURL.split("/");
                    if (URLParts.length > 0) {
                        LaunchBrowser("https://" + URLParts[0].trim());
                    }
                    break;
                }
                case R.id.export_database_to_storage_menu: {
                    Common.ExportDatabaseToDevicesStorage(this,false);
                    break;
                }
                case R.id.routemobile_build_date_menu: {
                    Common.DisplayRouteMobileBuildDateTime(thisActivity);
                    break;
                }
                default:
                    return super.onOptionsItemSelected(item);

            }
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex,"Main: onOptionsItemSelected",true);
            return false;
        }
        return true;
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Below API 18, the condensed title is replaced by its plain String form before the
        // platform handles the selection.
        if (Build.VERSION.SDK_INT < 18
                && item.getTitleCondensed() != null) {
            item.setTitleCondensed(item.getTitleCondensed().toString());
        }
        return super.onMenuItemSelected(featureId, item);
    } // end onMenuItemSelected


    private void SendToLogoutScreen() {
        try
        {
            Intent cIntent = new Intent();
            cIntent.setClassName("com.zenlatec", "com.zenlatec.Logout");
            // The Logout screen's RESULT_OK (-1) makes onActivityResult exit the app; any other
            // result keeps it running.
            startActivityForResult(cIntent, Common.LogoutActivityCode);
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex,"Main.SendToLogoutScreen",Common.Debugging, this);
        }
    }

    private void SkipSelectedCustomer() {

        try {

            // The skip row pairs the current device log with the customer. SetNextCustomer reads
            // the same table, so the skipped customer is passed over for the rest of this device
            // log. Any failure, such as having no current customer, is ignored.
            SQLiteDatabase db = Common.dbh.getWritableDatabase();

            // record the skip
            db.execSQL("Insert Into Skips values (" + String.valueOf(Common.CurrentDeviceLogID) + "," + String.valueOf(Common.CurrentCustomer.CustomerID) + ")");

            db.close();

            // With forced auto-select, skipping relocks the invoice buttons until the next
            // auto-select.
            if (Common.RM_ForceAutoSelect) {
                Common.LockForAutoSelect = true;
            }

            this.SetNextCustomer(0);
        }
        catch(Exception ex) {
            // do nothing
        }
    }

    public void show2ButtonDialogUploadDatabase(String message, String title, String positiveMessage, String negativeMessage, Context context){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton(positiveMessage, show2ButtonDialogResultUploadDatabase);
            builder.setNegativeButton(negativeMessage, show2ButtonDialogResultUploadDatabase);
            // The dialog cannot be cancelled, so the driver must choose a button. Both buttons go
            // to the same listener, which tells them apart by the which code.
            builder.setCancelable(false);
            builder.create().show();
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex,"Main: show2ButtonDialogUploadDatabaseMain",true);
        }
    }

    DialogInterface.OnClickListener show2ButtonDialogResultUploadDatabase = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            //Yes button clicked
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    try
                    {
                        // Uploads the database asynchronously, using the stored context and
                        // activity references.
                        Common.PerformUploadDatabaseToKCSAsync(thisContext, thisActivity, false, false);
                    }
                    catch(Exception ex)
                    {
                        ErrorLog.LogError(ex,"Main: UploadDatabaseToHQ Click Main",true);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    // region other result codes

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // Each request code returns after its branch. Unknown codes get only the base handling.
        switch (requestCode) {
            case Common.LoginActivityCode: {
                // login
                try {

                    // Login result 1 loads mobile settings, then the common lists, then the
                    // customers. With deliveries enabled, the first tab is shown and the
                    // deliveries load is posted to the main looper, so it runs after this handler
                    // returns. Inventory users without the truck load system go straight to truck
                    // inventory. Any other result exits.
                    if (resultCode == 1) {
                        // set up printer
                        Common.LoadMobileSettings();

                        // load values that require printer settings
                        LoadCommonData();

                        this.ReloadCustomers();

                        if (Common.RM_ShowHotShots) {
                            customerTabHost.setCurrentTab(0);
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(new Runnable() {
                                public void run() {
                                    Common.RMV.DeliveryForm.LoadDeliveries();
                                }
                            });
                        }

                        if (Common.UseInventory) {
                            if (!Common.UseTruckLoadSystem) {
                                this.ShowTruckInventory();
                            }
                        }
                    } else {
                        this.ExitRouteMobile(false);
                    }

                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }
                return;
            }
            case Common.RouteSelectionActivityCode: {
                //new route
                try {
                    // The route screen leaves the chosen route in Common. The combo is cleared at
                    // once and again after 500 ms. At that point the list is rebuilt, the reminder
                    // customer is reset and the first unvisited customer is selected.
                    if (resultCode == 1)
                    {
                        Common.route_menu.setChecked(true);
                        this.lblInfo.setText("Route: " + Common.SelectedRouteName);
                        this.ddlCustomers._text.setText("");
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                ddlCustomers._text.setText("");
                                ReloadCustomers();
                                Common.SelectedCustomerIDForReminder=0;
                                SetNextCustomer(0);
                            }
                        }, 500);
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }

                return;
            }
            case Common.LogoutActivityCode: {
                try {
                    if (resultCode == -1) {
                        this.ExitRouteMobile(false);
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }
                return;
            }

            case Common.ConfigurationActivityCode: {

                try {
                    // Every outcome of configuration leads to a restart 3 seconds after the notice
                    // is shown.
                    Common.showDialog("Please Restart RouteMobile", "Restart Required", this);

                    // restart the application
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Common.RestartApplication(thisContext);
                        }
                    }, 3000);
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }
                return;
            }

            case Common.PrinterSetupActivityCode:
            {
                try {
                    if (resultCode == 1) {
                        Common.showDialog("Printer Selection Complete", "Printer Selected", this);
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }
                return;
            }

            case Common.PrintActivityCode:
            {
                try {
                    if (resultCode == 1) {
                     // OK, do nothing
                    }
                    else {
                        Common.showDialog("Failed To Print", "Print Failed", this);
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }
                return;
            }

            case Common.InvoiceActivityCode: {
                // invoice
                try {

                    // goto the next cusotmer in the list
                    if (resultCode == 1) {
                        // select next customer
                        this.SetNextCustomer(0);
                        // Result 1 moves on to the next unvisited customer; any other result keeps
                        // the current one. Either way, if the first tab is showing, the delivery
                        // form scrolls to its top.
                        this.CloseDropDown();
                        if (this.customerTabHost.getCurrentTab() == 0)
                        {
                            Common.RMV.DeliveryForm.ScrollToTop();
                        }
                    } else {
                        // stay on the current customer
                        this.CloseDropDown();
                        if (this.customerTabHost.getCurrentTab() == 0)
                        {
                            Common.RMV.DeliveryForm.ScrollToTop();
                        }
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }

                return;
            }
            case Common.TruckLogActivityCode: {
                // truck log
                try {
                    if (resultCode == 1) {
                        Common.showDialog("Truck Log Entered", "Entry Logged", this);
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }

                return;
            }
            case Common.ParLevelActivityCode:
            {
                try {
                    if (resultCode == 1) {
                        Common.showDialog("Par Levels Updated", "Update Complete", this);
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }
                return;
            }

            case Common.PerformFullSyncActivityCode: {
                try {
                    switch (resultCode) {

                        // A successful download runs Initialize again, which now builds the
                        // controls and tabs skipped before, then onStart to refresh. Codes 0, -1
                        // and -2 show sync, upload and download failure messages.
                        case 1: {
                            Common.showDialog("Database Download Completed Successfully", "Download Complete", this);
                            this.Initialize();
                            this.onStart();
                            break;
                        }
                        case 0 : {
                            Common.showDialog("Sync Error", "Error", this);
                            break;
                        }

                        case -1 : {
                            Common.showDialog("Database Upload Failed!", "Upload Failed", this);
                            break;
                        }

                        case -2 : {
                            Common.showDialog("Database Download Failed", "Download Failed", this);
                            break;
                        }

                    }

                } catch (Exception ex) {
                    ErrorLog.LogError(ex, "Main.onActivityResult", Common.Debugging);
                }

                return;
            }

            case Common.NewReminderActivityCode: {
                // new reminder
                try {

                    if (resultCode == 1) {
                        Common.showDialog("Reminder Has Been Set", "New Reminder Set", this);
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }

                return;
            }

            case Common.ViewReminderActivityCode: {

                try {
                    // Result 1 selects the reminder's customer again. Result 2 opens a new
                    // delivery invoice for the current customer, and its result comes back as
                    // InvoiceActivityCode.
                    if (resultCode == 1) {
                        this.SetNextCustomer(Common.SelectedCustomerIDForReminder);
                    } else {
                        if (resultCode == 2) {

                            Common.ClearInvoice();
                            Common.SelectedTypeOfInvoice = "Delivery";
                            Common.IsThisNewInvoiceFirstLoad = false;
                            Common.CurrentInvoiceCustomerID = Common.CurrentCustomer.CustomerID;

                            Intent cIntent = new Intent();
                            cIntent.setClassName("com.zenlatec",
                                    "com.zenlatec.InvoiceView");
                            this.startActivityForResult(cIntent, Common.InvoiceActivityCode);

                        }
                    }
                }
                catch(Exception ex)
                {
                    ErrorLog.LogError(ex,"Main.onActivityResult",Common.Debugging);
                }

                return;
            }

            case Common.PictureActivityCode: { // camera

                try {
                    switch (resultCode) {
                        case 1: {
                            Common.ShowDialogOnUI(this, "Captured Image Successfully", "Image Captured Successfully");
                            break;
                        }
                        case 0: {
                            Common.ShowDialogOnUI(this, "Capture Image Failed", "Capture Image FAILED");
                            break;
                        }
                        case -1: {
                            Common.ShowDialogOnUI(this, "Capture Image Cancelled", "Capture Image Cancelled");
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLog.LogError(ex, "Main.onActivityResult", Common.Debugging);
                }

                return;
            }

            case Common.PermissionCheckActivityCode: { // required permissions resolution

                try {
                    switch (resultCode) {
                        case 1: {
                            Common.ShowDialogOnUI(this, "All Requested Permissions Have Been Granted.", "Required Permissions Granted");
                            break;
                        }
                        case 0: {
                            Common.ShowDialogOnUI(this, "Not All Requested Permissions Have Been Granted.", "Required Permissions Denied");
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLog.LogError(ex, "Main.onActivityResult", Common.Debugging);
                }

                return;
            }

        } // end switch

    } // end onActivityResult

    // endregion other result codes

    // region ExitRouteMobile

    public void ExitRouteMobile(boolean askForRestart) {

        // Guards against re-entry: once FinalShutdown is set below, later calls return at once.
        if (Common.FinalShutdown)
        {
            return;
        }

        // ForceExit makes MainCreated, onRestart and onResume call back here. Clearing
        // AlreadyLoggedIn sends the next start to the Login screen.
        Common.ForceExit = true;
        Common.AlreadyLoggedIn = false;

        // The shutdown is reported to the server asynchronously.
        Common.MakeAsyncWebServiceCall(Common.RMV.MainForm, Common.RMV.MainForm, Common.WebServiceCallTypes.LogDeviceShutdown, "", "", false, null, false);

        try {
            Handler h = new Handler(Looper.getMainLooper());
            // The service shutdown is posted to the main looper, so it runs after this method
            // returns.
            h.post(new Runnable() {
                public void run() {
                    if (Common.RMV.RMS != null) Common.RMV.RMS.ShutDownRouteMobileService();
                }
            });

            boolean IsServiceRunning = RouteMobileService.IS_ROUTEMOBILE_SERVICE_RUNNING;

            RouteMobileService.LoggedIn =  false;
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex,"Main.ExitRouteMobile - shut down service",Common.Debugging);
        }

        if (askForRestart) {
            Toast.makeText(this, "Please Restart RouteMobile...",		Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "RouteMobile Is Shutting Down...",		Toast.LENGTH_LONG).show();
        }

        // From this point, a recreated activity also completes the exit, in onCreate.
        Common.FinalShutdown = true;

        try
        {
            Handler handler = new Handler();
            // After 3 seconds, ForceExit is cleared and the exit is completed. If that throws, the
            // process is killed.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        Common.ForceExit = false;
                        PerformFinalShutdown();
                    } catch (Exception ex ) {
                        //just kill the process
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }, 3000);
        } catch(Exception ex) {
            ErrorLog.LogError(ex,"Main.ExitRouteMobile - close main",true);
        }

    } // end ExitRouteMobile

    // endregion ExitRouteMobile

    // region SetNextCustomer

    public void SetNextCustomer(int SelectedID)
    {
        // Picks a customer from CustomersDisplay in list order. A positive SelectedID selects that
        // exact customer. 0 selects the first one not visited in the current device log, where
        // visited means skipped or invoiced by this device. With list 5, 8, 12 and visited {5, 8},
        // 0 selects 12. With all visited, or a SelectedID missing from the list, it calls itself
        // with the first ID, 5, which is then found.
        try {

            // blank off the combo text while loading
            this.ddlCustomers._text.setText("");

            // Visited IDs are collected as text, because the check compares them with
            // String.valueOf of each list ID. Duplicates from the two unioned tables are kept
            // once.
            ArrayList<String> CustomersVisited = new ArrayList<String>();

            SQLiteDatabase db = Common.dbh.getReadableDatabase();

            String SQLString = "Select CustomerID from Skips where DeviceLogID=" + Common.CurrentDeviceLogID +
                    " union " +
                    "Select Distinct CustomerID from Invoices where DeviceID=" + Common.DeviceID + " and DeviceLogID=" + Common.CurrentDeviceLogID;

            Cursor cursor = db.rawQuery(SQLString, null);

            while (cursor.moveToNext()) {
                String CustomerID = cursor.getString(0);
                if (!CustomersVisited.contains(CustomerID)) {
                    CustomersVisited.add(CustomerID);
                }
            }

            cursor.close();

            db.close();

            boolean NextCustomerFound = false;

            int FirstCustomer = 0;

            for (ItemDisplay id : Common.CustomersDisplay) {
                if (FirstCustomer == 0) {
                    FirstCustomer = id.ID;
                }

                if (SelectedID > 0) {
                    // we are trying to select a specific customer - i.e. skip or linear
                    if (id.ID == SelectedID) {
                        NextCustomerFound = true;
                    }
                } // end if
                else {
                    if (!CustomersVisited.contains(String.valueOf(id.ID))) {
                        NextCustomerFound = true;
                    }
                }

                // With forced auto-select, the invoice buttons follow the lock flag.
                if (Common.RM_ForceAutoSelect && Common.RMV.Cust1 != null) {
                    Common.RMV.Cust1.btnNewInvoice.setEnabled(!Common.LockForAutoSelect);
                    Common.RMV.Cust1.btnNewParLevelInvoice.setEnabled(!Common.LockForAutoSelect);
                    Common.RMV.Cust1.btnNewPaymentOnlyInvoice.setEnabled(!Common.LockForAutoSelect);
                }

                if (NextCustomerFound) {
                    int Index = Common.CustomersDisplay.indexOf(id); // 0 based
                    // The combo is disabled while its text and the loaded customer are switched,
                    // then enabled again. Focus moves to the sync icon.
                    this.ddlCustomers.setEnabled(false);
                    this.ddlCustomers.setText(id.Display);
                    this.ddlCustomers._text.setSelection(0, 0);
                    this.ClearCustomer();
                    this.LoadCustomer(id.ID,false);
                    this.LoadControls();
                    this.ddlCustomers.setEnabled(true);
                    this.imgSyncStatus.requestFocus();
                    return;
                }
            }

            // if no next customer, select the first
            if (!NextCustomerFound)
            {
                // An empty list leaves FirstCustomer at 0, so a toast is shown instead of a
                // recursive call.
                if (FirstCustomer > 0)
                {
                    this.SetNextCustomer(FirstCustomer);
                }
                else
                {
                    Common.ToastOnMainForm("There are no Customers in the list!", 1);
                }
            }

            this.CloseDropDown();
        }
        catch(Exception ex) {
            ErrorLog.LogError(ex, "Main: SetNextCustomer", true);
        }
    }

    // endregion

    // region
    public  void CloseDropDown() {
        try {

            // Runs 200 ms later, after the calls in this pass have set the combo text. It clears
            // focus and dismisses the suggestion list.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ddlCustomers._text.clearFocus();
                    ddlCustomers.clearFocus();
                    ddlCustomers._text.dismissDropDown();
                }
            }, 200);

        } catch(Exception ex)
        {
            ErrorLog.LogError(ex,"CloseDropDown",true);
        }

    }
    // end region

    // region SetSelectedCustomer

    public int SetSelectedCustomer(int ID, boolean SkipReminders)
    {
        // Selects the customer with this ID and returns its 0-based list index. It returns 0 both
        // for the first entry and when the ID is absent.
        int Index =0;

        try {
            boolean NextCustomerFound = false;
            boolean Reloaded = false;

            while(!NextCustomerFound) {

                for (ItemDisplay id : Common.CustomersDisplay) {

                    if (ID == id.ID) {
                        NextCustomerFound = true;
                        Index = Common.CustomersDisplay.indexOf(id); // 0 based
                        this.ddlCustomers.setEnabled(false);
                        this.ddlCustomers.setText(id.Display);
                        this.ddlCustomers._text.setSelection(0, 0);
                        this.ClearCustomer();
                        this.LoadCustomer(id.ID, SkipReminders);
                        this.LoadControls();
                        this.ddlCustomers.setEnabled(true);
                        this.imgSyncStatus.requestFocus();
                        break;
                    }
                }

                // A miss triggers one ReloadCustomers and a second scan, and a second miss ends
                // the loop. The reload itself selects the previously current customer again
                // through SetNextCustomer, and it does nothing while the suggestion popup is open.
                if (!NextCustomerFound)
                {
                    if (Reloaded) {
                        break;
                    }
                    this.ReloadCustomers();
                    Reloaded = true;
                }

            }

            if (Common.RM_ForceAutoSelect) {
                Common.RMV.Cust1.btnNewInvoice.setEnabled(!Common.LockForAutoSelect);
                Common.RMV.Cust1.btnNewParLevelInvoice.setEnabled(!Common.LockForAutoSelect);
                Common.RMV.Cust1.btnNewPaymentOnlyInvoice.setEnabled(!Common.LockForAutoSelect);
            }

            this.CloseDropDown();
        }
        catch(Exception ex) {
            ErrorLog.LogError(ex, "Main: SetSelectedCustomer", true);
        }

        return Index;
    }

    // endregion

    // region AutoSelectCustomer 

    public void AutoSelectCustomer()
    {
        try
        {
            // Requests a GPS capture first. It then ranks geocoded customers, those with both
            // coordinates non-zero, by the sum of the absolute latitude and longitude differences
            // in degrees. From 40.0, -75.0, a customer at 40.1, -75.0 scores 0.1 and one at 40.05,
            // -75.04 scores 0.09 and wins.
            RouteMobileService.GPS.CaptureGPSNow("", true);

            SQLiteDatabase db = Common.dbh.getReadableDatabase();

            String SQLString = "SELECT CustomerID FROM customer c where Lattitude<>0 and Longitude<>0 ORDER BY ABS(ABS(c.Lattitude-(" + String.valueOf(Common.CurrentLatitude) + ")) + ABS(c.Longitude -(" + String.valueOf(Common.CurrentLongitude) + "))) ASC";

            // With a route selected, only that route's customers are ranked.
            if (!"".equals(Common.SelectedRouteID)) {  // limit to the customers on the selected route
                SQLString = "SELECT c.CustomerID FROM customer c inner join RouteCustomers rc on c.CustomerID=rc.CustomerID where rc.RouteID=" + Common.SelectedRouteID + " and Lattitude<>0 and Longitude<>0 ORDER BY ABS(ABS(c.Lattitude-(" + String.valueOf(Common.CurrentLatitude) + ")) + ABS(c.Longitude -(" + String.valueOf(Common.CurrentLongitude) + "))) ASC";
            }

            if (!db.isOpen())
                db = Common.dbh.getReadableDatabase();

            Cursor cursor = db.rawQuery(SQLString, null);

            int CustomerID = 0;

            // Only the first row, the nearest customer, is used.
            while (cursor.moveToNext()) {
                CustomerID = cursor.getInt(0);

                break; // end now
            }

            cursor.close();

            db.close();

            // with no geocoded customer there is none to select (SetSelectedCustomer would look for it in vain)
            if (CustomerID > 0) {
                this.SetSelectedCustomer(CustomerID,false);
            }
            // The reminder customer is set to the chosen ID afterwards, or to 0 when none was
            // found.
            Common.SelectedCustomerIDForReminder=CustomerID;

        }
        catch(Exception ex) {
            ErrorLog.LogError(ex, "Main: AutoSelectCustomer", true);
        }
    }

    // endregion AutoSelectCustomer

    // region MakeDelivery

    public void MakeDelivery(int customerID, int hotShotID) {
        try
        {
            // The hot-shot customer ID also feeds ReloadCustomers, which puts that customer first
            // (SeqNo 0) in a route list. So SetSelectedCustomer's reload can find the customer
            // even when it is not on the route.
            Common.SelectedHotShotID = hotShotID;
            Common.SelectedHotShotCustomerID = customerID;
            // Selects the customer without reminders, then resets the reminder customer so that
            // ProcessReminders(true) treats it as a new customer. If a reminder opens, its result
            // 2 starts the delivery invoice; otherwise the invoice view opens right away.
            this.SetSelectedCustomer(customerID,true);
            Common.SelectedCustomerIDForReminder=0;

            if (!ProcessReminders(true)) {
                Common.ClearInvoice();
                Common.SelectedTypeOfInvoice = "Delivery";
                Common.IsThisNewInvoiceFirstLoad = false;
                Common.CurrentInvoiceCustomerID = customerID;

                Intent cIntent = new Intent();
                cIntent.setClassName("com.zenlatec",
                        "com.zenlatec.InvoiceView");
                startActivityForResult(cIntent, Common.InvoiceActivityCode);
            }
        }
        catch(Exception ex) {
            ErrorLog.LogError(ex, "Main: MakeDelivery", true);
        }
    }


    public void ReprintInvoice(int customerID, int hotShotID, String LastInvoiceNo) {
        try
        {
            Common.SelectedHotShotID = hotShotID;
            Common.SelectedHotShotCustomerID = customerID;
            this.SetSelectedCustomer(customerID,true);
            Common.SelectedCustomerIDForReminder=0;
            // The invoice is loaded by number into Common before printing. The printer activity is
            // started from the delivery form, so the print result goes to that form, not to this
            // one.
            Common.SelectedInvoiceNo = LastInvoiceNo;
            Common.CurrentInvoice = null;
            Common.LoadInvoice();
            Common.PrintItem = "invoice";
            Intent cIntent = new Intent();
            cIntent.setClassName("com.zenlatec",
                    Common.PrinterActivityName);
            Common.RMV.DeliveryForm.startActivityForResult(cIntent, Common.PrintActivityCode);
        }
        catch(Exception ex) {
            ErrorLog.LogError(ex, "Main: ReprintInvoice", true);
        }
    }


    public void PrintMobileOrder(int customerID, int hotShotID, boolean IsMobileOrder) {
        try
        {
            Common.SelectedHotShotID = hotShotID;
            Common.SelectedHotShotCustomerID = customerID;
            this.SetSelectedCustomer(customerID,true);
            Common.SelectedCustomerIDForReminder=0;
            Common.SelectedInvoiceNo = "";
            Common.CurrentInvoice = null;
            // PrintItem is 'mobileorder', or 'delivery' when IsMobileOrder is false. The hot-shot
            // ID to print is passed through Common.PrintHotShotID.
            Common.PrintItem = "mobileorder";

            if (!IsMobileOrder)
            {
                Common.PrintItem = "delivery";
            }

            Common.PrintHotShotID = hotShotID;
            Intent cIntent = new Intent();
            cIntent.setClassName("com.zenlatec",
                    Common.PrinterActivityName);
            startActivityForResult(cIntent, Common.PrintActivityCode);
        }
        catch(Exception ex) {
            ErrorLog.LogError(ex, "Main: ReprintInvoice", true);
        }
    }

    // endregion
    
    // region DownloadLatest 

    public void DownloadLatest()
    {
        try
        {
            Common.ToastOnMainForm("Downloading Latest RouteMobile Update...", 1);
            // Download and install run through the asynchronous web service helper. Throwable is
            // caught as well, so even errors are swallowed.
            Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadLatestAndInstall, "Downloading RouteMobile", "Please Select Install When Asked", true, null, false);
        }
        catch(Exception ex) {
            ErrorLog.LogError(ex, "Main: DownloadLatest", true);
        }
        catch(Throwable ex) {
            // do nothing
        }
    } // end DownloadLatest
    
    // endregion DownloadLatest 

    // region Update 

    public void Update(String url) {
        try {

            String PATH;

            // download the latest APK
            URL Updateurl = new URL(url);
            // Makes a blocking HTTP GET and writes the response body to a fixed APK file name in
            // the download folder of external storage, creating the folder if needed. It then
            // waits 2 seconds and opens the package installer.
            HttpURLConnection c = (HttpURLConnection) Updateurl.openConnection();

            c.setRequestMethod("GET");

            c.connect();

            PATH = Environment.getExternalStorageDirectory()
                    + "/download/";
            File file = new File(PATH);
            file.mkdirs();
            File outputFile = new File(file, "routemobile.apk");

            FileOutputStream fos = new FileOutputStream(outputFile);
            InputStream is = null;
            try {
                is = c.getInputStream();

                // Copies the body in 1 KB chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int len1 = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
            } finally {
                // The nested finally blocks close the input stream and disconnect even when
                // closing the file stream throws.
                try {
                    fos.close();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    c.disconnect();
                }
            }

            Common.ToastOnMainForm("RouteMobile Update Has Been Downloaded...", 1);

            try {
                // Sleeps the calling thread for 2 seconds after the toast is shown.
                Thread.sleep(2000);
            } catch (Exception ex) {
                // do nothing, just get out
            }

            // The file is shared through FileProvider with the authority package name plus
            // '.fileprovider'. The read grant lets the installer open it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(PATH + "routemobile.apk")),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (IOException mex) {
            Common.showDialog(
                    "Failed To Download And Install", "ERROR", this);
            ErrorLog.LogError(mex, "Main: Update", true);
        }
    }

    // endregion Update


    // region show2ButtonDialogUpdateGPSCoordinates

    public void show2ButtonDialogUpdateGPSCoordinates(String message, String title, String positiveMessage, String negativeMessage, Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton(positiveMessage, show2ButtonDialogResultUpdateGPSCoordinates);
            builder.setNegativeButton(negativeMessage, show2ButtonDialogResultUpdateGPSCoordinates);
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main: show2ButtonDialogUpdateGPSCoordinates", true);
        }
    }

    DialogInterface.OnClickListener show2ButtonDialogResultUpdateGPSCoordinates = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            //Yes button clicked
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // wait briefly before capturing the location
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try
                                {
                                    GeocodeCustomer();
                                }
                                catch(Exception ex)
                                {
                                    ErrorLog.LogError(ex,"Main: GeocodeCustomer Click Positive",true);
                                }
                            }
                        }, 300);

                    } catch (Exception ex) {
                        ErrorLog.LogError(ex, "Main: GeocodeCustomers Click Main", true);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    // endregion show2ButtonDialogUpdateGPSCoordinates

    // region GeocodeCustomer

    public void GeocodeCustomer()
    {
        try
        {
            RouteMobileService.GPS.CaptureGPSNow("", true);

            // A null or blank time stamp for the last location is treated as a failed capture, and
            // nothing is stored.
            if (Common.LastGPSCoordinatesDateTimeStamp == null)
            {
                Common.showDialog("Failed To Capture Location.", "", this);
            }
            else if ("".equals(Common.LastGPSCoordinatesDateTimeStamp.trim()))
            {
                Common.showDialog("Failed To Capture Location.", "", this);
            }
            else
            {
                SQLiteDatabase db = Common.dbh.getWritableDatabase();

                // The delete and the insert run in one transaction, so any earlier geocode rows
                // for this customer are replaced by a single new row marked as a route update.
                db.beginTransaction();

                String SQL = "Delete From DeviceCustomerGeocodes where CustomerID=" + (String.valueOf(Common.CurrentCustomer.CustomerID));
                db.execSQL(SQL);

                ContentValues args = new ContentValues();
                args.put("CustomerID",Common.CurrentCustomer.CustomerID);
                // The device and driver IDs are stored as integers. Non-numeric values throw, and
                // the error is logged by the outer catch.
                args.put("DeviceID",Integer.parseInt(Common.DeviceID));
                args.put("RepID",Integer.parseInt(Common.SelectedDriverID));
                args.put("GeocodeDateTime",Common.LastGPSCoordinatesDateTimeStamp);
                args.put("Latitude",Common.CurrentLatitude);
                args.put("Longitude",Common.CurrentLongitude);
                args.put("RouteUpdate","1");

                db.insert("DeviceCustomerGeocodes", null, args);

                db.setTransactionSuccessful();
                db.endTransaction();

                db.close();

                Common.showDialog("Customer Location Captured", "Process Complete", this);
            }
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex,"Main: GeocodeCustomer",true);
        }
    }

    // endregion GeocodeCustomer

    private void LaunchBrowser(String url) {
        try {
            // Opens the address with whatever app handles ACTION_VIEW. A failure, such as no app
            // being able to handle it, is logged.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Main.LaunchBrowser ERROR: " + ex.getMessage(), Common.Debugging);
        }
    }

    private void LaunchImageTest() {
        // Only confirms the launch. The sample capture depends on
        // Common.UseNextPictureToCaptureSamples, which is set before this call.
        Common.ShowDialogOnUI(this, "You have chosen to LAUNCH the process!!!", "Process LAUNCHED!");
    }

    private void CancelImageTest() {
        Common.ShowDialogOnUI(this, "You have chosen to abort the process.", "Process Cancelled");
    }

    /**
     * The empty override does not call super, so the Back key does not close this screen. Leaving
     * goes through the exit or logout menu items.
     */
    @Override
    public void onBackPressed() {

    }

} // end Main
