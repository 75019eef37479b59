package com.zenlatec.classes;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.zenlatec.Main;
import com.zenlatec.R;
import com.zenlatec.services.RouteMobileService;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Application subclass whose state is all static: one copy per process, shared by every activity,
 * and reset to the initial values below whenever the process starts again. Anything not also saved
 * elsewhere is lost when Android ends the process.
 */
public class Common extends Application  {



    /**
     * Codes are not ordinals here either: POD.ordinal() is 1 but POD.toInt() is -1, and NONE is 0.
     * Each string equals its constant's name, so valueOf(toString()) gives back the same constant;
     * keep them equal if that round trip is used.
     */
    public enum PictureType {
        NONE("NONE", 0),
        POD("POD", -1),
        Customer("Customer",1),
        Equipment("Equipment", 2),
        Product("Product",3);
        private String stringValue;
        private int intValue;
        PictureType(String toString, int value) {
            stringValue = toString;
            intValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        public int toInt() {return intValue;}
    }

    public static boolean GPSEnabled = false;

    /**
     * Codes 0 to 4 happen to equal the ordinals now, but toInt() keeps them fixed if a constant is
     * inserted or the order changes.
     * The int codes match the DEXStatus CASE in LoadInvoice: 0 none, 1 attempted, 2 success, 3
     * failure, 4 cancelled.
     */
    public enum ProcessStatus {
        NONE("NONE", 0),
        Attempted("Attempted", 1),
        Success("Success",2),
        Failure("Failure", 3),
        Cancelled("Cancelled", 4);
        private String stringValue;
        private int intValue;
        ProcessStatus(String toString, int value) {
            stringValue = toString;
            intValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        public int toInt() {return intValue;}
    }

    /**
     * The int codes are not the ordinals and have gaps (2, 3, 4, 6, 9, 11 to 14). STAR.ordinal()
     * is 4 but STAR.toInt() is 6, so store and compare toInt() and look constants up by code,
     * never by values()[i].
     * toString omits the hyphen that selected names such as "DPP-250" carry.
     */
    public enum Printers {
        NONE("NONE", 0),
        DPP250("DPP250",2),
        DPP350("DPP350", 3),
        DPP450("DPP450", 4),
        STAR("STAR", 6),
        WOOSIM("WOOSIM", 9),
        AZT("AZT", 11),
        WPP250("WPP250",12),
        WPP350("WPP350", 13),
        WPP450("WPP450", 14);

        private String stringValue;
        private int intValue;

        Printers(String toString, int value){
            this.stringValue = toString;
            this.intValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        /**
         * Returns the fixed code given in the constructor, which stays the same if constants are
         * reordered.
         */
        public int toInt() {return intValue;}
    }


public static Map<String, String> CustomerInfo;
public static Map<String, String> PaymentMthdInfo;
    public static Map<String, String> SalesRepInfo;
    public static Map<String, String> PendingUpdatesMap;
    public static String PendingUpdatesDisplay;
    public static ProcessStatus InvoicePrintStatus;

    /**
     * Stays null until assigned. Every database method here dereferences it without a check.
     */
    public static DatabaseHelper dbh;
    public static String databasePath;

    public static boolean Initialized = false;
    public static boolean AlreadyLoggedIn = false;
    public static boolean ForceExit = false;
    public static boolean FinalShutdown = false;
    public static boolean LoggingOut = false;
    //Flag turns on extensive error logging cluttering the service log;
    public static boolean Debugging = false;
    /**
     * This must be set before getDensity, ReconfigureSyncServerURLs or a restart is used; each of
     * them reads it.
     */
    public static Context ApplicationContext;
    public static String SignatureNote;
    public static String CompanyName;
    public static String CompanyPassword;
    public static String RMID;
    public static String SelectedDriverID;
    public static String SelectedDriverName;
    public static String SelectedEquipmentID;
    public static String SelectedEquipmentNo;
    public static String SelectedEquipmentSpecsKey;
    public static String SelectedTruckID;
    public static String SelectedTruckNo;
    public static String SelectedTruckLoadID;
    public static String SelectedTruckLoadDisplay;
    public static String SelectedTruckInventoryLPLNo;
    public static String SelectedEquipmentIDTransfer;
    public static String SelectedEquipmentNoTransfer;
    public static String SelectedReddyAsset;
    public static String SelectedReddyAssetStatus;
    public static String SelectedTruckTransferDirection;
    public static String SelectedParLevelProductID;
    public static String SelectedTypeOfInvoice;
    public static String SelectedInvoiceNo;
    public static String SelectedOrderID;
    public static String SelectedPrinterName;
    public static String SelectedPrinterMacAddress;
    public static String SelectedPrinterPortName;
    /**
     * Route ID and name start as empty strings instead of null, so calling length() or equals() on
     * them before a route is chosen does not throw. The other Selected strings above start null.
     */
    public static String SelectedRouteID = "";
    public static String SelectedRouteName = "";
    public static String SelectedProductDisplay = "StockNo";
    public static String AppPath;
    /**
     * This holds SQL expression text chosen from ProductsDisplay, not a display value.
     */
    public static String ProductsDisplaySQL;
    public static String RM_Invoice_SalesTax;
    public static String RM_Invoice_BalanceDue;
    public static String RM_Invoice_MerchandiseAmount;
    public static String RM_Invoice_Driver;
    public static String RM_Invoice_Total;
    public static String RM_Invoice_CustRefNo;
    public static String RM_Invoice_Customer_Terms;
    public static String RM_Invoice_CheckNoApprovalCode;
    public static String RM_Invoice_PaymentType;
    public static String RM_Invoice_PaidOnSite;
    public static String RM_Invoice_BySigningMessage;
    public static String RingBuzzOption;
    public static String DefInvComments;
    public static String StreetAddress;
    public static String City;
    public static String State;
    public static String Zip;
    public static String PhoneNo;
    public static String FaxNo;
    public static int SelectedHotShotID;
    public static int PrintHotShotID = 0;
    public static Invoice CurrentInvoice;
    public static List<InvoiceDetail> CurrentInvoiceDetails;
    public static InvoiceSig CurrentInvoiceSig;
    public static InvoiceDetail CurrentInvoiceDetail;
    public static String SelectedInvoiceDetailID;
    public static Customer CurrentCustomer;
    public static Equipment CurrentEquipment;
    public static boolean IsCurrentInvoiceEditable;
    public static boolean IsThisNewInvoiceFirstLoad;
    public static boolean IsSaveAndNewInvoiceDetail;
    public static boolean LoggedOut;
    public static boolean DeliveryWindowFirstLoadComplete = false;
    public static boolean CustomerListReloadRequired = false;
    public static String SyncErrorMessage;
    public static boolean SyncInProcess;
    public static boolean InternetAvailableAtLogout;
    public static boolean UserStayedOnSignatureTab;
    public static boolean CreateNewCustomer;
    public static Date LastGPSUpdate;
    public static Date LastInternetConnection;
    public static RouteMobileViews RMV;
    /**
     * This defaults to METERS whenever the stored code is not 1 to 4.
     */
    public static GPSCoordinates.MeasureAs InvoiceGPSDistanceMeasuredAs;
    public static double InvoiceGPSDistanceAllowed;
    public static int InvoiceGPSAction;
    public static boolean BugDriverIfGPSIsTurnedOff;
    public static boolean LogGPSEnabledDisabled;
    public static boolean LogPartialSyncs;
    /**
     * Inside this class the simple name Locale in an expression refers to this field, not
     * java.util.Locale. A type context such as new Locale(...) on the next line still means the
     * class.
     * FormatCurrency reads this field.
     */
    public static Locale Locale;
    /**
     * Fixed en-US locale, independent of whatever the Locale field is set to.
     * AM/PM markers and digits in formatted and parsed text stay English whatever the device
     * locale.
     */
    public static Locale USA = new Locale("en","US");
    public static long TotalSeconds = 0;
    public static String LastStartUp;
    public static String LastLogin;
    public static String LastLogout;
    public static String LastShutDown;
    public static String LastGPSCoordinatesDateTimeStamp;
    public static int LastInvoiceNo;
    public static int SystemID;
    /**
     * The width defaults to 3 and is replaced only by a positive value stored for this DeviceID.
     */
    public static int DevicePrinterWidth;
    public static float PrinterWidthID;
    public static int PrinterCustomPixelWidth;
    public static boolean SignatureMessagesDisplayed = false;
    public static String DeviceDescription;
    public static String DeviceID;
    public static int DeviceDefaultLocationID;
    public static int DeviceDefaultTruckID;
    public static String SaleTypeNames;
    public static String CurrentPictureID = "";
    /**
     * Starts at NONE (code 0) rather than null, for the same reason as SelectedPrinter.
     */
    public static PictureType CurrentPictureType = PictureType.NONE;


    public static int DensityDPI;
    public static int PixelWidth;
    public static int PixelHeight;
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static float xdpi;
    public static float ydpi;
    public static String WakeLock1_Type;
    public static String WakeLock2_Action;
    public static String WakeLock3_Location;
    public static int NormalMenuSize = 18;
    public static int LargeMenuSize = 24;
    public static int XLargeMenuSize = 28;
    //Shown after the sync server URLs are reconfigured
    public static String SyncServerMessage = "";
    public static String DirectFullSyncPassword;
    public static String ArgoFireUserName;
    public static String ArgoFirePassword;
    public static String KCSSMTPServerName;
    public static String KCSSMTPPort;
    public static boolean KCSSMTPUseSSL;
    public static String KCSSMTPUserName;
    public static String KCSSMTPPassword;
    public static String RouteMobileNotificationEmail;
    public static String RouteMobileNotificationText;
    public static String ReddyLocationID;
    public static String ReddyCommID;
    public static float ScreenDensity;
    public static float ScaledDensity;
    public static String android_id;
    public static boolean FirstSync = false;
    public static MenuItem all_menu;
    public static MenuItem route_menu;
    public static MenuItem server_menu;
    public static MenuItem server1_menu;
    public static MenuItem server2_menu;
    public static MenuItem server3_menu;
    public static MenuItem server4_menu;
    public static MenuItem server5_menu;
    public static MenuItem server_menu_login;
    public static MenuItem server1_menu_login;
    public static MenuItem server2_menu_login;
    public static MenuItem server3_menu_login;
    public static MenuItem server4_menu_login;
    public static MenuItem server5_menu_login;
    public static MenuItem exit_menu;
    public static MenuItem exit_menu_login;
    public static MenuItem geocode_menu;
    /**
     * Keys are stored in upper case, one entry per setting row.
     */
    public static Map<String, String> MobileSettings;
    public static boolean MustProcessPendingUpdates;
    public static boolean WakeLockUpdatesAllowed;
    public static int HighestInvoiceNoSaved;
    public static Map<Integer, String> MainTabs;
    public static boolean DeliveryNotificationTouched = false;
    public static String ReddyDUNSNumber;
    public static boolean LoadDeliveriesCalled = false;

    public static int DefaultPaymentTypeID;
    /**
     * These payment type IDs are set only when a payment type's name matches. Otherwise they keep
     * their value from the previous load.
     */
    public static int CheckPaymentTypeID;
    public static int CashPaymentTypeID;
    public static int ChargePaymentTypeID;
    public static String DefaultPaymentType;
    public static String CheckPaymentType;
    public static String CashPaymentType;
    public static String ChargePaymentType;
    /**
     * Starts at NONE rather than null, so a switch or toInt() on it works before a printer is
     * chosen; NONE's code is 0. A switch on a null enum would throw.
     */
    public static Printers SelectedPrinter = Printers.NONE;
    public static String SelectedPrinterModelNumber = "";
    public static String SelectedPrinterSerialNumber = "";
    public static boolean UseOriginalPrintRoutine = false;
    public static int ReprintAction;
    /**
     * Plain int codes compared by value, so each must stay distinct. If passed as request codes to
     * startActivityForResult they must be 0 or more, because Activity returns no result for a
     * negative code.
     */
    public static final int LoginActivityCode = 1;
    public static final int RouteSelectionActivityCode = 2;
    public static final int LogoutActivityCode = 3;
    public static final int ConfigurationActivityCode = 4;
    public static final int PrinterSetupActivityCode = 5;
    public static final int PrintActivityCode = 6;
    public static final int TruckInventoryActivityCode = 7;
    public static final int TransferProductActivityCode = 8;
    public static final int InvoiceActivityCode = 9;
    public static final int InvoiceDetailActivityCode = 10;
    public static final int TruckLogActivityCode = 11;
    public static final int ParLevelActivityCode = 12;
    public static final int WaitingActivityCode = 13;
    public static final int EquipmentDetailActivityCode = 14;
    public static final int EquipmentSpecsActivityCode = 15;
    public static final int EquipmentTransferActivityCode = 16;
    public static final int PerformFullSyncActivityCode = 17;
    public static final int NewReminderActivityCode = 18;
    public static final int ViewReminderActivityCode = 19;
    public static final int ProcessCreditCardActivityCode = 20;
    public static final int PictureActivityCode = 21;
    /**
     * 22 is not assigned; the codes only need to be distinct, not contiguous.
     */
    public static final int NewDeliveryOrderActivityCode = 23;
    public static final int DEXActivityCode = 24;
    public static final int PrintLogoutReportActivityCode = 25;
    public static final int ReddyAssetScanActivityCode = 26;
    public static final int AssetScanActivityCode = 27;
    public static final int PermissionCheckActivityCode = 28;
    public static final int ViewRouteIceValuesActivityCode = 29;
    /**
     * CRLF is CR followed by LF, and CRLFx2 is two such pairs. Both are literals rather than being
     * built from CR and LF, so all must be changed together.
     */
    public static final char CR = '\r';
    public static final char LF = '\n';
    public static final String CRLF = "\r\n";
    public static final String CRLFx2 = "\r\n\r\n";
    /**
     * If used as notification channel IDs, these strings identify the channel on the device.
     * Renaming one creates a separate channel, and settings the user made for the old ID do not
     * carry over.
     */
    public static final String DELIVERY_NOTIFICATION_CHANNEL_ID = "DeliveryNotification";
    public static final String SERVICE_NOTIFICATION_CHANNEL_ID = "ServiceNotification";
    /**
     * Fully qualified class names kept as strings. Renaming or moving the class does not update
     * them, so they must be edited by hand; DEXActivityName below follows the same rule.
     */
    public static String PrinterActivityName = "com.zenlatec.PrinterActivity";
    /**
     * 1000*60 evaluates to 60000.
     */
    public static int RM_GPSInterval = (1000*60);
    /**
     * 1000*10 evaluates to 10000.
     */
    public static int RM_GPSMeters = (1000*10);
    public static int RM_GPSVariance = 1;
    public static boolean RestartRequired;
    public static int NumberOfCopies;
    /**
     * Starts at 1, while RM_DefaultNumberOfCopies starts at 2 and NumberOfCopies at 0, the Java
     * default for an int field.
     */
    public static int NumberOfCopiesThisPrint = 1;
    public static String RM_CustomReportFolder;
    public static String DEX_APP_PKG_NAME = "com.vms.android.VersatileDEX";
    public static boolean DEXInstalled = false;
    public static boolean DEX_StripDash;

    public static boolean UploadDatabaseToKCS;
    public static boolean UploadDatabaseUponLogout;
    public static boolean DatabaseAlreadyUploaded;
    public static boolean InitialDatabaseDownloadRequired;
    /**
     * Set to true by any method here that writes a pending row.
     */
    public static boolean UploadRequired;
    public static boolean UploadRouteMobileLogs;
    public static int DatabaseVersion = 23;

    public static String DEXActivityName = "com.zenlatec.VersatileDEX";
    public static ProgressDialog FullSyncProgressDialog;
    public static boolean FullSyncInvoked;
    //These boolean variables are used in processing of the Log Out Screen
    public static boolean LogoutDownloadDatabaseAttempted;
    public static boolean LogoutDownloadDatabaseSuccessful;
    public static boolean LogoutUploadDatabaseAttempted;
    public static boolean LogoutUploadDatabaseSuccessful;
    public static boolean LogoutPartialSyncAttempted;
    public static boolean LogoutPartialSyncSuccessful;
    /**
     * All four start at -1, which no stored reading has yet replaced. Check for it before deriving
     * a percentage from level and scale, e.g. 100 * 45 / 100 = 45.
     * LogDeviceStatus writes them as they are.
     */
    public static int BatteryScale = -1;
    public static int BatteryLevel = -1;
    public static int BatteryVoltage = -1;
    public static int BatteryTemp = -1;
    public static boolean MobileSettingsLoaded = false;
    public static boolean RM_AutoStart;
    public static boolean RM_CaptureGPSFromStartup;
    public static boolean AllowRouteEdits;
    public static boolean RM_AllowDeliveryTransfer;
    public static boolean RM_AllowInventoryTransfer;
    public static boolean RM_AutoShowNotesInDelivery;
    public static boolean RM_ShowHotShots;
    public static boolean RM_WarnIfOversold;
    public static boolean RM_RemoveDecimalFromQuantity;
    public static boolean RM_AcknowledgeDeliveryOnConfirmPress;
    // Date display format setting, e.g. "dd/mm/yyyy"
    public static String RM_DateFormat;
    public static boolean RM_AllowChargeForCOD;
    public static boolean RM_ShowCollectCODMessage;
    public static String RM_SaleTypesToHide;
    public static String RM_DoNotTransferAllProductIDs;
    public static boolean RM_ShowNotesTab;
    public static boolean RM_ShowInvoiceHistoryTab;
    public static boolean RM_StartInScanMode;
    public static boolean RM_ExcludeFromTruckLoad;
    public static String RM_ExcludeFromTruckLoadPassword;
    public static boolean RM_WarehouseDevice;
    public static String RM_Printer;
    public static boolean RM_PrintBarCode;
    public static boolean RM_PrintCustomerID;
    public static boolean RM_PrintDiscount;
    public static int RM_MinimumPointsForValidSignature;
    public static int RM_SigDateFontSize;
    public static int RM_SigDateTop;
    public static int RM_LogoDithering;
    public static boolean RM_RequireTypedSignature;
    public static boolean RM_RequireNotesForZeroDollarInvoice;
    public static int RM_InvoicesDownloaded;
    public static String RM_CreditCardSwipeDevice;
    public static boolean RM_ProcessCreditCards;
    public static int PictureCompressionQuality;
    public static int PODPictureCompressionQuality;
    public static int PODPictureMaxSize;
    public static int RM_PictureMaxSize;
    public static boolean DisableCropImages;
    public static boolean RM_UseArrivalDeparture;
    public static boolean RM_SuppressInventoryPrintoutOnLogoutReport;
    public static boolean DeleteCapturedImagesFromDevice;
    public static boolean RM_AnyLocationDevice;
    public static boolean RM_LockPreOrderPricing;
    public static boolean RM_ShowEquipmentTab;
    public static boolean RM_ShowZenlaTecReports;
    public static boolean RM_ShowCust1Tab;
    public static boolean RM_ShowCust2Tab;
    public static boolean RM_RemoveExitMenu;
    /**
     * Hours after midnight that still count as the previous invoice day. Zero turns the shift off.
     */
    public static int RouteMobileInvoiceDateExtendedHours;
    public static boolean DisclaimersUsed;
    public static boolean No$OnPrintAcceptsPaidOnSite;
    public static boolean RM_PrintInvoiceTerms;
    public static String RouteMobileDisclaimerTerms;
    public static boolean AllowEquipmentTransfer;
    public static boolean AllowEquipmentEdit;
    public static boolean EquipmentTransferIsPickup;
    public static String RM_TruckLogStates;
    public static double RouteMobile_PrintSizeFactor;
    public static float RouteMobile_PrintSize1_Normal;
    public static float RouteMobile_PrintSize2_Large;
    public static float RouteMobile_PrintSize3_CompanyInfo;
    public static float RouteMobile_PrintSize4_XLarge;
    /**
     * Also 60000, like RM_GPSInterval. The two are separate fields, and changing one leaves the
     * other as it is.
     */
    public static int RM_UploadTimerDelay = 60000;
    public static String RM_ScreenSize = "Normal";
    public static int ScreenSize = 0;
    public static int RM_SigWidth;
    public static int RM_DefaultNumberOfCopies = 2;
    public static boolean RM_UploadErrorLogs;

    public static List<ItemDisplay> CustomersDisplay;
    public static List<ItemDisplay> WarehousesDisplay;
    public static List<ItemDisplay> DeliveryDevices;
    public static int ProductsDisplay;
    public static List<ItemDisplay> InventoryStockNoDisplay;
    public static List<ItemDisplay> InventoryStockNoDisplayParLevels;
    public static List<ItemDisplay> InventoryDescriptionDisplay;
    public static List<ItemDisplay> InventoryDescriptionDisplayParLevels;

    public static List<ItemDisplay> PaymentTypeDisplayCOD;
    public static List<ItemDisplay> PaymentTypeDisplayCASH;
    public static List<ItemDisplay> PaymentTypeDisplay;
    public static List<ItemDisplay> PaymentMthdDisplay;
    public static List<ItemDisplay> SaleTypeDisplay;
    public static List<ItemDisplay> EquipmentDisplay;
    public static List<ItemDisplay> SaleRepDisplay;
    public static List<ItemDisplay> EquipmentTypesDisplay;
    public static List<ItemDisplay> RoutesDisplay;
    public static List<ItemDisplay> LotsDisplay;
    public static List<LinkedPricingProducts> LinkedProducts;
    public static List<String> RemindersDisplayed;
    public static String RM_TextForUnprintedCredit;

    public static boolean RM_ForceAutoSelect;
    public static boolean RM_LockCustomerList;
    public static boolean HideAutoSelectCustomer;
    public static boolean RM_HidePayInvoiceButton;
    public static boolean RM_HideParInvoiceButton;
    public static boolean RM_HideNewInvoiceButton;
    public static boolean RM_Invoice_IncludeTaxInDetails;
    public static boolean LockForAutoSelect;
    public static boolean UseNextPictureToCaptureSamples;
    public static boolean RM_AlwaysUploadInvoices;
    /**
     * A value of 0 turns 5-cent rounding off.
     */
    public static int RM_5CentRoundingProductID;
    public static boolean RM_RestrictToParLevels;
    public static boolean AlwaysChargeTax;
    public static boolean DisableChargeTaxCheckBox;
    public static boolean CreditCardPaymentMethodDefaultFillsPaidOnSite;
    public static String DEXVersion;
    public static String VersatileDEXVersion4;
    public static String VersatileDEXVersion5;
    public static String CreditCardAuthorizationNumber;
    public static double CreditCardAmount;
    public static String CreditCardPaymentType;
    public static int CreditCardPaymentTypeID;
    public static boolean LogoutExitClickedFinalSync;
    //WebserviceURLs(CurrentURLIndex) is the current URL being used
    public static int CurrentURLIndex;
    //DOTNET URLS
    public static String WebserviceURL = "";
    /**
     * This list is parsed from DeliveryReferencePaymentMethodIDsSetting on every load.
     */
    public static List<Integer> DeliveryReferencePaymentMethodIDs;
    public static String DeliveryReferencePaymentMethodIDsSetting;
    public static boolean CreateDeliveryOrders;
    public static boolean CreateMaintenanceOrders;
    public static String DefaultScheduledDeliveryTimeBegin;
    public static String DefaultScheduledDeliveryTimeEnd;
    public static String DefaultScheduledDeliveryTimeRange;
    public static boolean DisableHotShotCountDownTimer;
    public static List<Integer> RouteIceCustomerIDs;
    public static boolean SuppressWhenDue;
    public static boolean ReddyIceExport_ForceDEX;
    public static boolean ReddyIceExport_ForceReddyAssetScan;
    public static boolean ReddyIceExport_ForcePODCapture;
    public static boolean ReddyIceExport_ForceReddyCustomerPrices;
    public static boolean ReddyIceExport_ForceReddyTaxPercentages;
    public static String RM_CustomerIDsAddedToEveryRoute;
    public static boolean DEXUsingEDIConfigurationsUPCInsteadOfProducts;
    /**
     * Kept as text rather than a packed color int. Read as red, green, blue, this is pure blue;
     * keep three comma-separated components, each 0 to 255.
     */
    public static String RM_SigColorRGB = "0,0,255";
    public static String CustomerTermsThatCharge;
    public static boolean UseRouteIce;
    public static boolean UseRouteMail;
    public static int RM_PrintQuality = 100;
    public static String currentSyncAddress;
    public static int CurrentDeviceLogID;
    public static int LastDeviceLogID;
    public static boolean HideTotalSalesOnDriverLogoutReport;
    public static boolean IncludeRefundsInProductBreakdown;
    public static int RM_SigPenWidth;
    public static boolean AutoDecimalsInPayment;
    public static boolean ShowCustomerBalance;
    public static boolean UsePartialSyncCompression;
    public static boolean UseFullSyncCompression;
    public static boolean HideDollarsOnReprints;
    public static boolean HideDollarsOnAllPrints;
    public static boolean HideLineItemDollarsOnReprints;
    public static boolean HideLineItemDollarsOnAllPrints;
    public static boolean AllowPriceChanges;
    public static boolean UseTruckLoadSystem;
    public static String RouteMobileVersion = "5010F";
    public static String RouteMobileRevision = "";
    public static String RouteMobileBuildDate = "Apr 13 2024 10:30 AM";
    public static boolean LocalWIFI;
    //These are the possible web services to be tried when connecting
    public static List<String> WebserviceURLs;
    public static String WifiURLNumber;
    public static String WIFIServiceURL = "";
    /**
     * Milliseconds, passed to HttpTransportSE. It grows after each failed sync call, and
     * loadTimeout can replace it with a server value.
     */
    public static int timeout = 20000;
    /**
     * Each SOAP action below is this namespace followed by the operation name, e.g. NAMESPACE +
     * "DownloadDatabase". The action strings are written out in full rather than built from
     * NAMESPACE, so a change here must be repeated in all four.
     */
    public static String NAMESPACE = "http://www.vendor.example/ZenlaTecData/";
    public static String DownloadData_SOAP_ACTION = "http://www.vendor.example/ZenlaTecData/DownloadDatabase";
    public static String SyncUploadData_SOAP_ACTION = "http://www.vendor.example/ZenlaTecData/SyncUploadData";
    public static String UploadDeviceProperties_SOAP_ACTION = "http://www.vendor.example/ZenlaTecData/UploadDeviceProperties";
    /**
     * The action text ends in "Exists" while the field name ends in "Exist". The string is what
     * names the operation, so the field can be renamed freely but the text must match the
     * operation.
     */
    public static String CheckIfUploadedItemExist_SOAP_ACTION = "http://www.vendor.example/ZenlaTecData/CheckIfUploadedItemExists";
    public static boolean WebEnabled = false;
    public static String PrintItem;
    public static boolean UseZenlaTecDox;
    public static boolean RemoveTransferAllFromLogout;
    public static String RouteMobileRequiredNotesList;
    public static boolean UseInventory;
    public static List<String> RouteMobileRequiredNotesListItems;
    public static boolean SuppressEmailAddressOnInvoicePrintouts;
    public static boolean RequireProductToCreateInvoice;
    public static boolean SortLotsDescending;
    public static boolean ShowLots;

    public static boolean RM_AllowGeocodeUpdate;
    public static boolean RequireCheckNoForChecks;
    public static boolean ShowTaxDetailOnInvoices;

    /**
     * Opaque white text on an opaque dark gray (50, 50, 50) background. Alpha is 255 in all four
     * grid colors.
     */
    public static int GridTextColor = Color.argb(255, 255, 255, 255);
    public static int GridBackColor = Color.argb(255, 50, 50, 50);
    /**
     * A selected row swaps the two: dark gray text on white. Keep the pairs mirrored so selected
     * and unselected rows both stay readable.
     */
    public static int SelectedGridTextColor = Color.argb(255, 50, 50, 50);
    public static int SelectedGridBackColor = Color.argb(255, 255, 255, 255);
    /**
     * This sets the decimal places used to round Each prices and line totals.
     */
    public static int NumDecPlacesInEachField = 2;
    public static int DefSysCustomerID = 0;
    public static int DefInvLocationID = 0;


    private static Application self = null;

    //USER BASED GLOBAL VARIABLES
    public static int SelectedDeliveryOption = 0;
    public static int SelectedHotShotCustomerID = 0;
    public static int CurrentInvoiceCustomerID = 0;
    public static int SelectedCustomerIDForReminder = 0;
    public static int SelectedCustomerIDForInvoiceHistory = 0;

    public static int CapturedCustomerID = 0; //Stores the currently selected customer ID so we can use it later even when it has changed

    public static double CurrentLatitude = 0;
    public static double CurrentLongitude = 0;
    public static double CurrentAccuracy = 0;
    public static double CurrentBearing = 0;
    public static double CurrentSpeed = 0;

    public static String LastSuccessfulSync = "";
    public static int SyncCounter = 0;

    public static boolean PauseSyncs = false; //Stops syncs until customer sync is completed
    public static boolean SyncRequired = false;
    public static boolean NetworkConnectionAvailable = false;
    public static boolean WIFIConnectionAvailable = false;
    public static boolean MobileConnectionAvailable = false;

    public static int SyncStatusFinalIcon = R.drawable.waiting;

    public static boolean HotShotUnacknowledged = true;
    public static boolean TruckInventorySyncRequired = false;
    public static boolean NeedInventoryDelayFromFirstLogin = false;
    public static boolean SkipUpload = false;
    public static String ForcedFullSyncCheck = "";
    public static boolean PerformingFullSync = false;

    //CONSTANTS

    public static int DeliveryOrderScreenColor = Color.argb(0xFF, 0x00, 0x40, 0x00); //Dark Green
    public static int MaintenanceOrderScreenColor = Color.argb(0xFF, 0x00, 0x80, 0xC0); //Blue


    /**
     * Returns null until onCreate has run.
     */
    public static Application getInstance() {
        return self;
    }

    // Initialize the Global
    @Override
    public void onCreate() {
        super.onCreate();
        self = this;

        // The handler is installed before anything else in onCreate, so failures during the setup
        // below are also caught. Logging and exiting sit in separate try blocks so that a failure
        // while logging never prevents the process from exiting or restarting.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    String ThreadMessage = t.getName();

                    StringBuilder ErrMessage = new StringBuilder();
                    ErrMessage.append(e.toString());

                    ErrMessage.append(" | ");
                    if (e.getCause() != null) {
                        ErrMessage.append(e.getCause().toString());
                        ErrMessage.append(" | ");

                        for (StackTraceElement ste : e.getCause().getStackTrace()) {
                            ErrMessage.append(ste.getClassName());
                            ErrMessage.append(" | ");
                            ErrMessage.append(ste.getFileName());
                            ErrMessage.append(" | ");
                            ErrMessage.append(ste.getLineNumber());
                            ErrMessage.append(" | ");
                            ErrMessage.append(ste.getMethodName());
                            ErrMessage.append(" * ");
                        }
                    }

                    String finalErrMessage = "CRASH ERROR: " + ErrMessage.toString();

                    // Insert into local log
                    try {
                        // Messages longer than 2000 characters are cut to their first 1999
                        // characters for the local log. They are cut again, to 999 characters,
                        // before going to ErrorLog.
                        if (finalErrMessage.length() > 2000)
                            finalErrMessage = finalErrMessage.substring(0, 1999);
                        CreateRouteMobileLog(null,"RouteMobile Has Crashed!", finalErrMessage);
                    } catch (Exception csql) {
                        csql.toString();
                    }

                    if (finalErrMessage.length() > 1000)
                        finalErrMessage = finalErrMessage.substring(0, 999);
                    ErrorLog.LogError(finalErrMessage, "Common: Global Error Handler", false);

                    // Integer.parseInt throws when DeviceID is null or not numeric. The outer
                    // catch then skips the upload, and the exit block below still runs.
                    if (RM_UploadErrorLogs) {
                        //FOR WINAPPS LOG
                        SoapObject request = new SoapObject(NAMESPACE, "LogError");

                        request.addProperty("DeviceID", Integer.parseInt(DeviceID));
                        request.addProperty("DeviceString", android_id); //APP DEVICE STRING
                        request.addProperty("ErrMessage", finalErrMessage); //STACK TRACE AS STRING
                        request.addProperty("UserMessage", ""); //USER-ENTERED MESSAGE

                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);

                        HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
                        androidHttpTransport.call("http://www.service.example/ZenlaTecData/LogError", envelope);

                        String resultString = String.valueOf(envelope.getResponse());
                    }

                } catch (Exception ex) {
                    ex.toString();
                }

                try {
                    // ForceExit is reset first so it does not stay set if the stop sequence fails
                    // partway.
                    if (ForceExit) {
                        ForceExit = false;

                        // Stop Service
                        Context mContext = getInstance().getApplicationContext();
                        Intent intentStopSvc = new Intent(mContext, RouteMobileService.class);
                        intentStopSvc.setAction("Stop RouteMobileService");
                        stopService(intentStopSvc);

                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        // Schedule a restart of the main screen, then exit
                        AlarmManager mgr = (AlarmManager) Common.getInstance().getSystemService(Context.ALARM_SERVICE);
                        if (mgr != null) {
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(Common.getInstance().getBaseContext(), 0, new Intent(Common.getInstance().getApplicationContext(), Main.class), PendingIntent.FLAG_IMMUTABLE));
                        }
                        System.exit(2);
                    }
                } catch (Exception ex) {
                    // Any failure while stopping or scheduling falls back to killing the process,
                    // so the handler never returns with the app still running.
                    ForceExit = false;
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });


        // Failures here are logged and not rethrown, so onCreate always completes.
        try {

            createNotificationChannels();

            CaptureBatteryStatus();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.onCreate", Debugging);
        }

    }

    /**
     * Throws NullPointerException if called before onCreate has set self.
     */
    public static Context getContext(){
        return self.getApplicationContext();
    }

    //Start the permissions check screen 
    public static void PerformPermissionCheck() {
        try {
            Intent i = new Intent();
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
            // because there is no existing task to join.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClassName("com.zenlatec", "com.zenlatec.PermissionCheck");
            getContext().startActivity(i);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.PerformPermissionCheck", Debugging);
        }
    }

    //Start the permissions check screen REQUEST CODE
    public static void PerformPermissionCheck(Activity activity) {
        try {
            Intent i = new Intent();
            i.setClassName("com.zenlatec", "com.zenlatec.PermissionCheck");
            // The result comes back to this activity's onActivityResult with request code 28.
            activity.startActivityForResult(i, PermissionCheckActivityCode);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.PerformPermissionCheck", Debugging);
        }
    }

    /**
     * Returns true when the context or the array is null, and also when the array is empty. It
     * returns false at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String...permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * When GPSEnabled is false the list stays empty, so this always returns true.
     */
    public static boolean AreLocationPermissionsGranted(Context AppContext) {
        List<String> Permissions = new ArrayList<>();

        if (GPSEnabled) {
            Permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            Permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        return hasPermissions(AppContext, Permissions.toArray(new String[0]));
    }
    /**
     * Channels exist only from API 26 (O). On older versions this does nothing. The channel IDs
     * are what notifications refer to, so changing an ID creates a new channel instead of renaming
     * the old one.
     */
    private void createNotificationChannels() {
        try {
            // create android channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //ROUTEMOBILE SERVICE CHANNEL
                NotificationChannel ServiceChannel = new NotificationChannel("ServiceNotification", "RouteMobile Service Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                ServiceChannel.setDescription(getResources().getString(R.string.service_channel_description)); //SEE STRINGS.XML FOR DESCRIPTION
                //ROUTEMOBILE DELIVERY CHANNEL
                NotificationChannel DeliveryChannel = new NotificationChannel("DeliveryNotification", "RouteMobile Delivery Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);

                DeliveryChannel.setDescription(getResources().getString(R.string.delivery_channel_description)); //SEE STRINGS.XML FOR DESCRIPTION
                DeliveryChannel.enableLights(true);
                DeliveryChannel.enableVibration(true);
                DeliveryChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                // The pattern alternates off and on durations in milliseconds, starting with a 100
                // ms delay.
                DeliveryChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                NotificationManager notificationManager = getSystemService(NotificationManager.class);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(ServiceChannel);
                    notificationManager.createNotificationChannel(DeliveryChannel);
                }

            }

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.createNotificationChannels", Debugging);
        }
    }


    //Check if an existing local database exists
    public static boolean DoesRouteMobileDatabaseExist() {
        // dbh must be assigned before this runs. getWritableDatabase is outside the try, so a
        // failure there propagates to the caller instead of returning false. Any error while
        // querying the customer table is taken to mean the database does not exist.
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            Cursor c = db.rawQuery("Select count(*) from customer", null);
            c.close();

            db.close();
            return true;
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.DoesRouteMobileDatabaseExist - Error Checking If RouteMobile Database Exists, which means it most likely does not exist!", Debugging);
            return false;
        }
    }

    /**
     * Updates record in local devicestatus table
     */
    public static void LogDeviceStatus(boolean LastLoginFlag, boolean LastLogoutFlag, boolean LastStartUpFlag, boolean LastShutDownFlag, boolean BatteryInfoFlag, boolean LastSuccessfulSyncFlag) {
        try {
            //Updates the current status for a device with last login, last logout, startup state, shutdown state and battery info
            if (DeviceID == null) return;
            if ("".equals(DeviceID)) return;

            SQLiteDatabase db = dbh.getWritableDatabase();

            // The insert fails when a row for this DeviceID already exists. The update below has
            // no WHERE clause, so it applies to every row in DeviceStatus.
            try { //Insert record if it does not exist
                db.execSQL("Insert Into DeviceStatus values (" + DeviceID + ",0,0,0,0,0,0,'','','','',0)");
            } catch (Exception ex) {
                //The record already exists, so ignore the exception
            }

            StringBuilder sql = new StringBuilder();

            // A driver or truck that has not been selected is stored as 0. Both IDs are appended
            // unquoted, so they must be numeric text.
            String tmpSalesRepID = SelectedDriverID;
            if (tmpSalesRepID == null) tmpSalesRepID = "0";

            String tmpTruckID = SelectedTruckID;
            if (tmpTruckID == null) tmpTruckID = "0";

            sql.append("update DeviceStatus set SalesRepID=").append(tmpSalesRepID).append(", TruckID=").append(tmpTruckID);

            // The flags only choose which columns are written. The values come from the static
            // fields at call time, so those fields must be set before this method is called.
            // Battery values are written as -1 if they were never captured.
            if (LastLoginFlag) sql.append(", LastLogin='").append(LastLogin).append("'");
            if (LastLogoutFlag) sql.append(", LastLogout='").append(LastLogout).append("'");
            if (LastStartUpFlag) sql.append(", LastStartUp='").append(LastStartUp).append("'");
            if (LastShutDownFlag) sql.append(", LastShutDown='").append(LastShutDown).append("'");
            if (BatteryInfoFlag) {
                sql.append(", BatteryLevel=").append(String.valueOf(BatteryLevel));
                sql.append(", BatteryScale=").append(String.valueOf(BatteryScale));
                sql.append(", BatteryTemp=").append(String.valueOf(BatteryTemp));
                sql.append(", BatteryVoltage=").append(String.valueOf(BatteryVoltage));
            }

            // RouteUpdate is set to 1 on every call, whatever the flags are.
            sql.append(", RouteUpdate=1");

            try {
                // A failed update is logged with its full SQL. The database is still closed
                // afterwards, and the invoice upload still runs.
                db.execSQL(sql.toString());
            } catch (Exception ex) {
                ErrorLog.LogError(ex, "LogDeviceStatus: Execute Sql Of " + sql.toString(), false);
            }

            db.close();

            //Upload invoices if told to do so
            if (LastSuccessfulSyncFlag) {
                try {
                    new UploadPendingInvoicesTask().execute();
                } catch (Exception ex2) {
                    //Exceptions do NOT need to be logged here 
                }

                //FORCE SYNC FLAG FALSE
                SyncRequired = false;
            }

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.LogDeviceStatus", false);
        }
    }

    /**
     * AlertDialog needs an Activity context. With an application context, show() fails, and the
     * error is logged instead of being thrown.
     */
    public static void showDialog(String message, String title, Context AppContext) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppContext);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Error in Common.showDialog(String Message, String Title, Context AppContext)", Debugging);
        }
    }


    //Creates tables and views that may be missing from an existing local database; errors (e.g. already existing objects) are ignored
    public static void ExecuteUpdates() {
        // Each statement runs in its own try so a failure, most often because the table or view
        // already exists, does not stop the rest. A table that already exists is left as it is, so
        // new columns added to these definitions never reach an existing database. Views come
        // after the tables and views they read from: vwCurrentDeviceLog, then vwHotShotProducts,
        // then vwTruckInventoryAllProducts, then vwProductNameDisplay and vwTruckInventoryDisplay.
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            db.execSQL("CREATE TABLE Disclaimers (" +
                    "DisclaimerID INTEGER NOT NULL, " +
                    "Name VARCHAR(100) NOT NULL, " +
                    "Disclaimer VARCHAR(999999) NOT NULL, " +
                    "ZenlaTecFontSize FLOAT NOT NULL, " +
                    "RouteMobileFontSize FLOAT NOT NULL, " +
                    "PRIMARY KEY (DisclaimerID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE DisclaimerAssignments (" +
                    "DisclaimerID INTEGER NOT NULL, " +
                    "ProductID INTEGER NOT NULL, " +
                    "ProductTypeID INTEGER NOT NULL, " +
                    "PRIMARY KEY (DisclaimerID, ProductID, ProductTypeID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyChecklistQuestions (" +
                    "QuestionsID INTEGER NOT NULL, " +
                    "Question VARCHAR(500) NOT NULL, " +
                    "QuestionSeq INTEGER NOT NULL, " +
                    "ChainID INTEGER NOT NULL, " +
                    "PRIMARY KEY (QuestionsID, ChainID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyInvoiceChecklistData (" +
                    "TicketNumber VARCHAR(20) NOT NULL, " +
                    "QuestionID INTEGER NOT NULL, " +
                    "ChainID INTEGER NOT NULL, " +
                    "Value INTEGER NOT NULL, " +
                    "CustomerConfirmationNumber VARCHAR(20) NOT NULL, " +
                    "RouteUpdate INTEGER NOT NULL, " +
                    "PRIMARY KEY (TicketNumber, QuestionID, ChainID, Value));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyAssetCollectionCode (" +
                    "CollectionCodeID INTEGER NOT NULL, " +
                    "Value VARCHAR(1000) NOT NULL, " +
                    "PRIMARY KEY (CollectionCodeID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyAssetScan (" +
                    "CustomerNumber VARCHAR(20) NOT NULL, " +
                    "Barcode VARCHAR(25) NOT NULL, " +
                    "IsManualEntry INTEGER NOT NULL, " +
                    "CollectionCodeID INTEGER NOT NULL, " +
                    "ScanDateTime VARCHAR(25) NOT NULL, " +
                    "Latitude DOUBLE NOT NULL, " +
                    "Longitude DOUBLE NOT NULL, " +
                    "Deleted INTEGER NOT NULL, " +
                    "Notes VARCHAR(1000) NOT NULL, " +
                    "RouteUpdate INTEGER NOT NULL, " +
                    "PRIMARY KEY(CustomerNumber, Barcode));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyIOAData (" +
                    "ZenlaTecDistributorID INTEGER NOT NULL, " +
                    "CustomerNumber VARCHAR(20) NOT NULL, " +
                    "DeliveryDate VARCHAR(25) NOT NULL, " +
                    "ItemNumber INTEGER NOT NULL, " +
                    "Qty FLOAT NOT NULL, " +
                    "RouteUpdate INTEGER NOT NULL, " +
                    "PRIMARY KEY (ZenlaTecDistributorID, CustomerNumber, DeliveryDate, ItemNumber));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ScanCodes (" +
                    "ScanCodeID INTEGER NOT NULL, " +
                    "ScanCode VARCHAR(100) NOT NULL, " +
                    "PRIMARY KEY (ScanCodeID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ScanActions (" +
                    "ScanActionID INTEGER NOT NULL, " +
                    "ScanAction VARCHAR(100) NOT NULL, " +
                    "SortOrder INTEGER NOT NULL, " +
                    "Active INTEGER NOT NULL, " +
                    "PRIMARY KEY (ScanActionID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE Scans (" +
                    "AssetScanID INTEGER NOT NULL, " +
                    "DeviceID INTEGER NOT NULL, " +
                    "DeviceLogID INTEGER NOT NULL, " +
                    "RepID INTEGER NOT NULL, " +
                    "CustomerID INTEGER NOT NULL, " +
                    "Equip_ID INTEGER NOT NULL, " +
                    "Barcode VARCHAR(25) NOT NULL, " +
                    "ScanDateTime VARCHAR(25) NOT NULL, " +
                    "ScanCodeID INTEGER NOT NULL, " +
                    "IsManualEntry INTEGER NOT NULL, " +
                    "Latitude FLOAT NOT NULL, " +
                    "Longitude FLOAT NOT NULL, " +
                    "ScanActionID INTEGER NOT NULL, " +
                    "Notes VARCHAR(500) NOT NULL, " +
                    "ActionResults VARCHAR(1000) NOT NULL, " +
                    "PRIMARY KEY (AssetScanID, DeviceID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE VIEW vwDisclaimerInvoices as select distinct i.InvoiceNo, d.* from Invoices i" +
                    " inner join InvoiceDetails id on i.invoiceno=id.invoiceno" +
                    " inner join Inventory inv on id.ProductID=inv.ProductID" +
                    " inner join DisclaimerAssignments da on (da.ProductID=inv.ProductID or da.ProductTypeID=inv.ProductTypeID)" +
                    " inner join Disclaimers d on da.DisclaimerID=d.DisclaimerID;");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE LinkedPricingProducts (" +
                    "ProductID1 INTEGER NOT NULL," +
                    "ProductID2 INTEGER NOT NULL," +
                    "PRIMARY KEY (ProductID1, ProductID2));");
        } catch (Exception ex) {
        }
        try {
            // The current device log is every DeviceLog row whose EndDateTime is still empty.
            db.execSQL("Create View vwCurrentDeviceLog as select * from DeviceLog where EndDateTime='';");
        } catch (Exception ex) {
        }
        try {
            // LPLNo is built as LocationID-ProductID-0, so location 5 and product 12 give
            // "5-12-0". Every product ever used in HotShotDetails appears once per current device
            // log row, with zero quantities.
            db.execSQL( "Create View vwHotShotProducts as " +
                        "SELECT dl.DeviceID, dl.LocationID, p.ProductID, 0 as LotID, 1 as Current, 0 as QtyLoaded, 0 as QtyRemaining, 0 as CopiedFromHost, 0 as InventoryLocationsKey," +
                        "\ndl.LocationID || '-' || p.ProductID || '-0' as LPLNo, dl.RepID, dl.StartDateTime as LoadTime" +
                        "\nFROM vwCurrentDeviceLog dl" +
                        "\ncross join (select ProductID from HotShotDetails group by ProductID) p;");
        } catch (Exception ex) {
        }
        try {
            // Product depends on the ProductsDisplay setting being 1 to 4. Any other value, or a
            // missing setting, leaves Product NULL because the CASE has no ELSE.
            db.execSQL("create view vwProductNameDisplay as \n" +
                    "select ProductID,\n" +
                    "case (select cast(settingvalue as int) as ProductsDisplay from PocketRouteSettings where SettingName='ProductsDisplay')\n" +
                    "when 1 then StockNo\n" +
                    "when 2 then ProductDesc\n" +
                    "when 3 then case when StockNo=ProductDesc then StockNo else StockNo || ' / ' || ProductDesc end\n" +
                    "when 4 then case when ProductDesc=StockNo then ProductDesc else ProductDesc || ' / ' || StockNo end\n" +
                    "end as Product\n" +
                    "from Inventory;");
        } catch (Exception ex) {
        }
        try {
            // UNION with select * pairs columns by position, so vwHotShotProducts must list the
            // same number of columns in the same order as TruckInventory. Hot-shot products are
            // added only when their ProductID is not already in TruckInventory, and UNION also
            // drops duplicate rows.
            db.execSQL( "Create View vwTruckInventoryAllProducts as\n" +
                        "select * from TruckInventory\n" +
                        "union\n" +
                        "select * from vwHotShotProducts where ProductID not in (select ProductID from TruckInventory);");
        } catch (Exception ex) {
        }
        try {
            // Committed is 0 for rows whose Current is 0. Otherwise it sums hot-shot quantities
            // that are not cancelled and whose WhenCompleted is '' or '0'. Transfers of type 4 or
            // 5 count as TransIn when FromLocationID differs from the current device log location,
            // and as TransOut when it matches.
            db.execSQL("Create View vwTruckInventoryDisplay as\n" +
                    "SELECT t.LPLNo, pnd.Product, ifnull(l.LotNo,'0') as LotNo, t.QtyRemaining,\n" +
                    "case when current=0 then 0 else IfNull((Select SUM(Quantity) from HotShotDetails hsd inner join HotShots hs on hsd.HotShotID=hs.HotShotID where hsd.ProductID=t.ProductID and hs.Cancelled=0 and (hs.WhenCompleted='' or hs.WhenCompleted='0')),0) end as Committed,\n" +
                    "t.Current, t.QtyLoaded,  i.ProductID, \n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (3,7)),0) as SOLD, \n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (6)),0) as RETURN, \n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (1)),0) +\n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID <> (select LocationID from vwCurrentDeviceLog) and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4,5)),0) as TransIn, \n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (2)),0) +\n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID = (select LocationID from vwCurrentDeviceLog) and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4,5)),0) as TransOut \n" +
                    "FROM vwTruckInventoryAllProducts t \n" +
                    "inner join Inventory i on t.ProductID=i.ProductID \n" +
                    "inner join vwProductNameDisplay pnd on i.ProductID=pnd.ProductId \n" +
                    "left outer join Lots l on t.LotID=l.lotID \n" +
                    "Order By pnd.Product COLLATE NOCASE, l.LotNo COLLATE NOCASE;");
        } catch (Exception ex) {
        }
        // Every statement above catches its own error, so the database is always closed once it
        // has been opened.
        db.close();
    }

    /**
     * When CurrentCustomer is null, the previously captured ID is kept.
     */
    public static void CaptureCurrentCustomerID() {
        //Saves the current customerID in another variable to prevent it from changing during the course of the app
        if (CurrentCustomer != null) CapturedCustomerID = CurrentCustomer.CustomerID;
    }

    /**
     * Reloads every mobile setting from the local database into the static fields. Defaults are
     * assigned first and the PocketRouteSettings values are applied over them.
     * MobileSettingsLoaded ends true only if every step succeeds. The database is closed on every
     * exit path, including the early return.
     */
    public static void LoadMobileSettings()
    {
        SQLiteDatabase db = dbh.getWritableDatabase();

        try {
            Cursor cur;

            try {
                cur = db.rawQuery("Select PaymentTypeID as _id, PaymentTypeDesc as Display from PaymentType Order By PaymentTypeDesc COLLATE NOCASE", null);
            } catch (Exception ex) {
                // If the payment type query itself fails, the method gives up before anything is
                // reset. Every field, including MobileSettingsLoaded, keeps whatever the previous
                // load left, and the finally block still closes the database.
                return;
            }

            try {
                //INITIALIZE PAYMENT TYPE LISTS
                MobileSettingsLoaded = false;

                // The three lists are rebuilt from scratch on each load. The COD and CASH lists
                // stay empty until the loop near the end fills them from this one.
                PaymentTypeDisplay = new ArrayList<>();
                PaymentTypeDisplayCOD = new ArrayList<>();
                PaymentTypeDisplayCASH = new ArrayList<>();

                // Rows arrive sorted by description, ignoring case. When two descriptions match
                // the same special type, the later one alphabetically overwrites the earlier ID
                // and name. A type with no match keeps the ID and name from the previous load,
                // because these fields are not reset here.
                while (cur.moveToNext()) {
                    int ID = cur.getInt(0);
                    String Display = cur.getString(1);

                    ItemDisplay newPM = new ItemDisplay(ID, Display);
                    Common.PaymentTypeDisplay.add(newPM);

                    //Load Specific Payment Methods
                    if ("CHARGE".equals(Display.toUpperCase().replace(" ", "").trim())) {
                        ChargePaymentTypeID = ID;
                        ChargePaymentType = Display;
                    }

                    if ("CREDITCARD".equals(Display.toUpperCase().replace(" ", "").trim())) {
                        CreditCardPaymentTypeID = ID;
                        CreditCardPaymentType = Display;
                    }

                    // This check strips periods instead of spaces. "C.C." and "cc" match, and
                    // either one overwrites a "Credit Card" match found earlier in the loop.
                    if ("CC".equals(Display.toUpperCase().replace(".", "").trim())) {
                        CreditCardPaymentTypeID = ID;
                        CreditCardPaymentType = Display;
                    }

                    if ("CHECK".equals(Display.toUpperCase().replace(" ", "").trim())) {
                        CheckPaymentTypeID = ID;
                        CheckPaymentType = Display;
                    }

                    if ("CASH".equals(Display.toUpperCase().replace(" ", "").trim())) {
                        CashPaymentTypeID = ID;
                        CashPaymentType = Display;
                    }
                }

                cur.close();

                //TEST AND ASSIGN SHOWLOTS
                cur = db.rawQuery("Select count(*) from Lots where LotID>0 and Not LotNo='0'", null);

                // A count query returns exactly one row. ShowLots is therefore true only when at
                // least one lot has a positive LotID and a LotNo other than '0'.
                while(cur.moveToNext()){
                    if(cur.getInt(0)>0){
                        Common.ShowLots = true;
                    }else{
                        Common.ShowLots = false;
                    }
                }

                cur.close();

                //Default printer width, replaced by the device's own value when one is set
                DevicePrinterWidth = 3;

                try {
                    // String.valueOf turns a null DeviceID into the text "null". The query then
                    // looks for that literal ID instead of failing.
                    cur = db.rawQuery("Select PrinterWidthID from Devices where DeviceID=?", new String[]{String.valueOf(DeviceID)});

                    while (cur.moveToNext()) {
                        int Selection = cur.getInt(0);

                        // Zero or negative widths are ignored, so the default width of 3 stays. If
                        // several rows match, the last positive one wins.
                        if (Selection > 0) {
                            DevicePrinterWidth = Selection;
                        }
                    }
                }catch (Exception ex) {
                    // A failure reading the printer width is logged and the load continues with
                    // the width already set.
                    ErrorLog.LogError(ex, "Common.LoadMobileSettings - get Device PrinterWidthID", Debugging);
                }finally {
                    cur.close();
                }

                // These defaults are assigned before the settings table is read. If an exception
                // stops the load partway, the fields not yet read keep these values instead of
                // values from an earlier load. Several later checks also fall back to them: print
                // quality, measure unit, payment type ID, delivery times and printer name.
                UseTruckLoadSystem = false;
                UseFullSyncCompression = false;
                UsePartialSyncCompression = false;
                AllowPriceChanges = false;
                AllowEquipmentTransfer= false;
                AllowEquipmentEdit= false;
                ShowCustomerBalance= false;
                DefaultPaymentTypeID= 1;
                DefaultPaymentType= "CASH";
                DirectFullSyncPassword = "CHANGE_ME";
                AutoDecimalsInPayment= false;
                HideDollarsOnReprints= false;
                HideLineItemDollarsOnReprints= false;
                HideDollarsOnAllPrints= false;
                HideLineItemDollarsOnAllPrints= false;
                HideTotalSalesOnDriverLogoutReport= false;
                RM_AlwaysUploadInvoices = false;
                RM_AllowInventoryTransfer = false;
                RM_GPSInterval=60000;
                RM_UploadTimerDelay=60000;
                RM_LockCustomerList = false;
                RM_ShowCust1Tab = false;
                RM_ShowCust2Tab = false;
                RM_ShowEquipmentTab = false;
                RM_ShowInvoiceHistoryTab = false;
                RM_ShowNotesTab = false;
                RM_ShowHotShots = false;
                DisableHotShotCountDownTimer = false;
                RM_CustomReportFolder="";
                RM_InvoicesDownloaded = 1;
                RM_Printer = "DPP-350";
                RM_WarnIfOversold = true;
                RM_ScreenSize = "Normal";
                RM_ShowZenlaTecReports = false;
                RM_AllowDeliveryTransfer = false;
                RM_StartInScanMode = false;
                RM_AutoShowNotesInDelivery = false;
                RM_CreditCardSwipeDevice = "";
                RM_ProcessCreditCards = false;
                ArgoFireUserName = "";
                ArgoFirePassword = "";
                RM_HideNewInvoiceButton = false;
                // The device list is replaced with an empty list on every load, and nothing in
                // this method adds to it.
                Common.DeliveryDevices = new ArrayList<ItemDisplay>();
                Common.RM_Invoice_MerchandiseAmount = "Merchandise Amount";
                Common.RM_Invoice_SalesTax = "Sales Tax";
                Common.RM_Invoice_PaidOnSite = "Paid OnSite";
                Common.RM_Invoice_PaymentType = "Payment Type";
                Common.RM_Invoice_CheckNoApprovalCode = "";
                Common.RM_Invoice_BalanceDue = "Balance Due";
                Common.RM_Invoice_CustRefNo = "Cust Ref No";
                Common.RM_Invoice_Customer_Terms="Terms";
                Common.RM_Invoice_BySigningMessage = "By signing, you are verifying that:";
                Common.RM_Invoice_Total = "Invoice Total";
                RM_Invoice_IncludeTaxInDetails = false;
                RM_DefaultNumberOfCopies = 2;
                // The copy count follows the default copy count, and it is assigned again once the
                // setting is read.
                NumberOfCopies = RM_DefaultNumberOfCopies;
                RM_SigWidth = 600;
                RM_SigDateFontSize = 24;
                RM_SigDateTop = 25;
                RM_SigPenWidth = 4;
                RM_SigColorRGB = "0,0,255";
                RM_PrintQuality = 100;
                RM_ForceAutoSelect = false;
                RM_ShowCollectCODMessage = false;
                RM_PictureMaxSize = 600;
                RM_PrintCustomerID = false;
                RM_PrintBarCode = false;
                RM_PrintInvoiceTerms = false;
                RM_PrintDiscount = false;
                RM_RemoveDecimalFromQuantity = false;
                RM_WarehouseDevice = false;
                RM_AnyLocationDevice = false;
                RM_ExcludeFromTruckLoad = false;
                RM_ExcludeFromTruckLoadPassword = "";
                RM_AllowGeocodeUpdate = false;
                RM_UploadErrorLogs = false;
                RM_RequireNotesForZeroDollarInvoice = false;
                RM_MinimumPointsForValidSignature = 0;
                RM_RestrictToParLevels = false;
                RM_LockPreOrderPricing = false;
                RM_TextForUnprintedCredit ="";
                RM_5CentRoundingProductID=0;
                RM_CustomerIDsAddedToEveryRoute="";
                RM_AllowChargeForCOD = false;
                RM_TruckLogStates = "";
                RM_DoNotTransferAllProductIDs = "";
                SaleTypeNames = "Normal,Replace,Refund,Return";
                RM_SaleTypesToHide = "";
                RM_AcknowledgeDeliveryOnConfirmPress = false;
                RM_DateFormat = "MM/dd/yyyy";
                RM_UseArrivalDeparture = false;
                RM_CaptureGPSFromStartup = false;
                RM_AutoStart = false;
                RM_RemoveExitMenu = false;
                RM_RequireTypedSignature = false;
                Common.SortLotsDescending = false;
                Common.AlwaysChargeTax = false;
                RM_SuppressInventoryPrintoutOnLogoutReport = false;
                UploadDatabaseUponLogout = false;
                RingBuzzOption = "";
                SuppressEmailAddressOnInvoicePrintouts = false;
                DisableChargeTaxCheckBox = false;
                UseRouteMail = false;
                BugDriverIfGPSIsTurnedOff=false;
                LogGPSEnabledDisabled=false;
                CreateNewCustomer = false;
                CreateDeliveryOrders = false;
                CreateMaintenanceOrders = false;
                ReprintAction = 0;
                InvoiceGPSAction = 0;
                InvoiceGPSDistanceAllowed = 0;
                InvoiceGPSDistanceMeasuredAs = GPSCoordinates.MeasureAs.METERS;
                RM_HideParInvoiceButton = false;
                RM_HidePayInvoiceButton = false;
                IncludeRefundsInProductBreakdown = false;
                RouteMobileNotificationEmail = "";
                RouteMobileNotificationText = "";
                DefaultScheduledDeliveryTimeRange = "12:00 am - 12:00 am";
                DefaultScheduledDeliveryTimeBegin = "12:00 am";
                DefaultScheduledDeliveryTimeEnd = "12:00 am";
                No$OnPrintAcceptsPaidOnSite = false;
                RequireCheckNoForChecks = false;
                KCSSMTPServerName = "";
                KCSSMTPUserName = "";
                KCSSMTPPassword = "";
                KCSSMTPPort = "";
                KCSSMTPUseSSL = false;
                LogPartialSyncs = false;
                CreditCardPaymentMethodDefaultFillsPaidOnSite = false;
                ShowTaxDetailOnInvoices = false;
                HideAutoSelectCustomer = false;
                ReddyDUNSNumber = "123456789";
                ReddyLocationID = "0";
                ReddyCommID = "5550100000";
                DEXVersion = "5010";
                DEX_StripDash = false;
                VersatileDEXVersion5 = "";
                VersatileDEXVersion4 = "";
                ReddyIceExport_ForceReddyCustomerPrices = false;
                ReddyIceExport_ForceReddyTaxPercentages = false;
                ReddyIceExport_ForceDEX = false;
                ReddyIceExport_ForcePODCapture = false;
                ReddyIceExport_ForceReddyAssetScan = false;
                UseZenlaTecDox = false;
                DeleteCapturedImagesFromDevice = false;
                DisableCropImages = false;
                DEXUsingEDIConfigurationsUPCInsteadOfProducts = false;
                PictureCompressionQuality = 100;
                PODPictureCompressionQuality = 100;
                Common.PODPictureMaxSize = 600;
                Common.Debugging = false;
                Common.WakeLock1_Type = "PARTIAL_WAKE_LOCK";
                Common.WakeLock2_Action = "ACQUIRE_CAUSES_WAKEUP";
                Common.WakeLock3_Location = "LOCATION_MODE_NO_CHANGE";
                Common.WakeLockUpdatesAllowed = false;
                Common.RouteMobileDisclaimerTerms = "";
                Common.RouteMobile_PrintSizeFactor = 1.0;
                Common.RouteMobile_PrintSize1_Normal = 24.0f;
                Common.RouteMobile_PrintSize2_Large = 28.0f;
                Common.RouteMobile_PrintSize3_CompanyInfo = 32.0f;
                Common.RouteMobile_PrintSize4_XLarge = 36.0f;
                Common.SuppressWhenDue = false;
                Common.UploadRouteMobileLogs = false;
                Common.RemoveTransferAllFromLogout = false;
                Common.PrinterCustomPixelWidth = 0;
                Common.RouteMobileInvoiceDateExtendedHours = 0;
                Common.ProductsDisplay = 1;
                Common.ProductsDisplaySQL = " StockNo ";
                Common.RouteMobileRequiredNotesList="";
                Common.CustomerTermsThatCharge = "";
                Common.UseRouteIce = false;
                // The map is rebuilt on every load, so settings deleted from the table do not
                // survive a reload.
                Common.MobileSettings = new HashMap<>();

                Cursor curSettings = db.rawQuery("Select SettingName, SettingValue from PocketRouteSettings", null);

                while (curSettings.moveToNext()) {
                    // Names are upper-cased before being stored. If two rows differ only in case,
                    // the later row overwrites the earlier one. A null name throws and aborts the
                    // load.
                    String rowSetting = curSettings.getString(0).toUpperCase();
                    String rowSettingValue = curSettings.getString(1);

                    Common.MobileSettings.put(rowSetting, rowSettingValue);
                }

                curSettings.close();

                //BOOLEAN SETTINGS
                Common.UseTruckLoadSystem = Common.GetBooleanSettingValue("UseTruckLoadSystem");
                Common.AllowPriceChanges = Common.GetBooleanSettingValue("AllowPriceChanges");
                Common.UseFullSyncCompression = Common.GetBooleanSettingValue("UseFullSyncCompression");
                Common.UsePartialSyncCompression = Common.GetBooleanSettingValue("UsePartialSyncCompression");
                Common.AllowEquipmentTransfer = Common.GetBooleanSettingValue("AllowEquipmentTransfer");
                Common.AllowEquipmentEdit = Common.GetBooleanSettingValue("AllowEquipmentEdit");
                Common.ShowCustomerBalance = Common.GetBooleanSettingValue("ShowCustomerBalance");
                Common.AutoDecimalsInPayment = Common.GetBooleanSettingValue("AutoDecimalsInPayment");
                Common.HideDollarsOnReprints = Common.GetBooleanSettingValue("HideDollarsOnReprints");
                Common.HideLineItemDollarsOnReprints = Common.GetBooleanSettingValue("HideLineItemDollarsOnReprints");
                Common.HideDollarsOnAllPrints = Common.GetBooleanSettingValue("HideDollarsOnAllPrints");
                Common.HideLineItemDollarsOnAllPrints = Common.GetBooleanSettingValue("HideLineItemDollarsOnAllPrints");
                Common.HideTotalSalesOnDriverLogoutReport = Common.GetBooleanSettingValue("HideTotalSalesOnDriverLogoutReport");
                Common.RM_AllowInventoryTransfer = Common.GetBooleanSettingValue("RM_AllowInventoryTransfer");
                Common.RM_AlwaysUploadInvoices = Common.GetBooleanSettingValue("RM_AlwaysUploadInvoices");
                Common.RM_LockCustomerList = Common.GetBooleanSettingValue("RM_LockCustomerList");
                Common.RM_ShowCust1Tab = Common.GetBooleanSettingValue("RM_ShowCust1Tab");
                Common.RM_ShowCust2Tab = Common.GetBooleanSettingValue("RM_ShowCust2Tab");
                Common.RM_ShowEquipmentTab = Common.GetBooleanSettingValue("RM_ShowEquipmentTab");
                Common.RM_ShowInvoiceHistoryTab = Common.GetBooleanSettingValue("RM_ShowInvoiceHistoryTab");
                Common.RM_ShowNotesTab = Common.GetBooleanSettingValue("RM_ShowNotesTab");
                Common.RM_ShowHotShots = Common.GetBooleanSettingValue("RM_ShowHotShots");
                Common.DisableHotShotCountDownTimer = Common.GetBooleanSettingValue("DisableHotShotCountDownTimer");
                Common.RM_ShowZenlaTecReports = Common.GetBooleanSettingValue("RM_ShowZenlaTecReports");
                Common.RM_AllowDeliveryTransfer = Common.GetBooleanSettingValue("RM_AllowDeliveryTransfer");
                Common.RM_StartInScanMode = Common.GetBooleanSettingValue("RM_StartInScanMode");
                Common.RM_AutoShowNotesInDelivery = Common.GetBooleanSettingValue("RM_AutoShowNotesInDelivery");
                Common.RM_ProcessCreditCards = Common.GetBooleanSettingValue("RM_ProcessCreditCards");
                Common.RM_HideNewInvoiceButton = Common.GetBooleanSettingValue("RM_HideNewInvoiceButton");
                Common.RM_PrintCustomerID = Common.GetBooleanSettingValue("RM_PrintCustomerID");
                Common.RM_ForceAutoSelect = Common.GetBooleanSettingValue("RM_ForceAutoSelect");
                Common.RM_ShowCollectCODMessage = Common.GetBooleanSettingValue("RM_ShowCollectCODMessage");
                Common.RM_PrintBarCode = Common.GetBooleanSettingValue("RM_PrintBarCode");
                Common.RM_PrintInvoiceTerms = Common.GetBooleanSettingValue("RM_PrintInvoiceTerms");
                Common.RM_PrintDiscount = Common.GetBooleanSettingValue("RM_PrintDiscount");
                Common.RM_RemoveDecimalFromQuantity = Common.GetBooleanSettingValue("RM_RemoveDecimalFromQuantity");
                Common.RM_WarehouseDevice = Common.GetBooleanSettingValue("RM_WarehouseDevice");
                Common.RM_AnyLocationDevice = Common.GetBooleanSettingValue("RM_AnyLocationDevice");
                Common.RM_ExcludeFromTruckLoad = Common.GetBooleanSettingValue("RM_ExcludeFromTruckLoad");
                Common.RM_AllowGeocodeUpdate = Common.GetBooleanSettingValue("RM_AllowGeocodeUpdate");
                Common.RM_UploadErrorLogs = Common.GetBooleanSettingValue("RM_UploadErrorLogs");
                Common.RM_RequireNotesForZeroDollarInvoice = Common.GetBooleanSettingValue("RM_RequireNotesForZeroDollarInvoice");
                Common.RM_AllowChargeForCOD = Common.GetBooleanSettingValue("RM_AllowChargeForCOD");
                Common.RM_AcknowledgeDeliveryOnConfirmPress = Common.GetBooleanSettingValue("RM_AcknowledgeDeliveryOnConfirmPress");
                Common.RM_UseArrivalDeparture = Common.GetBooleanSettingValue("RM_UseArrivalDeparture");

                Common.RM_CaptureGPSFromStartup = Common.GetBooleanSettingValue("RM_CaptureGPSFromStartup");
                Common.RM_AutoStart = Common.GetBooleanSettingValue("RM_AutoStart");
                Common.RM_RemoveExitMenu = Common.GetBooleanSettingValue("RM_RemoveExitMenu");

                Common.RM_RequireTypedSignature = Common.GetBooleanSettingValue("RM_RequireTypedSignature");
                Common.SortLotsDescending = Common.GetBooleanSettingValue("SortLotsDescending");
                Common.AlwaysChargeTax = Common.GetBooleanSettingValue("AlwaysChargeTax");
                Common.RM_SuppressInventoryPrintoutOnLogoutReport = Common.GetBooleanSettingValue("RM_SuppressInventoryPrintoutOnLogoutReport");
                Common.RM_RestrictToParLevels = Common.GetBooleanSettingValue("RM_RestrictToParLevels");
                Common.RM_LockPreOrderPricing = Common.GetBooleanSettingValue("RM_LockPreOrderPricing");
                Common.RM_WarnIfOversold = Common.GetBooleanSettingValue("RM_WarnIfOversold");
                Common.UploadDatabaseUponLogout = Common.GetBooleanSettingValue("UploadDatabaseUponLogout");
                Common.SuppressEmailAddressOnInvoicePrintouts = Common.GetBooleanSettingValue("SuppressEmailAddressOnInvoicePrintouts");
                Common.DisableChargeTaxCheckBox = Common.GetBooleanSettingValue("DisableChargeTaxCheckBox");
                Common.UseRouteMail = Common.GetBooleanSettingValue("UseRouteMail");
                Common.BugDriverIfGPSIsTurnedOff = Common.GetBooleanSettingValue("BugDriverIfGPSIsTurnedOff");
                Common.LogGPSEnabledDisabled = Common.GetBooleanSettingValue("LogGPSEnabledDisabled");
                Common.CreateNewCustomer = Common.GetBooleanSettingValue("CreateNewCustomer");
                Common.CreateDeliveryOrders = Common.GetBooleanSettingValue("CreateDeliveryOrders");
                Common.CreateMaintenanceOrders = Common.GetBooleanSettingValue("CreateMaintenanceOrders");
                Common.RM_HideParInvoiceButton = Common.GetBooleanSettingValue("RM_HideParInvoiceButton");
                Common.RM_HidePayInvoiceButton = Common.GetBooleanSettingValue("RM_HidePayInvoiceButton");
                Common.IncludeRefundsInProductBreakdown = Common.GetBooleanSettingValue("IncludeRefundsInProductBreakdown");
                Common.No$OnPrintAcceptsPaidOnSite = Common.GetBooleanSettingValue("No$OnPrintAcceptsPaidOnSite");
                Common.RequireCheckNoForChecks = Common.GetBooleanSettingValue("RequireCheckNoForChecks");
                Common.KCSSMTPUseSSL = Common.GetBooleanSettingValue("KCSSMTPUseSSL");
                Common.LogPartialSyncs = Common.GetBooleanSettingValue("LogPartialSyncs");
                Common.CreditCardPaymentMethodDefaultFillsPaidOnSite = Common.GetBooleanSettingValue("CreditCardPaymentMethodDefaultFillsPaidOnSite");
                Common.ShowTaxDetailOnInvoices = Common.GetBooleanSettingValue("ShowTaxDetailOnInvoices");
                Common.HideAutoSelectCustomer = Common.GetBooleanSettingValue("HideAutoSelectCustomer");

                Common.DEX_StripDash = Common.GetBooleanSettingValue("DEX_StripDash");
                Common.ReddyIceExport_ForceReddyCustomerPrices = Common.GetBooleanSettingValue("ReddyIceExport_ForceReddyCustomerPrices");
                Common.ReddyIceExport_ForceReddyTaxPercentages = Common.GetBooleanSettingValue("ReddyIceExport_ForceReddyTaxPercentages");
                Common.ReddyIceExport_ForceDEX = Common.GetBooleanSettingValue("ReddyIceExport_ForceDEX");
                Common.ReddyIceExport_ForcePODCapture = Common.GetBooleanSettingValue("ReddyIceExport_ForcePODCapture");
                Common.ReddyIceExport_ForceReddyAssetScan = Common.GetBooleanSettingValue("ReddyIceExport_ForceReddyAssetScan");
                Common.UseZenlaTecDox = Common.GetBooleanSettingValue("UseZenlaTecDox");
                Common.DeleteCapturedImagesFromDevice = Common.GetBooleanSettingValue("DeleteCapturedImagesFromDevice");
                Common.DisableCropImages = Common.GetBooleanSettingValue("DisableCropImages");
                Common.DEXUsingEDIConfigurationsUPCInsteadOfProducts = Common.GetBooleanSettingValue("DEXUsingEDIConfigurationsUPCInsteadOfProducts");
                Common.DEXUsingEDIConfigurationsUPCInsteadOfProducts = Common.GetBooleanSettingValue("DEXUsingEDIConfigurationsUPC");

                Common.RM_Invoice_IncludeTaxInDetails = Common.GetBooleanSettingValue("RM_Invoice_IncludeTaxInDetails");

                Common.Debugging = Common.GetBooleanSettingValue("Debugging");
                Common.WakeLockUpdatesAllowed = Common.GetBooleanSettingValue("WakeLockUpdatesAllowed");
                Common.SuppressWhenDue = Common.GetBooleanSettingValue("SuppressWhenDue");
                Common.UploadRouteMobileLogs = Common.GetBooleanSettingValue("UploadRouteMobileLogs");
                Common.RemoveTransferAllFromLogout = Common.GetBooleanSettingValue("RemoveTransferAllFromLogout");
                Common.RequireProductToCreateInvoice = Common.GetBooleanSettingValue("RequireProductToCreateInvoice");

                Common.UseRouteIce = Common.GetBooleanSettingValue("UseRouteIce");

                //INT SETTINGS
                Common.ProductsDisplay = Common.GetIntSettingValue("ProductsDisplay");

                Common.RM_InvoicesDownloaded = Common.GetIntSettingValue("RM_InvoicesDownloaded");
                Common.RM_DefaultNumberOfCopies = Common.GetIntSettingValue("RM_DefaultNumberOfCopies");
                // The working copy count is reset to the configured default on every load.
                Common.NumberOfCopies = Common.RM_DefaultNumberOfCopies;

                int printQuality = Common.GetIntSettingValue("RM_PrintQuality");

                // Only values from 1 to 100 are accepted. Anything else, including 0, keeps the
                // default of 100.
                if (printQuality > 0 && printQuality <= 100)
                    RM_PrintQuality = printQuality;

                Common.RM_SigDateFontSize = Common.GetIntSettingValue("RM_SigDateFontSize");
                Common.RM_SigDateTop = Common.GetIntSettingValue("RM_SigDateTop");
                Common.RM_SigPenWidth = Common.GetIntSettingValue("RM_SigPenWidth");
                Common.RM_PictureMaxSize = Common.GetIntSettingValue("RM_PictureMaxSize");
                Common.RM_MinimumPointsForValidSignature = Common.GetIntSettingValue("RM_MinimumPointsForValidSignature");
                Common.RM_5CentRoundingProductID = Common.GetIntSettingValue("RM_5CentRoundingProductID");

                Common.RM_GPSInterval = Common.GetIntSettingValue("RM_GPSInterval");

                // A floor of 10000 is applied. Example: 5000 becomes 10000, while 30000 is kept.
                if (Common.RM_GPSInterval < 10000)
                    Common.RM_GPSInterval = 10000;

                Common.RM_UploadTimerDelay = Common.GetIntSettingValue("RM_UploadTimerDelay");

                // A floor of 60000 is applied, which is also the default. Smaller configured
                // values, including 0, become 60000.
                if (Common.RM_UploadTimerDelay < 60000)
                    Common.RM_UploadTimerDelay = 60000;

                Common.PictureCompressionQuality = Common.GetIntSettingValue("PictureCompressionQuality");

                Common.PODPictureCompressionQuality = Common.GetIntSettingValue("PODPictureCompressionQuality");

                Common.PODPictureMaxSize = Common.GetIntSettingValue("PODPictureMaxSize");

                Common.ReprintAction = Common.GetIntSettingValue("ReprintAction");
                Common.InvoiceGPSAction = Common.GetIntSettingValue("InvoiceGPSAction");
                Common.RouteMobileInvoiceDateExtendedHours = Common.GetIntSettingValue("RouteMobileInvoiceDateExtendedHours");
                Common.PrinterCustomPixelWidth = Common.GetIntSettingValue("PrinterCustomPixelWidth");

                int MeasureAs = Common.GetIntSettingValue("InvoiceGPSDistanceMeasuredAs");

                // Only codes 1 to 4 are mapped. Any other code keeps METERS, assigned in the
                // defaults above.
                switch (MeasureAs) {
                    case 1:
                        Common.InvoiceGPSDistanceMeasuredAs = GPSCoordinates.MeasureAs.METERS;
                        break;

                    case 2:
                        Common.InvoiceGPSDistanceMeasuredAs = GPSCoordinates.MeasureAs.KILOMETERS;
                        break;

                    case 3:
                        Common.InvoiceGPSDistanceMeasuredAs = GPSCoordinates.MeasureAs.FEET;
                        break;

                    case 4:
                        Common.InvoiceGPSDistanceMeasuredAs = GPSCoordinates.MeasureAs.MILES;
                        break;
                }

                Common.InvoiceGPSDistanceAllowed = Common.GetDoubleSettingValue("InvoiceGPSDistanceAllowed");

                Common.RouteMobile_PrintSizeFactor = Common.GetDoubleSettingValue("RouteMobile_PrintSizeFactor");
                // The factor is clamped to the range 0.5 to 2.0. Example: 0.2 becomes 0.5 and 3.0
                // becomes 2.0. A NaN value fails both comparisons and is kept as is.
                if (Common.RouteMobile_PrintSizeFactor < 0.5)
                    Common.RouteMobile_PrintSizeFactor = 0.5;

                if (Common.RouteMobile_PrintSizeFactor > 2.0)
                    Common.RouteMobile_PrintSizeFactor = 2.0;

                Common.RouteMobile_PrintSize1_Normal = (float)Common.GetDoubleSettingValue("RouteMobile_PrintSize1_Normal");
                Common.RouteMobile_PrintSize2_Large = (float)Common.GetDoubleSettingValue("RouteMobile_PrintSize2_Large");
                Common.RouteMobile_PrintSize3_CompanyInfo = (float)Common.GetDoubleSettingValue("RouteMobile_PrintSize3_CompanyInfo");
                Common.RouteMobile_PrintSize4_XLarge = (float)Common.GetDoubleSettingValue("RouteMobile_PrintSize4_XLarge");

                //STRING SETTINGS
                Common.RM_SigColorRGB = Common.GetStringSettingValue("RM_SigColorRGB");

                Common.RM_CustomReportFolder = Common.GetStringSettingValue("RM_CustomReportFolder");

                Common.RM_CreditCardSwipeDevice = Common.GetStringSettingValue("RM_CreditCardSwipeDevice");

                Common.ArgoFireUserName = Common.GetStringSettingValue("ArgoFireUserName");
                Common.ArgoFirePassword = Common.GetStringSettingValue("ArgoFirePassword");

                Common.RM_Invoice_MerchandiseAmount = Common.GetStringSettingValue("RM_Invoice_MerchandiseAmount");
                Common.RM_Invoice_SalesTax = Common.GetStringSettingValue("RM_Invoice_SalesTax");
                Common.RM_Invoice_PaidOnSite = Common.GetStringSettingValue("RM_Invoice_PaidOnSite");
                Common.RM_Invoice_PaymentType = Common.GetStringSettingValue("RM_Invoice_PaymentType");

                Common.RM_Invoice_CheckNoApprovalCode = Common.GetStringSettingValue("RM_Invoice_CheckNoApprovalCode");
                Common.RM_Invoice_BalanceDue = Common.GetStringSettingValue("RM_Invoice_BalanceDue");
                Common.RM_Invoice_Driver = Common.GetStringSettingValue("RM_Invoice_Driver");
                Common.RM_Invoice_CustRefNo = Common.GetStringSettingValue("RM_Invoice_CustRefNo");
                Common.RM_Invoice_Customer_Terms = Common.GetStringSettingValue("RM_Invoice_Customer_Terms");
                Common.RM_Invoice_BySigningMessage = Common.GetStringSettingValue("RM_Invoice_BySigningMessage");
                Common.RM_Invoice_Total = Common.GetStringSettingValue("RM_Invoice_Total");

                Common.RM_ExcludeFromTruckLoadPassword = Common.GetStringSettingValue("RM_ExcludeFromTruckLoadPassword");
                Common.RM_TextForUnprintedCredit = Common.GetStringSettingValue("RM_TextForUnprintedCredit");

                Common.DirectFullSyncPassword = Common.GetStringSettingValue("DirectFullSyncPassword");

                Common.RM_CustomerIDsAddedToEveryRoute = Common.GetStringSettingValue("RM_CustomerIDsAddedToEveryRoute");

                Common.RM_TruckLogStates = Common.GetStringSettingValue("RM_TruckLogStates");

                Common.RM_DoNotTransferAllProductIDs = Common.GetStringSettingValue("RM_DoNotTransferAllProductIDs");

                Common.SaleTypeNames = Common.GetStringSettingValue("SaleTypeNames");
                Common.RM_SaleTypesToHide = Common.GetStringSettingValue("RM_SaleTypesToHide");
                Common.RM_DateFormat = Common.GetStringSettingValue("RM_DateFormat");

                Common.RM_ScreenSize = Common.GetStringSettingValue("RM_ScreenSize");
                Common.RingBuzzOption = Common.GetStringSettingValue("RingBuzzOption");

                Common.RouteMobileNotificationEmail = Common.GetStringSettingValue("RouteMobileNotificationEmail");
                Common.RouteMobileNotificationText = Common.GetStringSettingValue("RouteMobileNotificationText");

                Common.DefaultScheduledDeliveryTimeRange = Common.GetStringSettingValue("DefaultScheduledDeliveryTimeRange");

                Common.KCSSMTPServerName = Common.GetStringSettingValue("KCSSMTPServerName");
                Common.KCSSMTPUserName = Common.GetStringSettingValue("KCSSMTPUserName");
                Common.KCSSMTPPassword = Common.GetStringSettingValue("KCSSMTPPassword");
                Common.KCSSMTPPort = Common.GetStringSettingValue("KCSSMTPPort");

                Common.ReddyDUNSNumber = Common.GetStringSettingValue("ReddyDUNSNumber");
                Common.ReddyLocationID = Common.GetStringSettingValue("ReddyLocationID");
                Common.ReddyCommID = Common.GetStringSettingValue("ReddyCommID");

                Common.VersatileDEXVersion5 = Common.GetStringSettingValue("VersatileDEXVersion5");
                Common.VersatileDEXVersion4 = Common.GetStringSettingValue("VersatileDEXVersion4");

                Common.WakeLock1_Type = Common.GetStringSettingValue("WakeLock1_Type");
                Common.WakeLock2_Action = Common.GetStringSettingValue("WakeLock2_Action");
                Common.WakeLock3_Location = Common.GetStringSettingValue("WakeLock3_Location");

                Common.RouteMobileDisclaimerTerms = Common.GetStringSettingValue("RouteMobileDisclaimerTerms");

                Common.RM_Printer = Common.GetStringSettingValue("RM_Printer");

                // An empty printer setting falls back to the same default printer name used above.
                if(Common.RM_Printer.equals("")) {
                    Common.RM_Printer = "DPP-350";
                }

                //DELIVERY REFERENCE PAYMENT METHOD IDS
                Common.DeliveryReferencePaymentMethodIDsSetting = Common.GetStringSettingValue("DeliveryReferencePaymentMethodIDs");

                //PARSE THE COMMA SEPARATED IDS INTO A LIST
                String[] delimDRPMs = Common.DeliveryReferencePaymentMethodIDsSetting.split(",");

                Common.DeliveryReferencePaymentMethodIDs = new ArrayList<Integer>();

                for (String idDRPM : delimDRPMs) {
                    String cleansedString = idDRPM.trim();

                    if(Common.IsNumeric(cleansedString)) {
                        try {
                            Common.DeliveryReferencePaymentMethodIDs.add(Integer.parseInt(cleansedString));
                        }catch (Exception ex) {
                            // Integer.parseInt can still throw for a numeric piece that is too
                            // large for an int, such as "99999999999". That entry is logged and
                            // skipped, and the rest of the list still loads.
                            ErrorLog.LogError(ex, "Main.LoadCommonData: Loading DeliveryReferencePaymentMethodIDs", Debugging);
                        }
                    }
                }

                //REQUIRED NOTES LIST
                Common.RouteMobileRequiredNotesList = Common.GetStringSettingValue("RouteMobileRequiredNotesList");

                //PARSE NOTES LIST INTO AN ARRAY
                String[] delimRN = Common.RouteMobileRequiredNotesList.split(",");

                // The list is rebuilt on every load. Empty pieces, as in "A,,B", are not added.
                Common.RouteMobileRequiredNotesListItems = new ArrayList<String>();

                for (String noteReqd : delimRN) {
                    if(!"".equals(noteReqd)) {
                        Common.RouteMobileRequiredNotesListItems.add(noteReqd.trim());
                    }
                }

                Common.CustomerTermsThatCharge = Common.GetStringSettingValue("CustomerTermsThatCharge");

                Common.DefaultPaymentType = Common.GetStringSettingValue("DefaultPaymentType");

                //Set User's Default PaymentTypeID
                for(ItemDisplay pm: Common.PaymentTypeDisplay) {
                    if(pm.Display.toLowerCase().equals(Common.DefaultPaymentType.toLowerCase())) {
                        Common.DefaultPaymentTypeID = pm.ID;
                        break;
                    }
                }

                //SCREEN SIZE DETAILS
                Common.RM_ScreenSize = Common.GetStringSettingValue("RM_ScreenSize");

                // Only NORMAL, LARGE and XLARGE, in any case, change ScreenSize. Any other value
                // leaves ScreenSize as it was, because it is not reset in the defaults.
                if ("NORMAL".equals(Common.RM_ScreenSize.toUpperCase()))
                    Common.ScreenSize = 0;

                if ("LARGE".equals(Common.RM_ScreenSize.toUpperCase()))
                    Common.ScreenSize = 10;

                if ("XLARGE".equals(Common.RM_ScreenSize.toUpperCase()))
                    Common.ScreenSize = 20;

                //BUILD THE COD AND CASH PAYMENT TYPE LISTS
                for(ItemDisplay pm: PaymentTypeDisplay) {
                    // The whole description is compared in upper case without removing spaces.
                    // Only a type named exactly "charge", in any case, is left out of the COD
                    // list, and only while charge-for-COD is off.
                    if (!"CHARGE".equals(pm.Display.toUpperCase()) || Common.RM_AllowChargeForCOD) {
                        Common.PaymentTypeDisplayCOD.add(pm);
                    }

                    // Only a description equal to "cash", in any case, goes into the CASH list.
                    // Surrounding spaces prevent a match here, unlike the special-type matching
                    // above.
                    if ("CASH".equals(pm.Display.toUpperCase())) {
                        Common.PaymentTypeDisplayCASH.add(pm);
                    }
                }

                //MUTE TRUCKLOAD FEATURES ON WAREHOUSE AND ANY-LOCATION DEVICES
                if(Common.RM_WarehouseDevice) {
                    Common.UseTruckLoadSystem =  false;
                }

                if (RM_AnyLocationDevice) {
                    // An any-location device is never treated as a warehouse device for the rest
                    // of the session.
                    RM_WarehouseDevice = false;
                    Common.UseTruckLoadSystem =  false;
                }

                //MUTE TRUCKLOAD FEATURES IF DEVICE IS EXCLUDED FROM THESE FEATURES
                if(Common.RM_ExcludeFromTruckLoad) {
                    Common.UseTruckLoadSystem =  false;
                }

                //EXTRACT THE SCHEDULED DELIVERY TIME RANGE INTO SEPERATE FIELDS
                if (!"".equals(Common.DefaultScheduledDeliveryTimeRange)) {
                    // The range is split on "-". Example: "8:00 am - 5:00 pm" gives a begin of
                    // "8:00 am" and an end of "5:00 pm". A piece that fails IsTime keeps "12:00
                    // am", and any pieces after the second are ignored.
                    String[] ScheduledTimes = Common.DefaultScheduledDeliveryTimeRange.split("-");

                    if (ScheduledTimes.length >= 1) {
                        String timeTest = ScheduledTimes[0].trim();
                        if (Common.IsTime(timeTest)) {
                            Common.DefaultScheduledDeliveryTimeBegin = timeTest;
                        }
                    }

                    if (ScheduledTimes.length >= 2) {
                        String timeTest = ScheduledTimes[1].trim();

                        if (Common.IsTime(timeTest)) {
                            Common.DefaultScheduledDeliveryTimeEnd = timeTest;
                        }
                    }
                }

                // The match is case-sensitive. This method never sets UseOriginalPrintRoutine back
                // to false, so once set it stays true across reloads, even if the printer name
                // changes.
                if (RM_Printer.contains("OLD")) {
                    UseOriginalPrintRoutine = true;
                }

                // This must run after ProductsDisplay is read. Codes 1 to 4 choose stock number,
                // description, or both joined with " / ". Any other code falls back to stock
                // number.
                switch (ProductsDisplay) {
                    case 1:
                        // These are SQL expression fragments. The spaces around them let the text
                        // sit between other SQL keywords without running into them.
                        Common.ProductsDisplaySQL = " StockNo ";
                        break;
                    case 2:
                        Common.ProductsDisplaySQL = " ProductDesc ";
                        break;
                    case 3:
                        Common.ProductsDisplaySQL = " StockNo || ' / ' || ProductDesc";
                        break;
                    case 4:
                        Common.ProductsDisplaySQL = " ProductDesc || ' / ' || StockNo ";
                        break;
                    default:
                        Common.ProductsDisplaySQL = " StockNo ";
                        break;
                }

                // This runs after every setting above is assigned and before the finally block
                // closes db, so the views are built from the settings just loaded.
                Common.UpdateViews(db);

                AssignPrinterInformation();

                // This line is reached only if no step above threw.
                Common.MobileSettingsLoaded = true;

            }catch (Exception ex){
                // Logged with the debugging flag forced on, whatever the Debugging setting says. A
                // failed load leaves MobileSettingsLoaded false, and only the fields assigned
                // before the failure are updated.
                ErrorLog.LogError(ex, "Common: LoadMobileSettings", true);
            }

        } finally {
            // Closed here so that both the early return and any exception release the connection
            // opened at the top.
            db.close();
        }
    }

   
   public static void UpdateViews(SQLiteDatabase db)
   {
	   try
	      {
			// ProductsDisplaySQL is pasted in as a column expression, so it must be set before
			// this runs. The left joins keep invoice lines that have no lot, no mapping or no item
			// number.
			String sql = "CREATE VIEW vwInvoiceDetails AS SELECT id.InvoiceNo, id.ProductID, id.Quantity, id.TaxAmt, id.Each, id.LineTotal, id.LastModifiedByID, id.LastModifiedDate, id.InvoiceDetailID, " +
					"id.RouteUpdate, id.DeviceLogID, id.LotID, id.ChargeTax, id.Credit, id.SaleTypeID, " +
					"inv.StockNo, inv.ProductDesc, " + ProductsDisplaySQL + " as Product, ifnull(l.LotNo,'') as LotNo, inv.BarCode, ifnull(pm.Barcode,'') as DEX_UPC, " +
					"ifnull(rp.ItemNumber,'') as ReddyItemNumber, inv.QuantityDecimals " +
					"FROM Invoices i " +
					"inner join InvoiceDetails id on i.InvoiceNo = id.InvoiceNo " +
					"inner join Inventory inv on id.ProductID = inv.ProductID " +
					"left outer join Lots l on l.lotid=id.lotid " +
					"left outer join vwReddyProducts rp on id.ProductID = rp.ProductID " +
					"left outer join EDIConfigurationProductMappings pm on id.ProductID=pm.ProductID and pm.EDIConfigurationID=2;";
			// The view is dropped first because CREATE VIEW fails when it already exists. If
			// creation then fails, the error is only logged and the view stays absent.
			db.execSQL("Drop View if exists vwInvoiceDetails");
			db.execSQL(sql);
	
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e, "Common.UpdateViews", Debugging);
		}
   }
   
   
   public static void AssignPrinterInformation()
   {
		   // The image-print activity is the default. Only a DPP printer on the original routine
		   // switches back, as shown below.
		   PrinterActivityName = "com.zenlatec.PrinterActivity_ImagePrint";
		   // SelectedPrinterName must not be null. An empty name skips matching and keeps the
		   // previous RM_Printer.
		   if(SelectedPrinterName.length() > 0)
		   {
			   if("STAR".equals(SelectedPrinterName.toUpperCase()))
			   {
				   SelectedPrinter = Printers.STAR;
				   PrinterWidthID = 3;
			   }
			   if("WOOSIM".equals(SelectedPrinterName.toUpperCase()))
			   {
				   SelectedPrinter = Printers.WOOSIM;
				   PrinterWidthID = DevicePrinterWidth;
			   }
	           if ("DPP-250".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.DPP250;
	               PrinterWidthID = 2;
	           }
	           if ("DPP-350".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.DPP350;
	               PrinterWidthID = 3;
	           }
	           if ("DPP-450".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.DPP450;
	               PrinterWidthID = 4;
	           }
	           if ("WPP250".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.WPP250;
	               PrinterWidthID = 2;
	           }
	           if ("WPP350".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.WPP350;
	               PrinterWidthID = 3;
	           }
	           if ("WPP450".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.WPP450;
	               PrinterWidthID = 4;
	           }
			   if("AZT".equals(SelectedPrinterName.toUpperCase()))
			   {
				   SelectedPrinter = Printers.AZT;
				   PrinterWidthID = 3;
			   }
	           RM_Printer = SelectedPrinterName.toUpperCase();
	           
	           
	           // Assign original API if user selects name with old
	           if (UseOriginalPrintRoutine && !RM_Printer.contains("OLD")) { RM_Printer = RM_Printer + "OLD"; }
	           // Any name containing "OLD" forces DPP350 at width 3 and turns the original routine
	           // on.
	           if (RM_Printer.contains("OLD")) { SelectedPrinter = Printers.DPP350; PrinterWidthID = 3; UseOriginalPrintRoutine = true; }
	           
	           
		   }
		   
		   // SelectedPrinter is never reset here, so a previous match survives an unmatched name.
		   // This fallback runs only while it is still NONE. The DPP and WPP checks do not
		   // uppercase, so RM_Printer must already be uppercase for those to match.
		   if(SelectedPrinter == Printers.NONE)
		   {
			   	if("STAR".equals(RM_Printer.replace(" ", "").toUpperCase())) { SelectedPrinter = Printers.STAR; PrinterWidthID = 3; }
			   	if("WOOSIM".equals(RM_Printer.toUpperCase())) { SelectedPrinter = Printers.WOOSIM; PrinterWidthID = DevicePrinterWidth; }
	            if("DPP-250".equals(RM_Printer)) { SelectedPrinter = Printers.DPP250; PrinterWidthID = 2; }
	            if("DPP-350".equals(RM_Printer)) { SelectedPrinter = Printers.DPP350; PrinterWidthID = 3; }
	            if("DPP-450".equals(RM_Printer)) { SelectedPrinter = Printers.DPP450; PrinterWidthID = 4; }
	            if("WPP250".equals(RM_Printer)) { SelectedPrinter = Printers.WPP250; PrinterWidthID = 2; }
	            if("WPP350".equals(RM_Printer)) { SelectedPrinter = Printers.WPP350; PrinterWidthID = 3; }
	            if("WPP450".equals(RM_Printer)) { SelectedPrinter = Printers.WPP450; PrinterWidthID = 4; }
	            if("AZT".equals(RM_Printer.replace(" ", "").toUpperCase())) { SelectedPrinter = Printers.AZT; PrinterWidthID = 3; }
	            
	            // Assign original API if user selects name with old
	            if (RM_Printer.contains("OLD")) { SelectedPrinter = Printers.DPP350; PrinterWidthID = 3; UseOriginalPrintRoutine = true; }
		   }
		   
		   // The check runs on RM_Printer, so "DPP-350OLD" qualifies.
		   if (RM_Printer.contains("DPP") && UseOriginalPrintRoutine)
		   {
			   PrinterActivityName = "com.zenlatec.PrinterActivity";
		   }
   }
   
   /**
    * MobileSettings keys are expected in uppercase, since lookups uppercase the name. A missing
    * key yields "".
    */
   public static String GetStringSettingValue(String SettingName)
   {
	   if(MobileSettings.containsKey(SettingName.toUpperCase())) { return MobileSettings.get(SettingName.toUpperCase()); }
	   return "";
   }
   
   public static boolean GetBooleanSettingValue(String SettingName)
   {
	   boolean result = false;
	   if(MobileSettings.containsKey(SettingName.toUpperCase()))
	   {
		   String toCompare = MobileSettings.get(SettingName.toUpperCase()).toUpperCase();
		   // Only "1", "YES" or "TRUE", in any case, count as true. A missing key or any other
		   // value is false.
		   if("1".equals(toCompare) || "YES".equals(toCompare) || "TRUE".equals(toCompare)){ result = true; }
	   }
	   return result;
   }
   
   public static int GetIntSettingValue(String SettingName)
   {
	   int result = 0;
	   if(MobileSettings.containsKey(SettingName.toUpperCase()))
	   {
		   String toCompare = MobileSettings.get(SettingName.toUpperCase()).toUpperCase();
		   // An unparsable value returns 0, the same result as a missing key.
		   try{ result = Integer.parseInt(toCompare); }
		   catch(Exception ex){ }
	   }
	   return result;
   }
   
   public static double GetDoubleSettingValue(String SettingName)
   {
	   double result = 0;
	   if(MobileSettings.containsKey(SettingName.toUpperCase()))
	   {
		   String toCompare = MobileSettings.get(SettingName.toUpperCase()).toUpperCase();
		   try{ result = Double.parseDouble(toCompare); }
		   catch(Exception ex){ }
	   }
	   return result;
   }
   
   public static void InitializeData(Context context)
   {
       SoundManager ss;
       SQLiteDatabase db;
       Cursor cu;
       try
       {
           ss = new SoundManager();
           ss.initSounds(context);
           ss.addSound(1, R.raw.new_delivery);
           ss.addSound(2, R.raw.osmium);
           
           db = dbh.getWritableDatabase();

           String sql = "Select LastInvoiceNo, LastDeviceLogID, PrinterWidthID, GPSEnabled, LocationID, TruckID, DeviceDesc, WebEnabled from Devices where DeviceID=" + DeviceID;
           cu = db.rawQuery(sql,null);
           // If no Devices row matches DeviceID, the previous static values remain. If several
           // match, the last row read wins.
           while (cu.moveToNext())
           {
               LastInvoiceNo = cu.getInt(0);
               CurrentDeviceLogID = cu.getInt(1);
        	   GPSEnabled = false;
               if(cu.getInt(3)==1){ GPSEnabled = true; }
               DeviceDefaultLocationID = cu.getInt(4);
               DeviceDefaultTruckID = cu.getInt(5);
               DeviceDescription = cu.getString(6);
               WebEnabled = false; if(cu.getInt(7)==1){ WebEnabled = true; }
           }
           cu.close();
   		
	   	   sql = "Select d.RepID, d.TruckNo, d.DeviceLogID, s.RepFName || ' ' || s.RepLName as DriverName, TruckLoadID " +
	       		"FROM DeviceLog d inner join SalesRep s on d.RepID = s.RepID where d.EndDateTime ='' order by d.DeviceLogID DESC";
	
	       AlreadyLoggedIn = false;
	       cu = db.rawQuery(sql,null);
	       // Open sessions are DeviceLog rows with an empty EndDateTime. Each row overwrites the
	       // driver fields and CurrentDeviceLogID, which replaces the value read from Devices
	       // above.
	       while(cu.moveToNext())
	       {
	    	   SelectedDriverID = cu.getString(0);
	    	   SelectedTruckID = cu.getString(1);
	    	   CurrentDeviceLogID = cu.getInt(2);
	    	   SelectedDriverName = cu.getString(3);
	    	   SelectedTruckLoadID = cu.getString(4);
	    	   AlreadyLoggedIn = true;
	       }
	       cu.close();

	       if(AlreadyLoggedIn) { showDialog("RouteMobile Build Date\n" + RouteMobileBuildDate + "\n\nYou are still logged in from the last session.\n\nDO NOT USE ROUTEMOBILE WHILE DRIVING!", "Continuing Session", context); }
           
           
           Boolean InvoiceDBUpdated = false;
           
           // Highest invoice number already used by this device
           sql = "Select  Max(Substr(InvoiceNo,5,length(InvoiceNo)-4)) from invoices where DeviceID=" + DeviceID + " and Substr(InvoiceNo,1,2)='" + DeviceID +"' and invoiceno<>replace(invoiceno,'-','')";
           int iLastInvoice;
           cu = db.rawQuery(sql,null);
           while (cu.moveToNext())
           {
        	   if(!cu.isNull(0))
        	   {
	        	   iLastInvoice=cu.getInt(0);
	               if (iLastInvoice>LastInvoiceNo)
	               {
	                   LastInvoiceNo=iLastInvoice;
	                   InvoiceDBUpdated = true;
	               }
        	   }
           }
           cu.close();
           
           cu = db.rawQuery("select count(*) from Disclaimers",null);
           while(cu.moveToNext())
	       {
        	   if(cu.getInt(0) == 0) { DisclaimersUsed = false; }
        	   else { DisclaimersUsed = true; }
	       }
	       cu.close();
           
           //If local storage has higher value use that
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContext);
           HighestInvoiceNoSaved = prefs.getInt("HighestInvoiceNoSaved", 0);
           // The counter only moves up. The higher of the Devices row, the invoices table and the
           // saved preference wins.
           if (HighestInvoiceNoSaved>LastInvoiceNo) { LastInvoiceNo=HighestInvoiceNoSaved; InvoiceDBUpdated = true; }
           
           // Devices is written back only when the counter was raised, and it must happen before
           // db.close() below.
           if(InvoiceDBUpdated)
           {
	           sql = "Update Devices Set LastInvoiceNo=" + LastInvoiceNo +" Where DeviceID=" + DeviceID;
	           db.execSQL(sql);
           }
           
           // This must run while db is still open. It depends on SelectedPrinter, so
           // AssignPrinterInformation has to run first. With no matching printer it returns before
           // reading SystemData, and the company fields keep their previous values.
           CreateCompanyLogoFiles(context, db);

           //Put list of warehouses in this drop down
           WarehousesDisplay = new ArrayList<ItemDisplay>();
           ItemDisplay id = new ItemDisplay(0, "All Warehouses");
			WarehousesDisplay.add(id);
			
           sql = "Select LocationID as _id, LocationDesc as Display from Locations where Truck=0 and IsTrailer=0 and IsTractor=0 Order By LocationDesc COLLATE NOCASE";
           cu=db.rawQuery(sql,null);
           while(cu.moveToNext())
	       {
        	   id = new ItemDisplay(cu.getInt(0), cu.getString(1));
    			WarehousesDisplay.add(id);
    	   }
           cu.close();
           
           LinkedProducts = new ArrayList<LinkedPricingProducts>();
           sql = "Select ProductID1, ProductID2 from LinkedPricingProducts";
           cu = db.rawQuery(sql,null);
           while(cu.moveToNext())
	       {
        	   LinkedPricingProducts lp = new LinkedPricingProducts(cu.getInt(0), cu.getInt(1));
        	   LinkedProducts.add(lp);
    	   }
           cu.close();
           
           db.close();
           
           // SaleTypeDisplay is created before the split calls, so a failure in parsing leaves it
           // empty rather than null.
           SaleTypeDisplay = new ArrayList<ItemDisplay>();
           String[] toParse = SaleTypeNames.split(",");
           String[] toRemove = RM_SaleTypesToHide.split(",");
           
           boolean ShowNormal = true, ShowReplace = true, ShowRefund = true, ShowReturn = true;
           
           // The hide list holds sale type ids 1 to 4, separated by commas, and surrounding spaces
           // are ignored.
           for(String s:toRemove)
       	   {
        		if("1".equals(s.trim())) { ShowNormal = false; }
        		if("2".equals(s.trim())) { ShowReplace = false; }
        		if("3".equals(s.trim())) { ShowRefund = false; }
        		if("4".equals(s.trim())) { ShowReturn = false; }
       	   }
           
           // Custom names are used only when exactly four are given, in id order 1 to 4. Any other
           // count falls back to the built-in names.
           if(toParse.length==4) 
           {
        	   // here we want to show the items in the correct order... []0=Normal, 1=Replace, 2=Refund, 3=Return
        	   if(ShowNormal) { SaleTypeDisplay.add(new ItemDisplay(1, toParse[0])); } 
        	   if(ShowReplace) { SaleTypeDisplay.add(new ItemDisplay(2, toParse[1])); } 
        	   if(ShowRefund) { SaleTypeDisplay.add(new ItemDisplay(3, toParse[2]));}
        	   if(ShowReturn) { SaleTypeDisplay.add(new ItemDisplay(4, toParse[3]));}
           }
           else 
           {   
        	   if(ShowNormal) { SaleTypeDisplay.add(new ItemDisplay(1, "Normal")); }
        	   if(ShowReplace) { SaleTypeDisplay.add(new ItemDisplay(2, "Replace")); } 
        	   if(ShowRefund) { SaleTypeDisplay.add(new ItemDisplay(3, "Refund")); }
        	   if(ShowReturn) { SaleTypeDisplay.add(new ItemDisplay(4, "Return")); }
           }

       }
       catch (Exception ex)
       {
           ErrorLog.LogError(ex, "Common: InitializeData", true);
       }
   }

   public static void CreateCompanyLogoFiles(Context context, SQLiteDatabase db)
   {
	   // Only AZT gets black-and-white conversion. The other listed printers write the raw bytes,
	   // and any printer not listed aborts with a dialog.
	   boolean IsBlackWhitePrint = false;
	   switch (SelectedPrinter)
	   {
	   	case AZT:
           IsBlackWhitePrint = true;
           break;
       case WPP250:
       case WPP350:
       case WPP450:
   	   case WOOSIM:
       case STAR:
   	   case DPP250:
   	   case DPP350:
   	   case DPP450:
           break;
       default:
   	       showDialog("RouteMobile could not locate a print machine that matches your currently selected printer.", "Failed To Print", context);
           return;
	   }
	   
	   byte[] filebytearray = null;
	   String sql = "SELECT CompanyName, StreetAddress, City, State, Zip, PhoneNo, FaxNo, DefSysCustomerID, SystemID, DefInvLocationID, SignatureNote, NumDecPlacesInEachField, CompanyLogo, DefInvComments FROM SystemData;";
	   Cursor cu = db.rawQuery(sql,null);
	   // SystemData is read as a single row. If there are several, the last row wins.
	   while(cu.moveToNext())
	   {
		   CompanyName = cu.getString(0);
		   StreetAddress = cu.getString(1);
		   City = cu.getString(2);
		   State = cu.getString(3);
		   Zip = cu.getString(4);
		   PhoneNo = cu.getString(5);
		   FaxNo = cu.getString(6);
		   DefSysCustomerID = cu.getInt(7);
		   SystemID = cu.getInt(8);
		   DefInvLocationID = cu.getInt(9);
		   SignatureNote = cu.getString(10);
           NumDecPlacesInEachField = cu.getInt(11);
		   filebytearray = cu.getBlob(12);
		   DefInvComments = cu.getString(13);
	   }
	   cu.close();
	   
       // A stored value of 0 means the default of 2 decimal places.
       if(NumDecPlacesInEachField==0) { NumDecPlacesInEachField=2; }
       
       if (filebytearray != null)
       {
		try
   		{	
   			if(IsBlackWhitePrint)
   			{   
   				convertImageBytesToBlackAndWhiteAndSaveToFile(context, filebytearray, "CompanyLogo");
   			}
   			else
   			{
				FileOutputStream fos = context.openFileOutput("CompanyLogo", Context.MODE_PRIVATE);
				fos.write(filebytearray);
				fos.close();
   			}
   		}
   		catch(Exception ex)
   		{
   			showDialog("Failed To Create Company Logo For Printing", "File Creation Failed", context);
   		}
       }
       
       // One logo file per bill-from record
       cu = db.rawQuery("SELECT LogoFileName, CompanyLogo FROM BillFromInfo;", null);
       while(cu.moveToNext())
       {
    	   String filename = cu.getString(0);
    	   byte[] logobytearray = null;
    	   // A column that cannot be read as a blob is treated as no logo, and no file is written
    	   // for that record.
    	   try { logobytearray = cu.getBlob(1); }
    	   catch(Exception ex) { }
    	   
    	   if (logobytearray != null)
    	   {
    		   try
    		   {
    			   if(IsBlackWhitePrint)
    			   {
    				   convertImageBytesToBlackAndWhiteAndSaveToFile(context, logobytearray, filename);
    			   }
    			   else
    			   {
    				   FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
    				   fos.write(logobytearray);
    				   fos.close();
    			   }
    		   }
    		   catch(Exception ex)
    		   {
    			   showDialog("Failed To Create Company Logo For Printing. Filename: " + filename, "File Creation Failed", context);
    			   // Fall back to the main company logo
    			   try
    			   {
    				   if(IsBlackWhitePrint)
    				   {
    					   convertImageBytesToBlackAndWhiteAndSaveToFile(context, filebytearray, filename);
    				   }
    				   else if (filebytearray != null)
    				   {
    					   FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
    					   fos.write(filebytearray);
    					   fos.close();
    				   }
    			   }
    			   catch(Exception ex2) { }
    		   }
    	   }
       }
       cu.close();
     }
   
   public static Boolean IsUpdateAvailable()
   {
	   String webVersion;
	   try {
		   ToastOnMainForm("RouteMobile Is Checking For Updates...", Toast.LENGTH_LONG);
		   // Dots and spaces are stripped so that the same form is sent and compared. For example,
		   // "5.0.10 F" becomes "5010F".
		   String localVersion = RouteMobileVersion.replace(".", "").replace(" ", "");
		   webVersion = GetCurrentRouteMobileVersionAvailable();
		   
		   // Versions are compared as strings, ignoring case, not as numbers. An empty web
		   // version, which is returned on any failure, sorts below the local one, so failures
		   // report "Up To Date". A positive result means the server string sorts higher, e.g.
		   // "5011A" against "5010F".
		   int intCompare = webVersion.compareToIgnoreCase(localVersion);
		   
		   if(intCompare == 0) { ToastOnMainForm("RouteMobile Is Up To Date...", Toast.LENGTH_LONG);return false; }
		   else if(intCompare < 0) { ToastOnMainForm("RouteMobile Is Up To Date...", Toast.LENGTH_LONG); return false; }
		   else { ToastOnMainForm("RouteMobile Update Version " + webVersion + " Is Available For Downloaded...", Toast.LENGTH_LONG); return true; }
		   
	   } catch (Exception ex) {
		   ErrorLog.LogError(ex, "Common: IsUpdateAvailable", false);
		   return false;
	   }
   }
   
   public static String GetCurrentRouteMobileVersionAvailable() {
		String webResponse;
		try {
			// Without a network the method returns "", which IsUpdateAvailable treats as up to
			// date.
			if(!isNetworkAvailable(RMV.MainForm)) { return ""; }
			
			
			String toSend = RouteMobileVersion.replace(".", "").replace(" ", "");
			String Command = "GetRouteMobileUpdateVersion";
			
			SoapObject request = new SoapObject(NAMESPACE, Command);
   			request.addProperty("DeviceString", android_id);
   			request.addProperty("CurrentRouteMobileVersion", toSend); 
   			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;	
			envelope.setOutputSoapObject(request);
       
			HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
			String soapAction = NAMESPACE + Command;
       
			try {
				androidHttpTransport.call(soapAction, envelope);
				webResponse = String.valueOf(envelope.getResponse());
			} catch (Exception ex) {
				// Switch to the next webservice URL and retry once
				if ((WebserviceURLs.size() == (CurrentURLIndex + 1))) {
					CurrentURLIndex = 0;
					WebserviceURL = WebserviceURLs.get(0);
				} else {
					CurrentURLIndex = (CurrentURLIndex + 1);
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
			
				androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				soapAction = NAMESPACE + Command;
				androidHttpTransport.call(soapAction, envelope);
				webResponse = String.valueOf(envelope.getResponse());
			}
       
			// An empty reply and "anyType{}", which is how ksoap2 prints an empty response, both
			// count as no version available.
			if("".equals(webResponse) || "anyType{}".equals(webResponse)) {return ""; }
			else { return webResponse; }
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Common: GetUpdateURL", false);
			return "";
		}
	}

	public static String GetRouteMobileUpdateURL()
	{
		String ReturnValue = "";
		try
		{
			String TempURL = WebserviceURL;
			String TempVersion = RouteMobileVersion;

			TempVersion = TempVersion.replace(".", "");
			TempVersion = TempVersion.replace(" ", "");

			String ApkPath = "/RouteMobile/";

			// Strips the service endpoint to leave the server root. With version "5010F" (no dots
			// or spaces to remove), a URL ending in "/ZenlaTecDataService5010F.asmx" loses that
			// segment. A URL without that exact segment is left unchanged.
			TempURL = TempURL.replace("/ZenlaTecDataService" + TempVersion
					+ ".asmx", "");
			TempVersion = GetCurrentRouteMobileVersionAvailable();

			ApkPath += TempVersion + "/routemobile.apk";

			// If no newer version string is returned, the result stays empty and callers get "".
			if (!"".equals(TempVersion))
			{
				ReturnValue = TempURL + ApkPath;
			}
		} catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: GetRouteMobileUpdateURL", false);
			return "";
		}
		return ReturnValue;
	}

	public static String GetVersatileDEXUpdateURL()
	{
		String ReturnValue = "";
		try
		{
			String TempURL = WebserviceURL;
			String TempVersion = RouteMobileVersion;

			TempVersion = TempVersion.replace(".", "");
			TempVersion = TempVersion.replace(" ", "");

			String ApkPath = "/RouteMobile/DEX/VersatileDEX.apk";

			// Same root stripping as the update URL, but with a fixed APK path and no version
			// lookup. The result is empty only when an exception is caught.
			TempURL = TempURL.replace("/ZenlaTecDataService" + TempVersion
					+ ".asmx", "");

			ReturnValue = TempURL + ApkPath;

		} catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: GetVersatileDEXUpdateURL", false);
			return "";
		}
		return ReturnValue;
	}

	public static String GetScreenConnectUpdateURL()
	{
		String ReturnValue = "";
		try
		{
			String TempURL = WebserviceURL;
			String TempVersion = RouteMobileVersion;

			TempVersion = TempVersion.replace(".", "");
			TempVersion = TempVersion.replace(" ", "");

			String ApkPath = "/RouteMobile/ScreenConnect/ScreenConnect.apk";

			TempURL = TempURL.replace("/ZenlaTecDataService" + TempVersion
					+ ".asmx", "");

			ReturnValue = TempURL + ApkPath;

		} catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: GetScreenConnectUpdateURL", false);
			return "";
		}
		return ReturnValue;
	}

	public static void KillThisDatabase()
	{
		try
		{
			DatabaseHelper adbh = new DatabaseHelper(Common.RMV.MainForm);
			SQLiteDatabase db = adbh.getWritableDatabase();
			
			// Each statement runs on its own, with no transaction. If one throws, the exception is
			// swallowed and the tables already emptied stay empty.
			db.execSQL("Delete From BillFromInfo");
			db.execSQL("Delete From Customer");
			db.execSQL("Delete From Equipment");
			db.execSQL("Delete From EquipmentLocation");
			db.execSQL("Delete From EquipmentSpecs");
			db.execSQL("Delete From HotShotDetails");
			db.execSQL("Delete From HotShots");
			db.execSQL("Delete From Inventory");
			db.execSQL("Delete From InventoryLocations");
			db.execSQL("Delete From InventoryTransactions");
			db.execSQL("Delete From InvoiceDetails");
			db.execSQL("Delete From InvoiceSigs");
			db.execSQL("Delete From Invoices");
			db.execSQL("Delete From Locations");
			db.execSQL("Delete From Lots");
			db.execSQL("Delete From ParLevels");
			db.execSQL("Delete From PriceSchedule");
			db.execSQL("Delete From PricingGroupCustomers");
			db.execSQL("Delete From PricingGroups");
			db.execSQL("Delete From RouteCustomers");
			db.execSQL("Delete From Routes");
			db.execSQL("Delete From SpecDesc");
			db.execSQL("Delete From TruckInventory");
			db.execSQL("Delete From TruckLogs");
			db.execSQL("Delete From DeviceLogTruckInventory");

		} catch (Exception ex)
		{

		}
	}

	public static boolean DownloadSqlLiteDatabase(Context context, boolean SkipManualBackup)
	{
		FileOutputStream fos;

		Time Started = new Time();
		Started.setToNow();

		SyncErrorMessage = "";
		SkipUpload = false;

		if (SyncInProcess)
		{

			SyncErrorMessage = "Please Allow The Current Sync Operation To Complete Before Attempting To Download...";
			showDialog("Please Allow The Current Sync Operation To Complete Before Attempting To Download...", "Sync Still In Process", context);
			return false;
		}

		// Starts as failure and is reset to waiting only after the file is fully written, so any
		// error path shows the failure icon.
		SyncStatusFinalIcon = R.drawable.failure;

		try
		{
			// The flag is set inside the try so that every later exit, including the no-network
			// return, clears it in the finally block. The early return above leaves it alone
			// because another sync owns it.
			SyncInProcess = true;
			if (!isNetworkAvailable(context))
			{
				SyncErrorMessage = "No Network Detected!";
				showDialog("No Network Detected!", "Network Not Available", context);
				return false;
			}

			if (!LocalWIFI)
			{
				// When off local WiFi but still pointing at the WiFi URL (compared
				// case-insensitively), fall back to the first URL in the list.
				if (WebserviceURL.toLowerCase().equals(WIFIServiceURL.toLowerCase()))
				{
					CurrentURLIndex = 0;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
			}

			SoapObject RequestMessage = new SoapObject(NAMESPACE,
					"DownloadDatabase");

			String DBTempPath = databasePath + "NEW";

			RequestMessage.addProperty("DeviceID", DeviceID);
			RequestMessage.addProperty("DeviceString", android_id);
			RequestMessage.addProperty("DatabaseVersion", DatabaseVersion);
			RequestMessage.addProperty("CompressDatabase", UseFullSyncCompression);

			SoapSerializationEnvelope soapEnvelope;
			soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(RequestMessage);

			try
			{
				byte[] Rdata = {};

				try
				{
					System.gc();
					Common.ToastOnMainForm("Full Syncing With " + GetURLHost(WebserviceURL), Toast.LENGTH_LONG);
					HttpTransportSE androidHttpTransport;
					// With the default timeout of 20000 ms this allows 200000 ms for the full
					// download.
					androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout * 10);


					androidHttpTransport.call(DownloadData_SOAP_ACTION, soapEnvelope);

					Rdata = Base64.decode(soapEnvelope.getResponse().toString(), 0);

				} catch (Throwable TimeOutError)
				{
					// Any Throwable, including a timeout, advances the index cyclically and
					// retries exactly once with the same envelope. A second failure propagates to
					// the outer catch. The new index persists for later syncs.
					if (WebserviceURLs.size() == (CurrentURLIndex + 1))
					{
						// Wrap Around
						CurrentURLIndex = 0;
						WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
					} else
					{
						// Roll Forward
						CurrentURLIndex += 1;
						WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
					}
					Common.ToastOnMainForm("Full Sync Failed!\nNow Full Syncing With " + GetURLHost(WebserviceURL), Toast.LENGTH_LONG);
					HttpTransportSE androidHttpTransport;
					androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout * 10);
					androidHttpTransport.call(DownloadData_SOAP_ACTION, soapEnvelope);

					Rdata = Base64.decode(soapEnvelope.getResponse().toString(), 0);
				}

				// The path is read before the helper is closed. The helper is closed before the
				// file is opened for truncation, so no connection is held on the file being
				// replaced.
				databasePath = dbh.getReadableDatabase().getPath();
				
				// Write to a separate "NEW" file instead of the live database when requested
				if (SkipManualBackup)
				{
					DBTempPath = databasePath + "NEW";
				} else
				{
					DBTempPath = databasePath;
				}
					
				
				File file = new File(DBTempPath);

				dbh.close();

				// Append is false, so an existing file is truncated.
				fos = new FileOutputStream(file, false);

				// This must match the CompressDatabase flag sent in the request. Both read the
				// same static field.
				if (!UseFullSyncCompression)
				{
					fos.write(Rdata);
					fos.flush();
					fos.close();
				} else
				{
					ByteArrayInputStream bytein = new ByteArrayInputStream(Rdata);
					GZIPInputStream gzin = new GZIPInputStream(bytein);

					byte[] buffer = new byte[1024];

					int len;
					// A read of -1 at end of stream ends the loop.
					while ((len = gzin.read(buffer)) > 0)
					{
						fos.write(buffer, 0, len);
					}

					fos.flush();

					gzin.close();
					fos.close();

				}
			} catch (Exception Mainerror)
			{
				throw Mainerror;
			}

			// Reached only after the database file was written without exception.
			AssignValuesAfterDownload();
			SyncStatusFinalIcon = R.drawable.waiting;

			Time Stopped = new Time();
			Stopped.setToNow();

			long elapsedTime = Stopped.toMillis(true)
					- Started.toMillis(true);

			// Fractional seconds are truncated, so 1999 ms gives 1.
			Common.TotalSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);

			SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor SPE = SP.edit();
			// The last-full-sync time is recorded only on success.
			SPE.putString("lastfullsync", Common.GetCurrentDateShortTimeString(true));
			SPE.commit();


		} catch (Exception ex)
		{

			SyncErrorMessage = ex.toString();
			showDialog(ex.getMessage(), "Download Error", context);
			return false;
		} finally
		{
			try
			{
				// The bitmap is decoded off the UI thread, and then set through post, which runs
				// it on the view's UI thread.
				SyncInProcess = false;
				new Thread(new Runnable()
				{
					public void run()
					{
						final Bitmap bm = BitmapFactory.decodeResource(Common.RMV.MainForm.getResources(), SyncStatusFinalIcon);
						Common.RMV.MainForm.imgSyncStatus.post(new Runnable()
						{
							public void run()
							{
								try
								{
									Common.RMV.MainForm.imgSyncStatus.setImageBitmap(bm);
								} catch (Exception ex)
								{
									SyncErrorMessage = ex.toString();
								}
							}
						});
					}
				}).start();
			} catch (Exception ex)
			{

			}
		}
		return true;

	}

	public static void RecordMemory()
	{
		if (!UploadRouteMobileLogs)
		{
			return;
		}

		DatabaseHelper Mainbdh = null;
		SQLiteDatabase MainDBlite = null;
		Mainbdh = new DatabaseHelper(Common.RMV.MainForm);
		// The database is opened outside the try, so if this throws, the exception reaches the
		// caller.
		MainDBlite = Mainbdh.getWritableDatabase();

		try
		{
			ActivityManager.MemoryInfo mi = getAvailableMemory();

			String Title = "Memory Report";
			StringBuilder body = new StringBuilder();

			if (mi.lowMemory)
			{
				// Low Memory
				Title += "-Device Has Low Memory!";
				body.append("NOTICE!!\nThe Device Has Low Memory Available!\nPlease review the results displayed below.\n\n");
			} else
			{
				body.append("\nPlease review the results displayed below.\n\n");
			}

			long UsedMemory = 0l;
			// totalMem exists only from Jelly Bean on. On earlier versions, total is not reported
			// and Memory Used stays 0.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				body.append("Total Memory: " + String.valueOf(mi.totalMem) + "\n");
				UsedMemory = (mi.totalMem - mi.availMem);
			}
			body.append("Threshold: " + String.valueOf(mi.threshold) + "\n");
			body.append("Available Memory: " + String.valueOf(mi.availMem) + "\n");
			body.append("Memory Used: " + String.valueOf(UsedMemory));

			CreateRouteMobileLog(MainDBlite, Title, body.toString(), Debugging);
			
		} catch (Exception e)
		{
			ErrorLog.LogError(e, "Common.RecordMemory", Debugging);
		} finally
		{
			
			if (MainDBlite != null)
			{
				if (MainDBlite.isOpen())
				{
					MainDBlite.close();
				}
			}

		}
	}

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
                // The delivery view is refreshed while hot shots are unacknowledged, until its
                // first load completes, or when the sync stored deliveries. The refresh is posted
                // to the main looper so it runs on the UI thread.
                if (RM_ShowHotShots && Common.RMV.DeliveryForm != null && (HotShotUnacknowledged || !DeliveryWindowFirstLoadComplete
                        || (partialSync != null && partialSync.refreshDeliveries))) {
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

	/**
	 * Posts to MainForm's UI thread, so this may be called from a background thread. RMV and
	 * RMV.MainForm must already be set.
	 */
	public static void ShowDialogOnMainForm(final String Message, final String Title)
	{
		RMV.MainForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(Message, Title, ApplicationContext);
			}
		});
	}

	/**
	 * Duration is passed straight to Toast, so it should be Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void ToastOnMainForm(final String Message, final int Duration)
	{
		RMV.MainForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ApplicationContext, Message, Duration).show();
			}
		});
	}

	/**
	 * Any activity's runOnUiThread reaches the same main thread. The dialog itself is shown on
	 * thisActivity.
	 */
	public static void ShowDialogOnUI(final Activity thisActivity, final String Message, final String Title)
	{
		RMV.MainForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(Message, Title, thisActivity);
			}
		});
	}

	/**
	 * The toast always uses LENGTH_LONG and runs through thisActivity, so it needs no MainForm.
	 */
	public static void ToastOnUI(final Activity thisActivity, final String Message)
	{
		thisActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(thisActivity, Message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posts to the main looper, so this may be called from a background thread. Duration is
	 * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public static void ToastMakeText(final Context context, final String Message, final int Duration)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, Message, Duration).show();
			}
		});
	}

	/**
	 * Returns null on any parse or configuration error, after printing or logging it. Callers must
	 * check for null.
	 */
	public static Document XMLfromString(String xml){

		Document doc = null;

		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// Refuse external entities where the parser supports these features
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the platform parser does not offer these features
			}

			try {
				// The builder is created after the features are set, so it picks them up.
				DocumentBuilder db = factory.newDocumentBuilder();
				InputSource is = new InputSource();
				// A character stream is given, so the text is parsed as already-decoded
				// characters. Any encoding named in the XML declaration is not used to decode
				// bytes.
				is.setCharacterStream(new StringReader(xml));
				doc = db.parse(is);
			} catch (ParserConfigurationException e) {
				System.out.println("XML parse error: " + e.getMessage());
				return null;
			} catch (SAXException e) {
				System.out.println("Wrong XML file structure: " + e.getMessage());
				return null;
			} catch (IOException e) {
				System.out.println("I/O exeption: " + e.getMessage());
				return null;
			}
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: XMLFromString", true);
		}
		// return DOM
		return doc;
	}

	/**
	 * Writes one MISC element carrying the build date, whatever the database holds.
	 */
	private static void AssignMISC(SQLiteDatabase DB, XmlSerializer serializer) {

		try {
			serializer.startTag("", "MISC");

			serializer.attribute("", "BuildDateTime", RouteMobileBuildDate);

			serializer.endTag("", "MISC");

		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: AssignMISC", true);
		}
	}

	private static void AssignPendingTruckLoads(SQLiteDatabase DB, XmlSerializer serializer) {

		try {

			// Only rows flagged RouteUpdate=1 are sent. Nothing here resets that flag, so the same
			// rows go out again on the next call until the flag is cleared.
			String Query = "SELECT TruckLoadID, LoadedDateTime, ExecutedBy, Completed From TruckLoads Where RouteUpdate=1";
			Cursor c1 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c1.moveToNext())
			{
				// The wrapper tag opens lazily on the first row, so an empty result writes no
				// wrapper at all. The close below is guarded by the same flag to keep the tags
				// balanced.
				if (boolNoRecords)
				{
					serializer.startTag("", "AllTruckLoads");
					boolNoRecords = false;
				}

				serializer.startTag("", "TruckLoad");
				serializer.attribute("", "TruckLoadID", c1.getString(0));

				serializer.attribute("", "LoadedDateTime", c1.getString(1));
				serializer.attribute("", "ExecutedBy", c1.getString(2));
				serializer.attribute("", "Completed", c1.getString(3));
				serializer.endTag("", "TruckLoad");

			}

			c1.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllTruckLoads");
			}

			// Details are selected by their own RouteUpdate flag, not by the headers above. A
			// detail can therefore be sent in a batch without its TruckLoad.
			Query = "SELECT TruckLoadDetailID, TruckLoadID, ProductID, LotID, QuantityAtLogout From TruckLoadDetails Where RouteUpdate=1";
			c1 = DB.rawQuery(Query, null);
			boolNoRecords = true;

			while (c1.moveToNext())
			{
				if (boolNoRecords)
				{
					serializer.startTag("", "AllTruckLoadDetails");
					boolNoRecords = false;
				}


				serializer.startTag("", "TruckLoadDetail");
				serializer.attribute("", "TruckLoadDetailID", c1.getString(0));
				serializer.attribute("", "TruckLoadID", c1.getString(1));
				serializer.attribute("", "ProductID", c1.getString(2));
				serializer.attribute("", "LotID", c1.getString(3));
				serializer.attribute("", "QuantityAtLogout", c1.getString(4));
				serializer.endTag("", "TruckLoadDetail");
			}

			c1.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllTruckLoadDetails");
			}
		}
		catch (Exception ex)
		{
			// Each Assign method logs and swallows its own exception, so the caller goes on to the
			// next section. A failure midway can leave a start tag written without its end tag.
			ErrorLog.LogError(ex, "Common: AssignPendingTruckLoads", true);
		}

	}

	private static void AssignPendingDeviceLogs(SQLiteDatabase DB, XmlSerializer serializer) {

		try {

			// ifnull makes these columns send "0" instead of null. The other columns are passed
			// through as stored.
			String Query = "SELECT DeviceID, ifnull(RepID,0) as RepID, ifnull(TruckNo,0) as TruckNo, ifnull(StartMileage,0) as StartMileage, ifnull(EndMileage,0) as EndMileage, StartDateTime, EndDateTime, DeviceLogID, StartInvoiceNo, EndInvoiceNo, TotalNoInvoices, TotalSales, TotalCash, ifnull(LocationID,0) as LocationID, TruckLoadID FROM DeviceLog Where RouteUpdate=1";

			Cursor c2 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c2.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllDeviceLogs");
					boolNoRecords=false;
				}

				serializer.startTag("", "DeviceLog");
				serializer.attribute("", "DeviceID", c2.getString(0));
				serializer.attribute("", "RepID", c2.getString(1));
				serializer.attribute("", "TruckNo", c2.getString(2));
				serializer.attribute("", "StartMileage", c2.getString(3));
				serializer.attribute("", "EndMileage", c2.getString(4));
				serializer.attribute("", "StartDateTime", c2.getString(5));
				serializer.attribute("", "EndDateTime", c2.getString(6));
				serializer.attribute("", "DeviceLogID", c2.getString(7));
				serializer.attribute("", "StartInvoiceNo", c2.getString(8));
				serializer.attribute("", "EndInvoiceNo", c2.getString(9));
				serializer.attribute("", "TotalNoInvoices", c2.getString(10));
				serializer.attribute("", "TotalSales", c2.getString(11));
				serializer.attribute("", "TotalCash", c2.getString(12));
				serializer.attribute("", "LocationID", c2.getString(13));
				serializer.attribute("", "TruckLoadID", c2.getString(14));
				serializer.endTag("", "DeviceLog");

			}

			c2.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllDeviceLogs");
			}

		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: AssignPendingDeviceLogs", true);
		}

	}

	/**
	 * Writes AllInvoices, each invoice with its details and signature, followed by the Devices
	 * element. When bPrintedOnlyFlag is false, only invoices already printed are sent.
	 */
	private static void AssignPendingInvoices(SQLiteDatabase DB, XmlSerializer serializer, boolean bPrintedOnlyFlag)
	{

		String Query;

		try {

			// RM_AlwaysUploadInvoices overrides the caller. A true flag drops the i.Printed=1
			// filter, so every pending invoice is sent, including unprinted ones.
			if (RM_AlwaysUploadInvoices)
			{
				bPrintedOnlyFlag = true;
			}

			if (bPrintedOnlyFlag)
			{
				Query = "SELECT i.DeviceID,i.InvoiceNo,i.CustomerID,i.InvoiceDate,i.MerchandiseAmt,i.TaxAmt,i.Shipping,i.InvoiceTotal,i.PaidOnSite,i.UnpaidBalance,i.RepID,i.LastModifiedByID,i.LastModifiedDate,i.Notes,i.Printed,i.DeviceLogID,i.LastInvoiceDetailID,i.CustRefNo,i.Shipped,i.PaymentTypeID,i.CheckNoApprovalCode,i.Comments, ifnull(ei.EmailAddress,'') as EmailAddress, ifnull(hs.PaymentID,0) as PaymentID, ifnull(hs.CreditCardID,0) as CreditCardID, ifnull(pm.PaymentMthdDesc,'') as PaymentMthdDesc FROM Invoices i left outer join HotShots hs on i.InvoiceNo=hs.InvoiceNo left outer join EmailInvoices ei on ei.InvoiceNo=i.InvoiceNo left outer join Customer c on i.CustomerID=c.Customerid left outer join PaymentMthd pm on c.PaymentMthdid=pm.PaymentMthdid where i.RouteUpdate=1";
			}
			else
			{
				Query = "SELECT i.DeviceID,i.InvoiceNo,i.CustomerID,i.InvoiceDate,i.MerchandiseAmt,i.TaxAmt,i.Shipping,i.InvoiceTotal,i.PaidOnSite,i.UnpaidBalance,i.RepID,i.LastModifiedByID,i.LastModifiedDate,i.Notes,i.Printed,i.DeviceLogID,i.LastInvoiceDetailID,i.CustRefNo,i.Shipped,i.PaymentTypeID,i.CheckNoApprovalCode,i.Comments, ifnull(ei.EmailAddress,'') as EmailAddress, ifnull(hs.PaymentID,0) as PaymentID, ifnull(hs.CreditCardID,0) as CreditCardID, ifnull(pm.PaymentMthdDesc,'') as PaymentMthdDesc FROM Invoices i left outer join HotShots hs on i.InvoiceNo=hs.InvoiceNo left outer join EmailInvoices ei on ei.InvoiceNo=i.InvoiceNo left outer join Customer c on i.CustomerID=c.Customerid left outer join PaymentMthd pm on c.PaymentMthdid=pm.PaymentMthdid where i.RouteUpdate=1 and i.Printed=1";
			}

			Cursor c3 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c3.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllInvoices");
					boolNoRecords=false;
				}

				//note that this sets the upload required flag for the sync operation
				UploadRequired = true;

				String InvoiceNo = c3.getString(1);

				serializer.startTag("", "Invoice");
				serializer.attribute("", "DeviceID", c3.getString(0));
				serializer.attribute("", "InvoiceNo", c3.getString(1));
				serializer.attribute("", "CustomerID", c3.getString(2));
				serializer.attribute("", "InvoiceDate", c3.getString(3));
				serializer.attribute("", "MerchandiseAmt", c3.getString(4));
				serializer.attribute("", "TaxAmt", c3.getString(5));
				serializer.attribute("", "Shipping", c3.getString(6));
				serializer.attribute("", "InvoiceTotal", c3.getString(7));
				serializer.attribute("", "PaidOnSite", c3.getString(8));
				serializer.attribute("", "UnpaidBalance", c3.getString(9));
				serializer.attribute("", "RepID", c3.getString(10));
				serializer.attribute("", "LastModifiedByID", c3.getString(11));
				serializer.attribute("", "LastModifiedDate", c3.getString(12));
				serializer.attribute("", "Notes", c3.getString(13));

				if (bPrintedOnlyFlag)
				{
					// In the flag-true mode every invoice is reported as printed, whatever is
					// stored. This matches the local update further down, which marks this
					// device's unprinted invoices as printed.
					serializer.attribute("", "Printed", "1");
				}
				else
				{
					serializer.attribute("", "Printed", c3.getString(14));
				}

				serializer.attribute("", "DeviceLogID", c3.getString(15));
				serializer.attribute("", "LastInvoiceDetailID", c3.getString(16));
				serializer.attribute("", "CustRefNo", c3.getString(17));
				serializer.attribute("", "Shipped", c3.getString(18));
				serializer.attribute("", "PaymentTypeID", c3.getString(19));
				serializer.attribute("", "CheckNoApprovalCode", c3.getString(20));
				serializer.attribute("", "Comments", c3.getString(21));
				serializer.attribute("", "EmailInvoiceTo", c3.getString(22));
				serializer.attribute("", "PaymentID", c3.getString(23));
				serializer.attribute("", "CreditCardID", c3.getString(24));
				// Transfer is derived from the customer's payment method text, compared without
				// regard to case. For example, "Transfer" becomes "TRANSFER" and gives "1". A
				// missing method becomes '' through ifnull and gives "0".
				if ("TRANSFER".equals(c3.getString(25).toUpperCase()))
				{
					serializer.attribute("", "Transfer", "1");
				}
				else
				{
					serializer.attribute("", "Transfer", "0");
				}

				// Details is emitted even when the invoice has no detail rows, unlike the All*
				// wrappers.
				serializer.startTag("", "Details");

				// The detail cursor is opened while c3 is still open. One query runs per invoice,
				// bound by InvoiceNo as a parameter.
				Cursor c4 = DB.rawQuery("SELECT InvoiceNo,ProductID,Quantity,TaxAmt,Each,LineTotal,LastModifiedByID,LastModifiedDate,InvoiceDetailID,DeviceLogID,LotID,ChargeTax,Credit,SaleTypeID FROM InvoiceDetails where InvoiceNo=?", new String[] { String.valueOf(InvoiceNo) });

				while (c4.moveToNext())
				{

					serializer.startTag("", "Detail");
					serializer.attribute("", "InvoiceNo", c4.getString(0));
					serializer.attribute("", "ProductID", c4.getString(1));
					serializer.attribute("", "Quantity", c4.getString(2));
					serializer.attribute("", "TaxAmt", c4.getString(3));
					serializer.attribute("", "Each", c4.getString(4));
					serializer.attribute("", "LineTotal", c4.getString(5));
					serializer.attribute("", "LastModifiedByID", c4.getString(6));
					serializer.attribute("", "LastModifiedDate", c4.getString(7));
					serializer.attribute("", "InvoiceDetailID", c4.getString(8));
					serializer.attribute("", "DeviceLogID", c4.getString(9));
					serializer.attribute("", "LotID", c4.getString(10));
					serializer.attribute("", "ChargeTax", c4.getString(11));
					serializer.attribute("", "Credit", c4.getString(12));
					serializer.attribute("", "SaleTypeID", c4.getString(13));
					serializer.endTag("", "Detail");

				}

				c4.close();

				serializer.endTag("", "Details");


				// Sig is emitted for every invoice. With no InvoiceSigs row it stays an empty
				// element, and the receiver must accept that.
				serializer.startTag("", "Sig");

				c4 = DB.rawQuery("SELECT InvoiceNo,SignatureImage, EZSign, DateTimeStamp FROM InvoiceSigs where InvoiceNo=?", new String[] { String.valueOf(InvoiceNo) });

				while (c4.moveToNext()) {

					byte[] ImageByteArray = c4.getBlob(1);
					// Base64.DEFAULT inserts line breaks into long output, so the attribute value
					// carries newlines. The receiver must decode with that in mind.
					String ImageInBase64 = Base64.encodeToString(ImageByteArray, Base64.DEFAULT);

					serializer.attribute("", "InvoiceNo", c4.getString(0));
					serializer.attribute("", "SignatureImage", ImageInBase64);
					serializer.attribute("", "EZSign", c4.getString(2));
					serializer.attribute("", "DateTimeStamp", c4.getString(3));

				}

				c4.close();


				serializer.endTag("", "Sig");
				serializer.endTag("", "Invoice");

			}

			c3.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllInvoices");
			}

			// Devices is written on every call, even with no pending invoices. Its attributes
			// appear only when a Devices row matches DeviceID.
			serializer.startTag("", "Devices");

			Query = "SELECT LastInvoiceNo FROM Devices where DeviceID=" + DeviceID;

			Cursor c = DB.rawQuery(Query, null);

			while (c.moveToNext()) {

				serializer.attribute("", "LastInvoiceNo", c.getString(0));
				serializer.attribute("", "LastDeviceLogID", String.valueOf(CurrentDeviceLogID));
				// String.valueOf turns a null SelectedDriverID into the text "null".
				serializer.attribute("", "LoggedInAs", String.valueOf(SelectedDriverID));
			}

			c.close();

			serializer.endTag("", "Devices");

			// This runs only after all invoices and the Devices element are written, and only in
			// the flag-true mode. An exception earlier in the method skips it, so those invoices
			// stay unprinted locally.
			if (bPrintedOnlyFlag)
			{
				Query = "update invoices set printed = 1 where printed=0 and deviceid=" + DeviceID;
				DB.execSQL(Query);
			}

		}
		catch (Exception ex) {
			ErrorLog.LogError(ex, "Common: AssignPendingInvoices", true);
		}


	}

	/**
	 * Sends pending DEX rows. A null InvoiceStatus is sent as '0'.
	 */
	private static void AssignPendingDEXResults(SQLiteDatabase DB, XmlSerializer serializer) {

		try {

			String Query = "SELECT InvoiceNo, DEXRequired, DEXAttempted, DEXInput, DEXCancelled, DEXSuccessful, DEXFailed, DEXDateTime, ifnull(InvoiceStatus,'0') as InvoiceStatus, Status, LicenseStatus, LicenseDaysRemaining, CommStatus, DEXResults, DEXActivity, RouteUpdate FROM DEXResults Where RouteUpdate=1";

			Cursor c3 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c3.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllDEX");
					boolNoRecords = false;
				}

				serializer.startTag("", "DEX");
				serializer.attribute("", "InvoiceNo", c3.getString(0));
				serializer.attribute("", "DEXRequired", c3.getString(1));
				serializer.attribute("", "DEXAttempted", c3.getString(2));
				serializer.attribute("", "DEXInput", c3.getString(3));
				serializer.attribute("", "DEXCancelled", c3.getString(4));
				serializer.attribute("", "DEXSuccessful", c3.getString(5));

				serializer.attribute("", "DEXFailed", c3.getString(6));
				serializer.attribute("", "DEXDateTime", c3.getString(7));
				serializer.attribute("", "InvoiceStatus", c3.getString(8));
				serializer.attribute("", "Status", c3.getString(9));
				serializer.attribute("", "LicenseStatus", c3.getString(10));
				serializer.attribute("", "LicenseDaysRemaining", c3.getString(11));
				serializer.attribute("", "CommStatus", c3.getString(12));
				serializer.attribute("", "DEXResults", c3.getString(13));
				serializer.attribute("", "DEXActivity", c3.getString(14));

				serializer.endTag("", "DEX");

			}

			c3.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllDEX");
			}

		}
		catch (Exception ex) {

			ErrorLog.LogError(ex, "Common: AssignPendingDEXResults", true);
		}


	}

	/**
	 * Each image blob is sent as Base64 inside an II element.
	 */
	private static void AssignPendingInvoiceImages(SQLiteDatabase DB, XmlSerializer serializer)
	{
		try {

			String Query = "SELECT InvoiceNo,CustomerID,InvoiceImage,UserID,AttachedDateTime FROM InvoiceImages where RouteUpdate=1";
			Cursor c = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllInvoiceImages");
					boolNoRecords = false;
				}

				byte[] ImageByteArray = c.getBlob(2);
				String ImageInBase64 = Base64.encodeToString(ImageByteArray, Base64.DEFAULT);

				serializer.startTag("", "II");
				serializer.attribute("", "InvoiceNo", c.getString(0));
				serializer.attribute("", "CustomerID", c.getString(1));
				serializer.attribute("", "InvoiceImage", ImageInBase64);
				serializer.attribute("", "UserID", c.getString(3));
				serializer.attribute("", "AttachedDateTime", c.getString(4));
				serializer.endTag("", "II");


			}

			c.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllInvoiceImages");
			}

		}
		catch (Exception ex) {

			ErrorLog.LogError(ex, "Common: AssignPendingInvoiceImageResults", true);
		}

	}

	/**
	 * Each attachment blob is sent as Base64 inside an ATT element.
	 */
	private static void AssignPendingAttachments(SQLiteDatabase DB, XmlSerializer serializer)
	{

		try {

			String Query = "SELECT AttachmentTypeID,ID,AttachmentName,Description,Attachment,Extension,AttachedBy,AttachedDateTime FROM Attachments where RouteUpdate=1";
			Cursor c = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;
			while (c.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllAttachments");
					boolNoRecords = false;
				}

				byte[] ImageByteArray = c.getBlob(4);
				String ImageInBase64 = Base64.encodeToString(ImageByteArray, Base64.DEFAULT);

				serializer.startTag("", "ATT");
				serializer.attribute("", "AttachmentTypeID", c.getString(0));
				serializer.attribute("", "ID", c.getString(1));
				serializer.attribute("", "AttachmentName", c.getString(2));
				serializer.attribute("", "Description", c.getString(3));
				serializer.attribute("", "Attachment", ImageInBase64);
				serializer.attribute("", "Extension", c.getString(5));
				serializer.attribute("", "AttachedBy", c.getString(6));
				serializer.attribute("", "AttachedDateTime", c.getString(7));
				serializer.endTag("", "ATT");

			}

			c.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllAttachments");
			}

		}
		catch (Exception ex)
		{

			ErrorLog.LogError(ex, "Common: AssignPendingAttachmentResults", true);
		}


	}

	private static void AssignPendingGPSLog(SQLiteDatabase DB, XmlSerializer serializer)
	{

		try {

			// All GPSLog rows are uploaded on every sync
			String Query = "SELECT DeviceID, GPSTimeStamp, ifnull(InvoiceNo,'') as InvoiceNo, ifnull(Latitude,0) as Latitude, ifnull(Longitude,0) as Longitude, ifnull(Accuracy,0) as Accuracy, ifnull(Bearing,0) as Bearing, ifnull(Speed,0) as Speed FROM GPSLog";
			Cursor c3 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c3.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllGPS");
					boolNoRecords = false;
				}

				// Any GPS row marks the sync as needing an upload. Because the query has no
				// RouteUpdate filter, this holds whenever GPSLog is not empty.
				UploadRequired = true;

				serializer.startTag("", "GPS");
				serializer.attribute("", "DeviceID", c3.getString(0));
				serializer.attribute("", "GPSTimeStamp", c3.getString(1));
				serializer.attribute("", "InvoiceNo", c3.getString(2));
				// getDouble gives a decimal text, and a null coordinate becomes 0 through ifnull.
				// For example, Double.toString(0) yields "0.0".
				serializer.attribute("", "Latitude", Double.toString(c3.getDouble(3)));
				serializer.attribute("", "Longitude", Double.toString(c3.getDouble(4)));
				serializer.attribute("", "Accuracy", c3.getString(5));
				serializer.attribute("", "Bearing", c3.getString(6));
				serializer.attribute("", "Speed", c3.getString(7));
				serializer.endTag("", "GPS");

			}

			c3.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllGPS");
			}

		}
		catch (Exception ex)
		{

			ErrorLog.LogError(ex, "Common: AssignPendingGPSLog", true);
		}


	}
	
	/**
	 * Writes RouteMobileLogs rows flagged RouteUpdate=1 as RMLog elements inside one AllRMLogs
	 * element.
	 */
	private static void AssignPendingRouteMobileLogs(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	// Select * with positional getString(0..7) depends on the table's physical column
	    	// order. Adding or reordering columns in RouteMobileLogs shifts every attribute below.
	    	temp=tempDB.rawQuery("Select * From RouteMobileLogs where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		// The wrapper is opened lazily on the first row, so an empty result writes nothing
	    		// at all. The matching endTag is guarded by the same flag, which keeps the XML
	    		// balanced.
	    		if (Simul) {
	    			Xml.startTag("","AllRMLogs");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","RMLog");
	    		Xml.attribute("","DeviceDateTime",temp.getString(0));
	    		Xml.attribute("","DeviceID",temp.getString(1));
	    		Xml.attribute("","DeviceLogID",temp.getString(2));
	    		Xml.attribute("","TruckID",temp.getString(3));
	    		Xml.attribute("","DriverID",temp.getString(4));
	    		Xml.attribute("","TruckLoadID",temp.getString(5));
	    		Xml.attribute("","Header",temp.getString(6));
	    		Xml.attribute("","Message",temp.getString(7));
	    		Xml.endTag("","RMLog");
	    	}
	    	temp.close();
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllRMLogs");
		}
		catch(Exception e)
		{
			// Failures are logged and swallowed. The caller gets no signal and carries on writing
			// the next section.
			ErrorLog.LogError(e,"Common: AssignPendingRouteMobileLogs",true);
		}
	}
	
	/**
	 * Attribute positions 0..9 must follow the SELECT list order, not the table order.
	 */
	private static void AssignPendingTruckLog(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			temp=tempDB.rawQuery("SELECT DeviceID, DeviceLogID, RepID, LogDateTime, Odometer, Gallons, Dollars, LogDate, LogTime, State" +
								" FROM TruckLogs where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllTruckLogs");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","TruckLog");
	    		Xml.attribute("","DeviceID",temp.getString(0));
	    		Xml.attribute("","DeviceLogID",temp.getString(1));
	    		Xml.attribute("","RepID",temp.getString(2));
	    		Xml.attribute("","LogDateTime",temp.getString(3));
	    		Xml.attribute("","Odometer",temp.getString(4));
	    		Xml.attribute("","Gallons",temp.getString(5));
	    		Xml.attribute("","Dollars",temp.getString(6));
	    		Xml.attribute("","LogDate",temp.getString(7));
	    		Xml.attribute("","LogTime",temp.getString(8));
	    		Xml.attribute("","State",temp.getString(9));
	    		Xml.endTag("","TruckLog");
	    	}
	    	temp.close();
	    	if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllTruckLogs");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingTruckLog",true);
		}
	}
	
	/**
	 * Sends every inventory row for the selected truck, whether or not it has RouteUpdate set. If
	 * SelectedTruckID is null, String.valueOf binds the text "null" instead of failing.
	 */
	private static void AssignTruckInventory(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			// Truck ID is bound as a parameter rather than concatenated into the SQL
			temp=tempDB.rawQuery("SELECT DeviceID, LocationID, ProductID, LotID, Current, QtyLoaded, QtyRemaining, " +
								"CopiedFromHost, InventoryLocationsKey, LPLNo, RepID, LoadTime " +
								"FROM TruckInventory where LocationID=?", new String[] { String.valueOf(SelectedTruckID) });
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllTruckInventory");
	    			Simul=false;
	    		}
	    		
	    		// This section does not touch UploadRequired, so inventory rows alone never mark
	    		// an upload as required.
	    		Xml.startTag("","TruckInv");
	    		Xml.attribute("","DeviceID",temp.getString(0));
	    		Xml.attribute("","LocationID",temp.getString(1));
	    		Xml.attribute("","ProductID",temp.getString(2));
	    		Xml.attribute("","LotID",temp.getString(3));
	    		Xml.attribute("","Current",temp.getString(4));
	    		Xml.attribute("","QtyLoaded",temp.getString(5));
	    		Xml.attribute("","QtyRemaining",temp.getString(6));
				Xml.attribute("","CopiedFromHost",temp.getString(7));
				Xml.attribute("","InventoryLocationsKey",temp.getString(8));
				Xml.attribute("","LPLNo",temp.getString(9));
				Xml.attribute("","RepID",temp.getString(10));
				Xml.attribute("","LoadTime",temp.getString(11));
	    		Xml.endTag("","TruckInv");
	    	}
	    	temp.close();
	    	if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllTruckInventory");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignTruckInventory",true);
		}
	}
	
	/**
	 * Returns true only if at least one transaction element was written. An empty table gives
	 * false. A query failure before the first row also gives false, because the exception is
	 * caught here.
	 */
	private static boolean AssignInventoryTransactions(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		boolean returnVal=false;
		try
		{
	    	// The ifnull defaults keep the numeric columns from reading back as null, so getString
	    	// yields "0" or "" instead. FromLocationID defaults to the text '0' while the others
	    	// default to integer 0, and both serialize as "0".
	    	temp=tempDB.rawQuery("SELECT TransactionID, ifnull(ProductID,0) as ProductID, ifnull(LotID,0) as LotID, ifnull(TransTypeID,0) as TransTypeID, " +
								"ifnull(FromLocationID,'0') as FromLocationID, ifnull(ToLocationID,0) as ToLocationID, ifnull(RepID,0) as RepID, " +
								"TransDateTime, ifnull(Quantity,0) as Quantity, ifnull(Reason,'') as Reason " +
								"FROM InventoryTransactions where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllInvTrans");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		returnVal=true;
	    		Xml.startTag("","InvTrans");
	    		Xml.attribute("","TransactionID",temp.getString(0));
	    		Xml.attribute("","ProductID",temp.getString(1));
	    		Xml.attribute("","LotID",temp.getString(2));
	    		Xml.attribute("","TransTypeID",temp.getString(3));
	    		Xml.attribute("","FromLocationID",temp.getString(4));
	    		Xml.attribute("","ToLocationID",temp.getString(5));
	    		Xml.attribute("","RepID",temp.getString(6));
	    		Xml.attribute("","TransDateTime",temp.getString(7));
	    		Xml.attribute("","Quantity",temp.getString(8));
	    		Xml.attribute("","Reason",temp.getString(9));	    		
	    		Xml.endTag("","InvTrans");
	    		returnVal=true;
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllInvTrans");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignInventoryTransactions",true);
		}
		// If an exception is thrown after some rows were written, this still returns true.
		return returnVal;
	}
	
	private static void AssignPendingParLevel(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("SELECT CustomerID, ProductID, ParLevel, Capacity, Minimum FROM ParLevels where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllPar");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Par");
	    		Xml.attribute("","CustomerID",temp.getString(0));
	    		Xml.attribute("","ProductID",temp.getString(1));
	    		Xml.attribute("","ParLevel",temp.getString(2));
	    		Xml.attribute("","Capacity",temp.getString(3));
	    		Xml.attribute("","Minimum",temp.getString(4));
	    		Xml.endTag("","Par");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllPar");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingParLevel",true);
		}
	}
	
	private static void AssignPendingEquipment(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("SELECT Equip_ID, EquipmentNo, Equip_Desc, Equip_TypeID, Equip_Manf, Equip_Model, Equip_Notes, Rental_Rate, " +
					"Serial_Number, Location_Desc, Barcode FROM Equipment where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllEquip");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Equip");
	    		Xml.attribute("","Equip_ID",temp.getString(0));
	    		Xml.attribute("","EquipmentNo",temp.getString(1));
	    		Xml.attribute("","Equip_Desc",temp.getString(2));
	    		Xml.attribute("","Equip_TypeID",temp.getString(3));
	    		Xml.attribute("","Equip_Manf",temp.getString(4));
	    		Xml.attribute("","Equip_Model",temp.getString(5));
	    		Xml.attribute("","Equip_Notes",temp.getString(6));
	    		Xml.attribute("","Rental_Rate",temp.getString(7));
	    		Xml.attribute("","Serial_Number",temp.getString(8));
	    		Xml.attribute("","Location_Desc",temp.getString(9));
	    		Xml.attribute("","Barcode",temp.getString(10));
	    		Xml.endTag("","Equip");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllEquip");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingEquipment",true);
		}
	}
	
	private static void AssignPendingEquipmentSpecs(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("SELECT Equip_ID, SpecDescID, SpecValue, EquipmentSpecsKey FROM EquipmentSpecs where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllEquipSpecs");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","EquipSpec");
	    		Xml.attribute("","Equip_ID",temp.getString(0));
	    		Xml.attribute("","SpecDescID",temp.getString(1));
	    		Xml.attribute("","SpecValue",temp.getString(2));
	    		Xml.attribute("","EquipmentSpecsKey",temp.getString(3));
	    		Xml.endTag("","EquipSpec");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllEquipSpecs");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingEquipmentSpecs",true);
		}
	}
	
	private static void AssignPendingEquipmentLocations(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("SELECT Equip_ID, CustomerID, StartDate, EndDate, NextBillingDate FROM EquipmentLocation where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllEquipLoc");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","EquipLoc");
	    		Xml.attribute("","Equip_ID",temp.getString(0));
	    		Xml.attribute("","CustomerID",temp.getString(1));
	    		Xml.attribute("","StartDate",temp.getString(2));
	    		String EndDate = temp.getString(3);
	    		// Empty, "0" and null end dates all go out as "". For example, a stored 0 is sent
	    		// as EndDate="".
	    		if ("".equals(EndDate) ||
	    			"0".equals(EndDate) ||
	    			EndDate == null)
	    				EndDate = "";
	    		Xml.attribute("","EndDate",EndDate);
	    		Xml.endTag("","EquipLoc");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllEquipLoc");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingEquipmentLocations",true);
		}
	}
	
	private static void AssignDeliveries(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			// This must run before the select below. It sets RouteUpdate on every HotShot whose
			// arrival or departure changed, so those deliveries are picked up in this same pass.
			tempDB.execSQL("Update HotShots Set RouteUpdate =1 where HotShotID in " +
					"(select HotShotID from HotShotArriveDepart where ArrivalUpdated=1 or DepartureUpdated=1)");
			
			// Rows with HotShotID of 0 or less are never sent, even when flagged.
			temp=tempDB.rawQuery("Select HotShotID, WhenDeviceAcknowledged, WhenCompleted, InvoiceNo, Arrival, Departure " +
					"from HotShots where RouteUpdate=1 and HotShotID>0", null);
	    	while(temp.moveToNext())
	    	{	    		
	    		if (Simul) {
	    			Xml.startTag("","AllDeliveries");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Delivery");
	    		Xml.attribute("","HotShotID",temp.getString(0));
	    		String WhenDeviceAcknowledged = temp.getString(1);
	    		// A stored "0" means the value is not set and is sent as "". Only the exact string
	    		// "0" is replaced; any other value passes through as read.
	    		if ("0".equals(WhenDeviceAcknowledged))
	    			WhenDeviceAcknowledged = "";
	    		Xml.attribute("","WhenDeviceAcknowledged",WhenDeviceAcknowledged);
	    		
	    		String WhenCompleted = temp.getString(2);
	    		if ("0".equals(WhenCompleted))
	    			WhenCompleted = "";
	    		Xml.attribute("","WhenCompleted",WhenCompleted);
	    		
	    		String InvoiceNo = temp.getString(3);
	    		if ("0".equals(InvoiceNo))
	    			InvoiceNo = "";
	    		Xml.attribute("","InvoiceNo",InvoiceNo);
	    		
	    		String Arrival = temp.getString(4);
	    		if ("0".equals(Arrival))
	    			Arrival = "";
	    		Xml.attribute("","Arrival",Arrival);
	    		
	    		String Departure = temp.getString(5);
	    		if ("0".equals(Departure))
	    			Departure = "";
	    		Xml.attribute("","Departure",Departure);
	    		
	    		Xml.endTag("","Delivery");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllDeliveries");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignDeliveries",true);
		}
	}
	
	private static void AssignCustomerAddresses(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	// Attribute names come from the result's column names. Renaming or aliasing a column
	    	// in this SELECT changes the XML attribute name the receiver sees.
	    	temp=tempDB.rawQuery("SELECT AddressID, CustomerID, AddressName, Address1, Address2, City, State, Zip, Active, Latitude, Longitude, " +
	    			"WarehouseID, InvoiceComments, DeliveryInfo, PONumber, ContactInfo, EmailInvoiceTo, DeviceGeocoded " +
	    			"FROM\tCustomerAddresses " +
					"where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","CustomerAddresses");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","CustomerAddress");
	    		
	    		for (int i=0;i<temp.getColumnCount();i++)
	    		{
	    			Xml.attribute("",temp.getColumnName(i),temp.getString(i));
	    		}
	    		
	    		Xml.endTag("","CustomerAddress");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","CustomerAddresses");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignCustomerAddresses",true);
		}
	}
	
	/**
	 * Writes each flagged HotShotsSync row as a DeliverySync element. Each one nests its flagged
	 * detail lines and prepayments.
	 */
	private static void AssignDeliveriesSync(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp,details;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("Select HotShotID, CustomerID, WhenAccepted, Comment, EnteredByID, AssignedToDeviceID, Cancelled, Priority, " +
					"ContactInfo, IsHotShot,\t" +
					"HotShotMinutes, AddressName, Address1, Address2, City, State, Zip, Latitude, Longitude, TruckLoadID, WhenDue, PONumber, " +
					"InvoiceComments, OrderedBy, CountDownTimerThreshold, MerchandiseAmt, TaxAmt, OrderTotal, LockPricing, EmailInvoiceTo, " +
					"PaymentID, PrePayAmount, PaymentTypeID, CheckNoApprovalCode, CreditCardID, InvoiceNo " +
					"from HotShotsSync where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","SyncDeliveries");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","DeliverySync");
	    		// Read before the attribute loop so the child queries below can filter on this
	    		// delivery's ID.
	    		String HotShotID =temp.getString(0);
	    		for (int i=0;i<temp.getColumnCount();i++)
	    		{
	    			// As with addresses, the attribute names follow the SELECT column names
	    			// exactly.
	    			Xml.attribute("",temp.getColumnName(i),temp.getString(i));
	    		}
	    		
	    		//Assign delivery details
	    		Xml.startTag("","DeliveryDetails");
	    		// One query is run per parent row, and the cursor is closed before the same
	    		// variable is reused for the prepay query.
	    		details=tempDB.rawQuery("SELECT HotShotDetailID, HotShotID, ProductID, Quantity, ChargeTax, Comment, UnitPrice, MerchandiseAmt, " +
						"TaxAmt, SaleTypeID " +
						"FROM HotShotDetailsSync where RouteUpdate=1 and HotShotID=" + HotShotID,null);
	    		
	    		while(details.moveToNext())
		    	{		    		
		    		Xml.startTag("","DeliveryDetail");
		    		
		    		for (int i=0;i<details.getColumnCount();i++)
		    			Xml.attribute("",details.getColumnName(i),details.getString(i));
		    		
		    		Xml.endTag("","DeliveryDetail");
		    	}
		    	details.close();
		    	// Unlike the top-level wrappers, DeliveryDetails and PrePays are always written,
		    	// even with no child rows. A delivery with no lines still carries empty
		    	// DeliveryDetails and PrePays elements.
		    	Xml.endTag("","DeliveryDetails");
		    	
		    	//Assign Prepays
		    	Xml.startTag("","PrePays");
	    		details=tempDB.rawQuery("SELECT HotShotID, CustomerID, PaymentDate, PaymentTotal, RepID, PaymentTypeID, CheckNoApprovalCode, " +
	    							"PaymentID " +
						"FROM PrePay where RouteUpdate=1 and HotShotID=" + HotShotID,null);
	    		
	    		while(details.moveToNext())
		    	{		    		
		    		Xml.startTag("","PrePay");
		    		
		    		for (int i=0;i<details.getColumnCount();i++)
		    			Xml.attribute("",details.getColumnName(i),details.getString(i));
		    		
		    		Xml.endTag("","PrePay");
		    	}
		    	details.close();
		    	Xml.endTag("","PrePays");

		    	Xml.endTag("","DeliverySync");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","SyncDeliveries");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignDeliveriesSync",true);
		}
	}
	
	/**
	 * The ifnull defaults send '' for missing text and date fields and 0 for a missing RepID.
	 */
	private static void AssignReminders(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			temp=tempDB.rawQuery("Select CustomerID, WhenCreated, ifnull(Reminder,'') as Reminder, ifnull(WhenAcknowledged,'') as WhenAcknowledged, " +
					"ifnull(WhenCancelled,'') as WhenCancelled, ifnull(RepID,0) as RepID, ifnull(DueDate,'') as DueDate from Reminders " +
					" where RouteUpdate=1", null);
	    	while(temp.moveToNext())
	    	{	    		
	    		if (Simul) {
	    			Xml.startTag("","AllReminders");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Rem");
	    		Xml.attribute("","CustomerID",temp.getString(0));
	    		Xml.attribute("","WhenCreated",temp.getString(1));
	    		Xml.attribute("","Reminder",temp.getString(2));
	    		Xml.attribute("","WhenAcknowledged",temp.getString(3));
	    		Xml.attribute("","WhenCancelled",temp.getString(4));
	    		Xml.attribute("","RepID",temp.getString(5));
	    		Xml.attribute("","DueDate",temp.getString(6));
	    		Xml.endTag("","Rem");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllReminders");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignReminders",true);
		}
	}
	
	
	private static void AssignErrors(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			// Missing messages go out as '' rather than null. TimeDateStamp, DeviceID and
			// DeviceString are read as stored.
			temp=tempDB.rawQuery("Select TimeDateStamp, DeviceID, DeviceString, ifnull(ErrMessage,'') as ErrMessage, " +
					"ifnull(UserMessage,'') as UserMessage from Errors  where RouteUpdate=1", null);
	    	while(temp.moveToNext())
	    	{	    		
	    		if (Simul) {
	    			Xml.startTag("","AllErrors");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Err");
	    		Xml.attribute("","TimeDateStamp",temp.getString(0));
	    		Xml.attribute("","DeviceID",temp.getString(1));
	    		Xml.attribute("","DeviceString",temp.getString(2));
	    		Xml.attribute("","ErrMessage",temp.getString(3));
	    		Xml.attribute("","UserMessage",temp.getString(4));
	    		Xml.endTag("","Err");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllErrors");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignErrors",true);
		}
	}
	
	
	private static void AssignDeviceUpdatesCompleted(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			// Every row in DeviceUpdatesReturn is sent, with no RouteUpdate filter. Each upload
			// includes the whole table as long as its rows remain.
			temp=tempDB.rawQuery("Select ID from DeviceUpdatesReturn", null);
	    	while(temp.moveToNext())
	    	{	    		
	    		if (Simul) {
	    			Xml.startTag("","AllDeviceUpdatesReturned");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","DUR");
	    		Xml.attribute("","ID",temp.getString(0));
	    		Xml.endTag("","DUR");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllDeviceUpdatesReturned");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignDeviceUpdatesCompleted",true);
		}
	}


    private static void AssignDeviceStatus(SQLiteDatabase db, XmlSerializer serializer)
    {
        try
        {
            //Check GPS Status
            String GPSStatus = "GPS Disabled In Device Setup.";
            // Worked out once and attached to every DS row written below.
            if(GPSEnabled){
                if(RouteMobileService.GPS != null){
                    if (RouteMobileService.GPS.CheckIfGPSEnabledNoAlarm() == true){
                        GPSStatus = "GPS Is Enabled!";
                    }else{
                        GPSStatus = "GPS Enabled In Device Setup, But GPS Is OFF On Device!";
                    }
                }else{
                    GPSStatus = "GPS Enabled In Device Setup, But RouteMobile Service's 'GPS Object' is NOTHING!";
                }
            }

            String FriendlyHostName = WebserviceURL;
            String[] parts = WebserviceURL.split("/");
            if(parts.length >= 3){
                FriendlyHostName = parts[2];
            }
            boolean Done = true;
            Cursor c = db.rawQuery("Select SalesRepID, TruckID, BatteryLevel, BatteryScale," +
                           " BatteryTemp, BatteryVoltage, LastLogin, LastLogout, LastStartUp, LastShutDown" +
                           " from DeviceStatus Where RouteUpdate=1 and DeviceID=" + Common.DeviceID, null);
            while (c.moveToNext())
            {
                // The wrapper element is opened on the first row only and closed only if it was
                // opened, so an empty table writes nothing.
                if(Done){
                    Done = false;
                    serializer.startTag("", "AllDS");
                }

                // Any pending row marks an upload as needed. Nothing here resets the flag to
                // false.
                Common.UploadRequired = true;
                serializer.startTag("", "DS");
                serializer.attribute("", "SalesRepID", c.getString(0));
                serializer.attribute("", "TruckID", c.getString(1));
                serializer.attribute("", "BatteryLevel", c.getString(2));
                serializer.attribute("", "BatteryScale", c.getString(3));
                serializer.attribute("", "BatteryTemp", c.getString(4));
                serializer.attribute("", "BatteryVoltage", c.getString(5));
                serializer.attribute("", "LastLogin", c.getString(6));
                serializer.attribute("", "LastLogout", c.getString(7));
                serializer.attribute("", "LastStartUp", c.getString(8));
                serializer.attribute("", "LastShutDown", c.getString(9));
                serializer.attribute("", "CurrentWebServerURL", FriendlyHostName);
                serializer.attribute("", "GPSStatus", GPSStatus);
                serializer.endTag("", "DS");
            }
            c.close();
            if(!Done)
            {
                serializer.endTag("", "AllDS");
            }
        }
        catch(Exception e)
        {
            // Errors are logged and not rethrown, so the caller's serialization carries on with
            // the next section.
            ErrorLog.LogError(e, "Common: AssignDeviceStatus", true);
        }
    }

    private static void AssignPendingDeviceCustomerGeocodes(SQLiteDatabase db, XmlSerializer serializer)
    {
        try
        {
            boolean Done = true;
            //Look For Any New Records
            Cursor c = db.rawQuery("SELECT CustomerID, DeviceID, RepID, GeocodeDateTime, Latitude, Longitude " +
                    "From DeviceCustomerGeocodes Where RouteUpdate=1", null );

            while (c.moveToNext()){
                if(Done){
                    Done = false;
                    serializer.startTag("", "AllDCG");
                }

                Common.UploadRequired = true;
                serializer.startTag("", "DCG");
                serializer.attribute("", "CustomerID", c.getString(0));
                serializer.attribute("", "DeviceID", c.getString(1));
                serializer.attribute("", "RepID", c.getString(2));
                serializer.attribute("", "GeocodeDateTime", c.getString(3));
                serializer.attribute("", "Latitude", c.getString(4));
                serializer.attribute("", "Longitude", c.getString(5));
                serializer.endTag("", "DCG");

            }
            c.close();
            if(!Done){
                serializer.endTag("", "AllDCG");
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignPendingDeviceCustomerGeocodes", true);
        }
    }

    private static void AssignPendingAdminNotifications(SQLiteDatabase db, XmlSerializer serializer)
    {
        try
        {
            boolean Done = true;
            // Attribute names come from the table's column names, so adding or renaming a column
            // changes the uploaded XML.
            Cursor c = db.rawQuery("Select * from AdminNotifications where RouteUpdate=1", null );
            while (c.moveToNext()){
                if(Done){
                    Done = false;
                    serializer.startTag("", "AdminNotifications");
                }
                String ColumnName;

                Common.UploadRequired = true;
                serializer.startTag("", "AdminNotification");
                for (int i = 0; i < c.getColumnCount(); i++)
                {
                    ColumnName = c.getColumnName(i);
                    serializer.attribute("", ColumnName, c.getString(i));
                }
                serializer.endTag("", "AdminNotification");
            }
            c.close();
            if(!Done){
                serializer.endTag("", "AdminNotifications");
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignPendingAdminNotifications", true);
        }
    }

    private static void AssignPendingMobileSettingUpdates(SQLiteDatabase db, XmlSerializer serializer){
        try
        {
            boolean Done = true;
            Cursor c = db.rawQuery("Select SettingName, SettingValue from MobileSettingUpdates where RouteUpdate=1", null );
            while (c.moveToNext()){
                if(Done){
                    Done = false;
                    serializer.startTag("", "MobileSettings");
                }
                String ColumnName;

                Common.UploadRequired = true;
                serializer.startTag("", "MS");
                for (int i = 0; i < c.getColumnCount(); i++)
                {
                    ColumnName = c.getColumnName(i);
                    serializer.attribute("", ColumnName, c.getString(i));
                }
                serializer.endTag("", "MS");
            }
            c.close();
            if(!Done){
                serializer.endTag("", "MobileSettings");
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignPendingMobileSettingUpdates", true);
        }

    }

    private static void AssignPendingReddyAssetScans(SQLiteDatabase db, XmlSerializer serializer)
    {
        try
        {
            boolean Done = true;
            Cursor c = db.rawQuery("SELECT CustomerNumber, Barcode, IsManualEntry, CollectionCodeID, ScanDateTime, " +
                                          "Latitude, Longitude, Deleted, Notes FROM ReddyAssetScan " +
                                          "Where RouteUpdate=1", null );
            while (c.moveToNext()){
                if(Done){
                    Done = false;
                    serializer.startTag("", "RAS");
                }
                String ColumnName;

                Common.UploadRequired = true;
                serializer.startTag("", "AS");
                for (int i = 0; i < c.getColumnCount(); i++)
                {
                    ColumnName = c.getColumnName(i);
                    serializer.attribute("", ColumnName, c.getString(i));
                }
                serializer.endTag("", "AS");
            }
            c.close();
            if(!Done){
                serializer.endTag("", "RAS");
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignPendingReddyAssetScanUpdates", true);
        }
    }


    public static boolean IsDevDevice(){
        // True only when android_id equals one of these values. A null id returns false because
        // equals is called on the literal.
        if ("1c879bd2ea00800f".equals(Common.android_id))
			return true;
		else if ("ddb9c00c607e5a9a".equals(Common.android_id))
			return true;
		else if ("4ce9e9bc82e38cdc".equals(Common.android_id))
			return true;
		else if ("b91bacbb59c80d45".equals(Common.android_id))
			return true;
		else if ("ce89039dc26d4f28".equals(Common.android_id))
			return true;
        else
            return false;
    }

    public static String DownloadDebugDatabase(final Context context, final Activity thisActivity){
        // Returns the strings "true" or "false" and not a boolean. SyncErrorMessage holds the
        // reason after a failure.
        SyncErrorMessage = "";
        if(SyncInProcess){
            SyncErrorMessage = "Please Allow The Current Sync Operation To Complete Before Attempting To Download...";
            showDialog(SyncErrorMessage, "Sync Still In Process", context);
            return "false";
        }

        // Assumes failure up front. Only a completed download resets the icon to waiting, so every
        // early return and every exception shows the failure icon in the finally block.
        SyncStatusFinalIcon = R.drawable.failure;

        try {
            // Set inside the try so the finally clears it on every exit. The busy check above
            // returns before the try, so it never clears the flag of a sync already running.
            SyncInProcess = true;
            if(!isNetworkAvailable(context)){
                SyncErrorMessage = "No Network Detected!";
                showDialog(SyncErrorMessage, "Network Not Available", context);
                return "false";
            }



            SoapObject request = new SoapObject(Common.NAMESPACE, "DownloadDebugDatabase");
            request.addProperty("debugCode", "DEBUG_CODE_PLACEHOLDER");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
			byte[] downloaded = null;
			try{
				// ksoap2 timeouts are in milliseconds, so with the default timeout of 20000 this
				// allows 200000 ms.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout * 10);
				androidHttpTransport.call("http://www.vendor.example/ZenlaTecData/DownloadDebugDatabase", envelope);
				String dbdownload = envelope.getResponse().toString();
				downloaded = Base64.decode(dbdownload, Base64.DEFAULT);

			}catch(Exception ex){
				//Switch to the next webservice URL and retry once
				if(Common.WebserviceURLs.size() == Common.CurrentURLIndex + 1){
					Common.CurrentURLIndex = 0;
					Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				}else{
					Common.CurrentURLIndex++;
					Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				}

				HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout * 10);
				androidHttpTransport.call("http://www.vendor.example/ZenlaTecData/DownloadDebugDatabase", envelope);
				String dbdownload = envelope.getResponse().toString();
				downloaded = Base64.decode(dbdownload, Base64.DEFAULT);
			}

            //Get Database Path And Save Data
            SQLiteDatabase db = dbh.getReadableDatabase();
            databasePath = db.getPath();
            File myFile = new File(databasePath);
            // Closes the helper's connection before the file is overwritten, so no open handle
            // keeps using the old database. AssignValuesAfterDownload reopens it through dbh.
            dbh.close();
            FileOutputStream fOut = new FileOutputStream(myFile, false);
            fOut.write(downloaded);
            fOut.flush();
            fOut.close();

            //Apply Values From The Downloaded Database
            AssignValuesAfterDownload();

            SyncStatusFinalIcon = R.drawable.waiting;
            ToastOnUI(thisActivity, "Download Debug Database Completed Successfully");
            ShowDialogOnUI(thisActivity, "Download Debug Database Completed Successfully", "Download Successful");
        }
        catch(Exception e){
            SyncErrorMessage = e.toString();
            ToastOnUI(thisActivity, "Download Debug Database FAILED!");
            ShowDialogOnUI(thisActivity, e.getMessage(), "Download Error");

            return "false";
        }
        finally {
            try {
                 SyncInProcess = false;

                // Decodes the bitmap off the UI thread, then posts the image change to
                // imgSyncStatus so it runs on that view's thread. This also runs after the "false"
                // returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = BitmapFactory.decodeResource(RMV.MainForm.getResources(), SyncStatusFinalIcon);
                        RMV.MainForm.imgSyncStatus.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RMV.MainForm.imgSyncStatus.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    SyncErrorMessage = e.toString();
                                }
                            }
                        });
                    }
                }).start();
            }catch (Exception ex){}
        }

        return "true";
    }

    /**
     * The inventory flag comes from whether any active inventory row exists. Zero rows leaves
     * UseInventory false.
     */
    public static void AssignValuesAfterDownload(){
        try
        {
            SQLiteDatabase db = dbh.getReadableDatabase();

            //Check Inventory
            Cursor c = db.rawQuery("Select count(*) from Inventory where Inventory=1 and Active=1", null );
            while (c.moveToNext())
            {
                UseInventory = c.getInt(0) > 0;
            }
            c.close();

            //Get Configuration
            c = db.rawQuery("Select * From Configuration",null);
            while (c.moveToNext())
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Common.ApplicationContext);
                SharedPreferences.Editor editor = prefs.edit();
                // Configuration columns 1 to 5 are read as the five service URLs, and column 0 is
                // skipped. They are saved to preferences as stored, before the version is
                // inserted.
                String url = c.getString(1);
                String url2 = c.getString(2);
                String url3 = c.getString(3);
				String url4 = c.getString(4);
				String url5 = c.getString(5);
				editor.putString("url", url);
				editor.putString("url2", url2);
                editor.putString("url3", url3);
				editor.putString("url4", url4);
				editor.putString("url5", url5);
				editor.commit();

				// Drops dots and spaces, so "5.0.1 F" becomes "501F". The default "5010F" is
				// unchanged.
				String cleanVersion = Common.RouteMobileVersion.replace(".", "").replace(" ","");
				// The URL list is rebuilt for each Configuration row, so if there are several
				// rows, the last one wins. The index restarts at 0.
				Common.WebserviceURLs = new ArrayList<String>();
				Common.CurrentURLIndex = 0;

				// Inserts the version into the service name. For example,
				// ".../ZenlaTecDataService/..." becomes ".../ZenlaTecDataService5010F/...".
				url = url.replace("ZenlaTecDataService",
						"ZenlaTecDataService" + cleanVersion);
				Common.WebserviceURLs.add(url);

				// The first URL is always added, but the others are added only when non-blank.
				if (!"".equals(url2.trim())) {
					url2 = url2.replace("ZenlaTecDataService",
							"ZenlaTecDataService" + cleanVersion);
					Common.WebserviceURLs.add(url2);
				}

				if (!"".equals(url3.trim())) {
					url3 = url3.replace("ZenlaTecDataService",
							"ZenlaTecDataService" + cleanVersion);
					Common.WebserviceURLs.add(url3);
				}

				if (!"".equals(url4.trim())) {
					url4 = url4.replace("ZenlaTecDataService",
							"ZenlaTecDataService" + cleanVersion);
					Common.WebserviceURLs.add(url4);
				}

				if (!"".equals(url5.trim())) {
					url5 = url5.replace("ZenlaTecDataService",
							"ZenlaTecDataService" + cleanVersion);
					Common.WebserviceURLs.add(url5);
				}

				if (Common.WebserviceURLs.size() > 0) {
					Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				}
            }
            c.close();

            // Stamps unacknowledged hot shots with the current time and flags them with
            // RouteUpdate=1 so the next upload reports the acknowledgement.
            c = db.rawQuery("Select HotShotID from HotShots where WhenDeviceAcknowledged='' or WhenDeviceAcknowledged='0'", null );
            String Date = GetCurrentDateTimeString(false);
            while (c.moveToNext())
            {
                db.execSQL("Update HotShots Set WhenDeviceAcknowledged='" + Date + "', RouteUpdate=1 where HotShotID=" + c.getString(0));
            }
            c.close();
            db.close();
        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignValuesAfterDownload", true);
        }

    }

    public static String GetURLHost(String urlIn)
    {
        try {
            URL aURL = new URL(urlIn);
            return aURL.getHost();
        }catch(MalformedURLException ex){
            return "Invalid URL";
        }
    }

    public static void ApplyGridSelection(ListView ListView1, String Record){
        try
        {
            boolean blnHeader;

            // A null or blank Record means header mode, where every column is painted unselected.
            if(Record == null){
                blnHeader = true;
            }else if("".equals(Record.trim())){
                blnHeader = true;
            }else{
                blnHeader = false;
            }

            boolean ColumnSelected;
            //Loop Through All The Visible Rows
            for(int RowIndex = 0; RowIndex < ListView1.getChildCount(); RowIndex++){
                View vRowView = ListView1.getChildAt(RowIndex);
                if(vRowView instanceof LinearLayout){
                    LinearLayout RowView = (LinearLayout)vRowView;
                    ColumnSelected = false;
                    //Loop Through All The Columns in Each Row
                    for(int ColIndex = 0; ColIndex < RowView.getChildCount(); ColIndex++){
                        View vColumn = RowView.getChildAt(ColIndex);
                        if(vColumn instanceof TextView) {
                            TextView Column = (TextView) vColumn;
                            // Once a column's text equals Record, that column and every later
                            // column in the row are highlighted, but earlier ones are not. The
                            // flag restarts for each row.
                            if(Column.getText().toString().equals(Record) || ColumnSelected){
                                ColumnSelected = true;
                            }else{
                                ColumnSelected = false;
                            }

                            if(ColumnSelected && !blnHeader){
                                Column.setTextColor(SelectedGridTextColor);
                                Column.setBackgroundColor(SelectedGridBackColor);
                            }else{
                                Column.setTextColor(GridTextColor);
                                Column.setBackgroundColor(GridBackColor);
                            }
                        }

                        // EditText is a subclass of TextView, so an EditText also went through the
                        // block above. This block reaches the same result.
                        if(vColumn instanceof EditText){
                            EditText Column = (EditText)vColumn;
                            if(Column.getText().toString().equals(Record) || ColumnSelected){
                                ColumnSelected = true;
                            }else{
                                ColumnSelected = false;
                            }
                            if(ColumnSelected && !blnHeader){
                                Column.setTextColor(SelectedGridTextColor);
                                Column.setBackgroundColor(SelectedGridBackColor);
                            }else{
                                Column.setTextColor(GridTextColor);
                                Column.setBackgroundColor(GridBackColor);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: ApplyGridSelection", true);
        }
    }

    public static void SetColumnSize(ListView ListView1, int ColumnIndex, int ColumnWidth){
        try
        {
            //Loop Through All The Visible Rows
            for(int RowIndex = 0; RowIndex < ListView1.getChildCount(); RowIndex++){
                View vRowView = ListView1.getChildAt(RowIndex);
                if(vRowView instanceof LinearLayout) {
                    LinearLayout RowView = (LinearLayout)vRowView;
                    // An index past the row's last child gives null. That fails both instanceof
                    // tests, so shorter rows are skipped.
                    View ColumnView = RowView.getChildAt(ColumnIndex);

                    if (ColumnView instanceof TextView) {
                        ((TextView) ColumnView).setWidth(ColumnWidth);
                    }

                    if (ColumnView instanceof EditText) {
                        ((EditText) ColumnView).setWidth(ColumnWidth);
                    }
                }
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common.SetColumnSize", Debugging);
        }

    }

    /**
     * Returns true when the reprint may go ahead. Values outside 0 to 3 allow it.
     */
    public static boolean PerformReprintAction(Activity thisActivity, Invoice invoice){
        switch (ReprintAction){
            case 0://None
                return true;

            case 1://Do Not Allow
                ToastOnUI(thisActivity, "Only Todays Invoices may be Reprinted.");
                return false;

            case 2://Do Not Allow and Notify Admin
                NotifyAdmin_ReprintAction(thisActivity, invoice);
                ToastOnUI(thisActivity, "Only Todays Invoices may be Reprinted.");
                return false;

            case 3://Allow and Notify Admin
                NotifyAdmin_ReprintAction(thisActivity, invoice);
                return true;
        }
        return true;
    }

    public static void NotifyAdmin_ReprintAction(Activity thisActivity, Invoice invoice){
        StringBuilder NotificationText = new StringBuilder();
        NotificationText.append("Admin Notification for Reprint Action:");
        NotificationText.append("\r\n\r\n");
        NotificationText.append("InvoiceNo ");
        NotificationText.append(invoice.InvoiceNo);
        NotificationText.append(" with an Invoice Date of ");
        NotificationText.append(GetDateAsString(invoice.InvoiceDate, true));
        NotificationText.append(" was just reprinted on DeviceID ");
        NotificationText.append(String.valueOf(invoice.DeviceID));
        NotificationText.append(" by ");
        NotificationText.append(SelectedDriverName);
        NotificationText.append(".");
        NotificationText.append("\r\n\r\n");
        NotificationText.append("ReprintAction Setting is set to ");
        NotificationText.append(String.valueOf(ReprintAction));
        NotificationText.append(" which means:");
        NotificationText.append("\r\n");

        switch (ReprintAction){
            case 0://None
                NotificationText.append("Take No Action - Allow Reprint");
                break;
            case 1://Do Not Allow
                NotificationText.append("Do Not Allow - Reprint was Cancelled");
                break;
            case 2://Do Not Allow and Notify Admin
                NotificationText.append("Do Not Allow and Notify Admin - Reprint was Cancelled and this is your Notification");
                break;
            case 3://Allow and Notify Admin
                NotificationText.append("Allow and Notify Admin - Reprint was permitted and this is your Notification");
                break;
            // Matches case 0 because PerformReprintAction also allows the reprint for unknown
            // values.
            default:
                NotificationText.append("Take No Action - Allow Reprint");
        }

        // The notification is logged before any SMS or email is tried, so it is recorded even if
        // both sends fail.
        LogAdminNotification(AdminNotificationTypes.InvoiceReprint, NotificationText.toString(), invoice.CustomerID, "Invoices", invoice.InvoiceNo);

        // Each channel has its own try, so a failed SMS does not stop the email. A null setting
        // throws inside the try and is only logged.
        try{
            if (RouteMobileNotificationText.trim().length() > 0) {
                SendSMS(RouteMobileNotificationText, NotificationText.toString());
            }
        }catch(Exception ex){
            ErrorLog.LogError(ex, "Common: NotifyAdmin_ReprintAction by Text", false);
        }

        try{
            if(RouteMobileNotificationEmail.trim().length() > 0) {
                String[] toArr = {RouteMobileNotificationEmail};
                Mail m = new Mail(toArr,"Reprint Action Notification", NotificationText.toString());
                if(m.send()) {
                    ToastOnUI(thisActivity, "Email was sent successfully.");
                } else {
                    ToastOnUI(thisActivity, "Failure Sending Email!!");
                }
            }
        }catch(Exception ex){
            ErrorLog.LogError(ex, "Common: NotifyAdmin_ReprintAction by Email", false);
        }
    }

    /**
     * Returns true when the invoice may proceed. DistanceInFeet is only passed on to the
     * notification. Values outside 0 to 3 allow it.
     */
    public static boolean PerformInvoiceGPSAction(Activity thisActivity, double DistanceInFeet){
        switch (InvoiceGPSAction){
            case 0://None
                return true;

            case 1://Do Not Allow
                ToastOnUI(thisActivity, "Customer Is Out Of Range");
                return false;

            case 2://Do Not Allow and Notify Admin
                NotifyAdmin_InvoiceGPSAction(thisActivity, DistanceInFeet);
                ToastOnUI(thisActivity, "Customer Is Out Of Range");
                return false;

            case 3://Allow and Notify Admin
                NotifyAdmin_InvoiceGPSAction(thisActivity, DistanceInFeet);
                return true;
        }
        return true;
    }


    /**
     * Builds one message, logs it, then tries text and email in separate try blocks so a failure
     * in one channel does not stop the other. A channel is used only when its configured address
     * is non-blank.
     */
    public static void NotifyAdmin_InvoiceGPSAction(Activity act, double actualmeterdistance){

        StringBuilder msg = new StringBuilder();

        msg.append("Admin Notification for Invoice GPS Action:\r\n\r\n");

        msg.append("Invoice creation was just attempted for the customer named ").append(Common.CurrentCustomer.CompanyName).append(", but the distance between the Device and the Customer exceeds the allowed maximum.");

        msg.append("\r\n\r\n");

        msg.append("This was just attempted on DeviceID ").append(Common.DeviceID).append(" by ").append(Common.SelectedDriverName).append(".");

        msg.append("\r\n\r\n");

        msg.append("This device is configured to have the InvoiceGPSAction use an allowed maximum of ").append(InvoiceGPSDistanceAllowed).append(" ").append(InvoiceGPSDistanceMeasuredAs).append(".");

        msg.append("\r\n\r\n");

        // The distance arrives in meters and is converted for the configured unit, e.g. 2500
        // meters is shown as 2.5 KILOMETERS. InvoiceGPSDistanceMeasuredAs must be non-null here,
        // as this switch sits outside any try.
        msg.append("The distance to the customer was calculated out to be ").append(actualmeterdistance).append(" METERS");
        switch (InvoiceGPSDistanceMeasuredAs){
            case METERS:
                msg.append(".");
                break;
            case KILOMETERS:
                msg.append(", which is ").append((actualmeterdistance / 1000)).append("KILOMETERS.");
                break;
            case FEET:
                msg.append(", which is ").append((actualmeterdistance * 3.28084)).append("FEET.");
                break;
            case MILES:
                msg.append(", which is ").append((actualmeterdistance * 0.000621371)).append("MILES.");
                break;
            default:
                msg.append(".");
                break;
        }

        msg.append("\r\n\r\n");

        // Any unknown action value is described the same way as 0.
        msg.append("The InvoiceGPSAction Setting is set to ").append(Common.InvoiceGPSAction).append(" which means:\r\n");
        switch (Common.InvoiceGPSAction){
            case 0:
                msg.append("Take No Action - Allow Invoice Creation");
                break;
            case 1:
                msg.append("Do Not Allow - Invoice Creation was Cancelled");
                break;
            case 2:
                msg.append("Do Not Allow and Notify Admin - Invoice Creation was Cancelled and this is your Notification");
                break;
            case 3:
                msg.append("Allow and Notify Admin - Invoice Creation was permitted and this is your Notification");
                break;
            default:
                msg.append("Take No Action - Allow Invoice Creation");
                break;
        }

        // The notification is logged before any text or email is attempted.
        Common.LogAdminNotification(AdminNotificationTypes.InvoiceGPS, msg.toString(), Common.CurrentCustomer.CustomerID, "", "");

        //Send Text Notification, if configured to do so
        try {
            if(RouteMobileNotificationText.trim().length() > 0){
                SendSMS(RouteMobileNotificationText,msg.toString());}
        }catch (Exception ex){
            ErrorLog.LogError(ex, "Common: NotifyAdmin_InvoiceGPSAction by Text",false);
        }

        //Send Email Notification, if configured to do so
        try {
            if(RouteMobileNotificationEmail.trim().length() > 0){
                String[] to = {RouteMobileNotificationEmail};
                Mail mail = new Mail(to, "Invoice GPS Action Notification", msg.toString());
                if (mail.send() == true) {
                    ToastOnUI(act, "Email was sent successfully.");
                } else {
                    ToastOnUI(act, "Failure Sending Email!!");
                }
            }
        }catch (Exception ex){
            ErrorLog.LogError(ex, "Common: NotifyAdmin_InvoiceGPSAction by Email",false);
        }
    }


    /**
     * Only the invoice selection is reset; SelectedInvoiceNo becomes an empty string, and the
     * customer and customer ids stay as they are.
     */
    public static void ClearInvoice(){
        SelectedInvoiceNo = "";
        CurrentInvoice = null;
        CurrentInvoiceSig = null;
        CurrentInvoiceDetails = null;
        CurrentInvoiceDetail = null;
    }
    /**
     * Returns false on a customer mismatch, a GPS denial, a failed delivery setup or any exception
     * in creation, and true otherwise. CurrentCustomer must be set before this is called.
     */
    public static boolean CreateNewInvoice(int customerid) {
        // With a nonzero customer id, the selected hot-shot customer must also be the current
        // customer.
        if(customerid != 0){
            if(SelectedHotShotCustomerID != CurrentCustomer.CustomerID) {
                try {
                    ShowDialogOnMainForm("Failed To Created Delivery Invoice", "Invoice Creation Failed");
                }catch (Exception ignored){}
                return false;
            }
        }

        // Clearing the invoice and its details here leaves no earlier invoice behind after this
        // failure.
        if(CurrentInvoiceCustomerID != CurrentCustomer.CustomerID) {
            try {
                CurrentInvoice = null;
                CurrentInvoiceDetails = null;
                ShowDialogOnMainForm("Failed To Create Invoice\n\nPlease select the customer from the main screen and try again.", "Invoice Creation Failed");
            }catch (Exception ignored){}
            return false;
        }


        //Should the GPS deny creating invoice
        if(!"NewDeliveryOrder".equals(SelectedTypeOfInvoice) && !"NewParLevelDeliveryOrder".equals(SelectedTypeOfInvoice)) {
            try {
                // A zero action or a non-positive allowed distance turns the check off. Exceptions
                // during the check are logged and creation continues.
                if (InvoiceGPSAction > 0 && InvoiceGPSDistanceAllowed > 0) {
                    if (RouteMobileService.GPS == null) {
                        //GPS Not Available
                        LogAdminNotification(AdminNotificationTypes.InvoiceGPS, "RouteMobile Cannot Validate Customer Location vs GPS because the GPS is not available!", CurrentCustomer.CustomerID, "", "");
                    } else if (CurrentCustomer.Lattitude != 0 && CurrentCustomer.Longitude != 0) {
                        // Converts the allowance to meters to compare with the GPS distance, e.g.
                        // 0.5 KILOMETERS is 500 meters, 1000 FEET about 304.8 meters and 1 MILES
                        // about 1609.3 meters. A null unit is taken as meters.
                        double maxmeters = InvoiceGPSDistanceAllowed;
                        if (InvoiceGPSDistanceMeasuredAs != null) {
                            switch (InvoiceGPSDistanceMeasuredAs) {
                                case METERS:
                                    break;
                                case KILOMETERS:
                                    maxmeters = maxmeters * 1000; // (there are 1000 meters in a km)
                                    break;
                                case FEET:
                                    maxmeters = maxmeters / 3.28084; //(there are 3.28084 feet in a meter)
                                    break;
                                case MILES:
                                    maxmeters = maxmeters / 0.00062137273; //(there are .00062137273 miles in a meter)
                                    break;
                                default:
                                    break;
                            }
                        }
                        double actualmeters = RouteMobileService.GPS.getCustomersDistanceInMetersFromCurrentLocation();

                        String RangeStatus = "In Range";
                        if (actualmeters > maxmeters) {
                            RangeStatus = "OUT OF RANGE!!";
                        }

                        ToastOnMainForm("Meters Allowed: " + maxmeters + "\nActual Meters: " + actualmeters + "\n" + RangeStatus, 1);


                        // Only an out-of-range distance reaches PerformInvoiceGPSAction; a false
                        // result stops creation before any invoice is built.
                        if (actualmeters > maxmeters && InvoiceGPSAction >= 1) {
                            if (PerformInvoiceGPSAction(RMV.MainForm, actualmeters) == false) {
                                return false;
                            }
                        }

                    } else {
                        // A customer with a zero latitude or longitude counts as not geocoded;
                        // this is logged and creation still goes ahead.
                        LogAdminNotification(AdminNotificationTypes.InvoiceGPS, "RouteMobile Cannot Validate Customer Location vs GPS because the Customer has not been Geocoded!", CurrentCustomer.CustomerID, "", "");
                    }
                }
            } catch (Exception ex) {
                ErrorLog.LogError(ex, "Common: CreateNewInvoice - Checking InvoiceGPSAction", false);
            }
        }


        try {
            //Create Invoice
            Invoice invoiceToCreate = CreateNewBlankInvoice(customerid);

            //Handle Special Logic relating to the type of Invoice
            if ("Delivery".equals(SelectedTypeOfInvoice)) {
                // A failed delivery setup returns false without any logging here.
                if(!CreateDeliveryOrderInvoice(invoiceToCreate, customerid)){return false;}
            }
            if ("ParLevel".equals(SelectedTypeOfInvoice)) {
                CreateParLevelInvoice(invoiceToCreate);
            }
            if ("PaymentOnly".equals(SelectedTypeOfInvoice)) {
                invoiceToCreate.PaymentOnlyInvoice = true;
            }
            if(!"NewDeliveryOrder".equals(SelectedTypeOfInvoice)) {
                // Every invoice type except NewDeliveryOrder takes the customer's stamp
                // requirement.
                invoiceToCreate.RequiresStamp = CurrentCustomer.StampRequired;
            }
            if ("NewDeliveryOrder".equals(SelectedTypeOfInvoice)) {
                invoiceToCreate.HotShotID = getNextNegativeHotShotIDFromHotShotsSync();
                // Priority is the HotShotID negated, so a HotShotID of -3 gives a priority of 3.
                invoiceToCreate.Priority = -invoiceToCreate.HotShotID;
                invoiceToCreate.StartingHotShotDetailsSyncID = getNextNegativeHotShotDetailIDFromHotShotDetailsSync();
                invoiceToCreate.IsHotShot = false;
                invoiceToCreate.HotShotMinutes = 60;

                AssignCustomersDefaltDeliverySchedule();
                AssignDefaultShippingAddress(invoiceToCreate);

                invoiceToCreate.CountdownTimerThreshold = 0;
                invoiceToCreate.IsNewOrder = true;

                // New orders are charged with the selected charge payment type, and the current
                // customer's payment method is overwritten to match.
                invoiceToCreate.PaymentTypeID = ChargePaymentTypeID;
                invoiceToCreate.PaymentType = ChargePaymentType;
                CurrentCustomer.PaymentMthdID = ChargePaymentTypeID;
                CurrentCustomer.PaymentMethod = ChargePaymentType;
            }
            if ("NewParLevelDeliveryOrder".equals(SelectedTypeOfInvoice)) {
                CreateParLevelInvoice(invoiceToCreate);//Fill in the Customers ParLevel Items

                invoiceToCreate.HotShotID = getNextNegativeHotShotIDFromHotShotsSync();
                invoiceToCreate.Priority = -invoiceToCreate.HotShotID;

                invoiceToCreate.StartingHotShotDetailsSyncID = getNextNegativeHotShotDetailIDFromHotShotDetailsSync();
                invoiceToCreate.IsHotShot = false;
                invoiceToCreate.HotShotMinutes = 60;

                AssignCustomersDefaltDeliverySchedule();
                AssignDefaultShippingAddress(invoiceToCreate);

                invoiceToCreate.CountdownTimerThreshold = 0;
                invoiceToCreate.IsNewOrder = true;

                invoiceToCreate.PaymentTypeID = ChargePaymentTypeID;
                invoiceToCreate.PaymentType = ChargePaymentType;
                CurrentCustomer.PaymentMthdID = ChargePaymentTypeID;
                CurrentCustomer.PaymentMethod = ChargePaymentType;


                // Detail ids count down from the starting id, e.g. a start of -5 with three
                // details gives -5, -6 and -7. The loop needs CurrentInvoiceDetails to be
                // non-null; otherwise the exception is logged and false is returned.
                int synchid = invoiceToCreate.StartingHotShotDetailsSyncID;

                for (InvoiceDetail detail : Common.CurrentInvoiceDetails) {
                    detail.isNew = true;
                    detail.HotShotID = invoiceToCreate.HotShotID;
                    detail.DetailComment ="";
                    detail.HotShotDetailID = synchid;
                    synchid--;
                }
            }

            return true;
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: CreateNewInvoice Main", true);
            return false;
        }
    }
    /**
     * Loads the invoice named by SelectedInvoiceNo along with its signature and details. Errors
     * are logged and not rethrown.
     */
    public static void LoadInvoice(){
        try {
            CurrentInvoice = LoadInvoice(SelectedInvoiceNo,null);
            CurrentInvoiceSig = CurrentInvoice.sig;
            CurrentInvoiceDetails = CurrentInvoice.details;

            if (CurrentInvoice == null)
            {
                throw new Exception("Invoice Failed To Load!");
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "InvoiceView: LoadInvoice", true);
        }
    }
	
	/**
	 * Loads one invoice with its details and signature and makes them the current ones. A caller
	 * that passes a database keeps ownership of it; with null, one is opened here and closed
	 * before returning. On any exception it logs, returns null and leaves the Current* fields
	 * unchanged.
	 */
	public static Invoice LoadInvoice(String InvoiceNo, SQLiteDatabase passedDB) {
		boolean closeDB=false;
		SQLiteDatabase db;
		
		if (passedDB == null) {
			db = dbh.getWritableDatabase();
			closeDB = true;
		}
		else {
			db = passedDB;
		}
		
		Invoice inv = new Invoice();
		InvoiceSig invSig = new InvoiceSig();
		List<InvoiceDetail> invD = new ArrayList<InvoiceDetail>();
		
		try{
			String[] invoiceNoArg = new String[] { String.valueOf(InvoiceNo) };
			// The inner joins to Customer and PaymentMthd mean an invoice whose customer or
			// payment method row is missing yields no row. If a left join matches several rows,
			// the loop keeps the last one.
			Cursor cur = db.rawQuery("SELECT i.DeviceID, i.InvoiceNo, i.CustomerID, i.InvoiceDate, "
					+ "i.MerchandiseAmt, i.TaxAmt, i.Shipping, i.InvoiceTotal, "
					+ "i.PaidOnSite, i.UnpaidBalance, i.RepID, i.LastModifiedByID, i.LastModifiedDate, "
					+ "i.Notes, i.Printed, i.RouteUpdate, i.DeviceLogID, "
					+ "i.LastInvoiceDetailID, i.CustRefNo, i.Shipped, i.PaymentTypeID, i.CheckNoApprovalCode, "
					+ "i.Comments, i.PreOrder, "
					+ "ifnull(pt.PaymentTypeDesc,'') as PaymentTypeDesc, pm.PaymentMthdDesc, "
					+ "ifnull(ei.EmailAddress,'') as EmailInvoiceTo, "
					+ "ifnull(hs.PaymentID,0) as PaymentID, ifnull(hs.PrePayAmount,0) as PrePayAmount, "
					+ "ifnull(hs.CheckNoApprovalCode,'') as PrePayCheckNoApprovalCode, ifnull(hs.CreditCardID,0) as CreditCardID "
					+ ",case when ii.InvoiceNo is null then 0 else 1 end as PODExists"
					+ ", case when d.InvoiceNo is null then 0 else 1 end as DEXExists"
					+ ", case when d.DEXSuccessful then 2 when d.DEXFailed then 3 when d.DEXCancelled=1 then 4 when d.DEXAttempted=1 then 1 else 0 end as DEXStatus"
					+ ", ifnull(sr.RepFName,'') || ' ' || ifnull(sr.RepLName,'') as DriverName"
					+ " FROM Invoices i "
					+ "left outer join PaymentType pt on i.PaymentTypeID=pt.PaymentTypeID "
					+ "inner join Customer c on c.CustomerID=i.CustomerID "
					+ "inner join PaymentMthd pm on pm.PaymentMthdID=c.PaymentMthdID "
					+ "left outer join HotShots hs on i.InvoiceNo=hs.InvoiceNo "
					+ "left outer join EmailInvoices ei on i.InvoiceNo=ei.InvoiceNo "					
					+ " left outer join InvoiceImages ii on i.InvoiceNo=ii.InvoiceNo"
					+ " left outer join DEXResults d on i.InvoiceNo=d.InvoiceNo"
					+ " left outer join SalesRep sr on i.RepID=sr.RepID"
					+ " where i.InvoiceNo=?", invoiceNoArg);

			while (cur.moveToNext()) {
				inv.DeviceID = cur.getInt(0);
				inv.InvoiceNo = cur.getString(1);
				inv.CustomerID = cur.getInt(2);
				inv.InvoiceDate = new Date(cur.getString(3));
				inv.MerchandiseAmt = cur.getDouble(4);
				inv.TaxAmt = cur.getDouble(5);
				inv.Shipping = cur.getDouble(6);
				inv.InvoiceTotal = cur.getDouble(7);
				inv.PaidOnSite = cur.getDouble(8);
				inv.UnpaidBalance = cur.getDouble(9);
				inv.RepID = cur.getInt(10);
				inv.LastModifiedByID = cur.getInt(11);
				inv.LastModifiedDate = new Date(cur.getString(12));
				inv.Notes = cur.getString(13);
				inv.Printed = cur.getInt(14);
				inv.RouteUpdate = cur.getInt(15);
				inv.DeviceLogID = cur.getInt(16);
				inv.LastInvoiceDetailID = cur.getInt(17);
				inv.CustRefNo = cur.getString(18);
				// A stored "0" reference number means none.
				if ("0".equals(inv.CustRefNo)) {
					inv.CustRefNo="";
				}
				inv.Shipped = cur.getInt(19);
				inv.PaymentTypeID = cur.getInt(20);
				inv.CheckNoApprovalCode = cur.getString(21);
				inv.Comments = cur.getString(22);
				inv.PreOrder = cur.getInt(23);
				inv.PaymentType = cur.getString(24);
				inv.PaymentMethod = cur.getString(25);
				inv.NumericInvoiceNo = 0;
				inv.Saved = true;
				inv.EmailInvoiceTo = cur.getString(26);
				inv.PaymentID = cur.getInt(27);
				inv.PrePayAmount = cur.getDouble(28);
				inv.PrePayCheckNoApprovalCode = cur.getString(29);
				inv.CreditCardID = cur.getInt(30);
				int PODExists = cur.getInt(31);
				int DEXExists = cur.getInt(32);
				// Index 33 (DEXStatus) is skipped. The DEX flags are read from DEXResults below.
				inv.DriverName = cur.getString(34);
				
				if (PODExists==1) {
					inv.PODExists = true;
				}
				else {
					inv.PODExists = false;
				}
				if (DEXExists==1) {
					inv.DEXExists = true;
				}
				else {
					inv.DEXExists = false;
				}
				if (inv.PODExists) {
					inv.PODStatus = ProcessStatus.Success;
				}
				else {
					inv.PODStatus = ProcessStatus.NONE;
				}
			}
			cur.close();
			
			// This uses the current customer, not the invoice's CustomerID, and needs a DUNS
			// number of exactly 9 characters. A null CurrentCustomer lands in the catch.
			if (Common.CurrentCustomer.DEXAllowed==true && Common.CurrentCustomer.DUNSNumber.length()==9) {
				inv.DEXRequired = true;
			}
			Cursor cur4 = db.rawQuery("Select d.DEXRequired, d.DEXAttempted, d.DEXCancelled, d.DEXSuccessful, d.DEXFailed"
					+ ", d.DEXDateTime, d.Status, d.LicenseStatus, d.LicenseDaysRemaining, d.CommStatus, d.DEXResults, d.DEXActivity"
					+ " from DEXResults d where d.InvoiceNo=?", invoiceNoArg);

			// Flags are only ever set to true here, so a DEXRequired already set from the customer
			// stays true even if the stored value is 0.
			while(cur4.moveToNext()) {
				if (cur4.getInt(0) == 1) {
					inv.DEXRequired = true;
				}
				if (cur4.getInt(1) == 1) {
					inv.DEXAttempted = true;
				}
				if (cur4.getInt(2) == 1) {
					inv.DEXCancelled = true;
				}
				if (cur4.getInt(3) == 1) {
					inv.DEXSuccessful = true;
				}
				if (cur4.getInt(4) == 1) {
					inv.DEXFailed = true;
				}
				if (!cur4.getString(5).equals("")) {
					// The stored time uses a 12-hour clock with an AM/PM marker after the
					// configured date format.
					inv.DEXDateTime = Common.GetDateTimeFromStringSupplyFormat(cur4.getString(5), RM_DateFormat + " hh:mm:ss a");
				}
				inv.Status = cur4.getInt(6);
				inv.LicenseStatus = cur4.getInt(7);
				inv.LicenseDaysRemaining = cur4.getInt(8);
				inv.CommStatus = cur4.getInt(9);
				inv.DEXResults = cur4.getString(10);
				inv.DEXActivity = cur4.getString(11);
			}
			cur4.close();
			
			
			// The prepayment applied is capped at the invoice total. With a prepay of 50, a total
			// of 30 gives 30, a total of 80 gives 50, and a total of 0 or less gives 0.
			if (inv.PaymentID>0) {
				inv.PrePayAmountUsed = inv.PrePayAmount;
				if (inv.InvoiceTotal<=0) {
					inv.PrePayAmountUsed = 0;
				}
				else if (inv.InvoiceTotal<inv.PrePayAmount) {
					inv.PrePayAmountUsed = inv.InvoiceTotal;
				}
			}
			
			// Stamping is recorded only as this exact sentence in Notes. The match is
			// case-sensitive, so rewording it drops both flags.
			if (inv.Notes.contains("The Driver Has Checked The Box Indicating That The Invoice Printout Would Be Stamped")) {
				inv.RequiresStamp = true;
				inv.Stamped = true;
			}
			else {
				inv.RequiresStamp = false;
				inv.Stamped = false;
			}
			
			// SELECT * is read by position, so the view's column order must match the indexes
			// below.
			Cursor cur2 = db.rawQuery("SELECT * from vwInvoiceDetails where InvoiceNo=?", invoiceNoArg);
			while(cur2.moveToNext()) {
				InvoiceDetail id = new InvoiceDetail();
				id.InvoiceNo = cur2.getString(0);
				id.ProductID = cur2.getInt(1);
				id.Quantity = cur2.getDouble(2);
				id.QuantityForPricing =id.Quantity;
				id.TaxAmt = cur2.getDouble(3);
				id.Each = cur2.getDouble(4);
				id.LineTotal = cur2.getDouble(5);
				id.LastModifiedByID = cur2.getInt(6);
				id.LastModifiedDate = new Date(cur2.getString(7));
				id.InvoiceDetailID = cur2.getString(8);
				id.RouteUpdate = cur2.getInt(9);
				id.DeviceLogID = cur2.getInt(10);
				id.LotID = cur2.getInt(11);
				id.ChargeTax = cur2.getInt(12);
				id.Credit = cur2.getInt(13);
				id.SaleTypeID = cur2.getInt(14);
				id.SaleType = Common.GetSaleTypeName(id.SaleTypeID);
				id.StockNo = cur2.getString(15);
				id.ProductDesc = cur2.getString(16);
				id.Product = cur2.getString(17);
				id.LotNo = cur2.getString(18);
				id.BarCode = cur2.getString(19);
				id.DEX_UPC = cur2.getString(20);
				id.ReddyItemNumber = cur2.getString(21);
				id.QuantityDecimals = cur2.getInt(22);
				
				invD.add(id);
			}
			cur2.close();
			
			RecalculateQuantityForPricing();
			
			Cursor cur3 = db.rawQuery("SELECT SignatureImage, EZSign, DateTimeStamp from InvoiceSigs where InvoiceNo=?", invoiceNoArg);
			while(cur3.moveToNext()) {
				invSig.SignatureImage = cur3.getBlob(0);
				invSig.EZSign = cur3.getString(1);
				invSig.DateTimeStamp = cur3.getString(2);
			}
			cur3.close();
	
			if (closeDB) {
				db.close();
			}
			
			inv.details = invD;
			inv.sig = invSig;
			
			// Print state comes from whatever invoice was current before, even when it had a
			// different number.
			if (Common.CurrentInvoice != null) {
				inv.IsFirstPrint = Common.CurrentInvoice.IsFirstPrint;
				inv.PrintStatusText = Common.CurrentInvoice.PrintStatusText;
			}
			
			Common.CurrentInvoice = inv;
			Common.CurrentInvoiceSig = invSig;
			Common.CurrentInvoiceDetails = invD;
			
			return inv;
		}
		catch(Exception ex) {
			if (closeDB) {
				db.close();
			}
			ErrorLog.LogError(ex, "Common.LoadInvoice", false);
			return null;
		}
		
	}
	
	/**
	 * Customer delivery times override the app defaults only when non-empty. Each time must fit
	 * "hh:mm a", e.g. "08:30 AM", because it is appended to the invoice date and parsed with
	 * "MM/dd/yyyy hh:mm a".
	 */
	public static void AssignCustomersDefaltDeliverySchedule() {
		try {
			String DelTBegin = Common.DefaultScheduledDeliveryTimeBegin;
			String DelTEnd = Common.DefaultScheduledDeliveryTimeEnd;
			if (!"".equals(Common.CurrentCustomer.DefaultDeliveryStart)) {
				DelTBegin = Common.CurrentCustomer.DefaultDeliveryStart;
			}
			if (!"".equals(Common.CurrentCustomer.DefaultDeliveryEnd)) {
				DelTEnd = Common.CurrentCustomer.DefaultDeliveryEnd;
			}
			String InvDate = Common.GetDateAsString(Common.CurrentInvoice.InvoiceDate, false);
			Common.CurrentInvoice.ScheduledDateTimeBegin = Common.GetDateTimeFromStringSupplyFormat(InvDate + " " + DelTBegin, "MM/dd/yyyy hh:mm a");
			Common.CurrentInvoice.ScheduledDateTimeEnd = Common.GetDateTimeFromStringSupplyFormat(InvDate + " " + DelTEnd, "MM/dd/yyyy hh:mm a");
		}
		catch(Exception ex) {
			ErrorLog.LogError(ex, "Common: AssignCustomersDefaltDeliverySchedule", true);
		}
	}
	
	/**
	 * Overwrites reference number, email and notes on the passed invoice with the current
	 * customer's values. ID 0 selects the customer's ship address.
	 */
	public static void AssignDefaultShippingAddress(Invoice passedInvoice) {
		try {
			Invoice inv = passedInvoice;
			inv.SelectedDeliveryAddressID = 0;
			inv.SelectedDeliveryAddressName = "  Ship Address";
			inv.SelectedWarehouseID = Common.CurrentCustomer.WarehouseID;
			inv.SelectedWarehouseName = Common.CurrentCustomer.WarehouseName;
			
			inv.Address1 = Common.CurrentCustomer.ShipAddress1;
			inv.Address2 = Common.CurrentCustomer.ShipAddress2;
			inv.City = Common.CurrentCustomer.ShipCity;
			inv.State = Common.CurrentCustomer.ShipState;
			inv.Zip = Common.CurrentCustomer.ShipZip;
			inv.CustRefNo = Common.CurrentCustomer.PurchaseOrderNumber;
			inv.EmailInvoiceTo = Common.CurrentCustomer.EmailAddress;
			inv.Notes = Common.CurrentCustomer.DeliveryInfo;
		}
		catch(Exception ex) {
			ErrorLog.LogError(ex, "Common: AssignDefaultShippingAddress", true);
		}
	}
	
	// Unsynced rows get negative IDs: minus (row count + 1)
	public static int getNextNegativeHotShotIDFromHotShotsSync() {
		
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		int intNextID = 0;
		
		Cursor cur = db.rawQuery("Select count(*) from HotShotsSync", null);
		
		while(cur.moveToNext()) {
			intNextID = cur.getInt(0);
		}
		cur.close();
		db.close();
		
		// An empty table gives -1, and 3 rows give -4.
		intNextID = intNextID + 1;
		
		return -intNextID;
		
	}
	
	/**
	 * Same scheme as the HotShotsSync ID above: an empty table gives -1, and 3 rows give -4.
	 */
	public static int getNextNegativeHotShotDetailIDFromHotShotDetailsSync() {
		
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		int intNextID = 0;
		
		Cursor cur = db.rawQuery("Select count(*) from HotShotDetailsSync", null);
		
		while(cur.moveToNext()) {
			intNextID = cur.getInt(0);
		}
		cur.close();
		db.close();
		
		intNextID = intNextID + 1;
		
		return -intNextID;
		
	}
	
	/**
	 * Not wrapped in try. A non-numeric DeviceID or SelectedDriverID, or an invoice number shorter
	 * than 9 characters, throws to the caller. CurrentInvoice points at the new object before its
	 * fields are filled.
	 */
	private static Invoice CreateNewBlankInvoice(int passedHotShotID) {
		Invoice i = new Invoice();
		
		CurrentInvoice = i;
		
		if ("NewDeliveryOrder".equals(SelectedTypeOfInvoice) || "NewParLevelDeliveryOrder".equals(SelectedTypeOfInvoice)) {
			i.IsDeliveryOrder = true;
			Calendar cal = Calendar.getInstance();
			// The number is "HS" plus day, hour, minute and second, each padded to 2 digits. Day 7
			// at 14:05:09 gives "HS07140509".
			i.InvoiceNo = "HS" + Common.GetLeadingZeros(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2) 
					+ Common.GetLeadingZeros(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)),2)
					+ Common.GetLeadingZeros(String.valueOf(cal.get(Calendar.MINUTE)),2)
					+ Common.GetLeadingZeros(String.valueOf(cal.get(Calendar.SECOND)),2);
		}
		else {
			i.InvoiceNo = GetNextInvoiceNo();
		}
		i.DeviceID = Integer.parseInt(DeviceID);
		// Characters 4 to 8 must be digits. For "HS07140509" this yields "14050", i.e. 14050.
		String invID = i.InvoiceNo.substring(4, 9);
		i.NumericInvoiceNo = Integer.parseInt(invID);
		i.CustomerID = CurrentCustomer.CustomerID;
		i.InvoiceDate = Common.GetTodaysDateConsideringRouteMobileInvoiceDateExtendedHours();
		i.MerchandiseAmt = 0;
		i.TaxAmt = 0;
		i.Shipping = 0;
		i.InvoiceTotal = 0;
		i.PaidOnSite = 0;
		i.UnpaidBalance = 0;
		i.RepID = Integer.parseInt(SelectedDriverID);
		i.LastModifiedByID = i.RepID;
		i.LastModifiedDate = new Date();
		i.Notes = "";
		i.Printed = 0;
		i.RouteUpdate = 1;
		i.DeviceLogID = CurrentDeviceLogID;
		i.LastInvoiceDetailID = 0;
		i.CustRefNo = CurrentCustomer.PurchaseOrderNumber;
		i.Shipped = 0;
		
		i.PaymentTypeID = DefaultPaymentTypeID; 
		i.PaymentType = DefaultPaymentType;
		boolean SetPaymentToCharge = false;
		// A NET-prefixed method, a charge method ID, BILL or PREPAID all switch the invoice to the
		// charge payment type.
		if (CurrentCustomer.PaymentMethod.toUpperCase().startsWith("NET")) {
			SetPaymentToCharge = true;
		}
		if (Common.IsPaymentMthdIDCharge(CurrentCustomer.PaymentMthdID)) {
			SetPaymentToCharge = true;
		}
		if ("BILL".equals(CurrentCustomer.PaymentMethod.toUpperCase())
				|| "PREPAID".equals(CurrentCustomer.PaymentMethod.toUpperCase())
				|| SetPaymentToCharge) {

			i.PaymentTypeID = ChargePaymentTypeID;
			i.PaymentType = ChargePaymentType;
		}
		i.CheckNoApprovalCode = "";
		// A default comment of "0" means no comment. A non-empty customer comment replaces either.
		if("0".equals(DefInvComments)) {
			i.Comments = "";
		}
		else {
			i.Comments = DefInvComments;	
		}
		
		if (!"".equals(CurrentCustomer.InvoiceComments)) {
			i.Comments = CurrentCustomer.InvoiceComments;
		}		
		
		i.PaymentMethod = CurrentCustomer.PaymentMethod;
		
		// Spaces and case are ignored. If several payment types match, the last one in
		// PaymentTypeDisplay wins.
		if (!SetPaymentToCharge && "CREDITCARD".equals(CurrentCustomer.PaymentMethod.toUpperCase().replace(" ", ""))) {
			for(ItemDisplay id : PaymentTypeDisplay) {
				if ("CREDITCARD".equals(id.Display.toUpperCase().replace(" ", ""))) {
					i.PaymentTypeID = id.ID;
					i.PaymentType = id.Display;
				}
			}
		}
		
		// This check ignores SetPaymentToCharge, so a CASH method overrides a charge chosen
		// through the method ID. Only an exact "CASH" matches, with no space stripping.
		if ("CASH".equals(CurrentCustomer.PaymentMethod.toUpperCase())) {
			for(ItemDisplay ID : PaymentTypeDisplay) {
				if ("CASH".equals(ID.Display.toUpperCase())) {
					i.PaymentTypeID = ID.ID;
					i.PaymentType = ID.Display;
				}
			}
		}
		
		i.PreOrder = 0;
		i.Saved = false;
		i.HotShotID = passedHotShotID;
		i.CODMessageShown = false;
		
		i.EmailInvoiceTo = CurrentCustomer.EmailAddress;
		
		i.RequiresStamp = false;
		i.Stamped = false;
		
		i.DEXRequired = false;
		
		// Same 9-character DUNS rule as in LoadInvoice.
		if (Common.CurrentCustomer.DEXAllowed==true && Common.CurrentCustomer.DUNSNumber.length()==9) {
			i.DEXRequired = true;
		}
		i.DEXAttempted = false;
		i.DEXCancelled = false;
		i.DEXSuccessful = false;
		i.DEXFailed = false;
		i.Status = 0;
		i.LicenseStatus = 0;
		i.LicenseDaysRemaining = 0;
		i.CommStatus = 0;
		i.DEXResults = "";
		i.DEXActivity = "";
		
		i.PODExists = false;
		i.PODStatus = ProcessStatus.NONE;
		
		i.SigFirstEntry = true;
		
		List<InvoiceDetail> id = new ArrayList<InvoiceDetail>();
		CurrentInvoiceDetails = id;
		
		InvoiceSig s = new InvoiceSig();
		CurrentInvoiceSig = s;
		
		CurrentInvoiceSig.InvoiceNo = i.InvoiceNo;
		CurrentInvoiceSig.EZSign = "";
		
		
		// Both lists are always reset, so they stay empty unless par levels are enforced.
		InventoryStockNoDisplayParLevels = new ArrayList<ItemDisplay>();
		InventoryDescriptionDisplayParLevels = new ArrayList<ItemDisplay>();
		if (RM_RestrictToParLevels) {
			SQLiteDatabase db = dbh.getReadableDatabase();
			// Only active products with a par level for this customer. Stock numbers are sorted
			// case-insensitively.
			String SQL = "Select i.ProductID as _id, i.StockNo || ' / ' || i.ProductDesc as Display, ifnull(i.ProductDesc,'') as ProductDesc"
					+ ", ifnull(i.BarCode,'') as Extra, i.QuantityDecimals, i.TaxType, " + Common.ProductsDisplaySQL + " as Product"
					+ " from Inventory i"
					+ " inner join ParLevels pl on i.ProductID=pl.ProductID"
					+ " Where pl.CustomerID=" + String.valueOf(CurrentCustomer.CustomerID)
					+ " and i.Active=1 Order By i.StockNo COLLATE NOCASE";
			Cursor csr = db.rawQuery(SQL, null);
			while(csr.moveToNext()) {
				ItemDisplay i2 = new ItemDisplay(csr.getInt(0), csr.getString(1));
				i2.ExtraData = new HashMap<String, String>();
				// In this query index 2 is ProductDesc and index 3 is the barcode.
				i2.ExtraData.put("Extra", csr.getString(2));
				i2.ExtraData.put("BarCode", csr.getString(3));
				i2.ExtraData.put("QuantityDecimals", csr.getString(4));
				i2.ExtraData.put("TaxType", csr.getString(5));
				i2.ExtraData.put("Product", csr.getString(6));
				InventoryStockNoDisplayParLevels.add(i2);
			}
			csr.close();
			
			// Same product set, sorted by description. Here index 2 is StockNo, so the "Extra" key
			// holds a different field than in the list above.
			SQL = "Select i.ProductID as _id, i.ProductDesc || ' / ' || i.StockNo as Display, i.StockNo, ifnull(i.BarCode,'') as Extra"
					+ ", i.QuantityDecimals, i.TaxType, " + Common.ProductsDisplaySQL + " as Product"
					+ " From Inventory i"
					+ " inner join ParLevels pl on i.ProductID=pl.ProductID"
					+ " Where pl.CustomerID=" + String.valueOf(CurrentCustomer.CustomerID)
					+ " and i.Active=1 Order By i.ProductDesc COLLATE NOCASE";
			csr = db.rawQuery(SQL, null);
			while(csr.moveToNext()) {
				ItemDisplay i2 = new ItemDisplay(csr.getInt(0), csr.getString(1));
				i2.ExtraData = new HashMap<String, String>();
				i2.ExtraData.put("Extra", csr.getString(2));
				i2.ExtraData.put("BarCode", csr.getString(3));
				i2.ExtraData.put("QuantityDecimals", csr.getString(4));
				i2.ExtraData.put("TaxType", csr.getString(5));
				i2.ExtraData.put("Product", csr.getString(6));
				InventoryDescriptionDisplayParLevels.add(i2);
			}
			csr.close();
			db.close();
		}
		
		return i;
	}
	
	private static boolean CreateDeliveryOrderInvoice(Invoice Invoice, int HotShotID) {
		Cursor cursor;
		boolean AllLoaded = false;
		String HeaderComment = "";
		SQLiteDatabase db = dbh.getReadableDatabase();
		cursor = db.rawQuery("Select h.Comment, h.PONumber, h.InvoiceComments, h.LockPricing, h.EmailInvoiceTo, h.PaymentID, h.PrePayAmount, h.PaymentTypeID, h.CheckNoApprovalCode, h.CreditCardID, h.DetailCount from HotShots h where h.HotShotID=" + String.valueOf(HotShotID), null);
		
		while (cursor.moveToNext()) {
			AllLoaded = true;
			HeaderComment = cursor.getString(0);
			String PONumber = cursor.getString(1);
			String InvComments = cursor.getString(2);
			int LockPricing = cursor.getInt(3);
			Invoice.EmailInvoiceTo = cursor.getString(4);
			Invoice.PaymentID = cursor.getInt(5);
			Invoice.PrePayAmount = cursor.getDouble(6);
			Invoice.PrePayPaymentTypeID = cursor.getInt(7);
			Invoice.PrePayCheckNoApprovalCode = cursor.getString(8);
			Invoice.CreditCardID = cursor.getInt(9);
			int DetailCount = cursor.getInt(10);
			
			
				// A header comment starting with "po " carries the customer reference number
				if (HeaderComment.length() >= 3) {
					// For example, "PO 12345 rush" gives CustRefNo "12345". Copying stops at the
					// first space, CR or LF. More than 30 characters gives "REQUIRED" instead.
					if ("po ".equals(HeaderComment.substring(0, 3).toLowerCase())) {
						Invoice.CustRefNo = "";
						for (int ii=3;ii<HeaderComment.length();ii++) {
							char C = HeaderComment.charAt(ii);
							if (C == '\r' || C == '\n' || C == ' ') {
								ii = HeaderComment.length();
							} else {
								Invoice.CustRefNo = Invoice.CustRefNo + C;
							}
						}
						if (Invoice.CustRefNo.length() > 30) {
							Invoice.CustRefNo = "REQUIRED";
						}
					}
				}
			
			// A non-blank PONumber column takes precedence over any reference taken from the
			// comment.
			if (!"".equals(PONumber.trim())) {
				Invoice.CustRefNo = PONumber;
			}
			
			if (!"".equals(InvComments)) {
				Invoice.Comments = InvComments;
			}
			
			// This only ever sets LockPricing to true. A 0 leaves whatever the invoice already
			// held.
			if (LockPricing==1) {
				Invoice.LockPricing = true;
			}
			// The prepay type name is looked up only when a payment is attached. If no entry
			// matches, PrePayPaymentType is left unchanged.
			if (Invoice.PaymentID > 0) {
				for(ItemDisplay p : PaymentTypeDisplay) {
		    		if (Invoice.PrePayPaymentTypeID == p.ID) {
		    			Invoice.PrePayPaymentType = p.Display;
		    			break;
		    		}
		    	}
			}
			Invoice.DetailCount = DetailCount;
		}
		cursor.close();
		db.close();

		// No header row means no delivery order. The current invoice is cleared and the caller
		// gets false.
		if (!AllLoaded) {
			try {
				CurrentInvoice = null;
				CurrentInvoiceDetails = null;
				String ErrMsg	= "The Delivery Order Failed To Load!" +
						"\n(HotShotID: " + String.valueOf(HotShotID) +
						"\n\nThis Invoice Must Be Aborted!";
				ErrorLog.LogError(ErrMsg, "Common: CreateNewInvoice from Delivery", false);
				ToastOnMainForm("" + ErrMsg, Toast.LENGTH_LONG);
				ShowDialogOnMainForm(ErrMsg, "Invoice Creation Failed");
			} catch (Exception ex2) {
				ErrorLog.LogError(ex2, "Common.CreateNewInvoice - Delivery Order: Delivery Order Found=False Message Error.", false);
			}
			
			return false;
		}
		
		InvoiceDetail InvoiceDetail;
		int ii = 0;
			
		db = dbh.getReadableDatabase();
		// The inner join on active Inventory rows drops inactive products. The detail count check
		// below then fails the load instead of silently shortening the invoice. Ordering by stock
		// number, case-insensitive, fixes which line gets which sequence suffix.
		cursor = db.rawQuery("Select hsd.ProductID, hsd.Quantity, hsd.ChargeTax, i.StockNo, i.ProductDesc,  ifnull((select LotID from TruckInventory where ProductID=hsd.ProductID and Current=1),-1) as CurrentLotID, ifnull((select MIN(LotID) from Lots where ProductID=hsd.ProductID),-1) as EarliestLotID, hs.Comment, hsd.Comment as DetailComment, hsd.UnitPrice, hsd.MerchandiseAmt, hsd.TaxAmt, hsd.SaleTypeID, i.BarCode, i.QuantityDecimals from HotShots hs inner join HotShotDetails hsd on hs.HotShotID=hsd.HotShotID inner join Inventory i on hsd.ProductID=i.ProductID where i.Active=1 and hs.HotShotID=" + String.valueOf(SelectedHotShotID) + " order by i.StockNo COLLATE NOCASE", null);
		
		while (cursor.moveToNext()) {
			ii++;
			InvoiceDetail = new InvoiceDetail();
			InvoiceDetail.InvoiceNo = Invoice.InvoiceNo;
			InvoiceDetail.ProductID = cursor.getInt(0);
			InvoiceDetail.Quantity = (double) cursor.getDouble(1);
			InvoiceDetail.QuantityForPricing = InvoiceDetail.Quantity;
			InvoiceDetail.ChargeTax = cursor.getInt(2);
			if (AlwaysChargeTax) {
				InvoiceDetail.ChargeTax = 1;
			}
			InvoiceDetail.StockNo = cursor.getString(3);
			InvoiceDetail.ProductDesc = cursor.getString(4);
			InvoiceDetail.LotID = 0;
			InvoiceDetail.LotNo = "0";
			int CurrentLotID = cursor.getInt(5);
			int EarliestLotID = cursor.getInt(6);
			HeaderComment = cursor.getString(7);
			String DetailComment = cursor.getString(8);
			InvoiceDetail.DetailComment = DetailComment;
			double Price;
			// Locked pricing keeps the stored price, line total and tax. Otherwise they are
			// recalculated below.
			if (Invoice.LockPricing) {
				InvoiceDetail.LockPricing = true;
				Price = cursor.getDouble(9);
				InvoiceDetail.Each = Price;
				Price = cursor.getDouble(10);
				InvoiceDetail.LineTotal = (double) Price;
				Price = cursor.getDouble(11);
				InvoiceDetail.TaxAmt = (double) Price;
			}
			
			InvoiceDetail.SaleTypeID = cursor.getInt(12);
			InvoiceDetail.SaleType = GetSaleTypeName(InvoiceDetail.SaleTypeID);
			InvoiceDetail.BarCode = cursor.getString(13);
			InvoiceDetail.QuantityDecimals = cursor.getInt(14);

			// Every row carries the same header comment, so this assignment repeats with the same
			// value.
			Invoice.Notes = HeaderComment;
			
			// A numeric detail comment is a payment to collect. For example, "$1,250.00" becomes
			// 1250.0. It marks the invoice as payment-only. If several lines have one, the last
			// line wins.
			if (!"".equals(InvoiceDetail.DetailComment)) {	// we have a detail comment, check to see if it is a numeric
				// Check to see if the detail field is a number
				String d = InvoiceDetail.DetailComment.replace("$", "");
				d = d.replace(",", "");
				if (IsNumeric(d)) {
					// This is a payment amount, set the Invoice->PaidOnSite to this amount.
					InvoiceDetail.CollectPaymentAmount = Double.parseDouble(d);
					Invoice.PaidOnSite = InvoiceDetail.CollectPaymentAmount;
					Invoice.PaidOnSiteManuallyEntered = true;
					Invoice.PaymentOnlyInvoice = true;
				}
			}
			
			// Lot choice: the truck's current lot, else the lowest LotID for the product, else 0.
			// LotNo stays "0" when no Lots row matches.
			if (CurrentLotID > -1) { InvoiceDetail.LotID = CurrentLotID; }
			else { if (EarliestLotID > -1) { InvoiceDetail.LotID = EarliestLotID; } }
			
			SQLiteDatabase Lotsdb = dbh.getReadableDatabase();
				Cursor Lotscursor = Lotsdb.rawQuery("Select LotNo from Lots where LotID=" + InvoiceDetail.LotID, null);
				while (Lotscursor.moveToNext()) {
					InvoiceDetail.LotNo = Lotscursor.getString(0);
				}	
			Lotscursor.close();
			Lotsdb.close();
			
			if (!Invoice.LockPricing) {
				InvoiceDetail.Each = GetEachPriceByProductIDAndCustomerID(InvoiceDetail.Quantity, InvoiceDetail.ProductID, Invoice.CustomerID, InvoiceDetail.SaleTypeID);
				// Rounded to NumDecPlacesInEachField places, which is 2 unless changed.
				InvoiceDetail.LineTotal = (double) roundNumber((double) (InvoiceDetail.Each * InvoiceDetail.Quantity), NumDecPlacesInEachField);
				Boolean BooleanChargeTax = false;
				if (InvoiceDetail.ChargeTax == 1) { BooleanChargeTax = true; }
				InvoiceDetail.TaxAmt = (double) GetTaxAmount(InvoiceDetail.ProductID, InvoiceDetail.Quantity, InvoiceDetail.Each, BooleanChargeTax);
			}
			
			// SelectedDriverID must parse as an int, or a NumberFormatException escapes this
			// method.
			InvoiceDetail.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
			InvoiceDetail.LastModifiedDate = new Date();
			String I = String.valueOf(ii);
			while (I.length()  < 2) {
				I = "0" + I;
			}
			InvoiceDetail.InvoiceDetailID = InvoiceDetail.InvoiceNo + "-" + I;
			InvoiceDetail.RouteUpdate = 1;
			InvoiceDetail.DeviceLogID = Invoice.DeviceLogID;
			InvoiceDetail.Credit = 0;
			InvoiceDetail.isNew = true;
			
			// CurrentInvoiceDetails must already be a list. Null throws here.
			CurrentInvoiceDetails.add(InvoiceDetail);
			
		}
		// Runs once after all lines are added, since pricing quantities can depend on the whole
		// invoice.
		RecalculateQuantityForPricing();
		
		cursor.close();
		db.close();
		
		// Stores the highest sequence number used in the detail IDs.
		CurrentInvoice.LastInvoiceDetailID = ii;
		// Check that the number of lines loaded equals the number stored for the delivery order.
		if (ii != Invoice.DetailCount) {
			try {
				CurrentInvoice = null;
				CurrentInvoiceDetails = null;
				String ErrMsg	= "The number of Delivery Details should be " + String.valueOf(Invoice.DetailCount) +
						" but the Invoice has loaded " + String.valueOf(ii) + ".";
				ErrorLog.LogError(ErrMsg, "Common: CreateNewInvoice from Delivery", false);
				ToastOnMainForm(ErrMsg + "\n\nThis Invoice Should Be Aborted!", Toast.LENGTH_LONG);
				ShowDialogOnMainForm(ErrMsg, "Invoice Creation Failed");
			} catch (Exception ex2) {
				ErrorLog.LogError(ex2, "Common.CreateNewInvoice - Delivery Order: Delivery Order Detail Count Does Not Equal Details Loaded Message Error.", false);
			}
			return false;
		}
		
		return true;
	}

	private static void CreateParLevelInvoice(Invoice Invoice) {
		Cursor cursor;
		
		InvoiceDetail InvoiceDetail;
		
		int ii = 0;
		SQLiteDatabase db = dbh.getReadableDatabase();
		cursor = db.rawQuery("Select pl.ProductID, pl.ParLevel, i.StockNo, i.ProductDesc, i.TaxType, ifnull((select LotID from TruckInventory where ProductID=pl.ProductID and Current=1),-1) as CurrentLotID, ifnull((select MIN(LotID) from Lots where ProductID=pl.ProductID),-1) as EarliestLotID, i.BarCode, i.QuantityDecimals from ParLevels pl inner join Inventory i on pl.ProductID=i.ProductID where i.Active=1 and pl.CustomerID=" + CurrentCustomer.CustomerID + " order by i.StockNo COLLATE NOCASE", null);
		while (cursor.moveToNext()) {
			ii++;
			InvoiceDetail = new InvoiceDetail();
			InvoiceDetail.InvoiceNo = Invoice.InvoiceNo;
			InvoiceDetail.ProductID = cursor.getInt(0);
			// A par-level invoice orders each product at its par level.
			InvoiceDetail.Quantity = (double) cursor.getDouble(1);
			InvoiceDetail.QuantityForPricing = InvoiceDetail.Quantity;
			InvoiceDetail.StockNo = cursor.getString(2);
			InvoiceDetail.ProductDesc = cursor.getString(3);
			
			String TaxType = cursor.getString(4);
			
			if (AlwaysChargeTax) {
				InvoiceDetail.ChargeTax = 1;
			} else {
				// Tax rule: a TaxType starting with "non", in any case, is untaxed. Anything else,
				// including a TaxType shorter than three characters, is taxed. An exempt tax
				// entity overrides both, and AlwaysChargeTax overrides everything.
				if (TaxType.length() >= 3) {
					if ("non".equals(TaxType.toLowerCase().substring(0,3))) {
						InvoiceDetail.ChargeTax = 0;
					} else {
						InvoiceDetail.ChargeTax = 1;
					}
				} else {
					InvoiceDetail.ChargeTax = 1;
				}
				
				// If the Tax Entity is Exempt, no tax:
				if (CurrentCustomer.TaxEntityID.toUpperCase().contains("EXEMPT")) {
					InvoiceDetail.ChargeTax = 0;
				}
			}
			
			InvoiceDetail.LotID = 0;
			InvoiceDetail.LotNo = "0";
			int CurrentLotID = cursor.getInt(5);
			int EarliestLotID = cursor.getInt(6);
			if (CurrentLotID > -1) { InvoiceDetail.LotID = CurrentLotID; }
			else { if (EarliestLotID > -1) { InvoiceDetail.LotID = EarliestLotID; } }
			InvoiceDetail.BarCode = cursor.getString(7);
			InvoiceDetail.QuantityDecimals = cursor.getInt(8);
			
			SQLiteDatabase Lotsdb = dbh.getReadableDatabase();
			Cursor Lotscursor = Lotsdb.rawQuery("Select LotNo from Lots where LotID=" + InvoiceDetail.LotID, null);
			while (Lotscursor.moveToNext()) {
				InvoiceDetail.LotNo = Lotscursor.getString(0);
			}	
			Lotscursor.close();
			Lotsdb.close();
			
			InvoiceDetail.Each = GetEachPriceByProductIDAndCustomerID(InvoiceDetail.Quantity, InvoiceDetail.ProductID, Invoice.CustomerID, InvoiceDetail.SaleTypeID);
			InvoiceDetail.LineTotal = (double) roundNumber((double) (InvoiceDetail.Each * InvoiceDetail.Quantity), Common.NumDecPlacesInEachField);
			Boolean BooleanChargeTax = false;
			if (InvoiceDetail.ChargeTax == 1) { BooleanChargeTax = true; }
			InvoiceDetail.TaxAmt = (double) GetTaxAmount(InvoiceDetail.ProductID, InvoiceDetail.Quantity, InvoiceDetail.Each, BooleanChargeTax);
			
			InvoiceDetail.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
			InvoiceDetail.LastModifiedDate = new Date();
			String ss = String.valueOf(ii);
			while (ss.length() < 2) {
				ss = "0" + ss;
			}
			
			InvoiceDetail.InvoiceDetailID = InvoiceDetail.InvoiceNo + "-" + ss;
			InvoiceDetail.RouteUpdate = 1;
			InvoiceDetail.DeviceLogID = Invoice.DeviceLogID;
			InvoiceDetail.Credit = 0;
			
			// Every par-level line is sale type 1.
			InvoiceDetail.SaleTypeID = 1;
			InvoiceDetail.SaleType = GetSaleTypeName(1);
			
			InvoiceDetail.isNew = true;
			
			CurrentInvoiceDetails.add(InvoiceDetail);
		}
		
		RecalculateQuantityForPricing();
		
		cursor.close();
		db.close();

		CurrentInvoice.LastInvoiceDetailID = ii;
	}
	
	public static void NewDeliveryOrder(Context context, Activity activity, boolean ParLevel) {
		try {
			// first, lets delete the previous signature image saved:
			try {
	            // Removes the last invoice's stored signature so it cannot carry over. A failure,
	            // such as no file to delete, is ignored.
	            context.deleteFile("SignatureImage");
			} catch (Exception ex) {
				// ignored
			}
			
			LockForAutoSelect = true;
			if (ParLevel) {
				SelectedTypeOfInvoice = "NewParLevelDeliveryOrder";
				IsThisNewInvoiceFirstLoad = false;
			} else {
				SelectedTypeOfInvoice = "NewDeliveryOrder";
				// Only a plain delivery order is marked as a first load. Par-level orders are not.
				IsThisNewInvoiceFirstLoad = true;
			}
			CurrentCustomer.LockedOn = true;
			CurrentInvoiceCustomerID = CurrentCustomer.CustomerID;
			
			ClearInvoice();
			
			Intent myChildIntent = new Intent();
			myChildIntent.setClassName("com.zenlatec", "com.zenlatec.InvoiceView");
            // The request code 23 identifies this screen's result when it returns.
            activity.startActivityForResult(myChildIntent, NewDeliveryOrderActivityCode);

        } catch (Exception ex) {
			ErrorLog.LogError(ex, "Main: NewDeliveryOrder", true);
        }
	}
	
	public static void CreateCopiedInvoice() {
		try {
			Invoice In = new Invoice();
			In.DeviceID = Integer.parseInt(DeviceID);
			In.InvoiceNo = GetNextInvoiceNo();
			// The invoice number has the form "DD-YNNNNN", so characters 4 to 8 are the five-digit
			// counter. For example, "07-400042" gives 42. This only holds for a two-character
			// device prefix and a counter below 100000. An empty number from a failed
			// GetNextInvoiceNo throws here and ends in the catch below.
			In.NumericInvoiceNo = Integer.parseInt(In.InvoiceNo.substring(4,9));
			In.CustomerID = CurrentInvoiceCustomerID = CurrentCustomer.CustomerID;
			In.InvoiceDate = GetTodaysDateConsideringRouteMobileInvoiceDateExtendedHours();
			In.MerchandiseAmt = 0.00;
			In.TaxAmt = 0.00;
			In.Shipping = 0.00;
			In.InvoiceTotal = 0.00;
			In.PaidOnSite = 0.00;
			In.UnpaidBalance = 0.00;
			In.RepID = Integer.parseInt(SelectedDriverID);
			
			In.LastModifiedByID = In.RepID;
			In.LastModifiedDate = new Date();
			
			In.Notes = "";
			In.Printed = 0;
			In.RouteUpdate = 1;
			In.DeviceLogID = CurrentDeviceLogID;
			// Carries over the detail sequence counter so it continues from the copied invoice.
			In.LastInvoiceDetailID = CurrentInvoice.LastInvoiceDetailID;

			// CustRefNo is taken from the current customer's purchase order number:
			In.CustRefNo = CurrentCustomer.PurchaseOrderNumber;
			
			In.Shipped = 0;
			
	        In.PaymentTypeID = DefaultPaymentTypeID;

	        In.CheckNoApprovalCode = "";
	        
			// A stored "0" means no default comment.
			if ("0".equals(DefInvComments)) {
				In.Comments = "";
			} else {
				In.Comments = DefInvComments;
			}
	        
			In.PaymentType = DefaultPaymentType;
			In.PaymentMethod = CurrentCustomer.PaymentMethod;
	        
			In.PreOrder = 0;
			In.Saved = false;
			In.HotShotID = 0;
			
			In.CODMessageShown = false;
			
			In.EmailInvoiceTo = CurrentCustomer.EmailAddress;

			// Copy the existing details into a new list for the new invoice:
			List<InvoiceDetail> invs = new ArrayList<InvoiceDetail>();
			InvoiceDetail i;
			
			for(InvoiceDetail id : CurrentInvoiceDetails) {
				i = new InvoiceDetail();
			
				i.InvoiceNo = In.InvoiceNo;
				i.ProductID = id.ProductID;
				i.Quantity = id.Quantity;	
				i.QuantityForPricing = i.Quantity;
				i.SaleTypeID = id.SaleTypeID;
				i.SaleType = id.SaleType;
				
					i.Each = GetEachPriceByProductIDAndCustomerID(i.Quantity, i.ProductID, CurrentCustomer.CustomerID, i.SaleTypeID);
				
				Boolean BooleanChargeTax = false;
				if (i.ChargeTax == 1) { BooleanChargeTax = true; }
				i.TaxAmt = (double) GetTaxAmount(i.ProductID, i.Quantity, i.Each, BooleanChargeTax);
				
				i.LineTotal = i.Quantity * i.Each;
				
				i.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
				i.LastModifiedDate = new Date();
				
				// Keeps the sequence suffix and swaps the invoice part. For example,
				// "07-400042-03" becomes "07-400043-03".
				i.InvoiceDetailID = id.InvoiceDetailID.replace(id.InvoiceNo, In.InvoiceNo);
				i.RouteUpdate = 1;
				i.DeviceLogID = In.DeviceLogID;
				i.ChargeTax = id.ChargeTax;
				
				if (AlwaysChargeTax) {
					i.ChargeTax = 1;
				}
				
				i.Credit = id.Credit;
				i.StockNo = id.StockNo;
				i.ProductDesc = id.ProductDesc;
				i.LotID = 0;
				i.LotNo = "0";
				
				// Set the barcode column:
				i.BarCode = id.BarCode;
										
				//** Add in the Quantity Decimals:
				i.QuantityDecimals = id.QuantityDecimals;
				
				// Set the lot to the current truck lot, or else the earliest lot for the product.
				SQLiteDatabase db = dbh.getReadableDatabase();
				Cursor cursor;	
				cursor = db.rawQuery("Select ifnull((select LotID from TruckInventory where ProductID=" + i.ProductID + " and Current=1),-1) as CurrentLotID, ifnull((select MIN(LotID) from Lots where ProductID=" + i.ProductID + "),-1) as EarliestLotID from Inventory i where i.ProductID=" + i.ProductID + " and i.Active=1", null);
				int CurrentLotID = -1;
				int EarliestLotID = -1;
				// No row comes back for an inactive product, so LotID stays 0.
				while (cursor.moveToNext()) {
	    			CurrentLotID = cursor.getInt(0);
	    			EarliestLotID = cursor.getInt(1);
	    			if (CurrentLotID > -1) { i.LotID = CurrentLotID; }
	    			else { if (EarliestLotID > -1) { i.LotID = EarliestLotID; } }
				}
				cursor.close();
				db.close();
			    
			    i.isNew = true;
			    
			    invs.add(i);
			}
			
			RecalculateQuantityForPricing();
			
			Common.SelectedInvoiceNo = In.InvoiceNo;

			// The current invoice is replaced only after every line was built. An exception
			// earlier leaves the previous invoice in place.
			CurrentInvoice = In;
			CurrentInvoiceDetails = invs;
				
			CurrentInvoiceSig = new InvoiceSig();
			CurrentInvoiceSig.InvoiceNo = In.InvoiceNo;
			
			// All header totals start at zero above and are filled in here from the copied lines.
			RecalculateInvoiceTotals(false);
			
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Common: CreateCopiedInvoice", true);
		}
	}
	
	private static String GetNextInvoiceNo() {
		try {
			String s = "";
			int i = 0;
			
			SQLiteDatabase db = dbh.getWritableDatabase();
		
			// Get the last digit of the year:
			String YearDigit =  String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
			// Characters 3 to 4 of a four-digit year are its last digit. For example, a year
			// ending in 4 gives "4".
			YearDigit = YearDigit.substring(3, 4);
			
			boolean LastInvoiceNoUpdated = false;
			Cursor cursor = db.rawQuery("Select LastInvoiceNo from Devices where DeviceID=" + DeviceID, null);
			while (cursor.moveToNext()) {
				LastInvoiceNo = cursor.getInt(0);
			}
			cursor.close();
			
			// Get the last invoice number used in the Invoices table, in case it is greater than the last 
			// invoice number stored in the Devices table:
			cursor = db.rawQuery("Select  Max(Substr(InvoiceNo,5,length(InvoiceNo)-4)) from invoices where DeviceID=" + DeviceID + " and Substr(InvoiceNo,1,2)='" + DeviceID + "' and invoiceno<>replace(invoiceno,'-','')", null);
			while (cursor.moveToNext()) {
				if (cursor.isNull(0) == false) {
					i = cursor.getInt(0);
					if (i > LastInvoiceNo) {
						LastInvoiceNo = i;
						LastInvoiceNoUpdated = true;
					}
				}
			}
			cursor.close();

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationContext);
			HighestInvoiceNoSaved = sharedPref.getInt("HighestInvoiceNoSaved", 0);
			
			// Takes the highest of three sources: the Devices row, the Invoices table and the
			// saved preference. A number is not reissued as long as any one of them still holds
			// it.
			if (HighestInvoiceNoSaved>LastInvoiceNo) {
				LastInvoiceNo=HighestInvoiceNoSaved;
				LastInvoiceNoUpdated = true;
			}
			
			if (LastInvoiceNoUpdated) {
				// Writes the raised value back so the Devices row catches up with the other
				// sources.
				db.execSQL("Update " + "Devices" + " Set " + "LastInvoiceNo" + "=" + LastInvoiceNo + " Where " + "DeviceID" + "=" + DeviceID);
			}
			// keep checking with the Invoices table until an invoice number is found that does not already exist
				
			boolean ValidInvoiceNo = false;
			int InvNo = 0;
			
			// Tries LastInvoiceNo+1, then +2, and so on, until no saved invoice has that number.
			// InvNo ends as the offset actually used.
			while (ValidInvoiceNo==false) {
				InvNo++;
				String InvNoString = String.valueOf(LastInvoiceNo + InvNo);
				// pad the number with leading zeros to five digits
				while (InvNoString.length() < 5) {
					InvNoString = "0" + InvNoString;
				}
				// pad the device ID with a leading zero to two digits
				s = DeviceID;
				while (s.length() < 2) {
					s = "0" + s;
				}
				// With device "7", year digit "4" and counter 42 this builds "07-400042".
				s = s + "-" + YearDigit + InvNoString;
				
				cursor = db.rawQuery("Select Count(*) from Invoices where InvoiceNo='" + s + "'", null);
				while (cursor.moveToNext()) {
					i = cursor.getInt(0);
					if (i==0) { ValidInvoiceNo = true; } 
				}
				cursor.close();
			}
			db.close();
			
			// Advances the in-memory counter to the number handed out. It is not written back to
			// Devices or to the preferences here.
			LastInvoiceNo = LastInvoiceNo + InvNo;
			
			return s;
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Common: GetNextInvoiceNo", true);
			// Callers receive an empty string on failure and must handle it.
			return "";
		}
	}

    public static String CheckInventory(InvoiceDetail id) {
        try {
            // Sale types above 2 are not checked and always pass.
            if (id.SaleTypeID > 2)
                return "";

            double QtyRemaining = 0;
            SQLiteDatabase db = dbh.getReadableDatabase();
            Cursor c = db.rawQuery("Select Inventory From Inventory where ProductID=" + id.ProductID, null);
            int i;
            while (c.moveToNext()) {
                i = c.getInt(0);
                // A product whose Inventory value is 0 is not stock-tracked and always passes.
                if (i == 0)
                    return "";
            }
            c.close();

            // With no TruckInventory row the quantity stays 0. With several rows the last one read
            // is used.
            c = db.rawQuery("Select QtyRemaining from TruckInventory where ProductID=" + id.ProductID + " and LotID=" + id.LotID, null);
            while (c.moveToNext())
                QtyRemaining = c.getDouble(0);
            c.close();

            if (QtyRemaining < id.Quantity)
                return "The Quantity left on the truck is " + String.valueOf(QtyRemaining) + " and you are trying to sell " + String.valueOf(id.Quantity);

            // Quantities on unprinted route invoices are subtracted, leaving out sale type 3. For
            // example, truck 10 less unprinted 4 leaves 6, so selling 7 warns.
            c = db.rawQuery("Select id.Quantity from InvoiceDetails id inner join Invoices i on id.invoiceno=i.invoiceno where id.ProductID=" + id.ProductID + " and id.LotID=" + id.LotID + " and i.RouteUpdate=1 and i.Printed=0 and id.SaleTypeID<>3", null);
            while (c.moveToNext())
                QtyRemaining = QtyRemaining - c.getDouble(0);
            c.close();
            if (QtyRemaining < id.Quantity)
                return "The Quantity left on the truck AFTER unprinted invoices is " + String.valueOf(QtyRemaining) + " and you are trying to sell " + String.valueOf(id.Quantity);

            db.close();

            return "";
        } catch (Exception e) {
            ErrorLog.LogError(e, "Common: CheckInventory", true);
            return "ERROR";
        }
    }

    public static void IssueInventoryWarningIfNeeded(Context context)
    {
        if (!CurrentInvoice.IsDeliveryOrder && !CurrentInvoice.IsMaintenanceOrder && RM_WarnIfOversold) {
            String message = "";
            for (InvoiceDetail id : CurrentInvoiceDetails) {
                String result = CheckInventory(id);
                // Any non-empty result warns, including "ERROR".
                if (!"".equals(result))
                    message = message + id.ProductDesc + ": " + result + "\n\n";
            }
            if (!"".equals(message))
                showDialog(message, "Notice:", context);
        }
    }

    public static double GetTaxAmount(int ProductID, double Quantity, double Each, boolean ChargeTax) {
		double TaxAmount = 0;
		try {
		    if (ProductID == 0)
                return 0;

			SQLiteDatabase db = dbh.getReadableDatabase();
			String TaxType = "";
			
			Cursor c = db.rawQuery("Select TaxType, Replaceable from Inventory where ProductID=" + String.valueOf(ProductID), null);
			boolean Replaceable = false;
			while (c.moveToNext())
			{
				TaxType=c.getString(0);
				Replaceable = (c.getInt(1) != 0);
			}
			c.close();

			// A TaxType beginning with "non" in any case is never taxed.
			if (TaxType.length() >=3 && "non".equals(TaxType.toLowerCase().substring(0, 3)))
			{
				return 0;
			}
				
			boolean CustomerExempt = CurrentCustomer.TaxEntityID.length() >= 6 && "exempt".equals(CurrentCustomer.TaxEntityID.toLowerCase().substring(0,6));
			// An exempt customer who is charged tax anyway uses ReqTaxEntityID.
			if (CustomerExempt && ChargeTax)
			    Replaceable = true;

			// the customer's own tax entity applies unless the item is replaceable or an exempt customer is not forced to pay tax
			String EntityID;
			if ((AlwaysChargeTax || !CustomerExempt) && !Replaceable)
                EntityID = CurrentCustomer.TaxEntityID.trim();
			else
                EntityID = CurrentCustomer.ReqTaxEntityID.trim();

			String SQL = "SELECT TaxDetail.Description, TaxDetail.Percentage FROM TaxDetail INNER JOIN TaxEntityDetails ON " +
                    "TaxDetail.TaxDetlID = TaxEntityDetails.TaxDetlID WHERE (((TaxEntityDetails.EntityID)=? COLLATE NOCASE) AND ((TaxDetail.TaxType)=? COLLATE NOCASE));";
			
			c = db.rawQuery(SQL, new String[] { EntityID, TaxType });
			double Percentage = 0;
			while (c.moveToNext()) {
			    // All matching tax details add up. For example, 6 + 1.5 gives 7.5%, and 4 at 2.50
			    // then yields 0.75 tax.
			    Percentage = Percentage + c.getDouble(1);
			}
			c.close();
			
			db.close();
			
			TaxAmount = ((Each * Quantity) * Percentage) / 100;
			BigDecimal bigDecimal = new BigDecimal(Double.toString(TaxAmount));
			// Rounding mode 4 is ROUND_HALF_UP.
			bigDecimal = bigDecimal.setScale(4, 4);
			TaxAmount = roundNumber(bigDecimal.doubleValue(), 4);
		}
		catch (Exception e)
		{
			ErrorLog.LogError(e, "Common: GetTaxAmount", true);
		}
		// Returns 0 when anything fails before the final calculation.
		return TaxAmount;
	}
	
	public static double GetEachPriceByProductIDAndCustomerID(double Quantity, int ProductID, int CustomerID, int SaleTypeID) {
		double Price = 0;
		try
		{
		    // Credits are priced on the same positive quantity as sales. Their sign comes from
		    // SaleTypeID 3 below.
		    Quantity = Math.abs(Quantity);
			SQLiteDatabase db = dbh.getReadableDatabase();
		    // CustomerDiscount is used as a fraction. A RetailEach of 10 with a discount of 0.1
		    // gives a CustomerPrice of 9.
		    String SQL = "SELECT ifnull(ps.MinQty, 0) AS MinQty, IFNULL(ps.MaxQty, 0) AS MaxQty, ifnull(ps.AddOnAmt, 0) AS AddOnAmt, ps.RetailEach AS Price, at.AppliesToType, pg.GroupDesc, c.CompanyName, ps.StartDate, ps.EndDate, " +
		    		"(select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ") AS CustomerDiscount, " +
		    				"ps.RetailEach - (ps.RetailEach * (select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ")) as CustomerPrice," +
		    		"at.AppliesToPriority, i.StockNo " +
		    		"FROM PriceSchedule AS ps INNER JOIN Inventory i on i.ScheduleID=ps.ScheduleID INNER JOIN  AppliesTo AS at ON ps.AppliesToType = at.AppliesToType LEFT OUTER JOIN  Customer AS c ON ps.CustomerID = c.CustomerID LEFT OUTER JOIN  PricingGroupCustomers AS pgc ON ps.GroupID = pgc.GroupID LEFT OUTER JOIN  PricingGroups AS pg ON ps.GroupID = pg.GroupID " +
		    		"  WHERE ((at.AppliesToType = 'C' COLLATE NOCASE) AND (i.ProductID = " + ProductID + ") AND (ps.CustomerID = " + String.valueOf(CustomerID) + ")) ";
		    SQL += " UNION ";
		    SQL += "SELECT ifnull(ps.MinQty, 0) AS MinQty, IFNULL(ps.MaxQty, 0) AS MaxQty, ifnull(ps.AddOnAmt, 0) AS AddOnAmt, ps.RetailEach AS Price, at.AppliesToType, pg.GroupDesc, c.CompanyName, ps.StartDate, ps.EndDate, " +
		    		"(select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ") AS CustomerDiscount, " +
		    				"ps.RetailEach - (ps.RetailEach * (select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ")) as CustomerPrice," +
		    		"at.AppliesToPriority, i.StockNo " +
		    		"FROM PriceSchedule AS ps INNER JOIN Inventory i on i.ScheduleID=ps.ScheduleID INNER JOIN  AppliesTo AS at ON ps.AppliesToType = at.AppliesToType LEFT OUTER JOIN  Customer AS c ON ps.CustomerID = c.CustomerID LEFT OUTER JOIN  PricingGroupCustomers AS pgc ON ps.GroupID = pgc.GroupID LEFT OUTER JOIN  PricingGroups AS pg ON ps.GroupID = pg.GroupID " +
		    		"  WHERE ((at.AppliesToType = 'G' COLLATE NOCASE) AND (i.ProductID = " + ProductID + ") AND (pgc.CustomerID = " + String.valueOf(CustomerID) + ")) ";
		    SQL += " UNION ";
		    SQL += "SELECT ifnull(ps.MinQty, 0) AS MinQty, IFNULL(ps.MaxQty, 0) AS MaxQty, ifnull(ps.AddOnAmt, 0) AS AddOnAmt, ps.RetailEach AS Price, at.AppliesToType, pg.GroupDesc, c.CompanyName, ps.StartDate, ps.EndDate, " +
		    		"(select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ") AS CustomerDiscount, " +
		    				"ps.RetailEach - (ps.RetailEach * (select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ")) as CustomerPrice," +
		    		"at.AppliesToPriority, i.StockNo " +
		    		"FROM PriceSchedule AS ps INNER JOIN Inventory i on i.ScheduleID=ps.ScheduleID INNER JOIN  AppliesTo AS at ON ps.AppliesToType = at.AppliesToType LEFT OUTER JOIN  Customer AS c ON ps.CustomerID = c.CustomerID LEFT OUTER JOIN  PricingGroupCustomers AS pgc ON ps.GroupID = pgc.GroupID LEFT OUTER JOIN  PricingGroups AS pg ON ps.GroupID = pg.GroupID " +
		    		"  WHERE ((at.AppliesToType = 'A' COLLATE NOCASE) AND (i.ProductID = " + ProductID + ")) ORDER BY StockNo COLLATE NOCASE, AppliesToPriority, CustomerPrice";


			double MinQty = 0, MaxQty = 0, CustomerPrice = 0, AllCustomersPrice = 0;
		    String AppliesToType = "";
		    String StartDateString = "";
		    String EndDateString = "";
		    boolean PriceRuleApplies = false;
		    Cursor c = db.rawQuery(SQL, null);

		    // Rows arrive ordered by StockNo, then AppliesToPriority, then CustomerPrice. The
		    // first row whose quantity range and date window both fit wins. AllCustomersPrice
		    // holds the last 'A' row read before that break, and it is the fallback when no rule
		    // fits.
		    while (c.moveToNext()) {
		    	MinQty = c.getDouble(0);
		    	MaxQty = c.getDouble(1);
		    	AppliesToType = c.getString(4);
		    	StartDateString = c.getString(7);
		    	EndDateString = c.getString(8);
		    	CustomerPrice = c.getDouble(10);
		    	if ("a".equals(AppliesToType.toLowerCase()))
                    AllCustomersPrice = CustomerPrice;
		    	// A date of "0" means open-ended. Start becomes 1/1/2000 and end becomes today.
		    	// Empty strings keep the defaults below.
		    	if ("0".equals(StartDateString))
		    		StartDateString="1/1/2000";
		    	if ("0".equals(EndDateString))
		    		EndDateString=GetTodaysDateAsString(false);
		    	// MaxQty defaults to 0 when null, so such a rule only matches a quantity of 0.
		    	if (Quantity >= MinQty && Quantity <= MaxQty)
		    	{
		    		Date TodaysDate = GetTodaysDate();
		    		Date StartDate = new Date("1/1/2000");
		    		Date EndDate = GetTodaysDate();
		    		if (!"".equals(StartDateString))
		    			StartDate = GetDateFromDatabaseText(StartDateString);
		    		if (!"".equals(EndDateString))
		    			EndDate = GetDateFromDatabaseText(EndDateString);
		    		if (StartDate != null && EndDate != null)
		    		{
		    			int StartCompare = StartDate.compareTo(TodaysDate);
		    			int EndCompare = EndDate.compareTo(TodaysDate);
		    			if (StartCompare <= 0 && EndCompare >=0 )
		    			{
		    				Price = CustomerPrice;
		    				PriceRuleApplies = true;
		    				break;
		    			}
		    		}
		    	}
		    }
		    c.close();
			db.close();
			
		    if (!PriceRuleApplies)
                Price = AllCustomersPrice;

		    if (SaleTypeID == 2)
		    	Price = 0;
		    else if (SaleTypeID == 3)
                Price = -Price;
		}
		catch (Exception e) 
		{
			ErrorLog.LogError(e, "Common: GetEachPriceByProductIDAndCustomerID", true);
		}
		return roundNumber(Price, NumDecPlacesInEachField);
	}

    public static void CalculateInvoiceDetail(InvoiceDetail id, int CustomerID)
    {
        try
        {
            // Pricing is kept as entered when price changes are allowed, for "NEW CUSTOMER" names,
            // for locked pre-orders, and for locked lines. LineTotal and tax are recomputed either
            // way.
            boolean DoNotRecalculatePricing = AllowPriceChanges;

            if (CurrentCustomer.CompanyName.toUpperCase().contains("NEW CUSTOMER"))
                DoNotRecalculatePricing = true;

            if (CurrentInvoice.PreOrder == 1 && RM_LockPreOrderPricing)
                DoNotRecalculatePricing = true;

            // the rounding line keeps its adjustment as its price
            if (RM_5CentRoundingProductID > 0 && RM_5CentRoundingProductID == id.ProductID)
                DoNotRecalculatePricing = true;

            if (!DoNotRecalculatePricing)
            {
                if (!id.LockPricing) {
                    // A QuantityForPricing of 0 falls back to the line's own Quantity.
                    if (id.QuantityForPricing == 0)
                        id.QuantityForPricing = id.Quantity;
                    id.Each = GetEachPriceByProductIDAndCustomerID(id.QuantityForPricing, id.ProductID, CustomerID, id.SaleTypeID);
                }
            }
            id.LineTotal = Common.roundNumber(id.Each * id.Quantity, Common.NumDecPlacesInEachField);

            if (id.ChargeTax == 1)
                id.TaxAmt = Common.GetTaxAmount(id.ProductID, id.Quantity, id.Each, true);
            else
                id.TaxAmt = 0;
        } catch (Exception e) {
            ErrorLog.LogError(e, "Common: CalculateInvoiceDetail", Debugging);
        }
    }
	
	public static void RecalculateQuantityForPricing()
	{
		try
		{
			//go through linked pricing products and total the quantities of each pair
			for (LinkedPricingProducts linkedProduct : LinkedProducts) {
			    linkedProduct.CombinedQuantity = 0;

			    for (InvoiceDetail id : CurrentInvoiceDetails) {
			        if (id.SaleTypeID == 1 || id.SaleTypeID == 4) {
                        if (id.ProductID == linkedProduct.ProductID1 || id.ProductID == linkedProduct.ProductID2)
                            linkedProduct.CombinedQuantity += id.Quantity;
                    }
                }
            }

            // This second pass runs only after every combined total is complete. Lines of other
            // sale types price on their own Quantity. A product in several links takes the last
            // link's total. Unlinked type 1/4 lines keep their previous QuantityForPricing.
            for (LinkedPricingProducts linkedProduct : LinkedProducts) {
                for (InvoiceDetail id : CurrentInvoiceDetails) {
                    if (id.SaleTypeID == 1 || id.SaleTypeID == 4) {
                        if (id.ProductID == linkedProduct.ProductID1 || id.ProductID == linkedProduct.ProductID2)
                            id.QuantityForPricing = linkedProduct.CombinedQuantity;
                    }
                    else
                        id.QuantityForPricing = id.Quantity;
                }

            }
		} catch (Exception e) {
			ErrorLog.LogError(e, "Common: RecalculateQuantityForPricing", Debugging);
		}
		
	}
	
	public static void RecalculateInvoiceTotals(boolean ApplyNoRounding)
	{
		try
		{
		    // Any old rounding line is dropped first, so the totals below are computed without it.
		    // It is added back at the end only for CASH invoices.
		    if (RM_5CentRoundingProductID > 0 && !ApplyNoRounding)
            {
                for (InvoiceDetail invoiceDetail : CurrentInvoiceDetails) {
                    if (invoiceDetail.ProductID == RM_5CentRoundingProductID) {
                        // The break is required: removing from the list inside its own for-each
                        // and then continuing would throw ConcurrentModificationException. Only
                        // the first rounding line found is removed.
                        CurrentInvoiceDetails.remove(invoiceDetail);
                        break;
                    }
                }
            }

            RecalculateQuantityForPricing();
			double NewMerchandiseAmt = 0, NewTaxTotal = 0;
			int LastInvoiceDetailID = 0;
			
			for(InvoiceDetail id : CurrentInvoiceDetails)
			{
			    CalculateInvoiceDetail(id, CurrentInvoice.CustomerID);
                id.LineTotal = round(id.Each * id.Quantity, NumDecPlacesInEachField);
                id.LineTotal =round(id.LineTotal, 2);
                NewMerchandiseAmt = NewMerchandiseAmt + id.LineTotal;

                NewTaxTotal =NewTaxTotal + id.TaxAmt;
				// The detail number is the text after "InvoiceNo-", so "1234-07" gives 7. A suffix
				// that is not a number throws and aborts the whole recalculation.
				int Pos = Integer.parseInt(id.InvoiceDetailID.replace(id.InvoiceNo + "-", ""));
				if (Pos > LastInvoiceDetailID)
					LastInvoiceDetailID = Pos;
			}
			
			CurrentInvoice.MerchandiseAmt = Common.roundNumber(NewMerchandiseAmt, 2);
			CurrentInvoice.TaxAmt = Common.roundNumber(NewTaxTotal, 2);
			CurrentInvoice.InvoiceTotal = Common.roundNumber((CurrentInvoice.MerchandiseAmt + CurrentInvoice.TaxAmt), 2);
			
			// The prepayment covers as much as it can. A total of 100 with 80 prepaid leaves 20
			// due. A total of 50 with 80 prepaid uses 50 and leaves 0 due.
			if (CurrentInvoice.InvoiceTotal >= CurrentInvoice.PrePayAmount)
			{
				CurrentInvoice.PrePayAmountUsed = CurrentInvoice.PrePayAmount;
				CurrentInvoice.AmountDue = round(CurrentInvoice.InvoiceTotal - CurrentInvoice.PrePayAmount, 2);
			}
			else 
			{
				CurrentInvoice.PrePayAmountUsed = round(CurrentInvoice.InvoiceTotal, 2);
				CurrentInvoice.AmountDue = 0;
			}
				
			// Paid-on-site is filled automatically only when neither it nor the payment type was
			// set by hand.
			if (!CurrentInvoice.PaidOnSiteManuallyEntered && !CurrentInvoice.PaymentTypeManuallySelected)
			{
				CurrentInvoice.DoNotCollectCOD = false;

                boolean FillPaid = false;

                if (CurrentCustomer.PaymentMthdID == 1 || ("CASH".equals(CurrentCustomer.PaymentMethod.toUpperCase())))
                    FillPaid = true;

                if ((CurrentCustomer.PaymentMethod.toUpperCase().replace(" ", "").equals("CREDITCARD") && Common.CreditCardPaymentMethodDefaultFillsPaidOnSite))
                    FillPaid = true;

                if (FillPaid)
                {
					if ("CHARGE".equals(CurrentInvoice.PaymentType.toUpperCase()))
					{
						CurrentInvoice.PaidOnSite = 0;
						CurrentInvoice.UnpaidBalance = round(CurrentInvoice.AmountDue, 2);
					}
					else
					{
						if (round(CurrentInvoice.AmountDue, 2) > 0)
							CurrentInvoice.PaidOnSite = round(CurrentInvoice.AmountDue, 2);
						else
						    CurrentInvoice.PaidOnSite = 0;
					}
				}
			}
			CurrentInvoice.PaidOnSite = roundNumber(CurrentInvoice.PaidOnSite, 2);
			// The unpaid balance is always re-derived from the amount due less the amount paid on
			// site.
			CurrentInvoice.UnpaidBalance = round(CurrentInvoice.AmountDue, 2) - round(CurrentInvoice.PaidOnSite, 2);

            // A card on file pays the full total. The payment type becomes the entry whose name
            // reads "CREDITCARD" with spaces removed, and the last match wins.
            if (CurrentInvoice.CreditCardID > 0) {
                CurrentInvoice.PaidOnSite = round(CurrentInvoice.InvoiceTotal, 2);
                CurrentInvoice.UnpaidBalance = 0;
                for (ItemDisplay ID : PaymentTypeDisplay)
                {
                    if ("CREDITCARD".equals(ID.Display.toUpperCase().replace(" ", "")))
                    {
                        CurrentInvoice.PaymentTypeID = ID.ID;
                        CurrentInvoice.PaymentType = ID.Display;
                    }
                }
            }
			
			CurrentInvoice.LastInvoiceDetailID = LastInvoiceDetailID;

            if (RM_5CentRoundingProductID > 0 && !ApplyNoRounding) {
                if ("CASH".equals(CurrentInvoice.PaymentType.toUpperCase()))
                    Assign5CentRounding();
            }
				
		}
		catch (Exception e)
		{
			ErrorLog.LogError(e, "Common: RecalculateInvoiceTotals", true);
		}
		
	}

    public static void Assign5CentRounding()
    {
        // The new line's suffix is the list size plus one, padded to two digits: 6 lines give
        // "07".
        int NextInvoiceDetailID = CurrentInvoiceDetails.size() + 1;

        String FormattedCurrency = NumberFormat.getCurrencyInstance(Locale).format(CurrentInvoice.InvoiceTotal);
        // Reads the last digit of the formatted total, so the formatted string must end in a
        // digit. A format that ends in a symbol or other character throws here.
        int LastCents = Integer.parseInt(FormattedCurrency.substring(FormattedCurrency.length() - 1, FormattedCurrency.length()));

        double Adjustment = 0;
        // Rounds to the nearest 5 cents. A last digit of 1 or 2 goes down to 0, 3 or 4 up to 5, 6
        // or 7 down to 5, and 8 or 9 up to the next 0. For example, 12.43 gets +0.02 and becomes
        // 12.45. A last digit of 0 or 5 adds no line.
        switch (LastCents)
        {
            case 1:
                Adjustment = -0.01;
                break;
            case 2:
                Adjustment = -0.02;
                break;
            case 3:
                Adjustment = 0.02;
                break;
            case 4:
                Adjustment = 0.01;
                break;
            case 6:
                Adjustment = -0.01;
                break;
            case 7:
                Adjustment = -0.02;
                break;
            case 8:
                Adjustment = 0.02;
                break;
            case 9:
                Adjustment = 0.01;
                break;

        }

        if (Adjustment != 0)
        {
            InvoiceDetail id = new InvoiceDetail();
            id.InvoiceNo = CurrentInvoice.InvoiceNo;
            id.ProductID = RM_5CentRoundingProductID;
            id.Quantity = 1;
            id.QuantityForPricing = id.Quantity;
            id.TaxAmt = 0;
            id.Each = Adjustment;
            id.LineTotal = Adjustment;
            id.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
            id.LastModifiedDate = new Date();
            String NextInvoiveDetailIDString = String.valueOf(NextInvoiceDetailID);
            while (NextInvoiveDetailIDString.length() < 2)
                NextInvoiveDetailIDString = "0" + NextInvoiveDetailIDString;
            id.InvoiceDetailID = CurrentInvoice.InvoiceNo + "-" + NextInvoiveDetailIDString;
            id.RouteUpdate = 1;
            id.DeviceLogID = CurrentDeviceLogID;
            id.LotID = 0;
            id.ChargeTax = 0;
            id.Credit = 0;
            id.SaleTypeID = 1;
            id.SaleType = GetSaleTypeName(1);
            id.StockNo = "Rounding";
            id.ProductDesc = "Rounding";
            id.LotNo = "0";
            id.isNew = true;

            CurrentInvoiceDetails.add(id);

        }

        // ApplyNoRounding is true here, so the nested call neither removes the line just added nor
        // rounds again. That stops the recursion, and the totals then include the adjustment.
        RecalculateInvoiceTotals(true);
    }

    public static String GetSaleTypeName(int SaleTypeID)
    {
        for (ItemDisplay ID : Common.SaleTypeDisplay)
        {
            if (ID.ID == SaleTypeID)
                return ID.Display;
        }
        // Returns "" when no sale type has this ID.
        return "";
    }
	
	public static Date GetDateFromDatabaseText(String StartingDate) {
		Calendar DisplayCal = Calendar.getInstance();
		
		String[] SplitDate = StartingDate.split("/");
		
		if (SplitDate.length == 3)
		{
    			int Month = Integer.parseInt(SplitDate[0]);
    			int Day = Integer.parseInt(SplitDate[1]);
    			DisplayCal.set(Integer.parseInt(SplitDate[2]), Month-1, Day);
    			// Formatting and reparsing drops the time of day that Calendar.getInstance()
    			// carried, leaving midnight. Parts must be M/D/YYYY numbers, or parseInt throws.
    			String DateString = new SimpleDateFormat("MM/dd/yyyy", USA).format(DisplayCal.getTime());
    			Date DisplayDate = new Date(DateString);
    			return DisplayDate;
    
		}
		else
			return null;
	}

    /**
     * Parses "MM/dd/yyyy hh:mm:ss a" text. No locale is passed, so the AM/PM marker is matched
     * against the device default locale. Returns null, after logging, for null or unreadable text.
     */
    public static Date GetDateTimeFromDatabaseString(String sDateTime) {

        Date dt = null;
        try {
            SimpleDateFormat s;

            s = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

            dt = s.parse(sDateTime);

        } catch (Exception ex) {
            String method = "Common.GetDateTimeFromDatabaseString";
            ErrorLog.LogError(ex, method, Debugging);
        }

        return dt;
    }

    /**
     * Unreadable text gives "", because the parse yields null and GetDateTimeAsString maps null to
     * "".
     */
    public static String GetFormattedDateTimeStringFromDatabaseText(String sDateTime, boolean Show_Full_Leading_Zero_Date) {

        String r;

        try {
            Date dtInvoiceDate = GetDateTimeFromDatabaseString(sDateTime);

            r = GetDateTimeAsString(dtInvoiceDate, Show_Full_Leading_Zero_Date, true);

        } catch (Exception ex)
        {
            String method = "Common.GetFormattedDateTimeStringFromDatabaseText";
            ErrorLog.LogError(ex, method, Debugging);
            // Return blank date so as not to crash the app
            r = "";
        }

        return r;
    }

    /**
     * The date part of "MM/dd/yyyy hh:mm:ss a" text, as "MM/dd/yyyy". Unreadable text gives "",
     * because the parse yields null and GetDateAsString maps null to "".
     */
    public static String GetDateOnlyTextFromDatabaseText(String sDateTime) {
        return GetDateAsString(GetDateTimeFromDatabaseString(sDateTime), false);
    }

    /**
     * Returns null for "", "0", any of the Jan 1 1900 spellings, null input, or text matching
     * neither the given format nor the format with ":ss" removed. Failures are logged, never
     * thrown.
     */
    public static Date GetDateTimeFromStringSupplyFormat(String sDateTime, String DateTimeFormat) {

        Date dt = null;
        try {
            SimpleDateFormat s;
            if ("".equals(sDateTime) || "0".equals(sDateTime)) {
                // just return null
            } else {

                s = new SimpleDateFormat(DateTimeFormat, USA);

                if (IsDateStringJan11900(sDateTime)) {
                    // Just return null for dates that are not set
                } else {
                    try {

                        dt = s.parse(sDateTime);

                    } catch (Exception ex) {
                        // try without seconds
                        DateTimeFormat = DateTimeFormat.replace(":ss", "");

                        // For example, "MM/dd/yyyy hh:mm:ss a" is retried as "MM/dd/yyyy hh:mm a",
                        // so a value stored without seconds still parses.
                        s = new SimpleDateFormat(DateTimeFormat, USA);

                        dt = s.parse(sDateTime);
                    }
                }
            }
        } catch (Throwable ex) {
            // Catching Throwable keeps any failure, including one from the second parse attempt,
            // from reaching the caller.
            dt = null;
            String method = "Common:GetDateTimeFromStringSupplyFormat";
            ErrorLog.LogError(ex.getMessage(), method, false);
        }

        return dt;
    }

    /**
     * Converts dd/mm/yyyy text to MM/dd/yyyy with zero-padded day and month, e.g. "5/3/yyyy"
     * becomes "03/05/yyyy". In any other display format the text is returned unchanged and
     * unpadded. RM_DateFormat must not be null.
     */
    public static String GetDateForDatabaseFromString(String TextDate) {
        String[] t;

        if ("dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            // In dd/mm mode, text with fewer than two slashes throws
            // ArrayIndexOutOfBoundsException.
            t = TextDate.split("/");

            if (t[0].length() < 2) {
                t[0] = "0" + t[0];
            }
            if (t[1].length() < 2) {
                t[1] = "0" + t[1];
            }

            TextDate = t[1] + "/" + t[0] + "/" + t[2];
        }

        return TextDate;
    }

    /**
     * Matches only these four spellings of the unset-date value. Any extra text, such as a time
     * part, does not match.
     */
    public static boolean IsDateStringJan11900(String sDate) {
        boolean bIsJan11900 = false;

        if ("1/1/1900".equals(sDate)) {
            bIsJan11900 = true;
        } else if ("01/01/1900".equals(sDate)) {
            bIsJan11900 = true;
        } else if ("01/1/1900".equals(sDate)) {
            bIsJan11900 = true;
        } else if ("1/01/1900".equals(sDate)) {
            bIsJan11900 = true;
        }

        return bIsJan11900;
    }

    /**
     * Returns local midnight of the same calendar day, or null for null.
     */
    public static Date DateOnly(Date d) {
        // returns date only to remove hours and minutes

        if (d == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        SimpleDateFormat s;

        s = new SimpleDateFormat("MM/dd/yyyy", USA);
        // Date(String) reads slash-separated numbers as month/day/year in local time, so the
        // pattern must stay MM/dd/yyyy for the round trip to keep the same day. The result is
        // local midnight.
        String dbDate = s.format(cal.getTime());

        // now convert back to dateTime
        return new Date(dbDate);
    }

    /**
     * Returns local midnight of today.
     */
    public static Date GetTodaysDate() {

        Calendar cal = Calendar.getInstance();

        SimpleDateFormat s;

        s = new SimpleDateFormat("MM/dd/yyyy", USA);
        String dbDate = s.format(cal.getTime());

        // now convert back to dateTime
        return new Date(dbDate);
    }

    public static Date GetTodaysDateConsideringRouteMobileInvoiceDateExtendedHours() {

        Date RetDate;

        // A zero setting means the invoice date is always the plain calendar date.
        if (RouteMobileInvoiceDateExtendedHours == 0) {
            RetDate = GetTodaysDate();
        } else {

            Calendar cal = Calendar.getInstance();

            SimpleDateFormat s;

            s = new SimpleDateFormat("MM/dd/yyyy", USA);
            String dbDate = s.format(cal.getTime());

            // now convert back to dateTime
            RetDate = new Date(dbDate);

            // Now see if the back date value is needed
            int currentHour = cal.get(Calendar.HOUR_OF_DAY); //24 hour format
            // If the hour of day is at or below the setting, the date comes from the time shifted
            // back by that many hours. With a setting of 3, 02:30 becomes 23:30 and yields
            // yesterday, while 03:45 becomes 00:45 and still yields today.
            if (currentHour <= RouteMobileInvoiceDateExtendedHours) {
                // So calculate yesterday date
                // take the extended hours off the current time
                cal.add(Calendar.HOUR, -RouteMobileInvoiceDateExtendedHours);
                dbDate = s.format(cal.getTime());
                RetDate = new Date(dbDate);
            }
        }

        return RetDate;
    }

    /**
     * The text round trip drops the milliseconds, so the result is the current time truncated to
     * the second.
     */
    public static Date GetTodaysDateAndTime() {

        Calendar cal = Calendar.getInstance();

        SimpleDateFormat s;

        s = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", USA);
        String dbDate = s.format(cal.getTime());

        return new Date(dbDate);
    }

    //--------
    public static String GetTodaysDateAsString(boolean bFullLeadingZeroDate) {
        String retString;
        String sMonth;
        String sDay;

        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);

        sMonth = String.valueOf(month);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(day);
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        // RM_DateFormat is only read when the flag is true, because && short-circuits. With the
        // flag false the result is always MM/dd/yyyy, even if the setting is null.
        if (bFullLeadingZeroDate && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + String.valueOf(year);
        } else {
            retString = sMonth + "/" + sDay + "/" + String.valueOf(year);
        }

        return retString;
    }

    //--------
    public static String GetDateAsString(Date d, boolean bFullLeadingZeroDate) {
        String retString;
        String sMonth;
        String sDay;

        // Null gives an empty string rather than an exception.
        if (d == null) {
            return "";
        }

        // ensure true date
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);

        sMonth = String.valueOf(month);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(day);
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        if (bFullLeadingZeroDate && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + String.valueOf(year);
        } else {
            retString = sMonth + "/" + sDay + "/" + String.valueOf(year);
        }

        return retString;
    }

    //--------
    public static String GetDateTimeAsString(Date d, boolean bFullLeadingZeroDate, boolean bShowSeconds) {
        String retString;
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sSecond;
        String sHHMMSS = "";
        String sAmPm = " PM";

        if (d == null) {
            return "";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        // Ensure everything has leading 0's
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int AMPM = cal.get(Calendar.AM_PM); // 0 = AM; 1 = PM

        sMonth = String.valueOf(month);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(day);
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        // Calendar.HOUR runs 0 to 11, so midnight and noon both come back as 0 and are shown as
        // 12, with AM_PM telling them apart.
        if (hour == 0) {
            sHour = "12";
        } else {
            sHour = String.valueOf(hour);
        }

        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(minute);
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        sSecond = String.valueOf(second);
        while (sSecond.length() < 2) {
            sSecond = "0" + sSecond;
        }

        if (AMPM == 1) {
            sAmPm = " PM";
        } else {
            sAmPm = " AM";
        }

        if (bFullLeadingZeroDate && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + String.valueOf(year);
        } else {
            retString = sMonth + "/" + sDay + "/" + String.valueOf(year);
        }

        if (bShowSeconds) {
            sHHMMSS = sHour + ":" + sMinute + ":" + sSecond + sAmPm;
        } else {
            sHHMMSS = sHour + ":" + sMinute + sAmPm;
        }

        // The result looks like "MM/dd/yyyy hh:mm:ss AM", with the hour always two digits.
        retString = retString + " " + sHHMMSS;

        return retString;
    }

    /**
     * Pads the first two slash fields and swaps them only when the flag is set and the format is
     * dd/mm/yyyy. For example, "3/5/yyyy" becomes "05/03/yyyy" when swapped and "03/05/yyyy"
     * otherwise. Text without exactly three fields is returned as is.
     */
    public static String GetLeadingZeroDateText(String TextDate, boolean Show_Full_Leading_Zero_Date) {
        String[] t = TextDate.split("/");
        if (t.length == 3) {
            if (t[0].length() < 2) {
                t[0] = "0" + t[0];
            }
            if (t[1].length() < 2) {
                t[1] = "0" + t[1];
            }
            if (Show_Full_Leading_Zero_Date && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
                TextDate = t[1] + "/" + t[0] + "/" + t[2];
            } else {
                TextDate = t[0] + "/" + t[1] + "/" + t[2];
            }
        }

        return TextDate;
    }

    //--------
    public static String GetShortTimeAsString(Date d) {
        String retString;

        // Returns null, not "", for null input.
        if (d == null) {
            return null;
        }

        // ensure true date
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        SimpleDateFormat s;
        s = new SimpleDateFormat("hh:mm a", USA);
        retString = s.format(cal.getTime());

        return retString;
    }


    //--------
    public static String GetShortDateShortTimeAsString(Date d) {
        String retString;

        if (d == null) {
            return null;
        }

        // ensure true date
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        SimpleDateFormat s;
        // RM_DateFormat is taken as a SimpleDateFormat pattern here, so its letters carry that
        // class's meaning.
        s = new SimpleDateFormat(RM_DateFormat + " hh:mm a", USA);
        retString = s.format(cal.getTime());

        return retString;
    }

    //--------
    public static String GetCurrentDateTimeString(boolean Show_Full_Leading_Zero_Date) {
        String retString;
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sSecond;
        String sHHMMSS;
        String sAmPm;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        // The hour is padded here, then parsed back as a number in the switch below.
        sHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(cal.get(Calendar.MINUTE));
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        sSecond = String.valueOf(cal.get(Calendar.SECOND));
        while (sSecond.length() < 2) {
            sSecond = "0" + sSecond;
        }

        // Change 24 hour to 12 notation
        switch (Integer.parseInt(sHour)) {
            case 0:
                sHour = "12";
                sAmPm = " AM";
                break;
            case 12:
                sHour = "12";
                sAmPm = " PM";
                break;
            default:
                if (Integer.parseInt(sHour) > 12) {
                    // After the change to 12-hour notation, afternoon hours lose their padding, so
                    // 13 gives "1" while 9 keeps "09".
                    sHour = String.valueOf(Integer.parseInt(sHour) - 12);
                    sAmPm = " PM";
                } else {
                    sAmPm = " AM";
                }
                break;
        }

        sHHMMSS = sHour + ":" + sMinute + ":" + sSecond + sAmPm;

        if (Show_Full_Leading_Zero_Date && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + sYear + " " + sHHMMSS;
        } else {
            retString = sMonth + "/" + sDay + "/" + sYear + " " + sHHMMSS;
        }

        return retString;
    }

    //--------
    public static String GetCurrentDateTimeStringWithMilliseconds(boolean Show_Full_Leading_Zero_Date) {
        String retString;
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sSecond;
        String sMillisecond;
        String sHHMMSS;
        String sAmPm;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        sHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(cal.get(Calendar.MINUTE));
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        sSecond = String.valueOf(cal.get(Calendar.SECOND));
        while (sSecond.length() < 2) {
            sSecond = "0" + sSecond;
        }

        sMillisecond = String.valueOf(cal.get(Calendar.MILLISECOND));
        while (sMillisecond.length() < 3) {
            sMillisecond = "0" + sMillisecond;
        }

        // Change 24 hour to 12 notation
        switch (Integer.parseInt(sHour)) {
            case 0:
                sHour = "12";
                sAmPm = " AM";
                break;
            case 12:
                sHour = "12";
                sAmPm = " PM";
                break;
            default:
                if (Integer.parseInt(sHour) > 12) {
                    sHour = String.valueOf(Integer.parseInt(sHour) - 12);
                    sAmPm = " PM";
                } else {
                    sAmPm = " AM";
                }
                break;
        }

        // Milliseconds follow a colon and are padded to three digits, e.g. "2:07:09:045 PM".
        sHHMMSS = sHour + ":" + sMinute + ":" + sSecond + ":" + sMillisecond + sAmPm;

        if (Show_Full_Leading_Zero_Date && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + sYear + " " + sHHMMSS;
        } else {
            retString = sMonth + "/" + sDay + "/" + sYear + " " + sHHMMSS;
        }

        return retString;
    }

    //--------
    public static String GetCurrentDateTimeStringAs_yyyymmdd_hhmmssAMPM() {
        String retString;
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sSecond;
        String sHHMMSS;
        String sAmPm;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        sHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(cal.get(Calendar.MINUTE));
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        sSecond = String.valueOf(cal.get(Calendar.SECOND));
        while (sSecond.length() < 2) {
            sSecond = "0" + sSecond;
        }

        // Change 24 hour to 12 notation
        switch (Integer.parseInt(sHour)) {
            case 0:
                sHour = "12";
                sAmPm = " AM";
                break;
            case 12:
                sHour = "12";
                sAmPm = " PM";
                break;
            default:
                if (Integer.parseInt(sHour) > 12) {
                    sHour = String.valueOf(Integer.parseInt(sHour) - 12);
                    sAmPm = " PM";
                } else {
                    sAmPm = " AM";
                }
                break;
        }

        // There are no separators and the AM/PM suffix keeps its leading space, so 14:07:09 gives
        // "20709 PM" after the underscore.
        sHHMMSS = sHour + sMinute + sSecond + sAmPm;

        // yyyymmdd_hhmmss[AMPM]
        retString = sYear + sMonth + sDay + "_" + sHHMMSS;

        return retString;
    }

    //--------
    public static String GetCurrentDateStringAs_yyyymmdd() {
        String retString;
        String sMonth;
        String sDay;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        // yyyymmdd
        retString = sYear + sMonth + sDay;

        return retString;
    }

    //--------
    public static String GetCurrentDateShortTimeString(boolean Show_Full_Leading_Zero_Date) {
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sAmPm;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        sHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(cal.get(Calendar.MINUTE));
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        // Change 24 hour to 12 notation
        switch (Integer.parseInt(sHour)) {
            case 0:
                sHour = "12";
                sAmPm = " AM";
                break;
            case 12:
                sHour = "12";
                sAmPm = " PM";
                break;
            default:
                if (Integer.parseInt(sHour) > 12) {
                    sHour = String.valueOf(Integer.parseInt(sHour) - 12);
                    sAmPm = " PM";
                } else {
                    sAmPm = " AM";
                }
                break;
        }

        // Unlike the other formatters, this one accepts a null RM_DateFormat and falls back to
        // MM/dd/yyyy.
        if (RM_DateFormat == null) {
            return sMonth + "/" + sDay + "/" + sYear + " " + sHour + ":" + sMinute + sAmPm;
        } else if (Show_Full_Leading_Zero_Date && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            return sDay + "/" + sMonth + "/" + sYear + " " + sHour + ":" + sMinute + sAmPm;
        } else {
            return sMonth + "/" + sDay + "/" + sYear + " " + sHour + ":" + sMinute + sAmPm;
        }

    }

    //--------
    public static String GetDateDiffDisplay(Date From, Date To, boolean ShowFullDateOutput) {

        // Get the represented date in milliseconds
        long milliseconds = To.getTime() - From.getTime();

        // toSeconds drops the sub-second remainder. If To is before From the count is negative, no
        // loop runs and an empty string is returned.
        long lngSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long lngMinutes = 0;
        long lngHours = 0;
        long lngDays = 0;
        long secondsInDay = 86400; // 24 * 60 * 60
        long secondsInHour = 3600; // 60 * 60
        long secondsInMinute = 60;

        long seconds = lngSeconds;

        // Days:
        lngDays = 0;
        while (seconds > secondsInDay) {
            lngDays++;
            seconds -= secondsInDay;
        }

        // Hours:
        lngHours = 0;
        while (seconds > secondsInHour) {
            lngHours++;
            seconds -= secondsInHour;
        }

        // Minutes:
        lngMinutes = 0;
        if (ShowFullDateOutput) {
            // round down
            while (seconds > secondsInMinute) {
                lngMinutes++;
                seconds -= secondsInMinute;
            }
        } else
        {
            // whole minutes; remaining seconds are rounded below
            while (seconds >= secondsInMinute) {
                lngMinutes++;
                seconds -= secondsInMinute;
            }
        }

        // Every part except seconds ends with a space, so the text can end in a space.
        String s = "";

        if (lngDays == 1) {
            s += "1 Day ";
        } else if (lngDays > 1) {
            s += String.valueOf(lngDays) + " Days ";
        }

        if (lngHours == 1) {
            s += "1 Hour ";
        } else if (lngHours > 1) {
            s += String.valueOf(lngHours) + " Hours ";
        }

        if (ShowFullDateOutput) {
            if (lngMinutes == 1) {
                s += "1 Minute ";
            } else if (lngMinutes > 1) {
                s += String.valueOf(lngMinutes) + " Minutes ";
            }

            if (seconds == 1) {
                s += "1 Second";
            } else if (seconds > 1) {
                s += String.valueOf(seconds) + " Seconds";
            }
        } else {
            // Get round up to nearest if needed
            if (seconds >= 30) {
                // For example, 150 seconds gives 2 whole minutes with 30 left over, shown as 3
                // Minutes.
                lngMinutes++;
            }

            if (lngMinutes == 1) {
                s += "1 Minute ";
            } else if (lngMinutes > 1) {
                s += String.valueOf(lngMinutes) + " Minutes ";
            }
        }

        return s;
    }

    //--------
    public static String GetDateDiffDisplayShortText(Date From, Date To, boolean ShowFullDateOutput) {

        // Get the represented date in milliseconds
        long milliseconds = To.getTime() - From.getTime();

        // Short mode always appends minutes and full mode always appends seconds, even when zero.
        // So 20 seconds gives "0M", and -5 seconds gives "0M" or "-5S".
        long lngSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long lngMinutes = 0;
        long lngHours = 0;
        long lngDays = 0;
        long secondsInDay = 86400; // 24 * 60 * 60
        long secondsInHour = 3600; // 60 * 60
        long secondsInMinute = 60;

        long seconds = lngSeconds;

        // Days:
        lngDays = 0;
        while (seconds > secondsInDay) {
            lngDays++;
            seconds -= secondsInDay;
        }

        // Hours:
        lngHours = 0;
        while (seconds > secondsInHour) {
            lngHours++;
            seconds -= secondsInHour;
        }

        // Minutes:
        lngMinutes = 0;
        if (ShowFullDateOutput) {
            // round down
            while (seconds > secondsInMinute) {
                lngMinutes++;
                seconds -= secondsInMinute;
            }
        } else
        {
            // whole minutes; remaining seconds are rounded below
            while (seconds >= secondsInMinute) {
                lngMinutes++;
                seconds -= secondsInMinute;
            }
        }

        String s = "";

        if (lngDays > 0) {
            s += String.valueOf(lngDays) + "D";
        }

        if (lngHours > 0) {
            s += String.valueOf(lngHours) + "H";
        }

        if (ShowFullDateOutput) {
            if (lngMinutes > 0) {
                s += String.valueOf(lngMinutes) + "M";
            }

            // For example, 3725 seconds gives "1H2M5S".
            s += String.valueOf(seconds) + "S";
        } else {
            // Get round up to nearest if needed
            if (seconds >= 30) {
                lngMinutes++;
            }

            s += String.valueOf(lngMinutes) + "M";
        }

        return s;
    }

    /**
     * For example, 125 gives "2 Minutes 5 Seconds". Seconds are always shown and always labelled
     * "Seconds". A negative input skips the loop and gives e.g. "-5 Seconds".
     */
    public static String GetMinutesSecondsFromSeconds(long seconds) {
        String s;
        long lngMinutes;

        // Minutes:
        lngMinutes = 0;
        while (seconds >= 60) {
            lngMinutes++;
            seconds -= 60;
        }

        if (lngMinutes == 0) {
            s = String.valueOf(seconds) + " Seconds";
        } else if (lngMinutes == 1) {
            s = "1 Minute " + String.valueOf(seconds) + " Seconds";
        } else {
            s = String.valueOf(lngMinutes) + " Minutes " + String.valueOf(seconds) + " Seconds";
        }

        return s;
    }

    //--------
    public static int GetDateDiffMinutes(Date d1, Date d2) {

        int i;

        long milliseconds = d2.getTime() - d1.getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        // integer division truncates toward zero before flooring
        i = (int) Math.floor(seconds / 60L);

        // For example, 119 seconds gives 1 and -90 seconds gives -1.
        return i;
    }

    //--------
    public static long GetDateDiffSeconds(Date d1, Date d2) {

        long milliseconds = d2.getTime() - d1.getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        return seconds;
    }

    //--------
    public static long GetDateDiffMilliSeconds(Date d1, Date d2) {

        long milliseconds = d2.getTime() - d1.getTime();

        return milliseconds;
    }

    //-------
    /**
     * Adds a number of Minutes to a Date
     *
     * @param minutes Number of Minutes to Add
     * @param beforeTime The time that you want to Add Minutes To
     * @return The Date with the Minutes added
     */
    public static Date addMinutesToDate(int minutes, Date beforeTime) {
        final long ONE_MINUTE_IN_MILLIS=60000;//millisecs

        long curTimeInMs = beforeTime.getTime();
        // The product is computed in long because ONE_MINUTE_IN_MILLIS is long, so large minute
        // counts do not overflow int. Negative minutes move the date back.
        Date afterAddingMins = new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
        return afterAddingMins;
    }

    //--------
    public static long GetDateDiffDays(Date d1, Date d2) {

        // get just dates without time (midnight)
        java.util.Calendar cal = Calendar.getInstance();
        // Both dates are moved to local midnight first so the result counts calendar days, e.g.
        // 23:59 and 00:01 the next day are 1 day apart.
        cal.setTime(d1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        d1 = cal.getTime();

        cal = Calendar.getInstance();
        cal.setTime(d2);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        d2 = cal.getTime();

        long time1 = d1.getTime();
        long time2 = d2.getTime();

        long diff = time2 - time1;
        // convert truncates toward zero. A d2 before d1 gives a negative count.
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        return diffDays;
    }

    //--------
    public static int GetDayNumberFromDate(Date d) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        return cal.get(Calendar.DAY_OF_MONTH);
    }

    //--------
    public static int GetMonthNumberFromDate(Date d) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        // Calendar.MONTH is zero-based, so January returns 0, unlike the day and year helpers.
        return cal.get(Calendar.MONTH);
    }

    //--------
    public static int GetYearNumberFromDate(Date d) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        return cal.get(Calendar.YEAR);
    }

    //--------
    public static boolean IsNumeric(String sText) {

        double d = 0;
        boolean bIsNumber = false;

        try {
            // Double.parseDouble also accepts surrounding whitespace, exponents such as "1e3", and
            // "NaN" or "Infinity". Null or "" throws, which gives false.
            d = Double.parseDouble(sText);
            bIsNumber = true;
        } catch (Exception ex) {
            bIsNumber = false;
        }

        return bIsNumber;
    }

    //--------
    public static boolean IsTime(String sText) {
        // Checks that string is valid time in format: hh:mm a
        boolean IsTime = false;

        // A null argument throws in trim, and the catch returns false.
        try {
            // Must be 1 space before hh:mm + 2 characters for am/pm
            boolean ValidLength = false;

            sText = sText.trim();

            if ("".equals(sText)) {
                return IsTime;
            }

            if (sText.length() < 6) {
                return IsTime;
            }

            String sAmpm = sText;

            // The last three characters must be " am" or " pm" in any case, so "2:30pm" without
            // the space fails.
            sAmpm = sAmpm.substring(sAmpm.length() - 3);
            sAmpm = sAmpm.toLowerCase();

            if (!" am".equals(sAmpm) && !" pm".equals(sAmpm)) {
                return IsTime;
            }

            String sRemainder = sText;

            // Keep from beginning to p or a
            sRemainder = sRemainder.substring(0, sRemainder.length() - 1 - 2);

            // Trim any white space
            sRemainder = sRemainder.trim();

            // This should leave:  hh:mm
            String[] stringArray = sRemainder.split(":");

            // Exactly one colon is required. parseInt accepts one-digit parts, so "7:5 pm" passes,
            // while an hour of 0 or minutes of 60 fail.
            if (stringArray.length == 2) {
                int hour = Integer.parseInt(stringArray[0]);
                int mins = Integer.parseInt(stringArray[1]);

                if (hour >= 1 && hour <= 12) {
                    ValidLength = true;
                }

                if (ValidLength) {
                    if (mins >= 0 && mins <= 59) {
                        IsTime = true;
                    }
                }
            }
        } catch (Exception ex) {
            IsTime = false;
        }

        return IsTime;
    }

    //--------
    public static boolean IsDate(String sText) {

        // Checks that string is valid date in format: MM/DD/YYYY

        int i, j;

        boolean bIsDate = false;

        try {
            // The result is not used; this only rejects text Date.parse cannot read, whose
            // exception makes the catch return false. Null input also ends in the catch.
            Date.parse(sText);

            // Check validity of day length
            j = sText.indexOf("/");

            i = Integer.parseInt(sText.substring(0, j));
            // The second field is read as exactly the two characters after the first slash. A
            // one-digit middle field such as "3/5/yyyy" reads "5/", fails to parse and returns
            // false.
            j = Integer.parseInt(sText.substring(j + 1, j + 1 + 2));
            // The year is always taken from the last four characters.
            int y = Integer.parseInt(sText.substring(sText.length() - 4, sText.length() - 4 + 4));

            // RM_DateFormat must be set, since it is read unconditionally here. After the swap, i
            // is always the month and j the day.
            if ("dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
                // Swap month and day
                int t = i;
                i = j;
                j = t;
            }

            // Years outside 1900 to 2099 return false.
            if (i >= 1 && i <= 12 && y >= 1900 && y <= 2099) {
                switch (i) {
                    case 1:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 2:
                        // Now check for leap year

                        // Is it a leap year?
                        double year = y;
                        double dResult = year / 4;

                        try {
                            // y / 4 is integer division, so it equals the double quotient only
                            // when y is a multiple of 4. For example, 2024 gives 506 == 506.0,
                            // while 2023 gives 505 against 505.75.
                            if (dResult == y / 4) {
                                // Leap year
                                if (j >= 1 && j <= 29) {
                                    bIsDate = true;
                                }
                            } else {
                                // Not leap year
                                if (j >= 1 && j <= 28) {
                                    bIsDate = true;
                                }
                            }
                        } catch (Exception ex) {
                            // return false
                        }
                        break;
                    case 3:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 4:
                        if (j >= 1 && j <= 30) {
                            bIsDate = true;
                        }
                        break;
                    case 5:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 6:
                        if (j >= 1 && j <= 30) {
                            bIsDate = true;
                        }
                        break;
                    case 7:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 8:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 9:
                        if (j >= 1 && j <= 30) {
                            bIsDate = true;
                        }
                        break;
                    case 10:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 11:
                        if (j >= 1 && j <= 30) {
                            bIsDate = true;
                        }
                        break;
                    case 12:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            bIsDate = false;
        }

        return bIsDate;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkConnectionAvailable = false;
            WIFIConnectionAvailable = false;
            MobileConnectionAvailable = false;
            LocalWIFI = false;
            boolean hasConnectivity = false;
            ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null) {
                if(WebEnabled) {
                    try {
                        CreateRouteMobileLog(null, "Common.isNetworkAvailable", "Connectivity Manager is null");
                        ToastOnUI((Activity) context, "Unable To Determine If Network Is Available");
                    } catch (Exception ex) {
                        ErrorLog.LogError(ex, "Common.isNetworkAvailable-connectivity is null", false, context);
                    }
                }
            }
            else {
                boolean isConnected = false;
                boolean isWifi = false;
                boolean isMobile = false;
                boolean isDun = false;
                //Get active network info
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    isConnected = true;
                }
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    isWifi = true;
                }
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                    isMobile = true;
                }
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN){
                    isDun = true;
                }

                if (isConnected) {
                    NetworkConnectionAvailable = true;
                    hasConnectivity = true;
                    if(isWifi) {
                        WIFIConnectionAvailable = true;
                        if (!"".equals(WIFIServiceURL.trim())) {
                            Connectivity connectivity = new Connectivity();
                            if (connectivity.isURLReachable(context, WIFIServiceURL)) {
                                CurrentURLIndex = Integer.parseInt(WifiURLNumber) - 1;
                                WebserviceURL = WIFIServiceURL;
                                LocalWIFI = true;
                            }
                        }
                    }
                    if(isMobile || isDun) {
                        MobileConnectionAvailable = true;
                    }
                }
            }

            if(RMV.MainForm.imgNetworkConnection_Type != null) {
                if (hasConnectivity) {
                    new Thread(new Runnable() {
                        public void run() {
                            int iconID = R.drawable.bullet_green_thin;
                            if(PauseSyncs) {
                                iconID = R.drawable.bullet_yellow_thin;
                            }
                            if(SyncInProcess) {
                                iconID = R.drawable.bullet_feed_thin;
                            }
                            final Bitmap b = BitmapFactory.decodeResource(RMV.MainForm.getResources(), iconID);
                            int iconIDType = R.drawable.waiting;
                            if(WIFIConnectionAvailable) {
                                iconIDType = R.drawable.bullet_wifi_thin;
                            }
                            if(MobileConnectionAvailable) {
                                iconIDType = R.drawable.bullet_data_plan_thin;
                            }

                            final Bitmap bType = BitmapFactory.decodeResource(RMV.MainForm.getResources(), iconIDType);

                            RMV.MainForm.imgNetworkConnection_Type.post(new Runnable() {
                                public void run() {
                                    RMV.MainForm.imgNetworkConnection.setImageBitmap(b);
                                    RMV.MainForm.imgNetworkConnection_Type.setImageBitmap(bType);
                                }
                            });
                        }
                    }).start();
                    return hasConnectivity;
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            final Bitmap b = BitmapFactory.decodeResource(RMV.MainForm.getResources(), R.drawable.bullet_red_thin);
                            int iconIDType = R.drawable.waiting;
                            if(WIFIConnectionAvailable) {
                                iconIDType = R.drawable.bullet_wifi_thin;
                            }
                            if(MobileConnectionAvailable) {
                                iconIDType = R.drawable.bullet_data_plan_thin;
                            }
                            final Bitmap bType = BitmapFactory.decodeResource(RMV.MainForm.getResources(), iconIDType);
                            RMV.MainForm.imgNetworkConnection.post(new Runnable() {
                                public void run() {
                                    RMV.MainForm.imgNetworkConnection.setImageBitmap(b);
                                    RMV.MainForm.imgNetworkConnection_Type.setImageBitmap(bType);
                                }
                            });
                        }
                    }).start();
                    return false;
                }
            }
            return hasConnectivity;
        } catch(Exception ex) {
            ErrorLog.LogError(ex, "Common: IsNetworkAvailable-MAIN", true);
        }
        return false;
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
	
	public static double roundNumber(double TheNumber, int DecPlaces) {
		return round(TheNumber, DecPlaces);
	}

    public static void UpdateTruckInventory(SQLiteDatabase db) {
        try {
            String SQL = "";
            String LPLNo = "";
            double BeginBalance = 0;
            double OutgoingQty = 0;

            // add a truckinventory record for any transaction affecting the truck where the product/lot entries do not exist
            SQL = "SELECT Distinct it.ProductID, it.LotID FROM InventoryTransactions it left outer join TruckInventory ti on it.ProductID=ti.ProductID and it.LotID=ti.LotID where (it.FromLocationID=" + SelectedTruckID + " or it.ToLocationID=" + SelectedTruckID + ") and  ti.ProductID is null and ti.LotID is null";
            Cursor curTruckItems = db.rawQuery(SQL, null);
            while (curTruckItems.moveToNext()) {
                LPLNo = SelectedTruckID + "-" + curTruckItems.getString(0) + "-" + curTruckItems.getString(1);
                ContentValues cvTIP = new ContentValues();
                cvTIP.put("DeviceID", Integer.parseInt(DeviceID));
                cvTIP.put("LocationID", Integer.parseInt(SelectedTruckID));
                cvTIP.put("ProductID", curTruckItems.getInt(0));
                cvTIP.put("LotID", curTruckItems.getInt(1));
                cvTIP.put("Current", 0);
                cvTIP.put("QtyLoaded", 0);
                cvTIP.put("QtyRemaining", 0);
                cvTIP.put("CopiedFromHost", 1);
                cvTIP.put("InventoryLocationsKey", 0);
                cvTIP.put("LPLNo", LPLNo);
                cvTIP.put("RepID", SelectedDriverID);
                cvTIP.put("LoadTime", GetCurrentDateTimeString(false));
                db.insert("TruckInventory", null, cvTIP);
            }
            curTruckItems.close();

            // rebuild all quantity remaining values in truck inventory
            SQL = "SELECT t.LPLNo, t.QtyLoaded, " +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in(3,7)),0) as SOLD, "+
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in(6)),0) as RETURN, "+
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (1)),0) + IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID <> " + SelectedTruckID + " and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4,5)),0) as TransIn, "+
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (2)),0) + IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID = " + SelectedTruckID + " and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4, 5)),0) as TransOut "+
                    "FROM TruckInventory t " +
                    "inner join Inventory i on t.ProductID=i.ProductID " +
                    "left outer join Lots l on t.LotID=l.lotID " +
                    "Order By i.StockNo COLLATE NOCASE, l.LotNo COLLATE NOCASE";

            Cursor curTI = db.rawQuery(SQL, null);
            while (curTI.moveToNext()) {
                LPLNo = curTI.getString(0);
                BeginBalance = curTI.getDouble(1);
                double SoldQty = curTI.getDouble(2);
                double ReturnQty = curTI.getDouble(3);
                double TransInQty = curTI.getDouble(4);
                OutgoingQty = curTI.getDouble(5);

                double NewVal = BeginBalance - SoldQty + ReturnQty + TransInQty - OutgoingQty;

                String updateSQL = "Update TruckInventory Set QtyRemaining=" + NewVal + " where LPLNo=?";
                db.execSQL(updateSQL, new Object[] { LPLNo });
            }
            curTI.close();

            // set the current fields
            String updateSQL = "Update TruckInventory set Current=1 where ProductID in (Select ProductID from TruckInventory Group by ProductID having Count(*)=1)";
            db.execSQL(updateSQL);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: UpdateTruckInventory", true);
        }
    }

    public static void ShowNavigation(Context context, double StartLat, double StartLong, double EndLat, double EndLong) {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + StartLat + "," + StartLong + "&daddr=" + EndLat + "," + EndLong));
            context.startActivity(i);
        }
        catch (Exception ex)
        {
            showDialog("Failed To Navigate", "Navigation Failed", context);
        }
    }

    public static boolean ExecuteTransferAll(Context mainContext, boolean WebTransfer) {
        boolean Success = false;
        String SQL;

        int TransID = 0;
        double qtyRemaining = 0;
        int ProductID = 0;
        int LotID = 0;

        final SQLiteDatabase db = dbh.getWritableDatabase();
        try
        {
            CreateRouteMobileLog(db, "Execute Tranfer All", "");
            String currentTransDate = Common.GetCurrentDateTimeString(false);
            int ToLoc = Common.DefInvLocationID;
            if(Common.DeviceDefaultLocationID > 0)
            {
                ToLoc = Common.DeviceDefaultLocationID;
            }

            db.beginTransaction();
            // get the new max transaction id
            SQL = "Select Max(TransactionID) from InventoryTransactions";
            Cursor curMaxID = db.rawQuery(SQL, null);
            while(curMaxID.moveToNext())
            {
                TransID = curMaxID.getInt(0);
            }
            curMaxID.close();

            if(("").equals(Common.RM_DoNotTransferAllProductIDs.trim())) {
                SQL = "SELECT DeviceID, LocationID, ProductID, LotID, Current, QtyLoaded, QtyRemaining, CopiedFromHost, InventoryLocationsKey, LPLNo, RepID, LoadTime FROM TruckInventory";
            } else {
                SQL = "SELECT DeviceID, LocationID, ProductID, LotID, Current, QtyLoaded, QtyRemaining, CopiedFromHost, InventoryLocationsKey, LPLNo, RepID, LoadTime FROM TruckInventory where ProductID Not In (" + Common.RM_DoNotTransferAllProductIDs + ")";
            }
            Cursor curTI = db.rawQuery(SQL, null);
            // insert transactions for each entry in the truck inventory table
            while (curTI.moveToNext())
            {
                ProductID = curTI.getInt(2);
                LotID = curTI.getInt(3);

                qtyRemaining = curTI.getDouble(6);

                if(qtyRemaining > 0)
                {
                    TransID++;

                    ContentValues CVT = new ContentValues();
                    CVT.put("TransactionID", TransID);
                    CVT.put("ProductID", ProductID);
                    CVT.put("LotID", LotID);
                    CVT.put("TransTypeID", 5);
                    CVT.put("FromLocationID", curTI.getInt(1));
                    CVT.put("ToLocationID", ToLoc);
                    CVT.put("RepID", curTI.getInt(10));
                    CVT.put("TransDateTime", currentTransDate);
                    CVT.put("Quantity", qtyRemaining);
                    CVT.put("Reason", "Transfer All Back To Warehouse - Time Date Stamp: " + Common.GetCurrentDateTimeString(true));
                    CVT.put("RouteUpdate", 1);
                    db.insert("InventoryTransactions", null, CVT);
                }
                else if(qtyRemaining < 0)
                {
                    TransID++;

                    ContentValues CVT = new ContentValues();
                    CVT.put("TransactionID", TransID);
                    CVT.put("ProductID", ProductID);
                    CVT.put("LotID", LotID);
                    CVT.put("TransTypeID", 5);
                    CVT.put("FromLocationID", ToLoc);
                    CVT.put("ToLocationID", curTI.getInt(1));
                    CVT.put("RepID", curTI.getInt(10));
                    CVT.put("TransDateTime", currentTransDate);
                    CVT.put("Quantity", (qtyRemaining * -1));
                    CVT.put("Reason", "Transfer All Back To Warehouse (truck inventory was negative) - Time Date Stamp: " + Common.GetCurrentDateTimeString(true));
                    CVT.put("RouteUpdate", 1);
                    db.insert("InventoryTransactions", null, CVT);
                }

            }

            curTI.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            Common.UpdateTruckInventory(db);
            db.close();

            // failures of the invoice upload are ignored here
            try {
                new UploadPendingInvoicesTask().execute();
            } catch(Exception ex) {

            }

            String Results = "All Inventory Transferred";
            showDialog(Results, "Transfer Complete", mainContext);
            Success = true;
        }
        catch(Exception ex)
        {
            db.endTransaction();
            db.close();
            ErrorLog.LogError(ex.toString(), "Common: ExecuteTransferAll", true);
        }

        return Success;
    }
	
	public static void PerformUploadDatabaseToKCSAsync(Context context, Activity CurrentActivity, boolean CloseAppOnCompletion, boolean silent) {
        try {
            // true to suppress showing the waiting/progress dialog
            String[] blnSuppressWaitingDialog = {"false"};

            String Title = "";
            String Msg = "";
            if(silent)
            {
                blnSuppressWaitingDialog[0] = "true";
            }
            else
            {
                Title = "Uploading Database...";
                Msg = "Your database is being uploaded to Northwind.\n\nPress the Back button or touch the screen outside of this message to work while the database uploads (you will receive a notification of success or failure).";
            }

            MakeAsyncWebServiceCall(context, CurrentActivity, WebServiceCallTypes.UploadRouteMobileDatabase, Title, Msg, true, blnSuppressWaitingDialog, false);
        } catch(Exception ex) {
            ErrorLog.LogError(ex.toString(), "Common: UploadDatabaseToKCS", true);
        }
    }

    public static String UploadDatabaseToKCSWork(boolean InEventPleaseOmitToast) {
        try {
            if(!InEventPleaseOmitToast) {
                // wait up to 60 seconds for a running sync to finish
                int Secs = 0;
                while(SyncInProcess && Secs < 60) {
                    Secs++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                SyncInProcess = true;
            }

            databasePath = dbh.getReadableDatabase().getPath();
            File file = new File (databasePath);
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytes);
            String encodedFile = Base64.encodeToString(bytes, Base64.DEFAULT);

            String SOAP_ACTION = "http://www.kcsgis.com/ZenlaTecData/UploadRouteMobileDatabase";
            String METHOD_NAME = "UploadRouteMobileDatabase";
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("DeviceID", Integer.parseInt(DeviceID));
            request.addProperty("DeviceString", android_id);
            request.addProperty("db", encodedFile);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport;
            String Results;

            try {
                androidHttpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout * 10);
                androidHttpTransport.call(SOAP_ACTION, envelope);
                Results = String.valueOf(envelope.getResponse());
            } catch(Exception ex) {
                // attempt one more time with the next URL
                if(WebserviceURLs.size() == (Common.CurrentURLIndex + 1)) {
                    Common.CurrentURLIndex = 0;
                    WebserviceURL = WebserviceURLs.get(0);
                } else {
                    WebserviceURL = WebserviceURLs.get(++CurrentURLIndex);
                }
                androidHttpTransport = new HttpTransportSE(WebserviceURL, Common.timeout * 10);
                androidHttpTransport.call(SOAP_ACTION, envelope);
                Results = String.valueOf(envelope.getResponse());
            }

            if(!InEventPleaseOmitToast) {
                SyncInProcess = false;
            }
            return Results;
        } catch(Exception ex) {
            if(!InEventPleaseOmitToast) {
                SyncInProcess = false;
            }
            CreateRouteMobileLog(null, "Error Uploading Database To Northwind", ex.getMessage().toString());
            ErrorLog.LogError(ex.toString(), "Common: UploadDatabaseToKCSWork", true);
            return "";
        }
    }
	
	public static void DownloadAPKFileManualInstall(final Context context, Activity CurrentActivity) {

            String URL = GetRouteMobileUpdateURL();
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(URL));
            CurrentActivity.startActivity(myIntent);

            showDialog("Please exit RouteMobile and reinstall once the download is complete.", "Download Started", context);

            // The following code closes the application after a 3 second delay

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                RMV.MainForm.finish();
                System.exit(0);
                }
            }, 3000);

    }
	
	public static void DownloadAPKFileAndInstall(Context context, Activity CurrentActivity, String url) {

        try
        {
            URL downloadURL = new URL(url);

            HttpURLConnection HTTPConnection = (HttpURLConnection) downloadURL.openConnection();
            HTTPConnection.setRequestMethod("GET");
            HTTPConnection.connect();

            String saveFolder = Environment.getExternalStorageDirectory() + "/download/";
            File file = new File(saveFolder);
            file.mkdirs();

            File outputFile = new File(file, "routemobile.apk");
            FileOutputStream outputStream = new FileOutputStream(outputFile);

            InputStream inputStream = null;
            try {
            inputStream = HTTPConnection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            while ( (bufferLength = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bufferLength);
            }

            } finally {
            outputStream.close();
            if (inputStream != null) inputStream.close();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(saveFolder + "routemobile.apk")), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            CurrentActivity.startActivity(intent);
        }
        catch(IOException ex)
        {
            showDialog("Failed To Download And Install", "ERROR", context);
            ErrorLog.LogError( ex, "Login: Update", true);
        }
    }

    
    /* AsyncCall makes a call to various methods so that the appropriate UI 
     * updates are made based on the type of call is made
     * 
       If we're making a web service call, return a true if isNetworkAvailble
       otherwise, return false and do not proceed.  This eliminates all but the
       most obvious of network situations, but avoids further error attempts
       in cases where there is obviously no network
     * 
     */
   public static boolean MakeAsyncWebServiceCall(final Context currentContextVar, final Activity activity, final WebServiceCallTypes callType, final String progressDialogTitle, 
           final String progressDialogMessage, final boolean progressDialogCancelable, final String[] arguments, final boolean CallLooperPrepare)
   {
     
        try
        {
        CreateRouteMobileLog(null, "Initiating Web Service Call - " + callType.stringValue, "", true);
        
        if(callType != WebServiceCallTypes.Configuration)
        {
            if(!isNetworkAvailable(Common.RMV.MainForm)) 
            {
                ToastOnUI(activity,"Network Not Detected\nInternet Not Available");
                return false;
            }
        }

        //If we've reached this point the network is available.
        

        new AsyncTask<Void, Void, String>(){
            
            private ProgressDialog pd;
            private String progressMessageUpdate;
            private int StepNumberUpdate;
            
            @Override
            protected void onPreExecute(){
                if(!(new String("").equals(progressDialogMessage)))
                    {
                        if(CallLooperPrepare) Looper.prepare();
                        pd = new ProgressDialog(currentContextVar);
                        pd.setTitle(progressDialogTitle);
                        pd.setMessage(progressDialogMessage);
                        pd.setCancelable(progressDialogCancelable);
                        pd.setIndeterminate(true);
                        pd.setCanceledOnTouchOutside(progressDialogCancelable);
                        if(progressDialogCancelable)
                        {
                            pd.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    dialog.dismiss();
                                }
                            }); 
                            pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                                        public void onCancel(DialogInterface dialog) {
                                            if(pd.isShowing())
                                            {
                                              pd.dismiss();
                                            }
                                        }
                            });
                        }
                        pd.show();
                    }
            }
            
            @Override
            protected void onProgressUpdate(Void... values)
            {
                super.onProgressUpdate(values);
                pd.setMessage(progressMessageUpdate);
            }   

           
            @Override
            protected String doInBackground(Void... params)
            {
                String response = "";

                try
                    {
                    //The case values are the ordinals of WebServiceCallTypes
                    switch (callType.ordinal())
                    {
                        case 19: //Configuration
                            response = InitialConfiguration(currentContextVar, activity, arguments[0]);
                            return response;
                        case 1: //Download new database
                            boolean UseMostRecentDatabase = arguments.length > 0 ? Boolean.parseBoolean(arguments[0]) : false;
                            boolean result2 = DownloadSqlLiteDatabase(currentContextVar, UseMostRecentDatabase);
                            if(result2) 
                                {
                                    return "true";
                                }
                            else
                                {
                                    return "false";
                                }
                        case 2: //Upload all pending data
                            boolean firstFlag = arguments.length > 0 ? Boolean.parseBoolean(arguments[0]) : false;
                            boolean secondFlag = arguments.length > 1 ? Boolean.parseBoolean(arguments[1]) : false;
                            boolean thirdFlag = arguments.length > 2 ? Boolean.parseBoolean(arguments[2]) : false;
                            if(UploadAllPendingData(currentContextVar, firstFlag, secondFlag, thirdFlag))
                                {
                                    return "true";
                                }
                            return "false";
                        case 7: //Download debug database
                            response = DownloadDebugDatabase(currentContextVar, activity);
                            return response;
                        case 14: //Complete delivery transfer
                            response = CompleteDeliveryTransfer(currentContextVar, Integer.parseInt(arguments[0]), Integer.parseInt(arguments[1]));
                            return response;
                        case 16: //Upload database
                            Boolean DeleteChangesLogAfterUpload = arguments != null && "true".equals(arguments[0].toLowerCase()) ? true : false;
                            response = UploadDatabaseToKCSWork(DeleteChangesLogAfterUpload);
                            return response;
                        case 17: //Log device start up
                            LastStartUp = GetCurrentDateTimeString(false);
                            response = LogDeviceStartUp(currentContextVar);
                            return response;
                        case 18: //Log device shut down
                            LastShutDown = GetCurrentDateTimeString(false);
                            response = LogDeviceShutDown(currentContextVar);
                            return response;
                        case 20: //Download and install VersatileDEX
                            response = DownloadAndInstallAPK(currentContextVar, GetVersatileDEXUpdateURL(), "VersatileDEX.apk", true);
                            return response;
                        case 21: //Download and install ScreenConnect
                            response = DownloadAndInstallAPK(currentContextVar, GetScreenConnectUpdateURL(), "ScreenConnect.apk", true);
                            return response;
                        case 22: //Reconfigure sync server URLs
                            boolean ReConfigured = ReconfigureSyncServerURLs();
                            if(ReConfigured)
                                {
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            showDialog("Sync Server URLs Have Been Refreshed.", "Process Complete", currentContextVar);
                                        }
                                    });
                                }
                            return response;
                        case 23: //Download and install RouteMobile
                            response = DownloadAndInstallAPK(currentContextVar, GetRouteMobileUpdateURL(), "RouteMobile.apk", true);
                            return response;
                        case 24: //Download the full RouteMobile APK
                            response = DownloadAndInstallAPK(currentContextVar, GetRouteMobileUpdateURL(), "RouteMobile.apk", false);
                            return response;
                        case 25: //Escape truck load
                            response = EscapeTruckLoad(currentContextVar, arguments[0]);
                            return response;
                        case 26: //Logout: upload database, upload pending data, download new database
                            String Message = progressDialogMessage;
                            PauseSyncs = false;
                            SyncInProcess = false;
                            LogoutUploadDatabaseAttempted = true;
                            if(!LogoutUploadDatabaseSuccessful)
                            {
                                String UploadResponse = UploadDatabaseToKCSWork(true);
                                String UploadResult = "Database Uploaded Successfully";
                                if(UploadResult.toLowerCase().equals(UploadResponse.toLowerCase()))
                                {
                                    LogoutUploadDatabaseSuccessful = true;
                                }
                            }
                            if(LogoutUploadDatabaseSuccessful)
                            {
                                Message = Message.replace("1) Upload Database To KCS","1) Database Upload Successful");
                            }
                            else
                            {
                                Message = Message.replace("1) Upload Database To KCS","1) Database Upload FAILED!");
                            }
                            progressMessageUpdate = Message;
                            publishProgress();

                            PauseSyncs = false;
                            SyncInProcess = false;
                            LogoutPartialSyncAttempted = true;
                            if(!LogoutPartialSyncSuccessful)
                            {
                                LogoutPartialSyncSuccessful = UploadAllPendingData(currentContextVar, false, true, true);
                            }

                            if(LogoutPartialSyncSuccessful)
                            {
                                Message = Message.replace("2) Upload Pending Data","2) Upload Pending Data Successful");
                            }
                            else
                            {
                                Message = Message.replace("2) Upload Pending Data","2) Upload Pending Data FAILED!");
                            }
                            progressMessageUpdate = Message;
                            publishProgress();

                            PauseSyncs = false;
                            SyncInProcess = false;
                            LogoutDownloadDatabaseAttempted = true;
                            if(LogoutPartialSyncSuccessful && !LogoutDownloadDatabaseSuccessful)
                            {
                                LogoutDownloadDatabaseSuccessful = DownloadSqlLiteDatabase(currentContextVar, true);
                            }

                            if(LogoutDownloadDatabaseSuccessful)
                            {
                                Message = Message.replace("3) Download New Database","3) Download New Database Successful");
                            }
                            else
                            {
                                Message = Message.replace("3) Download New Database","3) Download New Database FAILED!");
                            }
                            progressMessageUpdate = Message;
                            publishProgress();

                            //The CheckUploadResult method will be called from onPostExecute

                            break;
                        case 27: //GetRICCustomerIDListByRMID
                            if(RouteIceCustomerIDs == null)
                                {
                                    RouteIceCustomerIDs = new ArrayList<Integer>();
                                }
                            else
                                {
                                    RouteIceCustomerIDs.clear();
                                }
                            GetRICCustomerIDListByRMID(currentContextVar);    
                            return response;
                        case 28: //GetRICQuickValuesByRMIDCustomerIDForRouteMobile
                            response = GetRICQuickValuesByRMIDCustomerIDForRouteMobile(currentContextVar, Integer.parseInt(arguments[0]));
                            return response;
                        default:
                            return response;
                    }
                }
                catch (Exception ex)
                {
                    switch (callType)
                    {
                        case GetRICQuickValuesByRMIDCustomerIDForRouteMobile:
                            if(Common.RMV.RICValuesForm != null)
                            {
                                Common.RMV.RICValuesForm.ShowObtainDataFailed();
                            }
                            break;
                    }
                    ErrorLog.LogError(ex, "Common.MakeAsyncWebServiceCall doInBackground", Debugging);
                    return response;
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception ex)
                {
                }
                return response;
            }

            @Override
            protected void onPostExecute(String s){
                if(!(new String("").equals(progressDialogMessage)))
                    {
                        pd.dismiss();
                    }             
                try
                    {
                    //The case values are the ordinals of WebServiceCallTypes
                    switch (callType.ordinal())
                    {
                            case 16: //Upload database
                                ToastOnMainForm(s, Toast.LENGTH_LONG);
                                showDialog(s,"Upload Database Result", currentContextVar);
                                break;
                            case 14: //Complete delivery transfer
                                ToastOnMainForm(s, Toast.LENGTH_LONG);
                                showDialog(s,"Delivery Transfer Result", currentContextVar);
                                if("DELIVERY SUCCESSFULLY TRANSFERRED".equals(s.toUpperCase()))
                                {
                                    try
                                    {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Common.RMV.DeliveryForm.LoadDeliveries();
                                            }
                                        });
                                    }
                                    catch (Exception postEx)
                                    {
                                        //A failure to schedule the reload is ignored
                                    }
                                }
                                break;
                            case 19: //Configuration
                                if("TRUE".equals(s.toUpperCase()))
                                {
                                    Intent intent = new Intent();
                                    activity.setResult(Activity.RESULT_FIRST_USER, intent);
                                    activity.finish();
                                }
                                break;
                            case 22: //Reconfigure sync server URLs
                                if(!"".equals(SyncServerMessage.trim()))
                                {
                                    showDialog(SyncServerMessage.trim(), "Notice:", currentContextVar);
                                }
                                break;
                            case 25: //Escape truck load
                                if("TRUE".equals(String.valueOf(s).toUpperCase()))
                                {
                                    showDialog("Device is unlocked, and Dispatch notified.\n\nApplication Will Restart...", "Device Unlocked", currentContextVar);
                                }
                                else
                                {
                                    showDialog("Device is unlocked, but notification to Dispatch failed.\n\nApplication Will Restart...", "Device Unlocked", currentContextVar);
                                }
                                //Restart the Application
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                 public void run() {
                                     RestartApplication(Common.RMV.MainForm);
                                 }
                                }, 3000); //3000 milliseconds delay
                                break;

                            case 17: //Log device start up
                                if(UseRouteIce)
                                    LoadRouteIceCustomerIDs(Common.RMV.MainForm, Common.RMV.MainForm);    
                                break;
                            case 27: //GetRICCustomerIDListByRMID
                                if(RouteIceCustomerIDs != null && RouteIceCustomerIDs.size() > 0)
                                    {
                                        ToastOnMainForm("RouteIce Customer List Loaded", Toast.LENGTH_SHORT);
                                        if(Common.RMV !=null )
                                        {
                                            if(Common.RMV.Cust1 !=null ) Common.RMV.Cust1.CheckCustomerForRICS();
                                            if(Common.RMV.DeliveryForm != null) Common.RMV.DeliveryForm.CheckDeliveryOrderCustomersForRICs();
                                        }
                                    }
                                break;
                            case 28: //GetRICQuickValuesByRMIDCustomerIDForRouteMobile
                                if(Common.RMV.RICValuesForm != null)
                                {
                                    Common.RMV.RICValuesForm.ShowRouteIceData(s);
                                }
                                break;
                            case 26: //Logout
                                //Pause for the 1 done display to be visible for 1 second, then call CheckUploadResult on the LogoutForm
                                try
                                {
                                    Handler handler2 = new Handler(Looper.getMainLooper());
                                    handler2.postDelayed(new Runnable() {
                                     public void run() {
                                        Common.RMV.LogoutForm.CheckUploadResult();
                                     }
                                    }, 1000);
                                }
                                catch (Exception postEx)
                                {
                                    //A failure to schedule the check is ignored
                                }
                                break;
                        default:
                            break;
                    }
                }
                catch (Exception ex)
                {
                    switch (callType)
                    {
                        case GetRICQuickValuesByRMIDCustomerIDForRouteMobile:
                            if(Common.RMV.RICValuesForm != null)
                            {
                                Common.RMV.RICValuesForm.ShowObtainDataFailed();
                            }
                            break;
                    }
                    ErrorLog.LogError(ex, "Common.MakeAsyncWebServiceCall onPostExecute", Debugging);
                }
            }
        }.execute();
        
        return true;

        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex.toString(), "Common: MakeAsyncWebServiceCall", true);
            return false;
        }
   } 

    public static void LoadRouteIceCustomerIDs(Context currentContextVar, Activity activity)
    {
        try
        {
            String[] arguments = new String[]{Common.RMID};
            Common.MakeAsyncWebServiceCall(currentContextVar, activity, Common.WebServiceCallTypes.GetRICCustomerIDListByRMID, "", "", true, arguments, false);
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex.toString(), "Common: LoadRouteIceCustomerIDs", true);
        }
    }
    
    /*
     * Get the RouteIce customer IDs for the current RMID, retrying once with the next web service URL
     */
    private static List<Integer> GetRICCustomerIDListByRMID(Context currentContextVar)
    {
        try
        {
            if(!isNetworkAvailable(Common.RMV.MainForm)) return null;
            String resultObj;
            SoapObject request;
            resultObj = null;
            request = new SoapObject(Common.NAMESPACE, "GetRICCustomerIDListByRMID");
            request.addProperty("RMID", Integer.parseInt(Common.RMID));
            request.addProperty("password", Common.GetPassword());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport;
            try{
                httpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout);
                httpTransport.call("http://www.zenlatec.example/ZenlaTecData/GetRICCustomerIDListByRMID", envelope);
                resultObj = String.valueOf(envelope.getResponse());
            }
            catch (Exception ex)
            {
                if(WebserviceURLs.size() == (CurrentURLIndex+1))
                {
                    CurrentURLIndex = 0;
                    WebserviceURL = WebserviceURLs.get(0);
                }
                else
                {
                    CurrentURLIndex = CurrentURLIndex + 1;
                    WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
                }
                httpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout);
                httpTransport.call("http://www.zenlatec.example/ZenlaTecData/GetRICCustomerIDListByRMID", envelope);
                resultObj = String.valueOf(envelope.getResponse());
              }
            
            if(RouteIceCustomerIDs == null)
                {
                    RouteIceCustomerIDs = new ArrayList<Integer>();
                }
            else
                {
                    RouteIceCustomerIDs.clear();
                }
            resultObj = resultObj.replace("anyType{", "");
            resultObj = resultObj.replace("}", "");
            String[] array = resultObj.split(";");
            for (String a : array) { 
                String b = a.replace("int=", "");
                if(IsNumeric(b.trim())) RouteIceCustomerIDs.add(Integer.parseInt(b.trim()));
            }
        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex, "Common: GetRICCustomerIDListByRMID", true);
            return null;
        }
        return RouteIceCustomerIDs;
    }

    public static void LoadRouteIceCustomerQuickValues(Context currentContextVar, Activity activity, int customerID)
    {
        try
        {
            String[] arguments = new String[]{String.valueOf(customerID)};
            Common.MakeAsyncWebServiceCall(currentContextVar, activity, Common.WebServiceCallTypes.GetRICQuickValuesByRMIDCustomerIDForRouteMobile, "Acquiring RouteIce Data", 
                    "The current RouteIce values are being loaded for this customer.", true, arguments, false);
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex.toString(), "Common: LoadRouteIceCustomerIDs", true);
        }
    }
    
    /*
     * Get the RouteIce quick values for a customer, retrying once with the next web service URL
     */
   private static String GetRICQuickValuesByRMIDCustomerIDForRouteMobile(Context currentContextVar, int customerID)
    {
        try
        {
            if(!isNetworkAvailable(Common.RMV.MainForm)) return null;
            String resultObj="";
            SoapObject request;
            request = new SoapObject(Common.NAMESPACE, "GetRICQuickValuesByRMIDCustomerIDForRouteMobile");
            request.addProperty("RMID", Integer.parseInt(Common.RMID));
            request.addProperty("CustomerID", customerID);
            request.addProperty("password", Common.GetPassword());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport;
            try{
                httpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout);
                httpTransport.call("http://www.zenlatec.example/ZenlaTecData/GetRICQuickValuesByRMIDCustomerIDForRouteMobile", envelope);
                resultObj = String.valueOf(envelope.getResponse());
            }
            catch (Exception ex)
            {
                if(WebserviceURLs.size() == (CurrentURLIndex+1))
                {
                    CurrentURLIndex = 0;
                    WebserviceURL = WebserviceURLs.get(0);
                }
                else
                {
                    CurrentURLIndex = CurrentURLIndex + 1;
                    WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
                }
                httpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout);
                httpTransport.call("http://www.zenlatec.example/ZenlaTecData/GetRICQuickValuesByRMIDCustomerIDForRouteMobile", envelope);
                resultObj = String.valueOf(envelope.getResponse());
              }
            resultObj = resultObj.replace("\n", "");
            resultObj = resultObj.replace("\t", "");
            resultObj = resultObj.replace("    ", "");
            return resultObj;
        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex, "Common: GetRICQuickValuesByRMIDCustomerIDForRouteMobile", true);
            return null;
        }
   }
   

   //Builds the date based password sent with the RouteIce web service calls
   private static String GetPassword()
    {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH);
        month = month+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        
        int password = (Integer.parseInt(RMID) + 10) * year;
        month = password - month;
        day = day + month;

        String temp = String.valueOf(password);
        temp = new StringBuilder(temp).reverse().toString();
        password = Integer.parseInt(temp);
        
        String dateint = String.valueOf(month);
        
        int value1 = 0;
        for (char item : dateint.toCharArray()) {
            int x = Integer.parseInt(String.valueOf(item));
            if (value1 == 0) {
                value1 = x;
            } else {
                value1 = value1 * x;
            }
        }

        dateint = String.valueOf(day);
        int value2 = 0;
        for (char item : dateint.toCharArray()) {
            int x = Integer.parseInt(String.valueOf(item));
            if (value2 == 0) {
                value2 = x;
            } else {
                value2 = value2 + x;
            }
        }

        return String.valueOf(password + value1 + value2);
    }
	
	public static Bitmap GetInvoiceImage(Context MainForm) throws Exception
	{
		//Canvas width is the printer width in inches at 96 pixels per inch
		float StandardWidthInches = 96;
		// Width is 96 px per unit of PrinterWidthID, so a value of 4 gives 384 px. Height is fixed
		// at 12*96 = 1152 px. A larger logo is clipped to the bitmap.
		float ActualWidthInches = StandardWidthInches * Common.PrinterWidthID;
		Bitmap iImageBM = GetBitmap(MainForm, "rptlogo.jpg");
		int Width = (int)(ActualWidthInches);
		int Height = (int)(12*96);
		Bitmap OutBM = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(OutBM);
		canvas.drawBitmap(iImageBM, 5, 5, null);
		return OutBM;
	}

	public static Bitmap GetBitmap(Context c, String ImageName) throws Exception 
	{
		// Reads from the app's private files directory. A missing file throws
		// FileNotFoundException to the caller.
		FileInputStream fis = c.openFileInput(ImageName);
		Bitmap B = BitmapFactory.decodeStream(fis);
		return B;
	}
	
	
	private static String CompleteDeliveryTransfer(Context MainForm, int TransferDeviceID, int HotShotID)
	{
		String ReturnValue = "False";
		try
		{
			// The flag makes LogDeviceShutDown refuse to run during a transfer. The finally below
			// clears it on every exit, including the early no-network return.
			SyncInProcess = true;
			
	    	if(!isNetworkAvailable(RMV.MainForm))
	    	{
	    		showDialog("You must have an internet connection to perform a delivery transfer." , "No Internet Connection Detected", MainForm);
	    		return "False";
	    	}
			
	    	SoapObject request = new SoapObject(NAMESPACE, "TransferDelivery");
			// parseInt throws if DeviceID or SelectedDriverID is null or non-numeric; the outer
			// catch turns that into "Error". This call sends DeviceID as an int, while the log
			// calls send the string.
			request.addProperty("DeviceID", Integer.parseInt(DeviceID));
			request.addProperty("DeviceString", android_id);
			request.addProperty("TransferToDeviceID", TransferDeviceID);
			request.addProperty("TransferredByID", Integer.parseInt(SelectedDriverID));
			request.addProperty("HotShotID", HotShotID);
			request.addProperty("DispatchDateTime", GetCurrentDateTimeString(false));
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			try		
			{
        		HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
        		androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/TransferDelivery", envelope);
        		ReturnValue = String.valueOf(envelope.getResponse());
			}
        	catch(Exception ex)	//Try Another Connection
        	{
        		//Switch to another WebService (if any exists)
            	if (WebserviceURLs.size() == CurrentURLIndex + 1)
            	{
            		//Reset to beginning of lists
            		CurrentURLIndex = 0;
            		WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
            	}
            	else
            	{
            		// Failover moves to the next URL and wraps to index 0 after the last. With 3
            		// URLs at index 2, the retry uses index 0. The new WebserviceURL stays in
            		// effect for later calls. There is only one retry, and its failure goes to the
            		// outer catch. WebserviceURLs must already be filled by
            		// ReconfigureSyncServerURLs.
            		CurrentURLIndex = CurrentURLIndex + 1;
            		WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
            	}
        		
        		//TRY AGAIN!
        		HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
        		androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/TransferDelivery", envelope);
        		ReturnValue = String.valueOf(envelope.getResponse());
        	}
			
            // Local rows are removed only on this exact server text. Any other response is
            // returned to the caller and leaves the delivery on the device.
            if ("Delivery Successfully Transferred".equals(ReturnValue))
            {
            	DatabaseHelper DBH = new DatabaseHelper(RMV.MainForm);
            	SQLiteDatabase db = DBH.getWritableDatabase();
            	try 
            	{
            		// HotShotID is an int, so concatenation can only insert digits. Both deletes
            		// share one try, so if the header delete fails the detail delete is skipped.
            		db.execSQL("Delete From HotShots Where HotShotID=" + HotShotID);
            		db.execSQL("Delete From HotShotDetails Where HotShotID=" + HotShotID);
				} 
            	catch (Exception e)
            	{
            		//Nothing to do - intentional fallout
				}
            	finally
            	{
            		db.close();
            	}
            }
		}
		catch (Exception e)
		{
			com.zenlatec.classes.ErrorLog.LogError(e, "DeliveryControl: CompleteDeliveryTransfer", true);
			// Callers can tell the outcomes apart: "False" means no network, "Error" means an
			// exception, and anything else is the server's own text.
			ReturnValue = "Error";
		}
		finally
		{
			SyncInProcess = false;
		}
		return ReturnValue;
	}
	
	public static String LogDeviceStartUp(Context MainForm)
	{
		try
		{
			if(!isNetworkAvailable(MainForm))
			{
				return "False";
			}
			
			SoapObject request = new SoapObject(NAMESPACE, "LogDeviceStartUp");
			request.addProperty("DeviceID", DeviceID);
			request.addProperty("DeviceString", Common.android_id);
			request.addProperty("StartUpString", Common.LastStartUp);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			Object response = null;
			try
			{
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/LogDeviceStartUp", envelope);
				response = envelope.getResponse();
			}
			catch(Exception ex)	//Try Another Connection
			{
				//Switch to another WebService (if any exists)
				if (WebserviceURLs.size() == CurrentURLIndex + 1)
				{
					//Reset to beginning of lists
					CurrentURLIndex = 0;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
				else
				{
					CurrentURLIndex = CurrentURLIndex + 1;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
				
				//TRY AGAIN!
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/LogDeviceStartUp", envelope);
				response = envelope.getResponse();
			}
			// Any non-null response counts as success, whatever its content.
			if(response == null)
			{
	        	return "False";
	        }
			else
			{
				return "True";
	        }
		}
		catch (Exception e)
		{
			SyncErrorMessage = e.toString();
		  	com.zenlatec.classes.ErrorLog.LogError(e, "Common.LogDeviceStartUp", Debugging);
			return "False";
		}	
	}
	
	public static String LogDeviceShutDown(Context MainForm)
	{
		// Only shutdown logging is refused while a sync runs; startup logging has no such check.
		if(SyncInProcess)
		{
			SyncErrorMessage = "Please Allow The Current Sync Operation To Complete Before Attempting To Download...";
			showDialog("Please Allow The Current Sync Operation To Complete Before Attempting To Download..." , "Sync Still In Process", MainForm);
			return "False";
		}
		try
		{
			if(!isNetworkAvailable(MainForm))
			{
				return "False";
			}
			
			SoapObject request = new SoapObject(NAMESPACE, "LogDeviceShutDown");
			request.addProperty("DeviceID", DeviceID);
			request.addProperty("DeviceString", Common.android_id);
			request.addProperty("ShutDownString", Common.LastShutDown);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			Object response = null;
			try
			{
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/LogDeviceShutDown", envelope);
				response = envelope.getResponse();
			}
			catch(Exception ex)	//Try Another Connection
			{
				//Switch to another WebService (if any exists)
				if (WebserviceURLs.size() == CurrentURLIndex + 1)
				{
					//Reset to beginning of lists
					CurrentURLIndex = 0;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
				else
				{
					CurrentURLIndex = CurrentURLIndex + 1;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
				
				//TRY AGAIN!
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/LogDeviceShutDown", envelope);
				response = envelope.getResponse();
			}
			if(response == null)
			{
	        	return "False";
	        }
			else
			{
				return "True";
	        }
		}
		catch (Exception e)
		{
			SyncErrorMessage = e.toString();
		  	com.zenlatec.classes.ErrorLog.LogError(e, "Common.LogDeviceShutDown", Debugging);
			return "False";
		}	
	}
	
	public static String InitialConfiguration(Context MainActivity, Activity DeviceRegistrationForm, String Password)
	{
		try
		{
			// This local NAMESPACE shadows the field. The configuration service has its own
			// namespace, and the SOAP action is namespace plus method name.
			String NAMESPACE = "http://www.soap-ns.example/RouteMobileConfiguration/";	
			
			SoapObject request = new SoapObject(NAMESPACE, "GetConfiguration");
			request.addProperty("DeviceString", Common.android_id);
			request.addProperty("password", Password);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
    		HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.config-host.example/RouteMobileConfiguration/RouteMobileConfigurationService.asmx", timeout);
    		androidHttpTransport.call(NAMESPACE + "GetConfiguration", envelope);
   	
			String m = String.valueOf(envelope.getResponse());
			// String.valueOf on an empty ksoap2 response gives "" or "anyType{}"; both mean the
			// device and password were not accepted.
			if("".equals(m) || "anyType{}".equals(m))
			{
				ShowDialogOnUI(DeviceRegistrationForm, "Invalid Attempt. Please Try Again. If you are sure the password is correct, contact Northwind Routing to add your device.", "Invalid Attempt");
				return "False";
			}	
			else
			{
				// The expected format is
				// DeviceID,URL,RMID,CompanyName[,url2,url3,url4,url5,wifiurl]. With fewer than
				// four fields, indexing throws and the catch shows the error. A field cannot
				// contain a comma.
				String[] Values = m.split(",");
				int DeviceID = Integer.parseInt(Values[0]);
				String WebserviceURL = Values[1];
				String RMID = Values[2];
				String CompanyName = Values[3];
				
				String WebserviceURL2 = "";
				String WebserviceURL3 = "";
				String WebserviceURL4 = "";
				String WebserviceURL5 = "";
				String wifiurl = "";
				
				if (Values.length > 4) WebserviceURL2 = Values[4];
				if (Values.length > 5) WebserviceURL3 = Values[5];
				if (Values.length > 6) WebserviceURL4 = Values[6];
				if (Values.length > 7) WebserviceURL5 = Values[7];
				if (Values.length > 8) wifiurl = Values[8];
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity);
				SharedPreferences.Editor prefse = prefs.edit();
				prefse.putString("password", Password);
				prefse.putInt("deviceid", DeviceID);
				prefse.putString("url", WebserviceURL);
				prefse.putString("rmid", RMID);
				prefse.putString("rmcompanyname", CompanyName);
				prefse.putString("url2", WebserviceURL2);
				prefse.putString("url3", WebserviceURL3);
				prefse.putString("url4", WebserviceURL4);
				prefse.putString("url5", WebserviceURL5);
				prefse.putString("wifiurl", wifiurl);
				// Preferences and statics are written before validation, so a response with
				// DeviceID 0 or a blank company name is still saved even though the method returns
				// "False".
				prefse.commit();
				
				Common.DeviceID = String.valueOf(DeviceID);
				Common.WebserviceURL = WebserviceURL;
				Common.RMID = RMID;
				Common.CompanyName = CompanyName;
				Common.UseFullSyncCompression = true;
				
				if(DeviceID > 0 && !"".equals(CompanyName))
				{
					return "True";
				}
				else
					return "False";
			}
		}
		catch (Exception ex)
		{
			ShowDialogOnUI(DeviceRegistrationForm, ex.toString(), "ERROR");
			return "False";
		}
	}
	
    public static boolean ReconfigureSyncServerURLs()
    {
    	try
    	{
			SoapObject request = new SoapObject(NAMESPACE, "GetSyncServerURLs");
			request.addProperty("DeviceID", DeviceID);
			request.addProperty("DeviceString", Common.android_id);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
    		// This call waits ten times the normal timeout: with the default 20000 ms, that is 200
    		// s.
    		HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout * 10);
    		androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/GetSyncServerURLs", envelope);
			String m = String.valueOf(envelope.getResponse());
			
			// This order differs from InitialConfiguration:
			// CompanyName,url1[,url2,url3,url4,url5,wifiurl]. A response without a comma throws at
			// Values[1] and returns false.
			String[] Values = m.split(",");
			String CompanyName = Values[0];
			String WebserviceURL1 = Values[1];
			String WebserviceURL2 = "";
			String WebserviceURL3 = "";
			String WebserviceURL4 = "";
			String WebserviceURL5 = "";
			String wifiurl = "";
			
			if (Values.length > 2) WebserviceURL2 = Values[2];
			if (Values.length > 3) WebserviceURL3 = Values[3];
			if (Values.length > 4) WebserviceURL4 = Values[4];
			if (Values.length > 5) WebserviceURL5 = Values[5];
			if (Values.length > 6) wifiurl = Values[6];
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContext);
			SharedPreferences.Editor prefse = prefs.edit();
			prefse.putString("rmcompanyname", CompanyName);
			prefse.putString("url", WebserviceURL1);
			prefse.putString("url2", WebserviceURL2);
			prefse.putString("url3", WebserviceURL3);
			prefse.putString("url4", WebserviceURL4);
			prefse.putString("url5", WebserviceURL5);
			prefse.putString("wifiurl", wifiurl);
			prefse.commit();
			
			//Service URLs are versioned by the app version
			String ControlledMobileVersion = RouteMobileVersion.replace(".","").replace(" ","");
			
			// The list is rebuilt and the index reset, so failover starts again at the first URL.
			// Blank entries are skipped, so rotation cycles only through configured servers. URL 1
			// is always added, so the list has at least one entry.
			WebserviceURLs = new ArrayList<String>();
			CurrentURLIndex = 0;
			// The service path gets the app version appended, after dots and spaces are stripped.
			// With RouteMobileVersion "5010F", "ZenlaTecDataService.asmx" becomes
			// "ZenlaTecDataService5010F.asmx". Preferences keep the unversioned URLs; only this
			// in-memory list is versioned.
			WebserviceURL1 = WebserviceURL1.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
			WebserviceURLs.add(WebserviceURL1);
			if (!"".equals(WebserviceURL2.trim())){
				WebserviceURL2 = WebserviceURL2.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
				WebserviceURLs.add(WebserviceURL2);
			}
			if (!"".equals(WebserviceURL3.trim())){
				WebserviceURL3 = WebserviceURL3.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
				WebserviceURLs.add(WebserviceURL3);
			}
			if (!"".equals(WebserviceURL4.trim())){
				WebserviceURL4 = WebserviceURL4.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
				WebserviceURLs.add(WebserviceURL4);
			}
			if (!"".equals(WebserviceURL5.trim())){
				WebserviceURL5 = WebserviceURL5.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
				WebserviceURLs.add(WebserviceURL5);
			}
			// A blank wifi URL leaves the previous WifiURLNumber in memory, although the
			// preference above is overwritten with the blank.
			if (!"".equals(wifiurl.trim())){
				Common.WifiURLNumber = wifiurl;
			}
			if (WebserviceURLs.size() > 0)
			{
				Common.WebserviceURL = WebserviceURLs.get(Common.CurrentURLIndex);
			}
			Common.SyncServerMessage = "";
			Common.CompanyName = CompanyName;
			return true;
    	}
    	catch(Exception ex)
    	{
	      	SyncServerMessage = ex.toString();
	      	com.zenlatec.classes.ErrorLog.LogError(ex, "Common.ReconfigureSyncServerURLs", Debugging);
	      	return false;
		}
	}
	
	public static void hideKeyboard(Activity activity)
	{
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
	    View view = activity.getCurrentFocus();
	    // If no view has focus, use a new one to get a window token
	    if (view == null)
	    {
	        // A fallback view ensures getWindowToken is called on a non-null view.
	        view = new View(activity);
	    }
	    if (imm != null)
	    {
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
	public static void HideKeyboard(View v) 
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null)
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "Common: HideKeyboard", true);
		}
	}
	
	public static void ShowKeyboard(View v) 
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm!=null)
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "Common: ShowKeyboard", true);
		}
	}
	
	public static void CopyFile(File src, File dst) throws IOException
	{
	    InputStream in = new FileInputStream(src);
	    // An existing dst is overwritten.
	    OutputStream out = new FileOutputStream(dst);
	
	   //Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) 
	    {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	public static void MakeCall(Context ctx, String PhoneNumber)
	{
		try
		{
			// Keeps digits only and at most ten. "(555) 123-4567 x89" becomes "555123456789",
			// which is cut to "5551234567".
			PhoneNumber = PhoneNumber.replaceAll("[^\\d]", "");
			if(PhoneNumber.length() > 10)
			{
				PhoneNumber = PhoneNumber.substring(0, 10);
			}
			// ACTION_CALL dials directly and needs the call permission. A SecurityException is
			// swallowed silently; other failures show a dialog.
			Intent dIntent = new Intent(Intent.ACTION_CALL);
			dIntent.setData(Uri.parse("tel:" + PhoneNumber));
			ctx.startActivity(dIntent);
		}
		catch(java.lang.SecurityException se)
		{
			//Calling is not permitted on this device - ignored
		}
		catch(Exception ex)
		{
			showDialog("Unable To Make Call", "Call Failed", ctx);
		}
	}
	
    public static float getDensity()
    {
    	return ApplicationContext.getResources().getDisplayMetrics().density;
    }
    
    public static void loadTimeout()
    {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		SoapObject request = new SoapObject(NAMESPACE, "GetTimeout");
		request.addProperty("DeviceString", Common.android_id);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		try
		{
			// No timeout is passed here, so the transport's default applies. A numeric reply, in
			// milliseconds, replaces the timeout for every later call.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.WebserviceURL);
			androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/GetTimeout", envelope);
			String input = envelope.getResponse().toString();
			if(Common.IsNumeric(input)){
				Common.timeout = Integer.parseInt(input);
			}
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "Common: loadTimeout", false);
		}
    }
	
	public static boolean IsSyncServerAvailable()
	{
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		SoapObject request = new SoapObject(NAMESPACE, "IsSyncServerAvailable");
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		String input = "";
		try
		{
			HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.WebserviceURL, timeout);
			androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/IsSyncServerAvailable", envelope);
			input = envelope.getResponse().toString();
			// Only the exact reply "1" counts as available; any exception also yields false.
			if("1".equals(input))
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public static String GetLeadingZeros(String Value, int Len)
	{
		// Pads on the left only: ("42", 5) gives "00042". Longer values are returned unchanged,
		// not truncated.
		while(Value.length() < Len)
		{
			Value = "0" + Value;
		}
		return Value;
	}
	
	public static String WrapText(String Text, int WrapAt)
	{
		StringBuilder SB = new StringBuilder();
		String[] lines = Text.split("\n");
		int x = 0;
		String ReturnString = "";
		for(String line : lines)
		{
			x++;
			String[] words = line.split(" ");
			for(String word : words)
			{
				//Testing to see if the Length of this word will exceed the length of the line
				if (SB.length() + 1 + word.length() > WrapAt) 
				{
					ReturnString = ReturnString.concat(SB.toString());
					ReturnString = ReturnString.concat("\n");
					SB = new StringBuilder();
					SB.append(word).append(" ");
				} 
				else 
				{
					SB.append(word).append(" ");
				}
			}
			if (SB.length() > 0) 
			{
				ReturnString = ReturnString.concat(SB.toString());
			}
			// Original line breaks are kept between lines, but none is added after the last line.
			if (x < lines.length)
			{
				//Keep the original line break
				ReturnString = ReturnString.concat("\n");
				SB = new StringBuilder();
			}
		}
		return ReturnString;
	}
	
	public static boolean IsBluetoothEnabled()
	{
		BluetoothAdapter mBluetoothAdapter = null;
		try
		{
			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) 
			{
				return false;
			}
			
			if (mBluetoothAdapter.isEnabled())
			{
				return true;
			} 
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	public static boolean IsBluetoothAvailable(Activity MainForm)
	{
		try
		{
			BluetoothAdapter mBluetoothAdapter = null;
			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) 
			{
				ToastOnUI(MainForm, "Bluetooth Adapter Not Found On Device!");
				return false;
			}
			
			// Both checks must pass, because isEnabled can be true before the adapter reaches
			// STATE_ON.
			if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				return true;
			}
			
			// Bluetooth is not on - try to turn it on
			try
			{
				ToastOnUI(MainForm, "Bluetooth Not Enabled!\nAttempting To Enable It Now.");
				// Enabling needs Bluetooth admin permission; without it, the SecurityException is
				// reported as a failure.
				mBluetoothAdapter.enable();
			}
			catch(SecurityException se)
			{
				ToastOnUI(MainForm, "Failed To Enable Bluetooth!");
				return false;
			}
			
			int LoopCounter = 0;
			// Polls up to 10 times at 250 ms, so it blocks the calling thread for about 2.5 s
			// before giving up.
			while(LoopCounter < 10)
			{
				LoopCounter++;
				if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
				{
					return true;
				}
				else
				{
					Thread.sleep(250);
				}
			}
			
			//If we got to here, it's not going to happen...
			ToastOnUI(MainForm, "Failed To Enable Bluetooth!");
			return false;
		}
		catch(Exception ex)
		{
	      	com.zenlatec.classes.ErrorLog.LogError(ex, "Common.IsBluetoothAvailable", Debugging);
			return false;
		}
	}
	
	public static void RestartApplication(Context ctx)
	{
		try
		{
			// The service is stopped and LoggedIn cleared before the restart. Each step has its
			// own try, so the restart still runs if stopping fails.
			Intent intent = new Intent(ctx, RouteMobileService.class);
			intent.setAction("Stop RouteMobileService");
			ApplicationContext.stopService(intent);
			RouteMobileService.LoggedIn = false;
		}
		catch(Exception ex)
		{	
			ErrorLog.LogError(ex, "Common: RestartApplication", true);
		}
		
			
		try
		{
			Restart.restartRouteMobile(ctx);
		}
		catch(Exception ex)
		{	
			ErrorLog.LogError(ex, "Common: RestartApplication", true);
		}
	}
	
    public static void RestartApplication_BROKEN()
	{
		try
		{
			Intent intent = new Intent(getInstance().getApplicationContext(), RouteMobileService.class);
			intent.setAction("Stop RouteMobileService");
			ApplicationContext.stopService(intent);
			RouteMobileService.LoggedIn = false;
		}
		catch(Exception ex) {
			ex.toString();
		}
		
		
		try
		{
            Restart.restartRouteMobile(ApplicationContext);
        }
		catch(Exception ex)
		{	
			ErrorLog.LogError(ex, "Common: RestartApplication", true);
		}
    }
    
    /**
     * This applies Base64 only; no gzip step is performed here.
     */
    public static String getCompressedStringFromByteArray(byte[] b)
    {
    	String bytebase64EncodedString = Base64.encodeToString(b, Base64.DEFAULT);
    	return bytebase64EncodedString;
    }
    
    /**
     * Gzip, then Base64 DEFAULT, which wraps lines every 76 chars. getDecompressedStringFromString
     * reverses both steps.
     */
    public static String getCompressedStringFromString(String inputString) throws IOException
    {
    	byte[] bytecompressedString = compress(inputString);
    	String bytebase64EncodedString = Base64.encodeToString(bytecompressedString, Base64.DEFAULT);
    	return bytebase64EncodedString;
    }
    
    public static String getDecompressedStringFromByteArray(byte[] bytes)
    {
    	String bytebase64EncodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
    	return bytebase64EncodedString;
    }
    
    public static String getDecompressedStringFromString(String inputString) throws IOException
    {
    	byte[] bytecompressedString = Base64.decode(inputString, Base64.DEFAULT);
    	String bytedecompressedString = decompress(bytecompressedString);
    	return bytedecompressedString;
    }
    
    public static byte[] compress(String str) throws IOException
	{
		// The length is only an initial capacity hint; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		// getBytes and toString in decompress both use the platform default charset, so both
		// ends must agree on it.
		gzip.write(str.getBytes());
		// The gzip stream must be closed before toByteArray, or the trailer is not written and the
		// output cannot be read back.
		gzip.close();
		out.flush();
		byte[] CompressedBytes = out.toByteArray();
		out.close();
		return CompressedBytes;
	}
	
    public static String decompress(byte[] str) throws IOException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(str);
		GZIPInputStream gunzip = null;
		int bufferSize = 32;
		gunzip = new GZIPInputStream(in, bufferSize);

        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] data = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = gunzip.read(data)) != -1) 
        {
            sb.write(data, 0, bytesRead);
        }

        gunzip.close();
        in.close();
        return sb.toString();
	}
	
	/**
	 * Codes come from the explicit value, not the ordinal, so reordering the constants does not
	 * change toInt. Each type carries a display string and a stored integer, from NONE as 0 to
	 * GPSTurnedOff as 4.
	 */
	public enum AdminNotificationTypes
	{
		/**
		 * The int values are stored as AdminNotificationTypeID in the database, so existing
		 * entries must keep their numbers.
		 */
		NONE("NONE", 0),
		Misc("Misc", 1),
		InvoiceReprint("InvoiceReprint", 2),
		InvoiceGPS("InvoiceGPS", 3),
		GPSTurnedOff("GPSTurnedOff", 4);
		
		private String stringValue;
	    private int intValue;

		private AdminNotificationTypes(String toString, int value) {
	        stringValue = toString;
			intValue = value;
	    }

	    @Override
	    public String toString() {
	        return stringValue;
	    }
	    
	    public int toInt(){
	    	return intValue;
	    }
	}

	// gzip the given bytes
	public static byte[] compress(byte[] data) throws IOException {
		// data.length only sets the starting capacity; the buffer grows if gzip output is larger.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(data);
		// close writes the gzip trailer, so it must come before toByteArray or the stream is
		// truncated. Empty input still gives a valid gzip stream.
		gzip.close();
		bos.flush();
		byte[] compressed = bos.toByteArray();
		bos.close();
		return compressed;
	}
	
	public static void setCapitalizeTextWatcher(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {

					int mStart = 0;
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						mStart = start + count;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
				    @Override
					public void afterTextChanged(Editable s) {
				    	
				        String givenstring = s.toString();
				        int length = givenstring.length();
				        if (length >= 1) {
				            Character c;
				            char[] chars = givenstring.toCharArray();
				            String newStr = "";
				            boolean removed = true;
				            for (char ch : chars) {
				                c = ch;
				                if (removed) {
				                    newStr = newStr.concat(c.toString().toUpperCase());
				                } else {
				                    newStr = newStr.concat(c.toString());
				                }
				                // Only a plain space starts a new word; tabs and line breaks do
				                // not, so "ab cd" becomes "Ab Cd".
				                removed = (" ".equals(c.toString())) ? true : false;
				            }

				            // The setText below re-enters this method; the text is already
				            // capitalized then, so this check ends the recursion.
				            if(!newStr.equals(editText.getText().toString()))
				            {
				            	// restore the cursor position once the capitalized text is set
				            	editText.addTextChangedListener(new TextWatcher() {
									
									@Override
									public void onTextChanged(CharSequence before, int start, int count,
											int after) {
									}
									
									@Override
									public void beforeTextChanged(CharSequence before, int start, int count,
											int after) {
									}
									
									@Override
									public void afterTextChanged(Editable changed) {
										editText.setSelection(mStart);		
										editText.removeTextChangedListener(this);
									}
								});
				            	editText.setText(newStr);
				            }
				        }
				    }
				});
	}
	
	public static void SendSMS(String phoneNo, String msg) {
		try{
			SmsManager smsManager = SmsManager.getDefault();
			// No sent or delivery intents are passed, so the outcome is not reported; only
			// exceptions thrown here are logged.
			smsManager.sendTextMessage(phoneNo, null, msg, null, null);
		}catch(Exception ex){
			ErrorLog.LogError(ex, "Common.SendSMS", false);
		}        
	}
	
	public static void SendEmail(Activity context, String toEmail, String subject, String bodyText)
	{
		try
		{
			ArrayList<String> recipients = new ArrayList<String>();
			recipients.add(toEmail);
			// The mail is sent asynchronously; this catch covers only starting the task.
			new SendMailTask(context).execute("sender@mail.example",
					"password", recipients, subject, bodyText);
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "Common.SendEmail", false);
		}
	}
	
	public static void LogAdminNotification(AdminNotificationTypes NotificationType, String Notification, int CustomerID, String TableName, String KeyValue)
	{		
		try {
			SQLiteDatabase db = dbh.getWritableDatabase();
			
			Cursor cur = db.rawQuery("Select Count(*) From AdminNotifications", null);
			
			int total = 0;
			
			while (cur.moveToNext()) {
				total = cur.getInt(0);
			}
			
			cur.close();
			
			// locally created notifications get negative IDs
			total = -total;
			
			// IDs count down from -1 by row count: an empty table gives -1, three existing rows
			// give -4.
			int ID = total - 1;
			
			ContentValues values = new ContentValues();
			values.put("AdminNotificationID", ID);
			// parseInt throws when DeviceID or SelectedDriverID is null or not numeric; the catch
			// below then logs it and no row is written.
			values.put("DeviceID", Integer.parseInt(Common.DeviceID));
			values.put("DeviceLogID", Common.CurrentDeviceLogID);
			values.put("DriverID", Integer.parseInt(Common.SelectedDriverID));
			values.put("CustomerID", CustomerID);
			values.put("NotificationDateTime", Common.GetCurrentDateShortTimeString(false));
			values.put("AdminNotificationTypeID", NotificationType.toInt());
			values.put("Notification", Notification);
			values.put("TableName", TableName);
			values.put("KeyValue", KeyValue);
			values.put("Latitude", Common.CurrentLatitude);
			values.put("Longitude", Common.CurrentLongitude);		
			values.put("RouteUpdate", 1);
			db.insert("AdminNotifications", null, values);
		} catch (Exception e) {
			ErrorLog.LogError(e, "Common.LogAdminNotification", false);
		}
	}

	public static void ShowGPSDisabledAlertToUser(){
		// Toast, vibration and the dialog all run on the main form's UI thread.
		Common.RMV.MainForm.runOnUiThread(new Runnable(){
			public void run() {
				SoundManager sm = new SoundManager();
				try{
					try{
						sm.initSounds(Common.RMV.MainForm);
						sm.playSound(2);
					}catch(Exception ex){
						try{
							// If the sound fails and this toast also fails, the method returns
							// without vibrating or showing the dialog.
							Common.ToastOnMainForm("GPS DISABLED!!!!", Toast.LENGTH_LONG);
						}catch(Exception ex1){
							ErrorLog.LogError(ex1, "Common: ShowGPSDisabledAlertToUser", false);
							return;
						}
					}

					try{
						Vibrator v = (Vibrator) Common.RMV.MainForm.getSystemService(Context.VIBRATOR_SERVICE);
						if(v != null)
							v.vibrate(5000);
					}catch(Exception ex3){
						Common.ToastOnMainForm("BUZZ BUZZ BUZZ", Toast.LENGTH_LONG);
					}

					ErrorLog.LogError("Alerting Driver That GPS Needs To Be Enabled." , "GPS Enabled, but Turned OFF", false);

					AlertDialog.Builder builder = new AlertDialog.Builder(Common.RMV.MainForm);
					builder.setMessage("Your Employer Has Requested Notification If GPS Is Disabled.")
					.setTitle("GPS Tracking Is Required!")
					.setCancelable(false)
					.setPositiveButton("Go To Settings To Enable GPS",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// onClick already runs on the UI thread, so runOnUiThread runs this
							// straight away.
							Common.RMV.MainForm.runOnUiThread(new Runnable(){
								public void run() {
									try{
										ErrorLog.LogError("Driver has Clicked To Enter Settings To Enable GPS." , "GPS Enabled, but Turned OFF", false);
										Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										Common.RMV.MainForm.startActivity(intent);
									}catch(Exception ex){
										ErrorLog.LogError(ex, "Common: ShowGPSDisabledAlertToUser - Show GPS Settings", false);
									}
								}});
						}
					});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ErrorLog.LogError("Driver has canceled out of dialog to go to settings to enable GPS." , "GPS Enabled, but Turned OFF", false);

							// The admin notification is written only when GPS logging is on and
							// mobile settings have been loaded.
							if(LogGPSEnabledDisabled && MobileSettingsLoaded){
								LogAdminNotification(AdminNotificationTypes.GPSTurnedOff, "GPS is Enabled on the device, but turned off. RouteMobile has shown the driver a dialog box with a button to take them to settings to turn it back on, but the driver has cancelled out of the dialog.", 0, "", "");
							}
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}catch(Exception ex){
					ErrorLog.LogError(ex, "Common: ShowGPSDisabledAlertToUser", false);
				}
			}});
	}
	
	public static byte[] Create2InchBitmapBytesFile(String Filename, byte[] SigData, Context MainForm){
		//---scale the image down to two thirds of its size---
		try{
			File file = new File(Filename);
			file.delete();
		}catch(Exception ex){
			//Do nothing, just make sure any old printer files are deleted
		}

		// decodeByteArray returns null for data it cannot decode; the exception that follows is
		// not caught here.
		Bitmap bitmap = BitmapFactory.decodeByteArray(SigData, 0, SigData.length);
		// Two thirds of each side, truncated: 300x150 becomes 200x100, and a width of 301 becomes
		// 200. The filter is off, so pixels are sampled without smoothing.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)((float)bitmap.getWidth() / 3 * 2), (int)((float)bitmap.getHeight() / 3 * 2), false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		bitmap.recycle();

		//Lets write the file back out after scaling it for the 2 inch printer
		if(!(Filename.length() <= 0)){
			try{
				FileOutputStream fos = null;
				fos = MainForm.openFileOutput(Filename,
						Context.MODE_PRIVATE);
				// An empty JPEG is written as a single zero byte, so the file is never zero
				// length.
				if(baos.toByteArray().length == 0)
					fos.write(0);
				else
					fos.write(baos.toByteArray());
				fos.close();
			}catch(Exception ex){
				//Do Nothing
			}
		}

		return baos.toByteArray();
	}
	
	public static boolean InsertOrUpdateDeliveryAddress(SQLiteDatabase db, boolean isNew, int AddressID, int CustomerID, String AddressName, String Address1, String Address2, String City, String State, String Zip, int WarehouseID, float Latitude, float Longitude, int WarehouseIDValue, String InvoiceComments, String DeliveryInfo, String PONumber, String ContactInfo, String EmailInvoiceTo, int Active, int RouteUpdate){
		try {

			ContentValues values = new ContentValues();
			values.put("AddressID", AddressID);
			values.put("CustomerID", CustomerID);
			values.put("AddressName", AddressName);
			values.put("Address1", Address1);
			values.put("Address2", Address2);
			values.put("City", City);
			values.put("State", State);
			values.put("Zip", Zip);
			// Every save marks the address active, with zero coordinates and DeviceGeocoded 0; the
			// WarehouseID column takes WarehouseIDValue.
			values.put("Active", 1);
			values.put("Latitude", 0);
			values.put("Longitude", 0);
			values.put("WarehouseID", WarehouseIDValue);
			values.put("InvoiceComments", InvoiceComments);
			values.put("DeliveryInfo", DeliveryInfo);
			values.put("PONumber", PONumber);
			values.put("ContactInfo", ContactInfo);
			values.put("EmailInvoiceTo", EmailInvoiceTo);				
			values.put("RouteUpdate", 1);
			values.put("DeviceGeocoded", 0);

			if(isNew)
				db.insert("CustomerAddresses", null, values);
			else
				db.update("CustomerAddresses", values, "AddressID="+String.valueOf(AddressID), null);

			// Returns true unless an exception is thrown; the result of insert or update is not
			// checked.
			return true;
		}  catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
		return false;
	}
	
	public static boolean InsertOrUpdateDeliveryOrderSync(SQLiteDatabase db, boolean isNew, int HotShotID, int CustomerID, Date WhenAccepted, Date WhenAcceptedDate, String Comment, int EnteredByID, int AssignedToDeviceID, int AssignedToLocationID, Date WhenDeviceAcknowledged, Date WhenCompleted, String InvoiceNo, int Cancelled, int Priority, String ContactInfo, boolean IsHotShot, int HotShotMinutes, String AddressName, String Address1, String Address2, String City, String State, String Zip, float Latitude, float Longitude, int TruckLoadID, Date WhenDue, String PONumber, String InvoiceComments, String OrderedBy, Date Arrival, Date Departure, int CountDownTimerThreshold, double MerchandiseAmt, double TaxAmt, double OrderTotal, boolean LockPricing, String EmailInvoiceTo, int PaymentID, double PrePayAmount, int PaymentTypeID, String CheckNoApprovalCode, int CreditCardID, List<InvoiceDetail> Items, int RouteUpdate) {

		try {

			String sWhenAccepted = Common.GetDateTimeAsString(WhenAccepted, false, false);
			String sWhenAcceptedDate = Common.GetDateAsString(WhenAcceptedDate, false);
			String sWhenDeviceAcknowledged = Common.GetDateTimeAsString(WhenDeviceAcknowledged, false, false);
			String sWhenCompleted = Common.GetDateTimeAsString(WhenCompleted, false, false);
			String sWhenDue = Common.GetDateTimeAsString(WhenDue, false, false);
			String sArrival = Common.GetDateTimeAsString(Arrival, false, false);
			String sDeparture = Common.GetDateTimeAsString(Departure, false, false);

			ContentValues values = new ContentValues();
			values.put("HotShotID", HotShotID);
			values.put("CustomerID", CustomerID);
			values.put("WhenAccepted", sWhenAccepted);
			values.put("WhenAcceptedDate", sWhenAcceptedDate);
			values.put("Comment", Comment);
			values.put("EnteredByID", EnteredByID);
			values.put("AssignedToDeviceID", AssignedToDeviceID);
			values.put("AssignedToLocationID", AssignedToLocationID);
			values.put("WhenDeviceAcknowledged", sWhenDeviceAcknowledged);
			values.put("WhenCompleted", sWhenCompleted);
			values.put("InvoiceNo", InvoiceNo);
			values.put("Cancelled", Cancelled);
			values.put("Priority", Priority);
			values.put("ContactInfo", ContactInfo);
			values.put("IsHotShot", IsHotShot ? 1 : 0);
			values.put("HotShotMinutes", HotShotMinutes);
			values.put("AddressName", AddressName);
			values.put("Address1", Address1);
			values.put("Address2", Address2);
			values.put("City", City);
			values.put("State", State);
			values.put("Zip", Zip);
			values.put("Latitude", Latitude);
			values.put("Longitude", Longitude);
			values.put("TruckLoadID", TruckLoadID);
			values.put("WhenDue", sWhenDue);
			values.put("PONumber", PONumber);
			values.put("InvoiceComments", InvoiceComments);
			values.put("OrderedBy", OrderedBy);
			values.put("Arrival", sArrival);
			values.put("Departure", sDeparture);
			values.put("CountDownTimerThreshold", CountDownTimerThreshold);
			values.put("MerchandiseAmt", MerchandiseAmt);
			values.put("TaxAmt", TaxAmt);
			values.put("OrderTotal", OrderTotal);
			values.put("LockPricing", LockPricing ? 1 : 0);
			values.put("EmailInvoiceTo", EmailInvoiceTo);
			values.put("PaymentID", PaymentID);
			values.put("PrePayAmount", PrePayAmount);
			values.put("PaymentTypeID", PaymentTypeID);
			values.put("CheckNoApprovalCode", CheckNoApprovalCode);
			values.put("CreditCardID", CreditCardID);
			// Items must not be null; a null list throws here, and the method returns false before
			// anything is written.
			values.put("DetailCount", Items.size());				
			// The order row always gets RouteUpdate 1, while its detail lines get the RouteUpdate
			// argument.
			values.put("RouteUpdate", 1);

			if(isNew)
				db.insert("HotShotsSync", null, values);
			else
				db.update("HotShotsSync", values, "HotShotID="+String.valueOf(HotShotID), null);

			boolean returnval = true;
			// new detail lines get descending IDs starting at the invoice's sync ID
			int i = CurrentInvoice.StartingHotShotDetailsSyncID;
			// Items are changed in place, so the caller sees the assigned IDs, isNew flags and the
			// HotShotID. With a start of 500, three new lines get 500, 499 and 498; lines that
			// already have a positive ID keep it.
			for(InvoiceDetail item : Items){
				if(item.HotShotDetailID <= 0){
					item.HotShotDetailID = i;
					item.isNew = true;
					i--;
				}
				
				if(item.DetailComment == null)
					item.DetailComment = "";
				
				if(item.HotShotID != HotShotID)
					item.HotShotID = HotShotID;
			}

			// Every line is saved even after a failure; the method returns false if any one of
			// them failed.
			for(InvoiceDetail item : Items){
				boolean val = InsertOrUpdateDeliveryOrderDetailSync(db, item.isNew, item.HotShotDetailID, HotShotID, item.ProductID, item.Quantity, item.ChargeTax, item.DetailComment, item.Each, item.LineTotal, item.TaxAmt, item.SaleTypeID, RouteUpdate);
				if(val == false)
					returnval = val;
			}

			return returnval;
		}  catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
		return false;
	}

	public static boolean InsertOrUpdateDeliveryOrderDetailSync(SQLiteDatabase db, boolean isNew, int HotShotDetailID, int HotShotID, int ProductID, double Quantity, int ChargeTax, String DetailComment, double Each, double LineTotal, double TaxAmt, int SaleTypeID, int RouteUpdate) {

		try {

			ContentValues values = new ContentValues();
			values.put("HotShotDetailID", HotShotDetailID);
			values.put("HotShotID", HotShotID);
			values.put("ProductID", ProductID);
			values.put("Quantity", Quantity);
			values.put("ChargeTax", ChargeTax);
			values.put("Comment", DetailComment);
			values.put("UnitPrice", Each);
			values.put("MerchandiseAmt", LineTotal);
			values.put("TaxAmt", TaxAmt);
			values.put("SaleTypeID", SaleTypeID);
			values.put("RouteUpdate", RouteUpdate);

			if(isNew)
				db.insert("HotShotDetailsSync", null, values);
			else
				db.update("HotShotDetailsSync", values, "HotShotDetailID="+String.valueOf(HotShotDetailID), null);

			return true;
		}  catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
		return false;
	}
	
	public static boolean InsertOrUpdateDeliveryOrderPrePay(SQLiteDatabase db, boolean isNew, int HotShotID, int CustomerID, Date PaymentDate, double PaymentTotal, int RepID, int PaymentTypeID, String CheckNoApprovalCode, int PaymentID, int RouteUpdate) {

		try {

			String sPaymentDate = Common.GetDateTimeAsString(PaymentDate, false, false);

			ContentValues values = new ContentValues();
			values.put("HotShotID", HotShotID);
			values.put("CustomerID", CustomerID);
			values.put("PaymentDate", sPaymentDate);
			values.put("PaymentTotal", PaymentTotal);
			values.put("RepID", RepID);
			values.put("PaymentTypeID", PaymentTypeID);
			values.put("CheckNoApprovalCode", CheckNoApprovalCode);
			values.put("PaymentID", PaymentID);				
			values.put("RouteUpdate", RouteUpdate);

			if(isNew){
				// link the new prepayment row to its order
				long i = db.insert("PrePay", null, values);
				// insert returns the new row ID, or -1 on failure, and that value is stored as the
				// order's PaymentID.
				db.execSQL("Update HotShotsSync Set PaymentID=" + String.valueOf(i) + " where HotShotID=" + String.valueOf(HotShotID));
			}else
				db.update("PrePay", values, "HotShotID ="+String.valueOf(HotShotID), null);

			return true;
		}  catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
		return false;
	}

	public static String FormatCurrency(double Amt) {
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale);

		String returnVal = nf.format(Amt);

		return returnVal;
	}
	
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that take CATEGORY_DEFAULT, which are the ones
		// startActivity can resolve.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	public static boolean isActivityAvailable(Context context, String packageName, String className) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent();
	    intent.setClassName(packageName, className);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	public static boolean UploadDeviceAndPrinterInformation(){
		boolean success = false;
		try{
			StringBuilder sb = new StringBuilder();

			HashMap<String, String> deviceinfo = CaptureDeviceInformation();

			// key|value pairs separated by "~", emptying the map as it goes
			if(deviceinfo != null){
				Iterator<Map.Entry<String, String>> iterator = deviceinfo.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> item = iterator.next();
					sb.append(item.getKey() + "|" + item.getValue());
					sb.append("~");
					iterator.remove();
				}
			}

			if(sb.length() > 1)
				sb.deleteCharAt(sb.length()-1);

			// SelectedPrinterMacAddress must not be null, or the outer catch returns false.
			String mac = SelectedPrinterMacAddress.replace("bth://", "");

			SoapObject request = new SoapObject(NAMESPACE,
					"UploadDeviceProperties");

			request.addProperty("DeviceID", Common.DeviceID);
			request.addProperty("DeviceString", Common.android_id);
			request.addProperty("DeviceInfo", sb.toString());
			request.addProperty("PrinterMacAddress", mac);
			request.addProperty("PrinterType", SelectedPrinterName);
			request.addProperty("PrinterModelNumber", SelectedPrinterModelNumber);
			request.addProperty("PrinterSerialNumber", SelectedPrinterSerialNumber);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet makes ksoap2 write the parameters in the form a .NET ASMX service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = null;

			try{
				System.gc();
				androidHttpTransport = new HttpTransportSE(
						Common.WebserviceURL, timeout * 10);
				androidHttpTransport.call(Common.UploadDeviceProperties_SOAP_ACTION,
						envelope);
				// Only a response of exactly "SUCCESS" counts as success.
				success = "SUCCESS".equals(String.valueOf(envelope.getResponse()));
			}catch(Throwable ex){
				// switch to the next webservice URL and try once more
				if(WebserviceURLs.size() == CurrentURLIndex + 1){
					CurrentURLIndex = 0;
					Common.WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}else{
					CurrentURLIndex += 1;
					Common.WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}


				// This is the only retry; if it throws an Exception, the outer catch logs it and
				// returns false.
				androidHttpTransport = new HttpTransportSE(
						Common.WebserviceURL, timeout * 10);
				androidHttpTransport.call(Common.UploadDeviceProperties_SOAP_ACTION,
						envelope);
				if("SUCCESS".equals(String.valueOf(envelope.getResponse())))
					success = true;
			}

			return success;
		}catch(Exception ex){
			ErrorLog.LogError(ex, "Common:UploadDeviceAndPrinterInformation", false);
		}
		return false;
	}

    public static HashMap<String, String> CaptureDeviceInformation() {
        try {
            HashMap<String, String> DeviceInformation = new HashMap<String, String>();
            try {
                DeviceInformation.put("OS_Version", System.getProperty("os.version"));
            } catch (Exception e) {
                DeviceInformation.put("OS_Version", "FAILED");
            }

            try {
                DeviceInformation.put("SDK_Version", String.valueOf(android.os.Build.VERSION.SDK_INT));
            } catch (Exception e) {
                DeviceInformation.put("SDK_Version", "FAILED");
            }

            try {
                DeviceInformation.put("Device", android.os.Build.DEVICE);
            } catch (Exception e) {
                DeviceInformation.put("Device", "FAILED");
            }

            try {
                DeviceInformation.put("Manufacturer", android.os.Build.MANUFACTURER);
            } catch (Exception e) {
                DeviceInformation.put("Manufacturer", "FAILED");
            }

            try {
                DeviceInformation.put("Model", android.os.Build.MODEL);
            } catch (Exception e) {
                DeviceInformation.put("Model", "FAILED");
            }


            try {
                DeviceInformation.put("Product", android.os.Build.PRODUCT);
            } catch (Exception e) {
                DeviceInformation.put("Product", "FAILED");
            }

            try {
                DeviceInformation.put("Brand", android.os.Build.BRAND);
            } catch (Exception e) {
                DeviceInformation.put("Brand", "FAILED");
            }

            try {
                DeviceInformation.put("Display", android.os.Build.DISPLAY);
            } catch (Exception e) {
                DeviceInformation.put("Display", "FAILED");
            }

            try {
                DeviceInformation.put("Fingerprint", android.os.Build.FINGERPRINT);
            } catch (Exception e) {
                DeviceInformation.put("Fingerprint", "FAILED");
            }

            try {
                DeviceInformation.put("Hardware", android.os.Build.HARDWARE);
            } catch (Exception e) {
                DeviceInformation.put("Hardware", "FAILED");
            }

            try {
                DeviceInformation.put("Host", android.os.Build.HOST);
            } catch (Exception e) {
                DeviceInformation.put("Host", "FAILED");
            }

            try {
                DeviceInformation.put("ID", android.os.Build.ID);
            } catch (Exception e) {
                DeviceInformation.put("ID", "FAILED");
            }

            return DeviceInformation;
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common:CaptureDeviceInformation", false);
            return null;
        }
    }

    public static boolean ExportDatabaseToDevicesStorage(final Context context, final boolean zip) {
        final boolean[] result = {false};
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Please Enter The Password");

// Set up the input
            final EditText input = new EditText(context);
// Specify the type of input expected: plain text
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

// Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String Password = input.getText().toString();
                    if (Password == null ? DirectFullSyncPassword == null : Password.equals(DirectFullSyncPassword)) {
                        CopyRouteMobileDatabaseToExternalStorage(context, zip);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final AlertDialog PasswordDialog = builder.create();
            PasswordDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            PasswordDialog.show();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: ExportDatabaseToDownloadsFolder", false);
        }

        return result[0];
    }

    public static void CopyRouteMobileDatabaseToExternalStorage(Context context, boolean zip) {
        try {
            try {
                databasePath = dbh.getReadableDatabase().getPath();

                File DatabaseFile = new File(databasePath);
                int size = (int) DatabaseFile.length();
                byte[] bytes = new byte[size];
                FileInputStream inputFile = new FileInputStream(DatabaseFile);
                inputFile.read(bytes);

                String FileName_File = "RouteMobile" + "_" + RMID + "_" + Common.GetCurrentDateTimeStringAs_yyyymmdd_hhmmssAMPM();
                String externalPath_File = Environment.getExternalStorageDirectory().getPath() + "/Download/" + FileName_File;
                if (zip == true) {
                    externalPath_File += ".zip";
                } else {
                    externalPath_File += ".sqlite";
                }
                File sdCard_File = new File(externalPath_File);
                FileOutputStream stream_File = new FileOutputStream(sdCard_File, true);
                if (zip == true) {
                    byte[] CompressedBytes = compress(bytes);

                    if (CompressedBytes.length == 0) {
                        stream_File.write(0);
                    } else {
                        stream_File.write(CompressedBytes);
                    }
                } else {
                    if (size == 0) {
                        stream_File.write(0);
                    } else {
                        stream_File.write(bytes);
                    }
                }
                stream_File.flush();
                stream_File.close();


                String Message = "Database Copied To " + externalPath_File;
                Activity thisActivity = (Activity) context;
                ShowDialogOnUI(thisActivity, Message, "Database Copied To Device Storage");
                ToastOnUI(thisActivity, Message);
            } catch (Exception ex) {
                ErrorLog.LogError(ex, "Common: CopyRouteMobileDatabaseToExternalStorage", false);
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: CopyRouteMobileDatabaseToExternalStorage", false);
        }
    }

    public static void BackupRouteMobileDatabase(Context context, boolean zip) {
        try {

            try {
                databasePath = dbh.getReadableDatabase().getPath();

                File DatabaseFile = new File(databasePath);
                int size = (int) DatabaseFile.length();
                byte[] bytes = new byte[size];
                FileInputStream inputFile = new FileInputStream(DatabaseFile);
                inputFile.read(bytes);

                String FileName_File = "RouteMobile" + "_" + RMID + "_" + Common.GetCurrentDateTimeStringAs_yyyymmdd_hhmmssAMPM();
                String externalPath_File = Environment.getExternalStorageDirectory().getPath() + "/Download/" + FileName_File;
                if (zip == true) {
                    externalPath_File += ".zip";
                } else {
                    externalPath_File += ".sqlite";
                }
                File sdCard_File = new File(externalPath_File);
                FileOutputStream stream_File = new FileOutputStream(sdCard_File, true);
                if (zip == true) {
                    byte[] CompressedBytes = compress(bytes);

                    if (CompressedBytes.length == 0) {
                        stream_File.write(0);
                    } else {
                        stream_File.write(CompressedBytes);
                    }
                } else {
                    if (size == 0) {
                        stream_File.write(0);
                    } else {
                        stream_File.write(bytes);
                    }
                }
                stream_File.flush();
                stream_File.close();


                String Message = "Database Copied To " + externalPath_File;
                Activity thisActivity = (Activity) context;
                ShowDialogOnUI(thisActivity, Message, "Database Copied To Device Storage");
                ToastOnUI(thisActivity, Message);
            } catch (Exception ex) {
                ErrorLog.LogError(ex, "Common: CopyRouteMobileDatabaseToExternalStorage", false);
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: CopyRouteMobileDatabaseToExternalStorage", false);
        }
    }

    public static boolean CreateRouteMobileLog(SQLiteDatabase dbRead, String Header, String Message, boolean debugOnly) {
        boolean status = false;

        if (debugOnly == false || (debugOnly == true && Debugging == true)) {
            status = CreateRouteMobileLog(dbRead, Header, Message);
        }

        return status;
    }

    public static boolean CreateRouteMobileLog(SQLiteDatabase dbRead, String Header, String Message) {
        boolean createdRM_LOG = false;
        boolean InTransaction = false;
        if (dbRead == null ? false : true) {
            InTransaction = true;
        } else {
            dbRead = Common.dbh.getWritableDatabase();
        }

        try {
            String dateNow = GetCurrentDateTimeStringWithMilliseconds(false);
            int truckLoadID = IsNumeric(SelectedTruckLoadID) ? Integer.parseInt(SelectedTruckLoadID) : 0;
            int truckID = IsNumeric(SelectedTruckID) ? Integer.parseInt(SelectedTruckID) : 0;
            int driverID = IsNumeric(SelectedDriverID) ? Integer.parseInt(SelectedDriverID) : 0;

            ContentValues values = new ContentValues();
            values.put("DeviceDateTime", dateNow);
            values.put("DeviceID", Integer.parseInt(Common.DeviceID));
            values.put("DeviceLogID", CurrentDeviceLogID);
            values.put("TruckID", truckID);
            values.put("DriverID", driverID);
            values.put("TruckLoadID", truckLoadID);
            values.put("Header", Header);
            values.put("Message", Message);
            values.put("RouteUpdate", 1);


            dbRead.insert("RouteMobileLogs", null, values);
            createdRM_LOG = true;

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.CreateRouteMobileLog", false);
        } finally {

            if (InTransaction == false) {
                dbRead.close();
            }
        }

        return createdRM_LOG;
    }

    public static Bitmap CombineImages(List<String> fileNames, int scaledWidth, String matchPhotoNumber) {
        try {
            Bitmap finalBitmap;
            Bitmap[] bitmaps = new Bitmap[fileNames.size()];
            int i = 0;
            int width = 0, height = 0;
            for (String imagePathFile : fileNames) {
                InputStream inputStream2;

                String imageFileName = imagePathFile;
                inputStream2 = ApplicationContext.openFileInput(imageFileName);

                bitmaps[i] = BitmapFactory.decodeStream(inputStream2);

                bitmaps[i] = ResizeBitmapWidth(bitmaps[i], scaledWidth);
                if (bitmaps[i].getWidth() > width) {
                    width = bitmaps[i].getWidth();
                }
                height += bitmaps[i].getHeight();
                i++;
            }

            finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            int y = 0;
            for (int j = 0; j < bitmaps.length; j++) {
                int x = 0;
                x = (width - bitmaps[j].getWidth()) / 2;
                canvas.drawBitmap(bitmaps[j], x, y, null);
                y += bitmaps[j].getHeight();
                bitmaps[j].recycle();
                bitmaps[j] = null;
            }

            String PictureName = matchPhotoNumber;
            if (!"".equals(PictureName)) {
                try {
                    SaveImage(finalBitmap, "RouteMobile", PictureName, Bitmap.CompressFormat.JPEG, RM_PrintQuality);
                } catch (Exception ignore) {

                }
            }

            for (String FileName : fileNames) {
                try {
                    File fileToDelete = new File(FileName);
                    if (fileToDelete.exists()) {
                        fileToDelete.delete();
                    }
                } catch (Exception ignore) {
                    // Do nothing
                }
            }
            return finalBitmap;
        } catch (Exception ex) {
            String test = ex.getMessage();
            return null;
        }
    }

    public static Bitmap ResizeBitmapWidth(Bitmap input, float scaledWidth) {
        int autoHeight = input.getHeight();
        int autoWidth = input.getWidth();
        if (autoWidth == scaledWidth) {
            return input;
        } else {
            float ratio = scaledWidth / autoWidth;
            int newWidth = (int) (autoWidth * ratio);
            int newHeight = (int) (autoHeight * ratio);

            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, input.getWidth(), input.getHeight());
            RectF outRect = new RectF(0, 0, newWidth, newHeight);
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

            Bitmap returnBitmap = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), m, true);
            return returnBitmap;
        }
    }

    public static Bitmap getScaledDownBitmap(Bitmap bitmap, int threshold, boolean isNecessaryToKeepOrig) {
        Bitmap returnBitmap;

        int billableWidth = threshold;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > height) {
            if (width > billableWidth) {
                // landscape
                float ratio = (float)billableWidth / width;
                height = (int)(height * ratio);
                width = billableWidth;
            } else {
                return bitmap;
            }
        } else if (width < height) {
            if (height > billableWidth) {
                // portrait
                float ratio = (float)billableWidth / height;
                width = (int)(width * ratio);
                height = billableWidth;
            } else {
                return bitmap;
            }
        } else if (width > billableWidth){
            // square
            width = billableWidth;
            height = billableWidth;
        } else {
            return bitmap;
        }
        returnBitmap = getResizedBitmap(bitmap, width, height, isNecessaryToKeepOrig);
        return returnBitmap;
    }

    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight, boolean isNecessaryToKeepOrig) {
        Bitmap returnBitmap = null;
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        returnBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        if(!isNecessaryToKeepOrig){
            bm.recycle();
        }
        return returnBitmap;
    }

    public static void SaveImage(Bitmap finalBitmap, String folderPathName, String fileName, Bitmap.CompressFormat CompressFormat, int quality) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(root + "/" + folderPathName);
        myDir.mkdirs();

        String PictureName = fileName + ".jpg";

        File file = new File(myDir, PictureName);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(CompressFormat, quality, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String saveBitmapToFile(Context context, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality, String fileName) {
        String exceptionMessage;
        try {
            byte[] imageBytes = convertBitmapToByteArray(bitmap, compressFormat, quality);
            String writeMessage = writeByteArrayToFile(context, imageBytes, fileName);
            return writeMessage;
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            return exceptionMessage;
        }
    }

    public static byte[] convertBitmapToByteArray(Bitmap bm, Bitmap.CompressFormat compressFormat, int quality) {
        int size = bm.getWidth()*bm.getHeight();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        bm.compress(compressFormat, quality, baos);
        byte[] b = baos.toByteArray();
        return b;
    }

    public static Bitmap convertByteArrayToBitmap(byte[] imageBytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        return bitmap;
    }

    public static String writeByteArrayToFile2(byte[] imageData, String fileWithCompletePath) {
        String exceptionMessage;
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(fileWithCompletePath)));
            bos.write(imageData);
            bos.flush();
            bos.close();

            return "";
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            return exceptionMessage;
        }
    }

    public static String writeByteArrayToFile(Context context, byte[] imageData, String fileWithCompletePath) {
        String exceptionMessage;
        try {
            FileOutputStream fo = context.openFileOutput(fileWithCompletePath, Context.MODE_PRIVATE);
            fo.write(imageData);
            fo.close();

            return "";
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            return exceptionMessage;
        }
    }

    public static String convertImageBytesToBlackAndWhiteAndSaveToFile(Context context, byte[] imageBytes, String fileWithCompletePath) {
        String exceptionMessage;
        try {
            Bitmap bitmap = convertByteArrayToBitmap(imageBytes);
            bitmap = convertColorIntoBlackAndWhiteImage(bitmap);
            String writeMessage = saveBitmapToFile(context, bitmap, Bitmap.CompressFormat.JPEG, 100, fileWithCompletePath);
            bitmap.recycle();
            return writeMessage;
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            return exceptionMessage;
        }
    }

    public static Bitmap setBlackAndWhite(Bitmap bitmapSrc, float lightness, int mode) {

        float[] averageOf3 = {          0.33f, 0.33f, 0.33f, 0, lightness,
                0.33f, 0.33f, 0.33f, 0, lightness,
                0.33f, 0.33f, 0.33f, 0, lightness,
                0, 0, 0, 1, 0 };

        float[] averageOf2AndLuma = { 0.299f, 0.299f, 0.299f, 0, lightness,
                0.587f, 0.587f, 0.587f, 0, lightness,
                0.114f, 0.114f, 0.114f, 0, lightness,
                0, 0, 0, 1, 0 };

        float[] sepia =     { 1.5f, 1.5f, 1.5f, 0, lightness,
                1.5f, 1.5f, 1.5f, 0, lightness,
                1.5f, 1.5f, 1.5f, 0, lightness,
                0, 0, 0, 1, 0 };

        ColorMatrix mx = null;
        switch (mode) {
            case 1 : mx = new ColorMatrix(averageOf3);
                break;
            case 2 : mx = new ColorMatrix(averageOf2AndLuma);
                break;
            case 3 : mx = new ColorMatrix(sepia);
                break;
            default:
                break;
        }

        if (mx == null) {
            return null;
        }

        mx.setSaturation(lightness);

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(mx);

        Bitmap bmResult = bitmapSrc.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(cf);

        Canvas c = new Canvas(bmResult);
        c.drawBitmap(bmResult, 0, 0, paint);

        return bmResult;
    }

    public static Bitmap convertColorIntoBlackAndWhiteImage(Bitmap orginalBitmap){
        ColorMatrix colorMatrix=new ColorMatrix();
        colorMatrix.setSaturation(0);

        ColorMatrixColorFilter colorMatrixFilter=new ColorMatrixColorFilter(colorMatrix);

        Bitmap blackAndWhiteBitmap=orginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint=new Paint();
        paint.setColorFilter(colorMatrixFilter);

        Canvas canvas=new Canvas(blackAndWhiteBitmap);
        canvas.drawBitmap(blackAndWhiteBitmap, 0, 0, paint);

        return blackAndWhiteBitmap;
    }

    public void CaptureBatteryStatus() {
        try {
            this.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (RouteMobileService.LoggedIn == true) {
                        BatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        BatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        BatteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                        BatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

                        LogDeviceStatus(false,false,false,false,true,false);
                    }
                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: Capture Battery Status", true);
        }
    }

    public static void AssignMenuSize(Menu m) {
        try {
            if (Build.VERSION.SDK_INT < 18) {
                return;
            }
            for (int i = 0; i < m.size(); i++) {
                MenuItem mi = m.getItem(i);

                int adjustment = 0;
                SpannableString spannedText = new SpannableString(m.getItem(i).getTitle().toString());
                int spannedTextLength = spannedText.length();
                int textLengthThreshold = 22;
                if (spannedTextLength - textLengthThreshold > 0) {
                    int difference = spannedTextLength - textLengthThreshold;
                    adjustment = (int) Math.ceil(difference / 3) + 3;
                }

                switch (ScreenSize) {
                    case 0:
                        spannedText.setSpan(new AbsoluteSizeSpan(NormalMenuSize - adjustment, true), 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 10:
                        spannedText.setSpan(new AbsoluteSizeSpan(LargeMenuSize - adjustment, true), 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 20:
                        spannedText.setSpan(new AbsoluteSizeSpan(XLargeMenuSize - adjustment, true), 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    default:
                        // unknown screen sizes use the normal menu size
                        spannedText.setSpan(new AbsoluteSizeSpan(NormalMenuSize - adjustment, true), 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mi.setTitle(spannedText);

                if (mi.hasSubMenu()) {
                    AssignMenuSize(mi.getSubMenu());
                }
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.AssignMenuSize", true);
        }
    }

    /**
     * Pads the activity's content view on every side with a Dimens padding: 0 small, 1 medium,
     * 2 large, 3 extra large. Call it after setContentView.
     */
    public static void AdjustViewPadding(Activity activity, int PaddingSize) {
        try {
            Dimens.init(activity);
            float padding;
            switch (PaddingSize) {
                case 1:
                    padding = Dimens.PADDING_MEDIUM;
                    break;
                case 2:
                    padding = Dimens.PADDING_LARGE;
                    break;
                case 3:
                    padding = Dimens.PADDING_XLARGE;
                    break;
                default:
                    padding = Dimens.PADDING_SMALL;
            }
            int px = Math.round(padding);
            activity.findViewById(android.R.id.content).setPadding(px, px, px, px);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.AdjustViewPadding", true);
        }
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipBoard(Context context, String text, String SavedMessage) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setText(text);
            if (SavedMessage != "") {
                Toast toast = Toast.makeText(context, "Saved to clip board", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    public static int getMinutesBetweenTwoDateTimes(Date StartDate, Date EndDate) {
        int minutes = 0;
        if (StartDate != null && EndDate != null) {
            long endTime = EndDate.getTime();
            long startTime = StartDate.getTime();
            long totalMinutes = (endTime / 60000) - (startTime / 60000);
            minutes = (int) totalMinutes;
        }
        return minutes;
    }

    public static void LoadDeliveryDevices() {
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            DeliveryDevices.clear();
            GetStringSettingValue("DeliveryDevices");

            ItemDisplay newItem = new ItemDisplay(0,"Unassigned Orders");
            DeliveryDevices.add(newItem);
            Cursor curItem = db.rawQuery("Select DeviceID, Driver, LocationDesc, LastLogin, LastLogout, LastStartup, LastShutDown, LastPartialSync from CompanyDeviceStatus order by DeviceID", null);
            while (curItem.moveToNext()) {
                int cl = 0;
                int DeviceID = curItem.getInt(cl++);
                String Driver = curItem.getString(cl++);
                String LocationDesc = curItem.getString(cl++);

                String DriverLastActiveInfo = "";

                String DeviceIDString = String.valueOf(DeviceID);
                if (DeviceIDString.length() < 2)
                    DeviceIDString = " " + DeviceIDString;

                String DeviceNewLoginIndicator = " ";
                String DeviceSyncFailedIndicator = " ";
                String DeviceNewLogoutIndicator = " ";

                try {
                    // Check Device Login Information
                    Date DateLastLogin = GetDateTimeFromStringSupplyFormat(curItem.getString(3), "MM/dd/yyyy hh:mm:ss a");
                    Date DateLastLogout = GetDateTimeFromStringSupplyFormat(curItem.getString(4), "MM/dd/yyyy hh:mm:ss a");

                    if (DateLastLogin != null && DateLastLogout != null) {
                        if (DateLastLogin.after(DateLastLogout))
                            DeviceNewLoginIndicator = "*";
                    }
                } catch(Exception e) {
                    DeviceNewLoginIndicator = "X";
                }

                try {
                    // Device Exited Tablet
                    Date DateLastStartUp = GetDateTimeFromStringSupplyFormat(curItem.getString(5), "MM/dd/yyyy hh:mm:ss a");
                    Date DateLastShutDown = GetDateTimeFromStringSupplyFormat(curItem.getString(6), "MM/dd/yyyy hh:mm:ss a");
                    if (DateLastStartUp != null && DateLastShutDown != null) {
                        if (DateLastStartUp.after(DateLastShutDown))
                            DeviceNewLogoutIndicator = "+";
                    }
                } catch(Exception e) {
                    DeviceNewLogoutIndicator = "X";
                }


                try {
                    Date DateLastAutoSync = GetDateTimeFromStringSupplyFormat(curItem.getString(7), "MM/dd/yyyy hh:mm:ss a");

                    Date RightNow = new Date();
                    int diffInMinutes = getMinutesBetweenTwoDateTimes(DateLastAutoSync, RightNow);

                    int MinMinutes = ((Common.RM_UploadTimerDelay / 60000) * 3);
                    if (MinMinutes < 5)
                        MinMinutes = 5;

                    if (diffInMinutes > MinMinutes) {
                        DeviceSyncFailedIndicator = "?";
                        if (DateLastAutoSync != null)
                            DriverLastActiveInfo = " (" + Common.GetDateDiffDisplayShortText(DateLastAutoSync, RightNow, false) + ")";
                    }

                } catch(Exception e) {
                    DriverLastActiveInfo = " (??????)";
                    DeviceSyncFailedIndicator = "X";
                }

                String DisplayText = DeviceNewLoginIndicator + DeviceNewLogoutIndicator + DeviceSyncFailedIndicator + DeviceIDString + "-" + Driver + "-" + LocationDesc + DriverLastActiveInfo;
                try {
                    ItemDisplay newDriver = new ItemDisplay(DeviceID,DisplayText);
                    DeliveryDevices.add(newDriver);
                } catch(Exception e) {}
            }
            curItem.close();
        } catch(Exception e) {
            ErrorLog.LogError(e, "Common: LoadDeliveryDevices", false);
        } finally {
            db.close();
        }
    }

    public static void FlagCurrentInvoiceAsPrinted() {
    	SQLiteDatabase db = dbh.getWritableDatabase();
    	boolean TransactionStarted = false;
        try {
            if (CurrentInvoice.Printed == 0 && IsCurrentInvoiceEditable) {
                String TransDate = Common.GetCurrentDateTimeString(false);

                db.beginTransaction();
                TransactionStarted = true;

                // Get Max TransNumber
                int MaxTransNumber = 0;
                Cursor curMax = db.rawQuery("Select Max(TransactionID) from InventoryTransactions",null);
                while (curMax.moveToNext())
                    MaxTransNumber = curMax.getInt(0);
                if (MaxTransNumber < 1)
                    MaxTransNumber = 1;
                curMax.close();

                // Mark Invoice As Printed
                db.execSQL("Update Invoices Set Printed=1 where InvoiceNo=?", new Object[]{Common.CurrentInvoice.InvoiceNo});

                for (InvoiceDetail curDetail : Common.CurrentInvoiceDetails) {
                    // Check Whether Or Not Inventory Is Monitored On This Item
                    boolean ItemMonitored = true;
                    Cursor curItem = db.rawQuery("Select Inventory From Inventory where ProductID=" + curDetail.ProductID,null);
                    while (curItem.moveToNext()) {
                        if (curItem.getInt(0) == 0)
                            ItemMonitored = false;
                    }
                    curItem.close();

                    // Only If Inventory Is Monitored
                    if (ItemMonitored) {
                        int TransTypeID = 0;
                        String Reason = "";
                        switch (curDetail.SaleTypeID) {
                            case 4:
                                TransTypeID = 6;
                                Reason = Common.GetSaleTypeName(4) + " (Invoice " + curDetail.InvoiceNo + ")";
                                break;
                            case 3:
                                TransTypeID = 9;
                                Reason = Common.GetSaleTypeName(3) + " (Invoice " + curDetail.InvoiceNo + ")";
                                break;
                            case 2:
                                TransTypeID = 7;
                                Reason = Common.GetSaleTypeName(2) + " (Invoice " + curDetail.InvoiceNo + ")";
                                break;
                            case 1:
                                TransTypeID = 3;
                                Reason = Common.GetSaleTypeName(1) + " (Invoice " + curDetail.InvoiceNo + ")";
                                break;
                        }
                        double Qty = curDetail.Quantity;
                        if (Qty < 0)
                            Qty = Qty * -1;
                        double TransQty = 0;
                        if (TransTypeID != 9)
                            TransQty = Qty;

                        // If Transfer Take From One Truck To Another
                        String FromLocation = SelectedTruckID;
                        String ToLocation = SelectedTruckID;
                        if ("TRANSFER".equals(Common.CurrentCustomer.PaymentMethod.toUpperCase())) {
                            // This Is A Trailer Transfer
                            TransTypeID = 4;
                            ToLocation = Common.CurrentCustomer.ReferenceNo;
                            TransQty = curDetail.Quantity;

                            Reason = "Delivery to TRANSFER Customer with LocationID " + ToLocation;
                        }

                        // Add Inventory Transaction
                        MaxTransNumber++;
                        ContentValues cv = new ContentValues();
                        cv.put("TransactionID", MaxTransNumber);
                        cv.put("ProductID", curDetail.ProductID);
                        cv.put("LotID", curDetail.LotID);
                        cv.put("TransTypeID", TransTypeID);
                        cv.put("FromLocationID", FromLocation);
                        cv.put("ToLocationID", ToLocation);
                        cv.put("RepID", SelectedDriverID);
                        cv.put("TransDateTime", TransDate);
                        cv.put("Quantity", TransQty);
                        cv.put("Reason", Reason);
                        cv.put("RouteUpdate", 1);

                        long rowID = db.insert("InventoryTransactions", null, cv);
                        if (rowID == -1)
                            throw new Exception("Failed To Insert Inventory Transaction");
                    }
                }

                // Update Truck Inventory
                UpdateTruckInventory(db);

                db.setTransactionSuccessful();

                IsCurrentInvoiceEditable = false;
                CurrentInvoice.Printed = 1;
            }
        } catch(Exception e) {
			ErrorLog.LogError(e, "SigTab: PrintInvoice", true);
		} finally {
            // Save Any Updates
            if (TransactionStarted) {
                db.endTransaction();
                db.close();
            }
		}
    }

	public static boolean DeleteFile(Context context, Uri uri) throws IOException {
		File fDelete = new File(uri.getPath());
		if (fDelete.exists()) {
   			fDelete.delete();
   			if (fDelete.exists()) {
   				fDelete.getCanonicalFile().delete();
   				if (fDelete.exists()) context.getApplicationContext().deleteFile(fDelete.getName());
   			}
   		}
		return !fDelete.exists();
	}

	public static String DownloadAndInstallAPK(Context context, String APK_Location, String APK_Name, boolean LaunchInstaller) {
		String ErrorMessage = "";

		try {
			URL url = new URL(APK_Location);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.connect();
			String PATH = Environment.getExternalStorageDirectory() + "/download/";
			File file = new File(PATH);
			file.mkdirs();
			File outputFile = new File(file, APK_Name);
			FileOutputStream fos = new FileOutputStream(outputFile);
			InputStream is = null;
			try {
			is = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len1);
			}
			} finally {
			fos.close();
			if (is != null) is.close();
			}
			if (LaunchInstaller) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(PATH + APK_Name)), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			}
		} catch (IOException e) {
			showDialog("Failed To Download " + APK_Name + " And Install", "ERROR", context);
			ErrorLog.LogError(e, "Main: Download " + APK_Name +  " and Install", true);
			ErrorMessage = e.getMessage();
		}
		return ErrorMessage;
	}

	public static int GetCountOfPendingUpdates (SQLiteDatabase db) {
		int UpdateCount = -1;
		try {
			ProcessPartialSync PS = new ProcessPartialSync(db, null, null, false);
			UpdateCount = PS.CountOfPendingUpdates();
		} catch (Exception e) {
			ErrorLog.LogError(e, "Common.GetCountOfPendingUpdates", false);
		}

		return UpdateCount;
	}

	public static String getVersatileDEXVersion(Context context) {
		String VersatileDEXVersion = "-1";
        String DEX_Version;
		try {
			PackageInfo pInfo;
			if (appInstalledOrNot(context, Common.DEX_APP_PKG_NAME)) {
				pInfo = context.getPackageManager().getPackageInfo(Common.DEX_APP_PKG_NAME, 0);
				if (pInfo != null) {
                    DEX_Version = pInfo.versionName;
					if (!"".equals(DEX_Version)) {
						VersatileDEXVersion = DEX_Version;
					} else {
						VersatileDEXVersion = "";
					}
				} else {
					VersatileDEXVersion = "";   // Installed But Version Is Unknown
				}
			}
		} catch (Exception e) {
			VersatileDEXVersion = "-1";
		}
		return VersatileDEXVersion;
	}

    public static boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static void UpdateScreenSize (Context context, String SizeOfScreen) {
        try {
    		if (UpdateMobileSetting("RM_ScreenSize",SizeOfScreen)) {
    			Common.RM_ScreenSize = SizeOfScreen;
    		}
        } catch(Exception e) {
        	ErrorLog.LogError(e,"Common.UpdateScreenSize", false);
        }
    }

	public static boolean UpdateMobileSetting (String SettingName, String SettingValue) {
		boolean Success = false;
		SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			db.beginTransaction();

			String Reason = "User has updated the Mobile Setting named " + SettingName + " to the value of " + SettingValue + ".";
			Common.CreateRouteMobileLog(db, "Mobile Setting Updated", Reason);

			// Update Custom Mobile Setting Tracking
			boolean RecordExists = false;
			Cursor curSetting = db.rawQuery("select count(*) from MobileSettingUpdates where SettingName=?", new String[]{String.valueOf(SettingName)});
			while(curSetting.moveToNext()) {
				if (curSetting.getInt(0) == 1)
					RecordExists = true;
			}
			curSetting.close();

			if (RecordExists) {
				// Update Tracking Record
				db.execSQL("Update MobileSettingUpdates Set SettingValue=?, RouteUpdate=1 where SettingName=?", new Object[]{SettingValue, SettingName});
			} else {
				// Insert New Tracking Record
				db.execSQL("Insert Into MobileSettingUpdates (SettingName, SettingValue, RouteUpdate) values (?, ?, 1)", new Object[]{SettingName, SettingValue});
			}

			// Update Current Values Of Setting
			db.execSQL("Update PocketRouteSettings Set SettingValue=? where SettingName=?", new Object[]{SettingValue, SettingName});

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

			Success = true;
		} catch(Exception e) {
			db.endTransaction();
			db.close();
			ErrorLog.LogError(e, "Common.UpdateScreenSize", Debugging);
			Success = false;
		}
		return Success;
	}


    public static String EscapeTruckLoad(Context context, String Password) {
    	// Adjust Local Database First As Follows
		try {
    		SQLiteDatabase db = dbh.getWritableDatabase();
			db.execSQL("Update PocketRouteSettings Set SettingValue='1' where SettingName='RM_ExcludeFromTruckLoad'");
			db.close();
		} catch (Exception e) {
			ErrorLog.LogError(e, "Common.EscapeTruckLoad - Unlock From TruckLoads on Device", true);
		}

        SoapObject request;
        SoapSerializationEnvelope envelope;
        HttpTransportSE androidHttpTransport;
		String NewPass = "";
        try {
            String REQUEST = "DisableTruckLoadSystemForDevice";
            String SOAP_ACTION = "http://www.vendor.example/ZenlaTecData/DisableTruckLoadSystemForDevice";

            request = new SoapObject(NAMESPACE, REQUEST);
            request.addProperty("DeviceID", DeviceID);
            request.addProperty("DeviceString", android_id);
			request.addProperty("Password", Password);
            envelope = new SoapSerializationEnvelope(110);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object response = envelope.getResponse();
			NewPass = String.valueOf(response);
        } catch (Exception e) {
					showDialog("Device is unlocked, but notification to Dispatch failed.\n\nApplication Will Restart...", "Device Unlocked", context);
					ErrorLog.LogError(e, "Login: OnOptionItemSelected - Unlock From TruckLoads On Server", true);
					NewPass = e.getMessage();
        }
		return NewPass;
  	}

    public static void CaptureScreenSizes(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            Point point = new Point();
            d.getSize(point);
            ScreenWidth = point.x;
            ScreenHeight = point.y;

            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            PixelWidth = metrics.widthPixels;
            PixelHeight = metrics.heightPixels;
            ScreenDensity = metrics.density;
            DensityDPI = metrics.densityDpi;
            ScaledDensity = metrics.scaledDensity;
            xdpi = metrics.xdpi;
            ydpi = metrics.ydpi;

            // Set Signature Width
			RM_SigWidth = PixelWidth;
        } catch (Exception e) {
            ErrorLog.LogError(e,"Common.CaptureScreenSizes", Debugging);
        }
    }

	public static int BooleanNumber (String BooleanString) {
		int RetVal;
		if ("TRUE".equals(BooleanString.toUpperCase())) {
			RetVal = 1;
		} else {
			RetVal = 0;
		}
		return RetVal;
	}

    public void test() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    public static void DispatchTouchEvent(View view) {
        try {
            int[] location = new int[2];
            view.getLocationOnScreen(location);

            MotionEvent motionEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    location[0],
                    location[1],
                    0
            );

            view.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {
            ErrorLog.LogError(e, "Common.DispatchTouchEvent", Common.Debugging);
        }
    }

    public static void ShowPopupWindow(Activity activity, View AnchorView, String PopupWindowText, final int PopupWindowTextColor, float PopupWindowTextSize, final int PopupWindowBackgroundColor) {
        try {
            //instantiate the popup.xml layout file
            LayoutInflater layoutInflater =
                (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.popup, null);

            RelativeLayout rl = (RelativeLayout) customView.findViewById(R.id.popupRelativeLayout);
            rl.setBackgroundColor(PopupWindowBackgroundColor);

            TextView txtPopup = (TextView)customView.findViewById(R.id.txtPopup);
            txtPopup.setText(PopupWindowText);
            txtPopup.setTextColor(PopupWindowTextColor);
            txtPopup.setTextSize(PopupWindowTextSize);

            //instantiate popup window
            final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            //display the popup window
            popupWindow.showAtLocation(AnchorView, Gravity.CENTER, 0, 0);

            //close the popup window on touch
            customView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popupWindow.dismiss();
                    return true;
                }
            });
        } catch (Exception e) {
            ErrorLog.LogError(e,"Common.ShowPopupWindow",Debugging);
        }
    }

    public static ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) ApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }


    public static boolean IsReddyAssetScanComplete (String TheCustomerNumber) {
        boolean AssetsComplete = false;

        try {
            // Determine Whether Reddy For Customer Asset Scans Have Been Completed For Today
            Date RightNow = Common.GetTodaysDate();

            DatabaseHelper dbh = new DatabaseHelper(Common.RMV.MainForm);
            SQLiteDatabase db = dbh.getReadableDatabase();
            Cursor curScans = db.rawQuery("select Barcode, ScanDateTime, Deleted from ReddyAssetScan where CustomerNumber=?", new String[]{TheCustomerNumber});

            AssetsComplete = true;

            while(curScans.moveToNext()) {
                curScans.getInt(0);
                String ScanDateTime = curScans.getString(1);
                int ScanDeleted = curScans.getInt(2);

                if (ScanDeleted != 1) {
                    Date ScanDate = GetDateFromDatabaseText(ScanDateTime.substring(0, 10));
                    if (ScanDate.compareTo(RightNow) < 0)
                        AssetsComplete = false;
                }
            }
            curScans.close();
            db.close();

        } catch (Exception e) {
            ErrorLog.LogError(e, "Common.IsReddyAssetScanComplete: CustomerNumber=" + TheCustomerNumber, Common.Debugging);
            return false;
        }
        return AssetsComplete;
    }

    public static String FormatQuantity(double d, int Precision) {
        try {
            String RoundedQty = "0.";
            for (int i = 0; i < Precision; i++) {
                RoundedQty = RoundedQty + "#";
            }

            DecimalFormat f = new DecimalFormat(RoundedQty);

            return f.format(d);
        } catch (Exception e) {
            ErrorLog.LogError(e, "Common.FormatQuantity", Common.Debugging);
            return String.valueOf(d);
        }
    }

    public static void DisplayRouteMobileBuildDateTime(Activity CurrentActivity) {
        Common.ShowDialogOnUI(CurrentActivity, RouteMobileBuildDate, "RouteMobile\nBuild Date/Time");
    }

    public static String StripTrailingZeros(double d) {
        try {
            String NumString;
            NumString = String.valueOf(d);
            int intpos = NumString.indexOf(".");

            if (intpos == -1) {
                // Whole integer, pressumably -- no "." to delete
                return NumString;
            }

            // Count trailing zero's
            int ZeroPos = NumString.length() - 1;
            int TrailingZeroCount = 0;
            while ((ZeroPos > intpos) && (NumString.charAt(ZeroPos) == '0')) {
                TrailingZeroCount++;
                ZeroPos--;
            }

            // If we reach the ".", remove it
            if (intpos == (NumString.length()-1 - TrailingZeroCount)) {
                TrailingZeroCount++;
            }

            // Cut the counted characters off the end
            StringBuffer buffer = new StringBuffer(NumString);
            buffer.delete(NumString.length() - TrailingZeroCount, NumString.length());
            NumString = buffer.toString();

            return NumString;
        } catch (Exception e) {
            ErrorLog.LogError(e, "Common.StripTrailingZeros",Common.Debugging);
            return String.valueOf(d);
        }
    }

    public static boolean IsIntegerValue (String TheValue) {
        try {
            if (!Common.IsNumeric(TheValue)) {
                return false;
            } else {
                Integer.parseInt(TheValue);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

	public static boolean IsRequiredRouteMobileNoteAssigned(String ReasonNoteCombo) {
		boolean Assigned = false;
		for (String RequiredNote : Common.RouteMobileRequiredNotesListItems) {
			if (ReasonNoteCombo.startsWith(RequiredNote)) {
				Assigned = true;
				break;
			}
		}
		return Assigned;
	}
	
	public enum WebServiceCallTypes {
		NONE("NONE",0),
		DownloadDatabase("DownloadDatabase",1),
		SyncUploadData("SyncUploadData",2),
		AssignScreenSize("AssignScreenSize",3),
		CheckIfUploadedItemExists("CheckIfUploadedItemExists",4),
		CheckUseFullSyncCompression("CheckUseFullSyncCompression",5),
	    DisableTruckLoadSystemForDevice("DisableTruckLoadSystemForDevice",6),
	    DownloadDebugDatabase("DownloadDebugDatabase",7),
	    GetRouteMobileUpdateVersion("GetRouteMobileUpdateVersion",8),
	    GetSyncServerURLs("GetSyncServerURLs",9),
	    GetTimeout("GetTimeout",10),
	    IsSyncServerAvailable("IsSyncServerAvailable",11),
	    IsUpdateAvailable("IsUpdateAvailable",12),
	    LogError("LogError",13),
	    TransferDelivery("TransferDelivery",14),
	    UploadDeviceProperties("UploadDeviceProperties",15),
	    UploadRouteMobileDatabase("UploadRouteMobileDatabase",16),
	    LogDeviceStartup("LogDeviceStartup",17),
	    LogDeviceShutdown("LogDeviceShutdown",18),
	    Configuration("Configuration",19),
	    DownloadAndInstallVersatileDEX("DownloadAndInstallVersatileDEX",20),
	    DownloadAndInstallScreenConnect("DownloadAndInstallScreenConnect",21),
	    RefreshSyncServerURLs("RefreshSyncServerURLs",22),
	    DownloadLatestAndInstall("DownloadLatestAndInstall",23),
		DownloadLatestManualInstall("DownloadLatestManualInstall",24),
		EscapeTruckLoad("EscapeTruckLoad",25),
		UploadLogoutData("UploadLogoutData",26),
		GetRICCustomerIDListByRMID("GetRICCustomerIDListByRMID",27),
		GetRICQuickValuesByRMIDCustomerIDForRouteMobile("GetRICQuickValuesByRMIDCustomerIDForRouteMobile",28);

		private String stringValue;
		private int intValue;
		private WebServiceCallTypes(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}
		
		@Override
		public String toString() {
			return stringValue;
		}
		
		public int toInt() {
			return intValue;
		}
	}

	/**
	 * Names of Intent extras in activity results; toString() gives the extra's key.
	 */
	public enum ActivityResultCodes {
		requestCode
	}
	
	// Intentionally does nothing.
    public static void RequestUserToIgnoreBatteryOptimizations(Context context) {
    }
	
	/**
	 * With CheckForStringOnly set, every list entry is removed from invoice.Notes and the result
	 * is written back to the invoice even when no dialog appears. A null list or null notes is
	 * caught and logged, and an empty list does nothing.
	 */
	public static void LaunchRouteMobileRequiredNotesList(Context context, Invoice invoice, boolean CheckForStringOnly,
		DialogInterface.OnClickListener onClickListener) {
		try {
			if (RouteMobileRequiredNotesListItems.size()>0) {
				if (CheckForStringOnly) {
					String invoiceNotes = invoice.Notes;
					for(String row : RouteMobileRequiredNotesListItems) {
						invoiceNotes = invoiceNotes.replace(row, "").trim();
					}
					invoice.Notes = invoiceNotes;
				}
				
				if (!IsRequiredRouteMobileNoteAssigned(invoice.Notes)) {
					// toArray() gives Object[]; the copy converts it to the String[] that setItems
					// needs.
					ShowListAlert(context, "Selection Required", R.drawable.note,
						Arrays.copyOf(RouteMobileRequiredNotesListItems.toArray(), 
							RouteMobileRequiredNotesListItems.toArray().length, String[].class),
							onClickListener);
				}
			}
		} catch (Exception ex) {
		    ErrorLog.LogError(ex, "Common: LaunchRouteMobileRequiredNotesList", false);
		}
	}
	
	/**
	 * CustomerTermsThatCharge is a comma-separated list of IDs, and each entry is trimmed and
	 * compared as a whole. For "3, 7,12", ID 7 matches but 1 does not match "12". A null list is
	 * logged and gives false.
	 */
	public static boolean IsPaymentMthdIDCharge(int PaymentMstID)
	{
		boolean result = false;
		try {
			String mstID = String.valueOf(PaymentMstID);
			String[] arry = CustomerTermsThatCharge.split(",");
			for(String arr : arry) {
				if (arr.trim().equals(mstID)) {
					return true;
				}
			}
		} catch (Exception ex) {
		    ErrorLog.LogError(ex, "Common.IsPaymentMthdIDCharge", Debugging);
		}
		return result;
	}
	
	public static void ShowListAlert(Context context, String strTitle, int icon, String[] items,
		DialogInterface.OnClickListener onClickListener) {
		try {
			AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
			
			alertBox.setTitle(strTitle);
			// Resource IDs of zero or below mean no icon.
			if (icon > 0) {
				alertBox.setIcon(icon);
			}
			
			alertBox.setItems(items, onClickListener);
			
			// Back, and touches outside the dialog, cannot dismiss it, so the user has to choose
			// an item.
			alertBox.setCancelable(false);
			
			AlertDialog modal = alertBox.create();
			modal.setCanceledOnTouchOutside(false);
			
			modal.show();
		} catch (Exception IgnoredAndLogged) {
            ErrorLog.LogError(IgnoredAndLogged, "Common.ShowListAlert", Debugging);
        }
	}
	
	public interface SelectItemCallback {
	    void onItemSelected(String item);
	    void onCancel();
	}
	
	public static boolean CalculateIfChargeTaxCheckboxShouldBeChecked(Customer customer, int terms) {
		return false;
	}
	
	/**
	 * Any nonzero value, negative included, is true.
	 */
	public static boolean CBool(int boolVal) {
		return boolVal != 0;
	}
	
	/**
	 * For folder "Photos" this gives <external storage>/Download/RouteMobile/Photos. A blank
	 * folder leaves no trailing slash, and a null folder throws. Both branches build the same
	 * string, because File.toString() returns getPath().
	 */
	public static String GetStoragePath(String folder, boolean IsNotKITCAT) {		
		if (folder.trim().length() > 0) {
			folder = "/" + folder.trim();
		}
		
		if (IsNotKITCAT) {
			return Environment.getExternalStorageDirectory().getPath() + "/" + 
				Environment.DIRECTORY_DOWNLOADS + "/RouteMobile" + folder.trim();
		} else {
			return Environment.getExternalStorageDirectory() + "/" + 
				Environment.DIRECTORY_DOWNLOADS + "/RouteMobile" + folder.trim();
		}
	}
}
