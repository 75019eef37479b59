package com.zenlatec.classes;

import android.app.Activity;
import android.app.Application;
import com.zenlatec.services.RouteMobileService;
import java.util.List;

public class Common extends Application {

    public static String RouteMobileNotificationEmail;

    public static String RouteMobileNotificationText;

    public static RouteMobileViews RMV;
    public static String DeviceID;
    public static String SelectedDriverName;

    public static int InvoiceGPSAction;
    public static double InvoiceGPSDistanceAllowed;
    public static GPSCoordinates.MeasureAs InvoiceGPSDistanceMeasuredAs;

    public static int SelectedHotShotCustomerID = 0;
    public static int CurrentInvoiceCustomerID = 0;
    public static String SelectedInvoiceNo;
    public static String SelectedTypeOfInvoice;
    public static Invoice CurrentInvoice;
    public static InvoiceSig CurrentInvoiceSig;
    public static List<InvoiceDetail> CurrentInvoiceDetails;
    public static InvoiceDetail CurrentInvoiceDetail;
    public static Customer CurrentCustomer;
    public static int ChargePaymentTypeID;
    public static String ChargePaymentType;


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
     * Each type carries a display string and a stored integer, from NONE as 0 to GPSTurnedOff as
     * 4.
     */
    public enum AdminNotificationTypes
    {
        NONE ("NONE", 0),
        Misc ("Misc", 1),
        InvoiceReprint("InvoiceReprint", 2),
        InvoiceGPS ("InvoiceGPS", 3),
        GPSTurnedOff ("GPSTurnedOff", 4);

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

}
