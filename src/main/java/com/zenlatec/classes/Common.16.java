package com.zenlatec.classes;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Common extends Application
{
    
    //These boolean variables are used in processing of the Log Out Screen 
    public static boolean LogoutDownloadDatabaseAttempted =  false;
    public static boolean LogoutDownloadDatabaseSuccessful =  false;
    public static boolean LogoutUploadDatabaseAttempted =  false;
    public static boolean LogoutUploadDatabaseSuccessful =  false;
    public static boolean LogoutPartialSyncAttempted =  false;
    public static boolean LogoutPartialSyncSuccessful =  false;

    
    public static RouteMobileViews RMV;
    public static List<Integer> RouteIceCustomerIDs;
    
    public static String RMID;
    public static boolean Debugging = false;

    //These variables store DateTime values for the LogDeviceStartUp
    //and LogDeviceShutDown web service calls.
    public static String LastStartUp;
    public static String LastShutDown;
    
    public static boolean SyncInProcess = false;
    public static String SyncServerMessage = "";//Shown after the sync server URLs are reconfigured
    public static int timeout = 20000;
    public static String NAMESPACE = "http://www.zenlatec.example/ZenlaTecData/";
    public static String WebserviceURL = "";
    public static List<String> WebserviceURLs; //These are the possible web services to be tried when connecting 
    public static int CurrentURLIndex;//WebserviceURLs(CurrentURLIndex) is the current URL being used

    public static boolean UseRouteIce = false;

    public static boolean PauseSyncs = false;

    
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

}
