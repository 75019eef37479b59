package com.zenlatec.classes;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.MenuItem;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

    public static DatabaseHelper dbh;
    public static String databasePath;

    public static boolean Initialized = false;
    public static boolean AlreadyLoggedIn = false;
    public static boolean ForceExit = false;
    public static boolean FinalShutdown = false;
    public static boolean LoggingOut = false;
    public static boolean Debugging = false;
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
     */
    public static Locale Locale;
    /**
     * Fixed en-US locale, independent of whatever the Locale field is set to.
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
    public static Map<String, String> MobileSettings;
    public static boolean MustProcessPendingUpdates;
    public static boolean WakeLockUpdatesAllowed;
    public static int HighestInvoiceNoSaved;
    public static Map<Integer, String> MainTabs;
    public static boolean DeliveryNotificationTouched = false;
    public static String ReddyDUNSNumber;
    public static boolean LoadDeliveriesCalled = false;

    public static int DefaultPaymentTypeID;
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
    public static boolean UploadRequired;
    public static boolean UploadRouteMobileLogs;
    public static int DatabaseVersion = 23;

    public static String DEXActivityName = "com.zenlatec.VersatileDEX";
    public static ProgressDialog FullSyncProgressDialog;
    public static boolean FullSyncInvoked;
    public static boolean LogoutDownloadDatabaseAttempted;
    public static boolean LogoutDownloadDatabaseSuccessful;
    public static boolean LogoutUploadDatabaseAttempted;
    public static boolean LogoutUploadDatabaseSuccessful;
    public static boolean LogoutPartialSyncAttempted;
    public static boolean LogoutPartialSyncSuccessful;
    /**
     * All four start at -1, which no stored reading has yet replaced. Check for it before deriving
     * a percentage from level and scale, e.g. 100 * 45 / 100 = 45.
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
    public static int CurrentURLIndex;
    public static String WebserviceURL = "";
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
    public static List<String> WebserviceURLs;
    public static String WifiURLNumber;
    public static String WIFIServiceURL = "";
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
    public static int NumDecPlacesInEachField = 2;
    public static int DefSysCustomerID = 0;
    public static int DefInvLocationID = 0;

}
