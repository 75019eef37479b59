package com.zenlatec.classes;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Base64;
import android.widget.Toast;
import com.zenlatec.R;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Common extends Application
{
	public static String RouteMobileVersion = "5010F";
	public static int DatabaseVersion = 23;
	public static long TotalSeconds = 0;
	public static boolean Debugging = false;
	public static boolean SyncInProcess;
	public static String SyncErrorMessage;

	public static int timeout = 20000;
	public static RouteMobileViews RMV;
	public static String NAMESPACE = "http://www.zenlatec.example/ZenlaTecData/";
	public static String WebserviceURL = "";
	public static String WIFIServiceURL = "";
	public static boolean LocalWIFI=false;
	public static List<String> WebserviceURLs;
	public static int CurrentURLIndex;
	public static String DownloadData_SOAP_ACTION = NAMESPACE + "DownloadDatabase";
	public static DatabaseHelper dbh;
	public static int SyncStatusFinalIcon = R.drawable.waiting;
	public static String DeviceID;
	public static String android_id;
	public static String databasePath;

	public static boolean SkipUpload = false;
	
	public static boolean UseFullSyncCompression;
	public static boolean UploadRouteMobileLogs;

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


}
