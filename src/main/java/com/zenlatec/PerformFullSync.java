/*
 * Runs a full data sync behind a progress dialog and returns a result code to the activity that
 * started it. onStart checks the network and the forced-sync token, chooses the service URL, shows
 * a dialog that cannot be cancelled, and starts a worker thread on this same object. run either
 * downloads the database alone or uploads pending data and then downloads it. It can then renew
 * the VersatileDEX licence and it uploads device information. Every label change is posted back to
 * the UI thread through ShowStatus, and state is shared with the rest of the app through static
 * fields on Common.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

/**
 * Implements Runnable so onStart can pass this same instance to a new Thread; run therefore
 * executes off the UI thread and must post all view updates.
 */
public class PerformFullSync extends Activity implements Runnable {
    private TextView lblFullSync,lblFullSyncUpload,lblFullSyncDownload;
    private Context thisContext;
    /**
     * Created in onStart and also published as Common.FullSyncProgressDialog; ShowStatus with
     * download state 4 dismisses it and clears that shared reference.
     */
    public ProgressDialog pd;
    /**
     * Set only by RenewDEXLicense; onDestroy unregisters it when it is non-null.
     */
    BroadcastReceiver mBroadcastReceiver = null;
    /**
     * onStart runs again each time the activity returns to the foreground, for example after the
     * DEX app's activity is launched. Without this flag a second dialog and a second sync thread
     * would start.
     */
    private boolean mSyncStarted = false;
    /**
     * The only broadcast action the licence receiver reacts to.
     */
    private final String ACTION_DEX_FINISHED = "com.vms.android.VersatileDEX.ACTION_DEX_FINISHED";


    /**
     * Touches views, so it must run on the UI thread; run always calls it through runOnUiThread.
     * The two arguments are handled independently, and a value with no case, such as -3, leaves
     * that side untouched. That lets run change one label alone, e.g. ShowStatus(3, -3) updates
     * only the header text.
     */
    private void ShowStatus(int iUploadState,int iDownloadState) {
        /* 	iUploadState Values:
            -2 - Not Required
            -1 - Running
            0  - Failed
            1  - Completed
            2  - Skipped
            3  - Uploading Device Information*/

            /* iDownloadState Values:
            -2 - Not Required
            -1 - Running
            0  - Failed
            1  - Completed
            2  - Skipped
            3  - Process Complete
            4  - Dismiss Progress Dialog*/
        switch (iUploadState) {
            // Not required hides the label by drawing black text on a black background with empty
            // text.
            case -2:
                lblFullSyncUpload.setBackgroundColor(Color.BLACK);
                lblFullSyncUpload.setTextColor(Color.BLACK);
                lblFullSyncUpload.setText("");
                break;
            case -1:
                lblFullSyncUpload.setBackgroundColor(Color.YELLOW);
                lblFullSyncUpload.setTextColor(Color.BLACK);
                lblFullSyncUpload.setText(getResources().getString(R.string.uploading_data));
                break;
            case 0:
                lblFullSyncUpload.setBackgroundColor(Color.RED);
                lblFullSyncUpload.setTextColor(Color.YELLOW);
                lblFullSyncUpload.setText(getResources().getString(R.string.data_upload_failed));
                break;
            case 1:
                // Fully opaque ARGB colour value used for the success state.
                lblFullSyncUpload.setBackgroundColor(0xff008000);
                lblFullSyncUpload.setTextColor(Color.WHITE);
                lblFullSyncUpload.setText(getResources().getString(R.string.data_uploaded_successfully));
                break;
            case 2:
                lblFullSyncUpload.setBackgroundColor(Color.LTGRAY);
                lblFullSyncUpload.setTextColor(Color.DKGRAY);
                lblFullSyncUpload.setText(getResources().getString(R.string.data_upload_skipped));
                break;
            // State 3 changes the header label lblFullSync, not the upload label.
            case 3:
                lblFullSync.setText(getResources().getString(R.string.uploading_device_info));
                break;
            default:
                break;
        }

        switch (iDownloadState) {
            case -2:
                lblFullSyncDownload.setBackgroundColor(Color.BLACK);
                lblFullSyncDownload.setTextColor(Color.BLACK);
                lblFullSyncDownload.setText("");
                break;
            case -1:
                lblFullSyncDownload.setBackgroundColor(Color.YELLOW);
                lblFullSyncDownload.setTextColor(Color.BLACK);
                lblFullSyncDownload.setText(getResources().getString(R.string.downloading_data));
                break;
            case 0:
                lblFullSyncDownload.setBackgroundColor(Color.RED);
                lblFullSyncDownload.setTextColor(Color.YELLOW);
                lblFullSyncDownload.setText(getResources().getString(R.string.data_download_failed));
                break;
            case 1:
                lblFullSyncDownload.setBackgroundColor(0xff008000);
                lblFullSyncDownload.setTextColor(Color.WHITE);
                lblFullSyncDownload.setText(getResources().getString(R.string.data_downloaded_successfully));
                // Mobile settings are reloaded as soon as a download is shown as successful, on
                // the UI thread.
                Common.LoadMobileSettings();
                break;
            case 2:
                lblFullSyncDownload.setBackgroundColor(Color.LTGRAY);
                lblFullSyncDownload.setTextColor(Color.DKGRAY);
                lblFullSyncDownload.setText(getResources().getString(R.string.data_upload_skipped));
                break;
            case 3:
                lblFullSync.setText(getResources().getString(R.string.process_complete));
                break;
            case 4:
              // Dismissing here also nulls the shared Common reference so other code does not use
              // a closed dialog.
              pd.dismiss();
              Common.FullSyncProgressDialog = null;
              break;
            default:
                break;
        }
    }//ShowStatus;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perform_full_sync);
        thisContext = this;
        //----------------------------------------------------------------------------------------
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        lblFullSync = (TextView)findViewById(R.id.lblFullSync);
        // SkipUpload marks a manually forced full sync; only the header wording differs at this
        // point.
        if (Common.SkipUpload) {
            lblFullSync.setText(getResources().getString(R.string.forced_full_sync));
        }
        else{
            lblFullSync.setText(getResources().getString(R.string.performing_full_sync));
        };//else;

