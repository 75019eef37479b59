package com.zenlatec.classes;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Xml;
import android.widget.Toast;
import com.zenlatec.R;
import com.zenlatec.services.RouteMobileService;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class Common extends Application {
    public static boolean GPSEnabled;
    public static boolean MustProcessPendingUpdates;

    public static String WebserviceURL = "";
    public static String WIFIServiceURL = "";
    public static String SyncErrorMessage;
    public static List<String> WebserviceURLs;
    /**
     * Index into WebserviceURLs of the URL now in use. It is advanced by the failover below.
     */
    public static int CurrentURLIndex;
    public static boolean LocalWIFI = false;

    public static boolean DeliveryWindowFirstLoadComplete = false;
    public static boolean FirstSync = false;

    /**
     * Milliseconds, passed to HttpTransportSE. It grows after each failed sync call.
     */
    public static int timeout = 20000;
    public static String NAMESPACE = "http://www.vendor.example/ZenlaTecData/";

    public static boolean UploadRouteMobileLogs;
    public static boolean LogPartialSyncs;
    public static boolean UsePartialSyncCompression;
    public static boolean CreateDeliveryOrders;
    public static boolean UploadDatabaseToKCS;
    public static String RingBuzzOption;
    public static boolean BugDriverIfGPSIsTurnedOff;
    public static boolean RM_UploadErrorLogs;
    public static boolean RM_AcknowledgeDeliveryOnConfirmPress;
    public static boolean RM_ShowHotShots;
    public static boolean RM_AllowDeliveryTransfer;
    public static RouteMobileViews RMV;
    public static Context ApplicationContext;
    public static Date LastInternetConnection;
    public static Map<String, String> MobileSettings;
    public static String android_id, DeviceID; // ANDROID ID, DEVICEID
    public static String SyncUploadData_SOAP_ACTION = "http://www.vendor.example/ZenlaTecData/SyncUploadData";

    public static boolean MobileSettingsLoaded = false, SyncInProcess, PauseSyncs = false;

    public static String SelectedTruckID, SelectedTruckLoadID;
    public static String LastSuccessfulSync = "";
    public static int SyncStatusFinalIcon = R.drawable.waiting;
    public static boolean UploadRequired;
    public static boolean HotShotUnacknowledged = true;
    public static boolean TruckInventorySyncRequired = false;

    /**
     * Builds one XML upload from every pending local table, sends it with the SyncUploadData SOAP
     * call and applies the returned data. Returns true only when the call succeeded and no pending
     * updates remain. Every abort, failure or caught exception returns false.
     */
    public static boolean UploadAllPendingData(Context context, boolean ShowMessages, boolean UploadRequired, boolean SkipDeviceUpdates) {
        ProcessPartialSync partialSync = null;
        SoundManager soundManager = new SoundManager();
        try {
            RecordMemory();

            if (PauseSyncs) {
                if (LogPartialSyncs)
                    CreateRouteMobileLog(null, "Partial Sync Aborted", "PauseSyncs is true");

                return false;
            }

            if (!MobileSettingsLoaded) {
                if (LogPartialSyncs)
                    CreateRouteMobileLog(null, "Partial Sync Aborted", "Mobile Settings Are Not Loaded");

                return false;
            }

            if (SyncInProcess) {
                if (LogPartialSyncs)
                    CreateRouteMobileLog(null, "Partial Sync Aborted", "SyncInProcess is true");

                SyncErrorMessage = "There is already a sync in process which must complete before a new sync begins.";
                if (ShowMessages) ToastOnMainForm("There is already a sync in process which must complete before a new sync begins.", Toast.LENGTH_SHORT);

                return false;
            } else {
                if (FirstSync) {
                    // Hot shots are not treated as unacknowledged on the first sync.
                    HotShotUnacknowledged = false;
                }
            }

            // Load the sound manager so we have the "Buzz" sound available.
            soundManager.initSounds(context);

            // Only "0" and "1" suppress the alert. Any other value, including null, lets the buzz
            // and vibration run.
            if (!"0".equals(Common.RingBuzzOption) && !"1".equals(Common.RingBuzzOption)) {
                if (HotShotUnacknowledged) {
                    if (RM_ShowHotShots) {
                        try {
                            soundManager.playSound(1);
                        }
                        catch (Exception e) {
                            ToastOnMainForm("Delivery Orders Updated!", Toast.LENGTH_SHORT);
                        }

                        try {
                            ((Vibrator) RMV.MainForm.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(5000);
                        }
                        catch (Exception e) {
                            // Fall back to a toast when the device cannot vibrate.
                            ToastOnMainForm("BUZZ BUZZ BUZZ", Toast.LENGTH_LONG);
                        }
                    }
                }
            }

            // Defaults to the failure icon. Only a sync that leaves nothing pending sets it back
            // to waiting.
            SyncStatusFinalIcon = R.drawable.failure;
            SyncErrorMessage = ""; //reset sync error message

            // See if we have a network connection. If not, just exit out.
            if (!Common.isNetworkAvailable(ApplicationContext)) {
                if (LogPartialSyncs)
                    CreateRouteMobileLog(null, "Partial Sync Aborted", "No WiFi or Mobile Connection Detected!");

                SyncErrorMessage = "No WiFi or Mobile Connection Detected.";
                if (ShowMessages)
                    ToastOnMainForm("No WiFi or Mobile Connection Detected.", Toast.LENGTH_LONG);
                return false;
            }

            // Show the upload icon
            try {
                // The bitmap is decoded on a worker thread, and setImageBitmap is posted to the
                // view so it runs on the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        final Bitmap bm = BitmapFactory.decodeResource(RMV.MainForm.getResources(), R.drawable.arrow_up);
                        // post a runnable to the handler
                        RMV.MainForm.imgSyncStatus.post(new Runnable() {
                            public void run() {
                                try {
                                    RMV.MainForm.imgSyncStatus.setImageBitmap(bm);
                                } catch (Exception e) {
                                    SyncErrorMessage = e.toString();
                                }
                            }
                        });
                    }
                }).start();
            } catch (Exception e) {
                SyncErrorMessage = e.toString();
            }

            // Set only after all early returns. From here on, every exit passes through the
            // finally below, which clears it again.
            SyncInProcess = true;
            UploadDatabaseToKCS = false;

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            // Opened once for the whole sync and closed in the finally of this try.
            SQLiteDatabase db = new DatabaseHelper(RMV.MainForm).getWritableDatabase();
            if (LogPartialSyncs) CreateRouteMobileLog(db, "Partial Sync Initiated", "Partial Sync is now starting to process");
            try {
                Common.UploadRequired = UploadRequired;
                serializer.setOutput(writer);
                serializer.startTag("", "Data");

                AssignMISC(db, serializer);
                AssignPendingTruckLoads(db, serializer);
                AssignPendingDeviceLogs(db, serializer);
                AssignPendingInvoices(db, serializer, UploadRequired);
                AssignPendingDEXResults(db, serializer);
                AssignPendingInvoiceImages(db, serializer);
                AssignPendingAttachments(db, serializer);
                AssignPendingGPSLog(db, serializer);
                if (UploadRouteMobileLogs) AssignPendingRouteMobileLogs(db, serializer);
                AssignPendingTruckLog(db, serializer);
                // AssignInventoryTransactions is the left operand so it always runs and writes its
                // section. Swapping the operands would skip those transactions whenever
                // TruckInventorySyncRequired is already true.
                if (AssignInventoryTransactions(db, serializer) || TruckInventorySyncRequired) {
                    AssignTruckInventory(db, serializer);
                    // The forced inventory request is cleared once the inventory has been written
                    // into this upload. It is not restored if the call then fails.
                    TruckInventorySyncRequired = false;
                }
                AssignPendingParLevel(db, serializer);
                AssignPendingEquipment(db, serializer);
                AssignPendingEquipmentSpecs(db, serializer);
                AssignPendingEquipmentLocations(db, serializer);
                AssignDeliveries(db, serializer);
                AssignReminders(db, serializer);

                //Only assign errors to the update if Upload Errors is set to true
                if (RM_UploadErrorLogs) AssignErrors(db, serializer);

                AssignDeviceUpdatesCompleted(db, serializer);
                AssignDeviceStatus(db, serializer);
                AssignPendingDeviceCustomerGeocodes(db, serializer);

                if (CreateDeliveryOrders) {
                    AssignCustomerAddresses(db, serializer);
                    AssignDeliveriesSync(db, serializer);
                }

                AssignPendingAdminNotifications(db, serializer);
                AssignPendingMobileSettingUpdates(db, serializer);
                AssignPendingReddyAssetScans(db, serializer);

                serializer.endTag("", "Data");
                serializer.endDocument();

                if (LogPartialSyncs) CreateRouteMobileLog(db, "Partial Sync Upload Prepared", "The XML Document containing the upload data has been prepared for transmission");

                // "0" is sent as the location when no truck is selected.
                String locationID = SelectedTruckID != null ? SelectedTruckID : "0";

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Registering the base64 marshaller lets ksoap2 serialize the byte[] UploadData
                // property.
                new MarshalBase64().register(envelope);
                SoapObject request = new SoapObject(NAMESPACE, "SyncUploadData");
                request.addProperty("DeviceID", DeviceID);
                request.addProperty("DeviceString", android_id);
                request.addProperty("LocationID", locationID);
                request.addProperty("TruckLoadID", SelectedTruckLoadID);
                request.addProperty("CompressData", UsePartialSyncCompression);
                request.addProperty("SkipDeviceUpdates", SkipDeviceUpdates);

                // CompressData tells the server how UploadData is encoded, and the same flag
                // decides whether the reply is decompressed below.
                if (UsePartialSyncCompression)
                    request.addProperty("UploadData", compress(writer.toString()));
                else
                    request.addProperty("UploadData", writer.toString().getBytes());

                // dotNet makes ksoap2 namespace-qualify the parameters the way .NET services
                // expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                String res = "";
                boolean syncFailed = false;

                try {
                    // Off the local WiFi, a current URL equal to the WiFi URL (ignoring case) is
                    // swapped for the first public URL. This needs WebserviceURLs to hold at least
                    // one entry.
                    if (!LocalWIFI) {
                        if (Common.WebserviceURL.toLowerCase().equals(Common.WIFIServiceURL.toLowerCase())) {
                            CurrentURLIndex = 0;
                            WebserviceURL = WebserviceURLs.get(0);
                        }
                    }

                    if (LogPartialSyncs) CreateRouteMobileLog(db, "Partial Syncing With " + GetURLHost(WebserviceURL), "Preparing to call for partial sync");
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
                    androidHttpTransport.call(SyncUploadData_SOAP_ACTION, envelope);
                    if (LogPartialSyncs)
                        CreateRouteMobileLog(db, "Partial Sync Has Been Initiated", "The web service has been invoked passing it the upload data");
                    res = envelope.getResponse().toString();

                    //If the response is "Connection Failed!", then don't do any further processing
                    if ("Connection Failed!".equals(res) || "Invalid Device!".equals(res) || "ERROR".equals(res)) {
                        CreateRouteMobileLog(db, "Partial Sync Result States " + res, "");
                        Common.ToastOnMainForm("Partial Sync Result States " + res, Toast.LENGTH_LONG);
                        syncFailed = true;
                        if ("Invalid Device!".equals(res)) {
                            Common.ShowDialogOnMainForm("This Devices AndroidID Does Not Match Any Devices For Your Company!\n\nPlease Register The Device.", "Device Not Registered");
                        }
                    }

                    if (!syncFailed) {
                        if (LogPartialSyncs) CreateRouteMobileLog(db, "Partial Sync Result Obtained", "");
                        if (UsePartialSyncCompression) res = getDecompressedStringFromString(res);
                        LastInternetConnection = new Date();
                    }
                } catch (Exception ex) {
                    // Each failed call adds 5000 ms while the timeout is below 100000, so from
                    // 20000 it reaches the 100000 cap after 16 failures. The value is static and
                    // carries into later syncs, and nothing here lowers it.
                    if (timeout < 100000)
                        Common.timeout += 5000;

                    // Retry once against the next web service URL
                    try {
                        // Failover is round robin: with 3 URLs, index 2 wraps to 0. With a single
                        // URL the retry goes to the same host. The chosen URL stays current for
                        // later syncs.
                        if (WebserviceURLs.size() == CurrentURLIndex + 1) {
                            CurrentURLIndex = 0;
                            WebserviceURL = WebserviceURLs.get(0);
                        } else {
                            CurrentURLIndex++;
                            WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
                        }

                        if (LogPartialSyncs)
                            CreateRouteMobileLog(db, "Partial Sync FAILED! Now Syncing With " + GetURLHost(WebserviceURL), ex.getMessage());

                        Common.ToastOnMainForm("Partial Sync Failed!\nNow Syncing With " + GetURLHost(WebserviceURL), Toast.LENGTH_LONG);
                        HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
                        // The envelope already holds the request, so the retry reuses it
                        // unchanged.
                        androidHttpTransport.call(SyncUploadData_SOAP_ACTION, envelope);
                        if (LogPartialSyncs)
                            CreateRouteMobileLog(db, "Partial Sync Has Been Initiated Again Using New Sync Server.", "The web service has been invoked passing it the upload data");
                        res = envelope.getResponse().toString();

                        if ("Connection Failed!".equals(res) || "Invalid Device!".equals(res) || "ERROR".equals(res)) {
                            CreateRouteMobileLog(db, "Partial Sync Result States " + res, "");
                            Common.ToastOnMainForm("Partial Sync Result States " + res, Toast.LENGTH_LONG);
                            if ("Invalid Device!".equals(res)) {
                                Common.ShowDialogOnMainForm("This Devices AndroidID Does Not Match Any Devices For Your Company!\n\nPlease Register The Device.", "Device Not Registered");
                            }
                            syncFailed = true;
                        }

                        if (!syncFailed) {
                            if (LogPartialSyncs) CreateRouteMobileLog(db, "Partial Sync Result Obtained", "");
                            if (UsePartialSyncCompression) res = getDecompressedStringFromString(res);
                            LastInternetConnection = new Date();
                        }
                    } catch (Exception ex2) {
                        // Logged whatever LogPartialSyncs says, since two failures in a row end
                        // this sync.
                        CreateRouteMobileLog(db, "Calling Partial Sync Has Errored Twice In A Row!", ex2.getMessage());
                        Common.ToastOnMainForm("Calling Partial Sync Has Errored Twice In A Row!", Toast.LENGTH_LONG);
                        syncFailed = true;
                    }
                }

                // Returning here still runs the finally below, which closes the database, clears
                // SyncInProcess and draws the failure icon.
                if (syncFailed) {
                    SyncStatusFinalIcon = R.drawable.failure;
                    return false;
                }

                // Show the download icon while the returned data is processed
                try {
                    new Thread(new Runnable() {
                        public void run() {
                            final Bitmap bm = BitmapFactory.decodeResource(RMV.MainForm.getResources(), R.drawable.arrow_down);
                            // post a runnable to the handler
                            RMV.MainForm.imgSyncStatus.post(new Runnable() {
                                public void run() {
                                    try {
                                        RMV.MainForm.imgSyncStatus.setImageBitmap(bm);
                                    } catch (Exception ex) {
                                        SyncErrorMessage = ex.getMessage();
                                    }
                                }
                            });
                        }
                    }).start();
                } catch (Exception ex) {
                    SyncErrorMessage = ex.toString();
                }

                Document doc = XMLfromString(res);

                // A reply that does not parse throws. The catch below turns it into
                // SyncErrorMessage and, when ShowMessages is set, a dialog.
                if (doc == null) {
                    if (LogPartialSyncs) CreateRouteMobileLog(db, "Web Service Call Failed With No Data Returned!", "Return Result: " + res);
                    throw new Exception("Web Service Call Failed...\nNo Data Returned!");
                } else {
                    doc.getDocumentElement().normalize(); //optional

                    partialSync = new ProcessPartialSync(db, doc, soundManager, ShowMessages);
                    partialSync.MobileSettings();
                    partialSync.CommandsToDevice();
                    partialSync.TruckLoads();
                    partialSync.TruckLoadsExecuted();
                    partialSync.TruckLoadsCompleted();
                    partialSync.DeviceLogs();
                    partialSync.Invoices();
                    partialSync.InvoiceDeletes();
                    partialSync.GPSLog();
                    partialSync.RouteMobileLogs();
                    partialSync.DeviceCustomerGeocode();
                    partialSync.TruckLogs();
                    partialSync.ParLevels();
                    partialSync.InventoryTransactions();
                    partialSync.CustomerAddresses();
                    partialSync.CompanyDeviceStatus();
                    partialSync.DeliverySyncs();
                    partialSync.AdminNotifications();
                    partialSync.DEXResults();
                    partialSync.ReddyAssetScan();
                    partialSync.InvoiceImageResults();
                    partialSync.AttachmentResults();
                    partialSync.ClearDeviceUpdatesReturned();
                    partialSync.CustomerUpdates();
                    partialSync.CustomerAddressUpdates();
                    partialSync.VerifyLastInvoiceNo();
                    partialSync.RefreshPriceSchedule();
                    partialSync.RouteUpdates();
                    partialSync.PricingGroupCustomerUpdates();
                    partialSync.PricingGroupCustomerDeletes();
                    partialSync.Reminders();
                    partialSync.InventoryTransactionUpdates();
                    partialSync.CreditCardUpdates();
                    partialSync.Deliveries();
                    partialSync.DeliveryUpdates();
                    partialSync.EquipmentUpdates();
                    partialSync.EquipmentSpecUpdates();
                    partialSync.EquipmentLocationUpdates();
                    partialSync.DeviceIDTruckInventoryUpdates();
                    partialSync.ReminderUpdates();
                    partialSync.ErrorUpdates();
                    partialSync.DeviceStatusUpdates();
                    partialSync.MobileSettingUpdates();
                    partialSync.KillCheck();
                    partialSync.NotifyServiceOfDeliveryUpdates();
                    partialSync.CheckForUploadDatabaseToKCSCommand();
                    partialSync.GetCountOfPendingUpdates();

                    if (partialSync.RefreshInventory) UpdateTruckInventory(db);

                    if (RM_AllowDeliveryTransfer || CreateDeliveryOrders) LoadDeliveryDevices();

                    // Every hot shot whose acknowledgement time is empty or '0' is stamped with
                    // the current time and flagged with RouteUpdate=1.
                    if (!RM_AcknowledgeDeliveryOnConfirmPress) {
                        // Set all existing HotShots as Acknowledged.
                        db.execSQL("update hotshots set whendeviceacknowledged='"+GetCurrentDateTimeString(false)+"', RouteUpdate=1 where whendeviceacknowledged='' or whendeviceacknowledged='0'");
                    }
                }

                // partialSync is non-null here because a null document throws above. With updates
                // still pending the sync reports false and sets MustProcessPendingUpdates, and the
                // icon stays on failure.
                if (partialSync.TotalPendingUpdates == 0) {
                    SyncStatusFinalIcon = R.drawable.waiting;
                    LastSuccessfulSync = GetCurrentDateShortTimeString(false);
                    MustProcessPendingUpdates = false;
                }
                else {
                    SyncErrorMessage = "There is still data to upload";
                    if (ShowMessages) ToastOnMainForm("There is still data to upload", Toast.LENGTH_LONG);
                    MustProcessPendingUpdates = true;
                    return false;
                }

                return true;
            } catch (Exception e) {
                SyncErrorMessage = e.toString();
                if (ShowMessages)
                    ShowDialogOnMainForm(e.getMessage(), "Sync Error");
            }
            finally {
                // Make sure we close the database no matter what and show the final sync status icon
                db.close();
                try {
                    SyncInProcess = false;

                    new Thread(new Runnable() {
                        public void run() {
                            // SyncStatusFinalIcon is read when the thread runs, so it shows the
                            // value left by the sync.
                            final Bitmap bm = BitmapFactory.decodeResource(RMV.MainForm.getResources(), SyncStatusFinalIcon);
                            // post a runnable to the handler
                            RMV.MainForm.imgSyncStatus.post(new Runnable() {
                                public void run() {
                                    try {
                                        RMV.MainForm.imgSyncStatus.setImageBitmap(bm);
                                    } catch (Exception ex) {
                                        SyncErrorMessage = ex.toString();
                                    }
                                }
                            });
                        }
                    }).start();

                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: UploadAllPendingData Main Try/Catch", true);
        }
        finally {
            // partialSync stays null when the sync ended before any reply was processed.
            if (partialSync != null) {
                try {
                    // New mobile settings are loaded only after the database is closed and the
                    // sync has finished.
                    if (partialSync.ApplyNewMobileSettings)
                        LoadMobileSettings();
                }
                catch (Exception ex) {
                    ErrorLog.LogError(ex, "Common: UploadAllPendingData Finally LoadMobileSettings", true);
                }
            }

            try {
                // The delivery view is refreshed while hot shots are unacknowledged or until its
                // first load completes. The refresh is posted to the main looper so it runs on the
                // UI thread.
                if (RM_ShowHotShots && Common.RMV.DeliveryForm != null && (HotShotUnacknowledged || !DeliveryWindowFirstLoadComplete)) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Common.RMV.DeliveryForm.UpdateDeliveryView();
                        }
                    });
                }
            }
            catch (Exception ex) {
                ErrorLog.LogError(ex, "Common: UploadAllPendingData Finally Reload Delivery Window", true);
            }

            // The GPS check runs only when both flags are set and the service has created its GPS
            // object.
            if (BugDriverIfGPSIsTurnedOff && GPSEnabled) {
                if (RouteMobileService.GPS != null)
                    RouteMobileService.GPS.CheckIfGPSEnabled();
            }
        }
        // Reached only after an exception was caught, because every other path returns earlier.
        return false;
    }
}
