package com.zenlatec.classes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenlatec.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Common extends Application {
	/******************************************************************************
	 *
	 *   Common Class
	 *
	 *   This class is used to hold and transport data that is needed by
     *   many classes and to provide utility routines
	 *
	 * ****************************************************************************
	 */
    public static Context ApplicationContext;
    public static boolean Debugging = false;
    public static String android_id;
    public static String DeviceID;
    public static String SelectedTruckID;
    public static String SelectedDriverID;
    public static DatabaseHelper dbh;
	public static int timeout = 20000;

    public static int ScreenWidth;
    public static int ScreenHeight;
    public static int PixelWidth;
    public static int PixelHeight;
    public static float ScreenDensity;
    public static int DensityDPI;
    public static float ScaledDensity;
    public static float xdpi;
    public static float ydpi;

    public static String RM_ScreenSize = "Normal";
    public static int RM_SigWidth;

	public static String NAMESPACE = "http://www.vendor.example/ZenlaTecData/";

	public static String WebserviceURL = "";

	public static String DEX_APP_PKG_NAME = "com.vms.android.VersatileDEX";

    public static String RouteMobileBuildDate = "Apr 13 2024 10:30 AM";

    public static boolean IsCurrentInvoiceEditable = false;

    public static List<String> RouteMobileRequiredNotesListItems;

	public static RouteMobileViews RMV;

    public static int RM_UploadTimerDelay = 60000;

    public static Invoice CurrentInvoice;
    public static List<InvoiceDetail> CurrentInvoiceDetails;
    public static Customer CurrentCustomer;
    public static List<ItemDisplay> DeliveryDevices;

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
			InputStream is = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len1);
			}
			fos.close();
			is.close();
			if (LaunchInstaller) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(PATH + APK_Name)), "application/vnd.android.package-archive");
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

}