        lblFullSyncUpload = (TextView)findViewById(R.id.lblFullSyncUpload);
        lblFullSyncDownload = (TextView)findViewById(R.id.lblFullSyncDownload);
        // FirstSync is raised before any sync work starts.
        Common.FirstSync = true;
    }//onCreate;
    @Override
    public void onStart() {
        super.onStart();
        if (mSyncStarted) {
            return;
        }
        // With no network, the error is stored in Common.SyncErrorMessage and a dialog is shown.
        // The activity stays open with no result set and mSyncStarted still false, so a later
        // onStart tries again.
        if (!Common.isNetworkAvailable(this)) {
            Common.SyncErrorMessage = getResources().getString(R.string.no_network_detected);
            Common.showDialog(Common.SyncErrorMessage,getResources().getString(R.string.network_not_available),this);
            return;
        }
        //Locate URL to utilize.
        if(!Common.LocalWIFI){
            // When not on local Wi-Fi but the current URL equals the Wi-Fi service URL
            // (case-insensitive), the first entry of WebserviceURLs is used instead. This keeps an
            // Internet sync off the Wi-Fi address.
            if(Common.WebserviceURL.toLowerCase().equals(Common.WIFIServiceURL.toLowerCase())){
                Common.CurrentURLIndex =  0;
                Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
            }
        }
        if (Common.SkipUpload) { //This would be a manual forced firstsync.  ChecK How we got here.
            // A forced sync is accepted only when the "ForcedFullSync" token was set; run's
            // finally block clears it, so each forced sync needs the token set again. The constant
            // comes first, so a null token is simply rejected.
            if (!"ForcedFullSync".equals(Common.ForcedFullSyncCheck)) {
                Common.SyncErrorMessage = getResources().getString(R.string.error_invalid_sync_operation);
                Common.showDialog(Common.SyncErrorMessage,getResources().getString(R.string.invalid_sync_operation),this);
                return;
            }//if (!"ForcedFullSync".equals(Common.ForcedFullSyncCheck))
        }//if (Common.SkipUpload)
        //--------------------------------------------
        String lvUrl = Common.WebserviceURL.replace("\"","/");
        String[] lvUrlComponents = lvUrl.split("/");
        //[0] = Scheme, [1] = empty, [2] = Host or IP Address, [3] = Path
        if (lvUrlComponents.length >= 3) {
            Common.currentSyncAddress = lvUrlComponents[2];
        }//if (lvUrlComponents.length >= 3)
        else {
            // With fewer than three pieces, for example a value with no "//", the whole string is
            // shown as the address.
            Common.currentSyncAddress = lvUrl;
        }//else;
        String DebugIndicator = "";
        String CompressionIndicator = Common.UseFullSyncCompression ? " Compressed" : "";
        if (lvUrlComponents.length >= 4) {
            // Only the first path segment is checked, case-insensitively; "DevPath" contains
            // "DEV", so the address is shown prefixed with "*".
            if (lvUrlComponents[3].toUpperCase().contains("DEV")) {
                DebugIndicator = "*";
            }//if (lvUrlComponents[3].toUpperCase().contains("DEV"))
        }//if (lvUrlComponents.length >= 4)
        //--------------------------------------------
        if (Common.LocalWIFI) {
            // Arguments after the message are indeterminate = true and cancelable = false, so the
            // back key cannot dismiss the dialog.
            pd = ProgressDialog.show(this,"RouteSync...","Performing" + CompressionIndicator + " Full Sync With ZenlaTec HOST using Local Wifi Network at" + "\n" + DebugIndicator + Common.currentSyncAddress + ".\n\nPlease Be Patient...", true,false);
        }
        else{
            pd = ProgressDialog.show(this,"RouteSync...","Performing" + CompressionIndicator + " Full Sync With ZenlaTec HOST using Internet Connection at" + "\n" + DebugIndicator + Common.currentSyncAddress + ".\n\nPlease Be Patient...", true,false);
        }
        // getWindow can be null, hence the check before moving the dialog to the bottom of the
        // screen.
        if (pd.getWindow() != null) {
            pd.getWindow().setGravity(Gravity.BOTTOM);
        }
        // The flags and the shared dialog reference are set before the thread starts, so they
        // already hold while the sync runs; run's finally block clears PerformingFullSync.
        Common.PerformingFullSync = true;
        Common.FullSyncProgressDialog = pd;
        mSyncStarted = true;
        new Thread(this).start();
    }//onStart;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }   // End onBackPressed()
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mBroadcastReceiver != null) {
                this.unregisterReceiver(mBroadcastReceiver);
            }
        }
        catch(Exception e){
            ErrorLog.LogError(e,"PerformFullSync.onDestroy",Common.Debugging);
        }
    }//onDestroy;
    /**
     * Result codes passed to CloseOut: 1 when the database download succeeded, -1 when the pending
     * upload failed, 0 when a sync step threw. It stays -2 when the download failed.
     */
    public void run() {
        int lvResult = -2;
        try {
       Common.FullSyncInvoked = true;
            // Three paths: a forced sync and a required initial download both skip the upload and
            // go straight to the download. Any other case uploads pending data first and downloads
            // only if that upload succeeded.
            if (Common.SkipUpload){ //Skip Upload acts to indicate that we need to perform a Full Sync.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowStatus(2, -1);
                    }//run
                });//runOnUiThread
                // HotShotUnacknowledged is cleared before the download in the forced path and
                // after a successful upload in the normal path.
                Common.HotShotUnacknowledged = false;
                Common.FirstSync = true;
                if (!Common.DownloadSqlLiteDatabase(thisContext,false)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ShowStatus(2, 0);
                        }//run
                    });//runOnUiThread
                }//if (!DownloadSqlLiteDatabase(thisContext))
                else {
                    runOnUiThread(new Runnable() {public void run() {ShowStatus(2, 1);}
                    });//runOnUiThread
                    lvResult = 1;
                }//if (!DownloadSqlLiteDatabase(thisContext))
            }//if (Common.SkipUpload);
            else if (Common.InitialDatabaseDownloadRequired) { //Skip directly to download.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowStatus(2, -1);
                    }//run
                });//runOnUiThread
                if (!Common.DownloadSqlLiteDatabase(thisContext,false)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ShowStatus(2, 0);
                        }//run
                    });//runOnUiThread
                }//if (!DownloadSqlLiteDatabase(thisContext))
                else {
                    runOnUiThread(new Runnable() {public void run() {ShowStatus(2, 1);}
                    });//runOnUiThread
                    lvResult = 1;
                }//if (!DownloadSqlLiteDatabase(thisContext))
            }//else if (Common.InitialDatabaseDownloadRequired)
            else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowStatus(-1, -2);
                    }//run
                });//runOnUiThread
                // On upload failure the download is not attempted, and the download label stays
                // hidden (state -2).
                if (!Common.UploadAllPendingData(thisContext,true,true,true)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ShowStatus(0, -2);
                        }//run
                    });//runOnUiThread
                    lvResult = -1;
                }//If Upload All Pending Data Failed.
                else { //Pending Data Uploaded.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ShowStatus(1, -1);
                        }//run
                    });//runOnUiThread
                    Common.HotShotUnacknowledged = false;
                    if (!Common.DownloadSqlLiteDatabase(thisContext,false)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ShowStatus(1, 0);
                            }//run
                        });//runOnUiThread
                    }//if (!DownloadSqlLiteDatabase(thisContext))
                    else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ShowStatus(1, 1);
                            }//run
                        });//runOnUiThread;
                        lvResult = 1;
                    }//if (!DownloadSqlLiteDatabase(thisContext))
                }//else; All Pending Data Uploaded;
            }//else;
            //RENEW VersatileDEX LICENSE IF ONE IS IN USE AND IS CURRENT....
            if ((Common.ReddyLocationID != null) && (Common.ReddyLocationID.trim().length() > 0)) {
                if (IsVersatileDEXUpToDate() == 1)//1 = VersatileDEX Is Current. 0 = It Is Not Current. -1 = Error. -2 = No DEX Detected.
                {
                    RenewDEXLicense();
                }//if (IsVersatileDEXUpToDate() == 1);
            }//if ((Common.ReddyLocationID != null) && (Common.ReddyLocationID.trim().length() > 0));
            // Inner try so a failure in the device information step is only logged and does not
            // change lvResult.
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Download state -3 matches no case, so only the header text changes; the
                        // next call with upload state -3 likewise sets only the header.
                        ShowStatus(3, -3);
                    }//run
                });//runOnUiThread
                if (!Common.UploadDeviceAndPrinterInformation()) {
                    ErrorLog.LogError("Calling Common.UploadDeviceAndPrinterInformation Failed", "PerformFullSync:calling Common.UploadDeviceAndPrinterInformation", Common.Debugging);
                }//If Upload Device And Printer Information Failed.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowStatus(-3, 3);
                    }//run
                });//runOnUiThread
            }//Send Device And Printer Information Upon Sync Try;
            catch (Exception ex) {
                ErrorLog.LogError(ex, "PerformFullSync:run - UploadDeviceProperties", Common.Debugging);
            }//catch
        }
        catch (Exception ex) {
            // Any exception from the sync steps replaces the earlier result with 0.
            lvResult = 0;
        }
        finally{
            Common.ForcedFullSyncCheck = ""; //Reset so a later Common.SkipUpload isn't taken as a valid Forced Full Sync.
            // Cleared in finally so the flag drops even when a step threw.
            Common.PerformingFullSync = false;
        }//Finally
        // Two-second pause so the final status stays visible before the activity closes; an
        // interruption just ends the pause early.
        try {Thread.sleep(2000);} catch(Exception ex) {};
        // Called on the worker thread after the finally block, so every path reaches it.
        CloseOut(lvResult);
    }//run;
    //-----------------------------------------------------------------------------
    private void CloseOut(int iResultCode){
        Intent resultIntent = new Intent();
        // The result intent carries no extras; callers read only the code.
        setResult(iResultCode, resultIntent);
        finish();
    }//private void CloseOut(iResultCode;
    /**
     * The string "-1" from getVersatileDEXVersion means DEX is not in use and gives -2. A leading
     * "4" selects VersatileDEXVersion4 as the required version, and any other leading character
     * selects VersatileDEXVersion5. The comparison is String.compareTo, character by character:
     * "4.2.1" against "4.2.0" is positive and gives 1. An empty version makes substring throw,
     * which is logged and gives -1.
     */
    private int IsVersatileDEXUpToDate() //1 = VersatileDEX Is Current. 0 = It Is Not Current. -1 = Error. -2 = No DEX Detected.
    {
        try
        {
            String lvVersatileDEXVersion = Common.getVersatileDEXVersion(this).trim();
            if ("-1".equals(lvVersatileDEXVersion)){return -2; }//DEX Not In Use.
            //Compare against the required version for the installed major version.
            int lvVersionComparison =  lvVersatileDEXVersion.compareTo(("4".equals(lvVersatileDEXVersion.substring(0,1))?Common.VersatileDEXVersion4:Common.VersatileDEXVersion5));
            if (lvVersionComparison >=  0)
            {
                //VersatileDEX LicenseVersion Current or Later.
                return 1;
            }//if (lvVersionComparison >=  0)
            else
            {
                //VersatileDEX LicenseVersion Is Older.
                return 0;
            }//// VersatileDEX LicenseVersion Is Older.
        }//try
        catch (Exception ex){
            ErrorLog.LogError(ex,"PerformFullSync:IsVersatileDEXUpToDate", Common.Debugging);
            return -1;
        }
    }//private int IsVersatileDEXUpToDate()
    /**
     * Builds an ACTION_SEND aimed at the DEX package with mode 1. Only when an activity can handle
     * it is the receiver registered, before the launch, so the finished broadcast cannot arrive
     * while nothing is registered yet. When nothing handles the intent, nothing is registered or
     * started.
     */
    private void RenewDEXLicense() {
        Intent sendIntent;
        try {
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/dex_route_data");
                    sendIntent.setPackage(Common.DEX_APP_PKG_NAME);
                    sendIntent.putExtra("mode", 1); //1: Renew License
                    if (Common.isIntentAvailable(thisContext, sendIntent)) {
                        mBroadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // The action is checked for null before equals, since a broadcast
                                // may carry none.
                                if (intent.getAction() != null) {
                                    if (intent.getAction().equals(ACTION_DEX_FINISHED)) {
                                        handleIntent(intent);
                                    }//if
                                }//if
                            }//onReceive
                        };//mBroadcastReceiver
                        IntentFilter filter = new IntentFilter(ACTION_DEX_FINISHED);
                        this.registerReceiver(mBroadcastReceiver, filter);
                        startActivity(sendIntent);
                    }
                }
        catch (Exception ex)
                {
                    ErrorLog.LogError(ex,"Common:RefreshVersatileDEXLicense", Common.Debugging);
                }
            }
    /**
     * Handle the Intent fired back from VersatileDEX.
     */
    public void handleIntent( Intent intent) {
        // Missing extras fall back to -99 for both statuses and 0 for days. A reply without status
        // fields is therefore reported as a failure; success needs both statuses equal to 0.
        try {
            int status = intent.getIntExtra("status", -99);
            int licStatus = intent.getIntExtra("lic_status", -99);
            int licDaysRemaining = intent.getIntExtra("lic_days_remaining", 0);

            if (status == 0 && licStatus == 0)
            {
                Common.ToastOnUI(this,"VersatileDEX License Refreshed");
            }
            else
            {
                // The failure toast shows the raw status, licence status and days remaining,
                // unchanged from the reply.
                Common.ToastOnUI(this,"License Refresh Failure!\nStatus: " + String.valueOf(status) + "\nLicense Status: " + String.valueOf(licStatus) + "\nDays Remaining: " + String.valueOf(licDaysRemaining));
            }
        }//try
        catch(Exception ex)
        {
            ErrorLog.LogError(ex,"Common:RefreshVersatileDEXLicense obtaining results", Common.Debugging);
        }
    } // handleIntent
}//PerformFullSync;
