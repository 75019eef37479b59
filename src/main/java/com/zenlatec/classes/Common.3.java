package com.zenlatec.classes;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Common extends Application {

    //Settings
    public static boolean AllowEquipmentEdit;
    public static boolean AllowEquipmentTransfer;
    public static boolean AllowPriceChanges;
    public static boolean AlwaysChargeTax;
    public static String ArgoFirePassword;
    public static String ArgoFireUserName;
    public static boolean AutoDecimalsInPayment;
    public static boolean BugDriverIfGPSIsTurnedOff;
    public static String CashPaymentType;
    /**
     * These payment type IDs are set only when a payment type's name matches. Otherwise they keep
     * their value from the previous load.
     */
    public static int CashPaymentTypeID;
    public static String ChargePaymentType;
    public static int ChargePaymentTypeID;
    public static String CheckPaymentType;
    public static int CheckPaymentTypeID;
    public static boolean CreateDeliveryOrders;
    public static boolean CreateMaintenanceOrders;
    public static boolean CreateNewCustomer;
    public static boolean CreditCardPaymentMethodDefaultFillsPaidOnSite;
    public static String CreditCardPaymentType;
    public static int CreditCardPaymentTypeID;
    public static String CustomerTermsThatCharge;
    public static boolean DEXUsingEDIConfigurationsUPCInsteadOfProducts;
    public static String DEXVersion;
    public static boolean DEX_StripDash;
    public static String DefaultPaymentType;
    public static int DefaultPaymentTypeID;
    public static String DefaultScheduledDeliveryTimeBegin;
    public static String DefaultScheduledDeliveryTimeEnd;
    public static String DefaultScheduledDeliveryTimeRange;
    public static boolean DeleteCapturedImagesFromDevice;
    public static List<ItemDisplay> DeliveryDevices;
    /**
     * This list is parsed from DeliveryReferencePaymentMethodIDsSetting on every load.
     */
    public static List<Integer> DeliveryReferencePaymentMethodIDs;
    public static String DeliveryReferencePaymentMethodIDsSetting;
    public static String DeviceID;
    /**
     * The width defaults to 3 and is replaced only by a positive value stored for this DeviceID.
     */
    public static int DevicePrinterWidth;
    public static String DirectFullSyncPassword;
    public static boolean DisableChargeTaxCheckBox;
    public static boolean DisableCropImages;
    public static boolean DisableHotShotCountDownTimer;
    public static boolean HideAutoSelectCustomer;
    public static boolean HideDollarsOnAllPrints;
    public static boolean HideDollarsOnReprints;
    public static boolean HideLineItemDollarsOnAllPrints;
    public static boolean HideLineItemDollarsOnReprints;
    public static boolean HideTotalSalesOnDriverLogoutReport;
    public static boolean IncludeRefundsInProductBreakdown;
    public static int InvoiceGPSAction;
    public static double InvoiceGPSDistanceAllowed;
    /**
     * This defaults to METERS whenever the stored code is not 1 to 4.
     */
    public static GPSCoordinates.MeasureAs InvoiceGPSDistanceMeasuredAs;
    public static String KCSSMTPPassword;
    public static String KCSSMTPPort;
    public static String KCSSMTPServerName;
    public static boolean KCSSMTPUseSSL;
    public static String KCSSMTPUserName;
    public static boolean LogGPSEnabledDisabled;
    public static boolean LogPartialSyncs;
    /**
     * Keys are stored in upper case, one entry per setting row.
     */
    public static Map<String, String> MobileSettings;
    public static boolean No$OnPrintAcceptsPaidOnSite;
    public static int NumberOfCopies;
    public static int PODPictureCompressionQuality;
    public static int PODPictureMaxSize;
    public static List<ItemDisplay> PaymentTypeDisplay;
    public static List<ItemDisplay> PaymentTypeDisplayCASH;
    public static List<ItemDisplay> PaymentTypeDisplayCOD;
    public static int PictureCompressionQuality;
    public static int PrinterCustomPixelWidth;
    public static int ProductsDisplay;
    /**
     * This holds SQL expression text chosen from ProductsDisplay, not a display value.
     */
    public static String ProductsDisplaySQL;
    public static int RM_5CentRoundingProductID;
    public static boolean RM_AcknowledgeDeliveryOnConfirmPress;
    public static boolean RM_AllowChargeForCOD;
    public static boolean RM_AllowDeliveryTransfer;
    public static boolean RM_AllowGeocodeUpdate;
    public static boolean RM_AllowInventoryTransfer;
    public static boolean RM_AlwaysUploadInvoices;
    public static boolean RM_AnyLocationDevice;
    public static boolean RM_AutoShowNotesInDelivery;
    public static boolean RM_AutoStart;
    public static boolean RM_CaptureGPSFromStartup;
    public static String RM_CreditCardSwipeDevice;
    public static String RM_CustomReportFolder;
    public static String RM_CustomerIDsAddedToEveryRoute;
    public static String RM_DateFormat;
    public static String RM_DoNotTransferAllProductIDs;
    public static boolean RM_ExcludeFromTruckLoad;
    public static String RM_ExcludeFromTruckLoadPassword;
    public static boolean RM_ForceAutoSelect;
    public static boolean RM_HideNewInvoiceButton;
    public static boolean RM_HideParInvoiceButton;
    public static boolean RM_HidePayInvoiceButton;
    public static String RM_Invoice_BalanceDue;
    public static String RM_Invoice_BySigningMessage;
    public static String RM_Invoice_CheckNoApprovalCode;
    public static String RM_Invoice_CustRefNo;
    public static String RM_Invoice_Customer_Terms;
    public static String RM_Invoice_Driver;
    public static boolean RM_Invoice_IncludeTaxInDetails;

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
}
