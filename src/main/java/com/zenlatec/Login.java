/*
 * A login screen that runs before the rest of the app. On create it swaps in a pending replacement
 * database file, fills the truck or location chooser from the local SQLite database, applies the
 * saved sync server, and then offers a full sync; the sync result comes back through
 * onActivityResult. On submit it checks the driver's credentials against SalesRep and writes the
 * login records in one transaction (DeviceLog, Devices, truck load changes, seeded
 * TruckInventory). It then copies the selection into static Common fields that other screens read,
 * and finishes with result 1. Cancel finishes with -1 and exits the application.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenlatec.classes.CheckPermissions;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;
import com.zenlatec.services.RouteMobileService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The SelectedTruck* and SelectedTruckLoad* fields are only working values. They are filled by a
 * list click, by auto-selection in LoadControls or LoadTruckLoads, or by the device default truck.
 * They are copied into Common only when SubmitClicked gets past validation.
 */
public class Login extends Activity {

	/**
	 * Holds one of two lists. Normally it lists trucks or locations. Under the truck load system
	 * it holds only the driver's current truck load, placed there by LoadTruckLoads.
	 */
	private ItemDisplayComboBox ddlTrucks;
	private Button btnSubmit;
	private EditText txtDriver;
	private EditText txtPassword;
	private EditText txtMileage;
	private EditText txtTruckLoad;
	TableRow trTruckLoad;
	TableRow trStartMileage;
	TextView lblStartMileage;
	TextView lblTruckNo;
	TextView lblLogin;
	Button btnCancel;
	SQLiteDatabase db;
	/**
	 * Starts as null and is set to "" by LoadTruckLoads. SubmitClicked rejects "" with its first
	 * truck check. A null passes that check but is caught by the later Common.SelectedTruckID ==
	 * null check.
	 */
	private String SelectedTruckID;
	private String SelectedTruckNo;
	/**
	 * Defaults to "0" because it is concatenated as a numeric literal into the DeviceLog INSERT. A
	 * login without a truck load therefore records TruckLoadID 0.
	 */
	private String SelectedTruckLoadID = "0";
	private String SelectedTruckLoadDisplay = "";
	/**
	 * When false at submit time, the selected truck load is stamped with the login time and this
	 * driver as ExecutedBy.
	 */
	private boolean TruckLoadExecuted = false;
	private LinearLayout loginLinearLayout;
	ImageView disclaimer;
	TextView lblDisclaimer;
	private Context thisContext;
	Activity thisActivity;
	MenuItem compression_menu_login;
	/**
	 * Static flag that blocks repeat presses of the positive full-sync button. show2ButtonDialog
	 * resets it to false each time it builds a dialog.
	 */
	private static boolean FullSyncLaunched;
	/**
	 * Built in onCreate and read by the delayed prompt runnable. Being static, it outlives this
	 * instance.
	 */
	private static String FullSyncMessage;
	/**
	 * Set by PerformDatabaseCopies when a backup file named with the "OLD" suffix exists.
	 * onPrepareOptionsMenu uses it to show the print-last-logout-report item.
	 */
	private boolean oldFileDetected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisContext = this;
		thisActivity = this;
		Common.RMV.LoginForm = this;
		// Underscores in the company name are shown as spaces, so "North_Route" becomes "North
		// Route".
		setTitle("RouteMobile - " + Common.CompanyName.replace("_", " "));

		// Common.ScreenSize codes are 0, 10 and 20, each choosing its own layout. Any other value
		// falls back to the normal login layout.
		switch (Common.ScreenSize) {
			case 0:
				setContentView(R.layout.login);
				break;
			case 10:
				setContentView(R.layout.login_large);
				break;
			case 20:
				setContentView(R.layout.login_xlarge);
				break;
			default:
				setContentView(R.layout.login);
				break;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // lock orientation to portrait

		//perform database copy if it exists
		PerformDatabaseCopies();

		Common.TruckInventorySyncRequired = true;

		LoadControls();

		Common.DeliveryWindowFirstLoadComplete = false;
		Common.FirstSync = true;

		// With no network the method returns here, after the controls are loaded. The server
		// selection, the optional service start and the full-sync prompt are all skipped, but the
		// form still works offline.
		if (!Common.isNetworkAvailable(this)) {
			Common.SyncErrorMessage = "No Network Detected!";
			Common.showDialog(Common.SyncErrorMessage, "Network Not Available", this);
			return;
		}

		// When the device is not on local Wi-Fi and the current URL is the Wi-Fi service URL
		// (compared case-insensitively), the first URL in the list is used instead. SetSyncServer
		// below may still replace it with the saved choice.
		if (Common.LocalWIFI == false) {
			if (Common.WebserviceURL.toLowerCase().equals(Common.WIFIServiceURL.toLowerCase())) {
				Common.CurrentURLIndex = 0;
				Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
			}
		}

		//fill currentSyncAddress with server name
		String checkURLParts = Common.WebserviceURL.replace("\"", "/");
		String[] msrvParts = checkURLParts.split("/");

		Common.currentSyncAddress = "";
		if (msrvParts.length >= 3) {
			Common.currentSyncAddress = msrvParts[2];
		} else {
			Common.currentSyncAddress = checkURLParts;
		}

		// Applies the server saved in preferences. It runs after currentSyncAddress is derived, so
		// the prompt text shows the host computed above.
		SetSyncServer();

		// The service starts here only when GPS capture from startup is on and no initial database
		// download is pending. Start failures are ignored so the login screen still opens.
		if (Common.RM_CaptureGPSFromStartup && !Common.InitialDatabaseDownloadRequired) {
			try {
				Context context = Common.getInstance().getApplicationContext();
				Intent serviceIntent1 = new Intent(context, RouteMobileService.class);
				serviceIntent1.setAction("Start RouteMobileService");
				ContextCompat.startForegroundService(this, serviceIntent1);
			} catch (Exception ignored) {

			}
		}

		// The stored date is parsed with RM_DateFormat plus " hh:mm a". When the string is empty
		// or the parse fails, sync_time_ago stays "" and the message falls back to the raw stored
		// text.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String last_full_sync_date = sharedPrefs.getString("lastfullsync", "");
		String sync_time_ago = "";
		try {
			Date last_sync_date = Common.GetDateTimeFromStringSupplyFormat(last_full_sync_date, Common.RM_DateFormat + " hh:mm a");
			if (last_sync_date != null) {
				Date now = new Date();
				sync_time_ago = Common.GetDateDiffDisplay(last_sync_date, now, false);
			}
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Login.OnCreate getting last full sync date", Common.Debugging);
			sync_time_ago = "";
		}

		String msg = "RouteMobile Build Date\n" + Common.RouteMobileBuildDate + "\n\n";
		// When no full sync has ever been recorded, the sync sentence is left out and only the
		// build date precedes the question.
		if (!"".equals(last_full_sync_date)) {
			if ("".equals(sync_time_ago))
				msg += "The last successful Full Sync was completed " + last_full_sync_date + ".\n\n";
			else
				msg += "The last successful Full Sync was completed " + sync_time_ago + " ago at " + last_full_sync_date + ".\n\n";
		}

		FullSyncMessage = msg;

		// Only the wording changes between local Wi-Fi and internet. Both texts name the same
		// currentSyncAddress host.
		if (Common.LocalWIFI == true) {
			FullSyncMessage += "Do you want to perform a full sync with ZenlaTec Host using Local Wifi Network at " + Common.currentSyncAddress + " before logging in?";
		} else {
			FullSyncMessage += "Do you want to perform a full sync with ZenlaTec Host using an Internet Connection at " + Common.currentSyncAddress + " before logging in?";
		}

		// The prompt normally appears at once. When the GPS service is being launched it waits
		// 3000 ms, and both buttons stay disabled during that wait so the form cannot be submitted
		// while the service starts.
		int delay_to_prompt = 0;

		if (Common.RM_CaptureGPSFromStartup) {
			delay_to_prompt = 3000;
			Common.ToastOnUI(thisActivity, "Launching RouteMobile Service\nPlease Be Patient...");
			// Posting the disable queues it on the button's UI thread. It therefore runs before
			// the delayed runnable below, which re-enables both buttons.
			btnSubmit.post(new Runnable() {
				public void run() {
					btnSubmit.setEnabled(false);
					btnCancel.setEnabled(false);
				}
			});
		}

		// Even with a zero delay the runnable runs after onCreate returns, once the view is
		// attached. The AlertDialog is therefore built against a live window.
		btnSubmit.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnSubmit.setEnabled(true);
				btnCancel.setEnabled(true);
				show2ButtonDialog(FullSyncMessage, "Perform Full Sync", "Yes, Perform a FULL SYNC", "No, I have already Full Synced", thisContext);
			}
		}, delay_to_prompt);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 9999 is handled. An empty result array (a cancelled request) or a
		// denied first permission both show the GPS-disabled notice. Entries after the first are
		// not examined.
		switch (requestCode) {
			case 9999: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Common.ShowDialogOnUI(Login.this, "RouteMobile Will Not Be Able To Track GPS Points!", "GPS Recording Is Disabled");
				}
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the instance's references to views, strings and the database handle after the
		// superclass teardown. The static FullSyncLaunched and FullSyncMessage are left as they
		// are.
		try {
			loginLinearLayout = null;
			disclaimer = null;
			SelectedTruckLoadID = null;
			SelectedTruckLoadDisplay = null;
			SelectedTruckID = null;
			SelectedTruckNo = null;
			lblLogin = null;
			lblTruckNo = null;
			txtDriver = null;
			txtPassword = null;
			ddlTrucks = null;
			trTruckLoad = null;
			trStartMileage = null;
			txtTruckLoad = null;
			lblStartMileage = null;
			txtMileage = null;
			btnSubmit = null;
			btnCancel = null;
			thisContext = null;
			thisActivity = null;
			compression_menu_login = null;
			db = null;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Given database path P, if P+"NEW" exists, P is first copied to P+"OLD", then NEW is copied
	 * over P and NEW is deleted. For example, "route.db" is backed up to "route.dbOLD" before
	 * "route.dbNEW" replaces it. Any failure is logged and the user is asked to run a full sync.
	 */
	public void PerformDatabaseCopies() {
		try {
			// Opening a readable database is only used to learn the file path. The helper is
			// closed right away so the file is not held open while it is copied.
			String realDBFile = Common.dbh.getReadableDatabase().getPath();
			Common.dbh.close();
			String newFileName = realDBFile + "NEW";
			String oldFileName = realDBFile + "OLD";
			File realDB = new File(realDBFile);
			File newDB = new File(newFileName);
			File oldDB = new File(oldFileName);
			if (newDB.exists()) {
				// The backup is taken before the overwrite, so the previous contents survive in
				// the OLD file.
				Common.CopyFile(realDB, oldDB);
				Common.CopyFile(newDB, realDB);
				// Deleting NEW stops the next start from swapping again.
				newDB.delete();
			}
			// True whenever an OLD backup exists, whether it was made now or by an earlier start.
			oldFileDetected = oldDB.exists();
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "", Common.Debugging);
			// thisActivity is assigned in onCreate before this method is called, so the dialog has
			// a valid host.
			Common.ShowDialogOnUI(thisActivity, "Your ZenlaTec Database is Invalid!\n\nPlease Perform a Full Sync.", "Full Sync Required!");
		}
	}

	/**
	 * The positive button starts the full-sync activity once; later positive presses only show a
	 * toast until show2ButtonDialog resets the flag. The negative button does nothing, leaving the
	 * login form usable.
	 */
	DialogInterface.OnClickListener show2ButtonDialogResult = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if (FullSyncLaunched)    //Full Sync has been launched.
					{
						runOnUiThread(new Runnable() {
							public void run() {
								Common.ToastOnUI(thisActivity, "The Full Sync Has Been Launched, Extra Button Presses Are Ignored.");
							}
						});
						break;
					}
					FullSyncLaunched = true;
					// Clears the same Common flags as the Perform Full Sync menu item, so both
					// entry points start the sync activity in the same state.
					Common.InitialDatabaseDownloadRequired = false;
					Common.HotShotUnacknowledged = false;
					Common.PauseSyncs = false;
					Intent i = new Intent();
					i.setClassName("com.zenlatec", "com.zenlatec.PerformFullSync");
					// The outcome returns to onActivityResult under PerformFullSyncActivityCode,
					// which colours the layout and may offer a retry.
					startActivityForResult(i, Common.PerformFullSyncActivityCode);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	/**
	 * Builds a two-button dialog that cannot be cancelled, so the user must answer. Resetting
	 * FullSyncLaunched here lets the retry dialog from onActivityResult launch a new sync.
	 */
	public void show2ButtonDialog(String message, String title, String positiveText, String negativeText, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
			.setMessage(message)
			.setTitle(title)
			.setPositiveButton(positiveText, show2ButtonDialogResult)
			.setNegativeButton(negativeText, show2ButtonDialogResult)
			.setCancelable(false);
		AlertDialog alert = builder.create();
		FullSyncLaunched = false;
		// Button text size is set in the show listener because AlertDialog only creates its
		// buttons when the dialog is shown.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(14);
				alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(14);
			}
		});
		alert.show();
	}


	/**
	 * A positive answer starts the asynchronous database upload through Common, and any exception
	 * it throws is logged. A negative answer does nothing.
	 */
	DialogInterface.OnClickListener show2ButtonDialogResultUploadDatabase = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					try {
						Common.PerformUploadDatabaseToKCSAsync(thisContext, thisActivity, false, false);
					} catch (Exception ex) {
						ErrorLog.LogError(ex, "Login: Upload Database to KCS Button Click Listener Main", true);
					}

					break;

				case DialogInterface.BUTTON_NEGATIVE:

					break;
			}
		}
	};

	/**
	 * Same pattern as show2ButtonDialog, but without the button text-size adjustment and without
	 * touching FullSyncLaunched.
	 */
	public void show2ButtonDialogUploadDatabase(String message, String title, String positiveText, String negativeText, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
			.setMessage(message)
			.setTitle(title)
			.setPositiveButton(positiveText, show2ButtonDialogResultUploadDatabase)
			.setNegativeButton(negativeText, show2ButtonDialogResultUploadDatabase)
			.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Looks for the saved "currentWebServiceURL" in Common.WebserviceURLs using an exact,
	 * case-sensitive comparison. When nothing matches, or nothing is saved, the current index
	 * stays. The loop does not stop at the first match, so with the list [a, b, a] and a saved
	 * value of a, the index becomes 2.
	 */
	public void SetSyncServer() {
		try {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String current_server = sharedPrefs.getString("currentWebServiceURL", "");
			int iCount = 0;
			for (String url : Common.WebserviceURLs) {
				if (url.equals(current_server)) {
					Common.CurrentURLIndex = iCount;
					Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				}
				iCount++;
			}
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Login.SetSyncServer", Common.Debugging);
		}
	}

	/**
	 * Looks up the views, sets the labels, fills the truck list unless the truck load system is
	 * on, and wires the listeners. An exception is only logged, and every step after the failing
	 * one is skipped.
	 */
	public void LoadControls() {
		try {
			loginLinearLayout = (LinearLayout) findViewById(R.id.loginLinearLayout);
			disclaimer = findViewById(R.id.disclaimer);
			lblLogin = findViewById(R.id.lblLogin);

			// Revision text is appended directly to the version. For example, device 12,
			// description "Van 3", version "5.0" and revision "a" give "Login To Device 12 - Van 3
			// (5.0a)".
			if ("".equals(Common.RouteMobileRevision)) {
				lblLogin.setText("Login To Device ".concat(Common.DeviceID).concat(" - ").concat(Common.DeviceDescription).concat(" (").concat(Common.RouteMobileVersion).concat(")"));
			} else {
				lblLogin.setText("Login To Device ".concat(Common.DeviceID).concat(" - ").concat(Common.DeviceDescription).concat(" (").concat(Common.RouteMobileVersion).concat(Common.RouteMobileRevision).concat(")"));
			}

			// A long press on the disclaimer image or on the login label opens the options menu.
			// Returning false leaves the event unconsumed.
			disclaimer.setOnLongClickListener(new ImageView.OnLongClickListener() {
				public boolean onLongClick(View view) {
					runOnUiThread(new Runnable() {
						public void run() {
							openOptionsMenu();
						}
					});
					return false;
				}
			});

			lblLogin.setOnLongClickListener(new TextView.OnLongClickListener() {
				public boolean onLongClick(View view) {
					runOnUiThread(new Runnable() {
						public void run() {
							openOptionsMenu();
						}
					});
					return false;
				}
			});

			ddlTrucks = (ItemDisplayComboBox) findViewById(R.id.ddlTrucks);
			lblTruckNo = (TextView) findViewById(R.id.lblTruckNo);

			//change label based on device configuration
			if (Common.RM_WarehouseDevice) {
				lblTruckNo.setText("Warehouse:");
			}

			if (Common.RM_AnyLocationDevice) {
				lblTruckNo.setText("Location:");
			}

			// The database is opened here but closed only in the non-truck-load branch. Under the
			// truck load system it stays open until LoadTruckLoads or SubmitClicked reopens and
			// closes it.
			db = Common.dbh.getWritableDatabase();

			String sqlTrucks = "";
			String displayField = "Display";

			ArrayList<ItemDisplay> alTrucks = new ArrayList<>();

			// Under the truck load system the chooser is disabled and stays empty until
			// LoadTruckLoads fills it with the driver's load.
			if (Common.UseTruckLoadSystem) {
				ddlTrucks.setEnabled(false);
			} else {
				ddlTrucks.setEnabled(true);

				//populate truck list
				if (Common.RM_WarehouseDevice)
					sqlTrucks = "Select l.LocationID as _id, l.LocationDesc as " + displayField + " from Locations l inner join Devices d on l.LocationID=d.LocationID where l.Truck=0 and l.IsTrailer=0 and l.IsTractor=0 and d.DeviceID=" + Common.DeviceID + " Order By l.LocationDesc COLLATE NOCASE";
				else
					sqlTrucks = "Select LocationID as _id, LocationDesc as " + displayField + " from Locations where Truck=1 or IsTrailer=1 Order By LocationDesc COLLATE NOCASE";

				Cursor cTrucks = db.rawQuery(sqlTrucks, null);
				while (cTrucks.moveToNext()) {
					ItemDisplay i = new ItemDisplay(cTrucks.getInt(0), cTrucks.getString(1));
					alTrucks.add(i);
				}
				cTrucks.close();

				//for a warehouse device with no assigned location, fall back to all warehouse locations
				if (alTrucks.isEmpty() && Common.RM_WarehouseDevice) {
					sqlTrucks = "Select LocationID as _id, LocationDesc as " + displayField + " from Locations where Truck=0 and IsTrailer=0 and IsTractor=0 Order By LocationDesc COLLATE NOCASE";
					Cursor cWarehouses = db.rawQuery(sqlTrucks, null);
					while (cWarehouses.moveToNext()) {
						ItemDisplay i = new ItemDisplay(cWarehouses.getInt(0), cWarehouses.getString(1));
						alTrucks.add(i);
					}
					cWarehouses.close();
				}

				db.close();

				// Dropdown width is density times 180, 350 or 600 by screen size, so a density of
				// 2.0 on a normal screen gives 360 px. The text size follows as 14, 24 or 28.
				switch (Common.ScreenSize) {
					case 0:
						ddlTrucks.setSuggestionSource(alTrucks, displayField, (int) (Common.getDensity() * 180.0f), 0);
						ddlTrucks._text.setTextSize(14);
						break;
					case 10:
						ddlTrucks.setSuggestionSource(alTrucks, displayField, (int) (Common.getDensity() * 350.0f), 0);
						ddlTrucks._text.setTextSize(24);
						break;
					case 20:
						ddlTrucks.setSuggestionSource(alTrucks, displayField, (int) (Common.getDensity() * 600.0f), 0);
						ddlTrucks._text.setTextSize(28);
						break;
					default:
						ddlTrucks.setSuggestionSource(alTrucks, displayField, (int) (Common.getDensity() * 180.0f), 0);
						ddlTrucks._text.setTextSize(14);
						break;
				}

				ddlTrucks._text.setEnabled(false);
				ddlTrucks._text.setBackgroundColor(0xFFFFFFFF);
				// Picking a suggestion records its ID and display text. setSelection(0, 0) puts
				// the cursor at the start so long names show from their beginning.
				ddlTrucks._text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						ItemDisplay i = (ItemDisplay) parent.getItemAtPosition(position);

						//set the selected truck data
						SelectedTruckID = String.valueOf(i.ID);
						SelectedTruckNo = String.valueOf(i.Display);
						ddlTrucks._text.setSelection(0, 0);
					}
				});

				//select the truck when it is the only one in the list
				if (alTrucks.size() == 1) {
					ItemDisplay i = alTrucks.get(0);
					ddlTrucks.setText(i.Display);
					ddlTrucks._text.setSelection(0, 0);

					//set the selected truck data
					SelectedTruckID = String.valueOf(i.ID);
					SelectedTruckNo = String.valueOf(i.Display);
				}

			}

			//controls displayed in static fashion...
			txtDriver = (EditText) findViewById(R.id.txtDriver);

			// Runs LoadTruckLoads on every focus change, gaining or losing, because hasFocus is
			// not checked. Each call clears the current selection and queries again for the typed
			// driver.
			if (Common.UseTruckLoadSystem) {
				txtDriver.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						LoadTruckLoads();
					}
				});
			}
			txtPassword = (EditText) findViewById(R.id.txtPassword);
			lblStartMileage = (TextView) findViewById(R.id.lblStartMileage);
			txtMileage = (EditText) findViewById(R.id.txtStartMileage);
			// The keyboard allows digits and a decimal point. SubmitClicked still parses the text
			// and rejects anything that is not numeric.
			txtMileage.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			trTruckLoad = (TableRow) findViewById(R.id.trTruckLoad);
			txtTruckLoad = (EditText) findViewById(R.id.txtTruckLoad);
			// Display only; LoadTruckLoads writes the chosen load's number and date here.
			txtTruckLoad.setEnabled(false);

			trStartMileage = (TableRow) findViewById(R.id.trStartMileage);

			// The truck load row is shown only under the truck load system, and the start-mileage
			// row is hidden on warehouse devices, which skip mileage validation.
			if (!Common.UseTruckLoadSystem)
				trTruckLoad.setVisibility(View.GONE);

			if (Common.RM_WarehouseDevice)
				trStartMileage.setVisibility(View.GONE);

			btnSubmit = (Button) findViewById(R.id.btnSubmitLogin);
			btnCancel = (Button) findViewById(R.id.btnCancelLogin);

			btnSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SubmitClicked();
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CancelClicked();
				}
			});

			lblDisclaimer = (TextView) findViewById(R.id.lblDisclaimer);

			// An empty terms string hides the label. Otherwise the label is built from HTML, using
			// FROM_HTML_MODE_LEGACY on API 24 and later and the one-argument overload below that;
			// a tap opens the terms popup.
			if (!"".equals(Common.RouteMobileDisclaimerTerms)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					lblDisclaimer.setText(Html.fromHtml("<b><font color='white'>" + "By clicking 'OK', you are agreeing to these " + "</font><font color='blue'>terms</font></b>", Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
				} else {
					lblDisclaimer.setText(Html.fromHtml("<b><font color='white'>" + "By clicking 'OK', you are agreeing to these " + "</font><font color='blue'>terms</font></b>"), TextView.BufferType.SPANNABLE);
				}

				lblDisclaimer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						DisclaimerClicked();
					}
				});
			} else {
				lblDisclaimer.setVisibility(View.GONE);
			}

			//if this device has a default truck in the list, select it now (not used with the truck load system)
			if (!Common.UseTruckLoadSystem && Common.DeviceDefaultTruckID > 0) {
				for (ItemDisplay i : alTrucks) {
					if (Common.DeviceDefaultTruckID == i.ID) {
						ddlTrucks.setEnabled(false);
						ddlTrucks.setText(i.Display);

						//set the selected truck data
						SelectedTruckID = String.valueOf(i.ID);
						SelectedTruckNo = String.valueOf(i.Display);

						ddlTrucks._text.setSelection(0, 0);
						ddlTrucks.setEnabled(true);
						break;
					}
				}
			}

		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Login: LoadControls", true);
		}
	}

	/**
	 * Clears the current selection, finds the RepID for the typed driver name (case-insensitive),
	 * then reads incomplete truck loads that are assigned to that driver or unassigned
	 * (DriverID=0), in SortBy order. Only the first row is kept, and it is auto-selected. If the
	 * driver is unknown the list is empty and the selection stays "", which submit rejects as
	 * "Truck Required".
	 */
	public void LoadTruckLoads() {
		try {
			SelectedTruckLoadID = "";
			SelectedTruckLoadDisplay = "";
			SelectedTruckID = "";
			SelectedTruckNo = "";

			String sqlTruckLoads = "";
			String displayField = "Display";

			ArrayList<ItemDisplay> alTruckLoads = new ArrayList<>();

			db = Common.dbh.getWritableDatabase();

			String driver = txtDriver.getText().toString();
			String driverID = "";

			//get driver id
			sqlTruckLoads = "";
			sqlTruckLoads += "Select RepID from SalesRep where Rep=? COLLATE NOCASE";
			Cursor cDrivers = db.rawQuery(sqlTruckLoads, new String[]{driver});
			// When several reps share the name, the RepID from the last row wins.
			while (cDrivers.moveToNext()) {
				driverID = cDrivers.getString(0);
			}
			cDrivers.close();

			if (!"".equals(driverID)) {
				sqlTruckLoads = "";
				// driverID is concatenated as a numeric literal. Loads with DriverID 0 are offered
				// to any driver.
				sqlTruckLoads += "Select tl.TruckLoadID as _id, tl.TruckTrailer, l.LocationID as TruckID, l.LocationDesc as Truck, tl.ExecutedBy, tl.LoadNumber, tl.LoadDate from TruckLoads tl inner join Locations l on tl.LocationID=l.LocationID where tl.Completed=0 and (DriverID=0 or DriverID=" + driverID + ") Order By SortBy";
				Cursor cTruckLoads = db.rawQuery(sqlTruckLoads, null);
				//only the first truck load is used
				boolean bFirstRecordRead = false;
				// The flag stops the loop after the first row, so at most one load reaches the
				// list.
				while (cTruckLoads.moveToNext() && !bFirstRecordRead) {
					ItemDisplay i = new ItemDisplay(cTruckLoads.getInt(0), cTruckLoads.getString(1));
					i.ExtraData = new HashMap<String, String>();
					i.ExtraData.put("TruckID", cTruckLoads.getString(2));
					i.ExtraData.put("TruckNo", cTruckLoads.getString(3));
					i.ExtraData.put("ExecutedBy", cTruckLoads.getString(4));
					i.ExtraData.put("LoadNumber", cTruckLoads.getString(5));
					i.ExtraData.put("LoadDate", cTruckLoads.getString(6));

					alTruckLoads.add(i);

					String sLoadNumber = i.ExtraData.get("LoadNumber");
					String sLoadDate = i.ExtraData.get("LoadDate");
					// Shows the load as "# " + LoadNumber + " " + LoadDate; load number 1042
					// appears as "# 1042 " followed by the date text.
					txtTruckLoad.setText("# ".concat(sLoadNumber).concat(" ").concat(sLoadDate));

					bFirstRecordRead = true;
				}
				cTruckLoads.close();
				// Closed only inside this branch. When no driver matched, the handle opened above
				// stays open.
				db.close();
			}

			// Uses the same sizing as LoadControls, but replaces the chooser's source with the
			// truck load list.
			switch (Common.ScreenSize) {
				case 0:
					ddlTrucks.setSuggestionSource(alTruckLoads, displayField, (int) (Common.getDensity() * 180.0f), 0);
					ddlTrucks._text.setTextSize(14);
					break;
				case 10:
					ddlTrucks.setSuggestionSource(alTruckLoads, displayField, (int) (Common.getDensity() * 350.0f), 0);
					ddlTrucks._text.setTextSize(24);
					break;
				case 20:
					ddlTrucks.setSuggestionSource(alTruckLoads, displayField, (int) (Common.getDensity() * 600.0f), 0);
					ddlTrucks._text.setTextSize(28);
					break;
				default:
					ddlTrucks.setSuggestionSource(alTruckLoads, displayField, (int) (Common.getDensity() * 180.0f), 0);
					ddlTrucks._text.setTextSize(14);
					break;
			}

			ddlTrucks._text.setEnabled(false);
			ddlTrucks._text.setBackgroundColor(0xFFFFFFFF);
			// Selecting a load fills both the load fields and the truck fields from ExtraData.
			// ExecutedBy "0" marks the load as not executed; any other value, such as "15", or a
			// null marks it as executed.
			ddlTrucks._text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					ItemDisplay i = (ItemDisplay) parent.getItemAtPosition(position);

					//set the selected truck load data
					SelectedTruckLoadID = String.valueOf(i.ID);
					SelectedTruckLoadDisplay = i.Display;
					ddlTrucks._text.setSelection(0, 0);

					//set the selected truck data
					SelectedTruckID = i.ExtraData.get("TruckID");
					SelectedTruckNo = i.ExtraData.get("TruckNo");

					if ("0".equals(i.ExtraData.get("ExecutedBy"))) {
						TruckLoadExecuted = false;
					} else {
						TruckLoadExecuted = true;
					}

					String sLoadNumber = i.ExtraData.get("LoadNumber");
					String sLoadDate = i.ExtraData.get("LoadDate");
					txtTruckLoad.setText("# ".concat(sLoadNumber).concat(" ").concat(sLoadDate));
				}
			});

			// Acts on the first entry only and then breaks, auto-selecting the single load. An
			// empty list leaves every selection field as "".
			for (ItemDisplay i : alTruckLoads) {
				ddlTrucks.setEnabled(false);
				ddlTrucks.setText(i.Display);
				ddlTrucks._text.setSelection(0, 0);
				ddlTrucks.setEnabled(true);

				//set the selected truck load data
				SelectedTruckLoadID = String.valueOf(i.ID);
				SelectedTruckLoadDisplay = i.Display;

				//set the selected truck data
				SelectedTruckID = i.ExtraData.get("TruckID");
				SelectedTruckNo = i.ExtraData.get("TruckNo");

				if ("0".equals(i.ExtraData.get("ExecutedBy"))) {
					TruckLoadExecuted = false;
				} else {
					TruckLoadExecuted = true;
				}
				break;
			}

		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Login: LoadTruckLoads", true);
		}
	}

	/**
	 * Captures the truck load ID held before this submit so a change of load can be detected after
	 * Common is overwritten. Validation failures show a dialog and leave the form open. A valid
	 * login commits all database writes together, saves the load to preferences and finishes with
	 * result 1. The finally block re-enables the button on every path, including the early return
	 * for bad mileage.
	 */
	public void SubmitClicked() {
		String priorTruckLoadID = Common.SelectedTruckLoadID;
		try {
			btnSubmit.setEnabled(false);
			Common.DatabaseAlreadyUploaded = false;

			// Checks run in a fixed order: driver, password, mileage (skipped on warehouse
			// devices), then truck. Only the first failure is reported.
			if ("".equals(txtDriver.getText().toString())) {
				Common.showDialog("Driver Required", "Invalid Entry", this);
			} else if ("".equals(txtPassword.getText().toString())) {
				Common.showDialog("Password Required", "Invalid Entry", this);
			} else if (!Common.RM_WarehouseDevice && "".equals(txtMileage.getText().toString())) {
				Common.showDialog("Mileage Required", "Invalid Entry", this);
			} else if ("".equals(SelectedTruckID)) {
				Common.showDialog("Truck Required", "Invalid Entry", this);
			} else {

				//store the selected trucks in Common vars
				double dblMileage = 0.0;
				if (!Common.RM_WarehouseDevice) {
					try {
						dblMileage = Double.parseDouble(txtMileage.getText().toString());
					} catch (Exception ex) {
						Common.showDialog("Mileage Must Be Numeric", "Invalid Entry", this);
						return;
					}
				}

				// These Common values are set before the credentials are checked, so they remain
				// even when access is denied.
				Common.SelectedTruckLoadID = SelectedTruckLoadID;
				Common.SelectedTruckLoadDisplay = SelectedTruckLoadDisplay;
				Common.SelectedTruckID = SelectedTruckID;
				Common.SelectedTruckNo = SelectedTruckNo;

				//stick with truck id for truck load system.
				if (Common.SelectedTruckID == null) {
					Common.showDialog("Truck Required", "Invalid Entry", this);
				} else {

					// Every write below commits only at setTransactionSuccessful. Any
					// endTransaction without it rolls back.
					db = Common.dbh.getWritableDatabase();
					db.beginTransaction();

					String sql = "";
					Common.SelectedDriverID = "";

					sql = "";
					// Requires Driver = 1, matches the rep name case-insensitively and compares
					// RepPW exactly. SelectedDriverID is cleared first so an ID left from an
					// earlier attempt cannot pass. If several rows match, the last one wins.
					sql += "Select RepID, RepFName || ' ' || RepLName as DriverName from SalesRep where Driver = 1 and Rep=? COLLATE NOCASE and RepPW=?";

					Cursor cDrivers = db.rawQuery(sql, new String[]{txtDriver.getText().toString(), txtPassword.getText().toString()});
					while (cDrivers.moveToNext()) {
						Common.SelectedDriverID = cDrivers.getString(0);
						Common.SelectedDriverName = cDrivers.getString(1);
					}
					cDrivers.close();

					if (!"".equals(Common.SelectedDriverID)) {
						//set the value if it is currently empty, or lower than last invoice no assigned to a device.
						//this will cause this device to start at the max(LastInvoiceNo across all devices)
						if (!Common.AlreadyLoggedIn) {
							String dateTime = Common.GetCurrentDateTimeString(false);
							sql = "";
							sql = "Select LastInvoiceNo, LastDeviceLogID from Devices where DeviceID=" + Common.DeviceID;
							Cursor cTmp = db.rawQuery(sql, null);
							// LastInvoiceNo is only ever raised. CurrentDeviceLogID takes the
							// larger of the stored and in-memory values and then adds one. For
							// example, stored 40 and in-memory 38 give a new DeviceLogID of 41.
							while (cTmp.moveToNext()) {
								int invoiceNo = cTmp.getInt(0);
								int deviceLogID = cTmp.getInt(1);

								if (invoiceNo > Common.LastInvoiceNo)
									Common.LastInvoiceNo = invoiceNo;

								Common.LastDeviceLogID = deviceLogID;

								if (deviceLogID > Common.CurrentDeviceLogID)
									Common.CurrentDeviceLogID = deviceLogID;
							}
							cTmp.close();

							Common.CurrentDeviceLogID = Common.CurrentDeviceLogID + 1;

							// Opens a DeviceLog row with zero end mileage, an empty end time,
							// empty invoice numbers and zero totals. The truck ID is written as
							// both TruckNo and LocationID. dblMileage is written as Java renders a
							// double, such as 12345.0.
							sql = "INSERT INTO DeviceLog (DeviceID, RepID, TruckNo, StartMileage, EndMileage, StartDateTime, EndDateTime, DeviceLogID, StartInvoiceNo, EndInvoiceNo, TotalNoInvoices, TotalSales, TotalCash, LocationID, TruckLoadID, RouteUpdate) VALUES (" + Common.DeviceID + " ," + Common.SelectedDriverID + ", " + Common.SelectedTruckID + "," + dblMileage + ", " + 0 + " , '" + dateTime + "', ''," + String.valueOf(Common.CurrentDeviceLogID) + ", '', '',0 ,0 ,0 , " + Common.SelectedTruckID + "," + Common.SelectedTruckLoadID + ", 0" + " )";
							db.execSQL(sql);

							//update the Devices table with the last device log id
							sql = "Update Devices Set LastDeviceLogID=" + String.valueOf(Common.CurrentDeviceLogID) + " Where DeviceID=" + Common.DeviceID;
							db.execSQL(sql);

							// When the load differs from the prior one, the prior load is marked
							// complete only if it was loaded (LoadedDateTime other than '0'). Its
							// detail rows record the current quantity at its location, or 0 when
							// there is none. TruckInventory and InventoryTransactions are emptied,
							// and InventoryLocations is cleared for the selected truck only.
							if (Common.UseTruckLoadSystem) {
								Common.NeedInventoryDelayFromFirstLogin = true;
								try {
									ErrorLog.LogError("ExistingTruckLoadID=" + priorTruckLoadID + "; SelectedTruckLoadID=" + Common.SelectedTruckLoadID, "Login: Login Clicked, using truck load system.", false);
									// A null prior ID makes equals throw. The catch logs it, the
									// close-out is skipped, and the login continues in the same
									// transaction.
									if (!priorTruckLoadID.equals(Common.SelectedTruckLoadID)) {
										sql = "Update TruckLoads Set Completed=1, RouteUpdate=1 where LoadedDateTime<>'0' and Completed=0 and TruckLoadID=" + priorTruckLoadID;
										db.execSQL(sql);

										sql = "update TruckLoadDetails set RouteUpdate=1, QuantityAtLogout=ifnull((select Quantity from inventoryLocations where ProductID=TruckLoadDetails.ProductID and LotID=TruckLoadDetails.LotID and LocationID=(Select LocationID from TruckLoads where TruckLoadID=TruckLoadDetails.TruckLoadID)),0) Where TruckLoadID=" + priorTruckLoadID;
										db.execSQL(sql);

										db.delete("TruckInventory", null, null);    //for now, we are going to reset.
										db.delete("InventoryLocations", "LocationID=" + Common.SelectedTruckID, null);
										db.delete("InventoryTransactions", null, null);
									}
								} catch (Exception ex) {
									ErrorLog.LogError(ex, "Login: SubmitClicked - existing truck load id not equal to Common.SelectedTruckLoadID", true);
								}

								// On first execution the load is stamped with the login time and
								// this driver as ExecutedBy. From then on ExecutedBy is no longer
								// "0", so later logins treat the load as executed.
								if (!TruckLoadExecuted) {
									try {
										sql = "Update TruckLoads Set LoadedDateTime='" + dateTime + "', ExecutedBy=" + Common.SelectedDriverID + ", RouteUpdate=1 where TruckLoadID=" + Common.SelectedTruckLoadID;
										db.execSQL(sql);
									} catch (Exception ex) {
										ErrorLog.LogError(ex, "Login: SubmitClicked - TruckLoadExecuted=false", true);
									}
								}
							}

							sql = "";
							int iTruckInvCnt = 0;
							// TruckInventory is seeded from InventoryLocations only when it has no
							// rows for this truck, so existing rows are not duplicated.
							sql = "Select count(*) from TruckInventory where LocationID=" + Common.SelectedTruckID;
							cTmp = db.rawQuery(sql, null);
							while (cTmp.moveToNext()) {
								iTruckInvCnt = cTmp.getInt(0);
							}
							cTmp.close();

							//only do this if TruckInventory is empty.
							if (iTruckInvCnt == 0) {
								sql = "";
								sql += "Select il.ProductID, il.LotID, il.Quantity ,il.InventoryLocationsKey from InventoryLocations il where il.LocationID=" + Common.SelectedTruckID;
								cTmp = db.rawQuery(sql, null);
								while (cTmp.moveToNext()) {
									String productID = cTmp.getString(0);
									String lotID = cTmp.getString(1);
									String quantity = cTmp.getString(2);
									String inventoryLocationsKey = cTmp.getString(3);
									// LPLNo joins truck, product and lot with dashes; truck 7,
									// product 1001 and lot 3 give "7-1001-3".
									String lplno = "" + Common.SelectedTruckID + "-" + productID + "-" + lotID;

									sql = "";
									sql = "INSERT INTO TruckInventory (DeviceID, LocationID, ProductID, LotID, Current, QtyLoaded, QtyRemaining, CopiedFromHost, InventoryLocationsKey, LPLNo, RepID, LoadTime) VALUES (" + Common.DeviceID + "," + Common.SelectedTruckID + " ," + productID + ", " + lotID + " , 0," + quantity + " ," + quantity + " , 1, " + inventoryLocationsKey + ", '" + lplno + "'," + Common.SelectedDriverID + " , '" + Common.GetCurrentDateTimeString(false) + "')";
									db.execSQL(sql);
									// After each insert, Current=1 is set for every product that
									// has exactly one row in the whole TruckInventory table. A
									// product with two lots keeps Current=0 on both.
									db.execSQL("Update TruckInventory set Current=1 where ProductID in (Select ProductID from TruckInventory Group by ProductID having Count(*)=1)");

								}
								cTmp.close();
							}
						}

						try {
							// Snapshots every TruckInventory row with IsLogin=1 under
							// CurrentDeviceLogID. This runs on later logins too, reusing the
							// existing ID. A failure is logged and does not stop the commit.
							db.execSQL("Insert Into DeviceLogTruckInventory Select " + Common.DeviceID + " as DeviceID, " + String.valueOf(Common.CurrentDeviceLogID) + " as DeviceLogID, 1 as IsLogin, ProductID, LotID, QtyRemaining as Quantity, 1 as RouteUpdate from TruckInventory");
						} catch (Exception ex) {
							ErrorLog.LogError(ex, "Login.SubmitClicked", Common.Debugging);
						}

						Common.CreateRouteMobileLog(db, "RouteMobile Login", "");

						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();

						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();

						// Persisting the load ID and display lets them survive a restart. commit
						// writes synchronously before the activity finishes.
						sharedPrefsEdit.putString("truckloadid", Common.SelectedTruckLoadID);
						sharedPrefsEdit.putString("truckloaddisplay", Common.SelectedTruckLoadDisplay);
						sharedPrefsEdit.commit();

						Common.AlreadyLoggedIn = true;

						RouteMobileService.LoggedIn = true;

						// The background service is started only when an upload timer delay is
						// configured and no initial download is pending.
						if (Common.RM_UploadTimerDelay > 0) {
							if (!Common.InitialDatabaseDownloadRequired) {
								try {
									Context appContext = Common.getInstance().getApplicationContext();
									Intent serviceIntent = new Intent(appContext, RouteMobileService.class);
									serviceIntent.setAction("Start RouteMobileService");
									ContextCompat.startForegroundService(this, serviceIntent);
								} catch (Exception ex) {
									ErrorLog.LogError(ex, "Error Starting Service From Login Screen", Common.Debugging);
								}
							}
						}

						Common.TruckInventorySyncRequired = true;

						Toast.makeText(Common.ApplicationContext, "Attempting partial sync to obtain  Inventory and Deliveries.", Toast.LENGTH_LONG).show();
						Common.LastLogin = Common.GetCurrentDateTimeString(false);
						Common.LogDeviceStatus(true, false, true, false, false, true);
						Common.Initialized = true;
						Common.PauseSyncs = false;
						// Result 1 tells the caller the login succeeded; CancelAndClose returns
						// -1.
						setResult(1, new Intent()); // return result code of 1 to calling activity.
						finish(); // finish the activity
					} else {
						// Failed credentials end the transaction without marking it successful,
						// and nothing has been written at this point.
						db.endTransaction();
						db.close();
						Common.showDialog("Invalid Login/Password", "Access Denied", this);
					}
				}
			}
		} catch (Exception ex) {
			// Shows the exception text and ends the transaction without marking success, rolling
			// back every write made so far.
			Common.showDialog(ex.getMessage(), "Error", this);
			db.endTransaction();
			if (db.isOpen())
				db.close();

		} finally {
			btnSubmit.setEnabled(true);
		}
	}

	public void CancelClicked() {
		CancelAndClose(false);
	}

	/**
	 * Returns -1, hides the window, finishes and exits the application. If any of these throws,
	 * the process kills itself instead.
	 */
	public void CancelAndClose(boolean FullClose) {
		try {
			setResult(-1, new Intent()); // return result code of -1 to calling activity.
			setVisible(false);
			finish(); // finish the activity
			ExitActivity.exitApplication(this);
		} catch (Exception ex) {
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
	}

	public void DisclaimerClicked() {
		try {
			// Text size is 18, 24 or 28 by screen size code; other codes keep 18. The terms show
			// as dark grey text on pale yellow, anchored to the login layout.
			float txtSize = 18.0f;
			int txtColor = Color.rgb(75, 75, 75);
			switch (Common.ScreenSize) {
				case 0:
					txtSize = 18.0f;
					break;
				case 10:
					txtSize = 24.0f;
					break;
				case 20:
					txtSize = 28.0f;
					break;
			}
			int bkColor = Color.rgb(254, 253, 222);
			Common.ShowPopupWindow(this, loginLinearLayout, Common.RouteMobileDisclaimerTerms, txtColor, txtSize, bkColor);
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Login.DisclaimerClicked", Common.Debugging);
		}
	}

	/**
	 * Only full-sync results are handled. A result of 1 turns the layout green, shows the elapsed
	 * time and may start an update download. Results -1 and -2 turn it red and show the failure. A
	 * result of 0 turns it red and offers a retry through show2ButtonDialog. Each colour change is
	 * posted 200 ms later through a Handler.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	                                final Intent data) {
		Handler handler = new Handler();
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Common.PerformFullSyncActivityCode) {
			switch (resultCode) {
				case -1: {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loginLinearLayout.setBackgroundColor(Color.RED);
						}
					}, 200);
					Common.showDialog("Database Upload Failed!", "Upload Failed", thisContext);
					break;
				}
				case 1: {
					Common.PauseSyncs = false;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loginLinearLayout.setBackgroundColor(Color.rgb(0, 128, 0));
						}
					}, 200);
					Common.showDialog("Total Full Sync Time = " + Common.GetMinutesSecondsFromSeconds(Common.TotalSeconds), "Full Sync Time", thisContext);

					boolean bDownLoadAndInstall = false;
					try {
						db = Common.dbh.getReadableDatabase();
						String cmd = "";
						String snippet = "DownloadLatestAndInstall";
						// Reads only the DownloadLatestAndInstall row. The name is matched
						// case-insensitively, and the setting's value is resolved by
						// Common.GetBooleanSettingValue using that name.
						Cursor cSettings = db.rawQuery("Select SettingName, SettingValue from PocketRouteSettings Where SettingName in ('" + snippet + "')", null);
						while (cSettings.moveToNext()) {
							cmd = cSettings.getString(0);

							if (cmd.toUpperCase().equals("DownloadLatestAndInstall".toUpperCase()) && Common.GetBooleanSettingValue(cmd)) {
								bDownLoadAndInstall = true;
							}
						}
						cSettings.close();

						db.close();

						if (bDownLoadAndInstall) {
							Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadLatestAndInstall, "Downloading RouteMobile", "Please Select Install When Asked", true, null, false);
						}

					} catch (Exception ex) {
						ErrorLog.LogError(ex, "Login: Failure Looking Up Device Commands After Full Sync", Common.Debugging);
					}
					break;
				}
				case 0: {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loginLinearLayout.setBackgroundColor(Color.RED);
						}
					}, 200);
					show2ButtonDialog("Sync Error:\n\nIf a Retry fails, please restart your device.\n\nDo you want to try again?", "Retry Full Sync", "Yes, Perform a FULL SYNC", "No, I have already Full Synced", this);
					break;
				}
				case -2: {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loginLinearLayout.setBackgroundColor(Color.RED);
						}
					}, 200);
					Common.showDialog("Database Download Failed", "Download Failed", thisContext);
					break;
				}
				case 28: {
					if (resultCode == 0 || resultCode == 1) {
						Common.ShowDialogOnUI(Login.this, "All Requested Permissions Have Been Granted.", "Required Permissions Granted");
					}

					break;
				}
				default:
					break;
			}
		}
	} // end onActivityResult method

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login, menu);

		// The exit item is kept in Common and hidden when RM_RemoveExitMenu is set.
		// Common.AssignMenuSize then adjusts the whole menu.
		Common.exit_menu_login = menu.findItem(R.id.exit_menu_login);
		if (Common.RM_RemoveExitMenu) {
			Common.exit_menu_login.setVisible(false);
		}
		Common.AssignMenuSize(menu);

		return true;
	}    // end onCreateOptionsMenu

	/**
	 * Runs before each display of the menu, so titles, checks and visibility always reflect the
	 * current Common values and oldFileDetected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		//set the full sync title based on compression
		MenuItem performFullSyncLogin = menu.findItem(R.id.performFullSync_menu_login);
		if (Common.UseFullSyncCompression)
			performFullSyncLogin.setTitle("Perform Full Sync (compressed)");
		else
			performFullSyncLogin.setTitle("Perform Full Sync");

		//make visible the "print last logout report" menu if we have detected the old database file
		menu.findItem(R.id.print_last_logout_report_menu_login).setVisible(oldFileDetected);

		Common.server_menu_login = menu.findItem(R.id.server_menu_login);

		Common.server1_menu_login = menu.findItem(R.id.server1_menu_login);
		Common.server2_menu_login = menu.findItem(R.id.server2_menu_login);
		Common.server3_menu_login = menu.findItem(R.id.server3_menu_login);
		Common.server4_menu_login = menu.findItem(R.id.server4_menu_login);
		Common.server5_menu_login = menu.findItem(R.id.server5_menu_login);

		compression_menu_login = menu.findItem(R.id.compression_menu_login);
		if (compression_menu_login != null) {
			compression_menu_login.setCheckable(true);
			compression_menu_login.setChecked(Common.UseFullSyncCompression);
			// The compression toggle appears only on devices that Common.IsDevDevice accepts.
			if (!(Common.IsDevDevice())) {
				compression_menu_login.setVisible(false);
			}
		}    //END if (compression_menu_login != null)

		MenuItem show_versatiledex_version_menu_login = menu.findItem(R.id.show_versatiledex_version_menu_login);
		String version_vdex = Common.getVersatileDEXVersion(this);
		// The version item is hidden when the lookup returns "" or "-1".
		if (("".equals(version_vdex)) || "-1".equals(version_vdex)) {
			show_versatiledex_version_menu_login.setVisible(false);
		}

		MenuItem assign_screen_size_normal_menu_login = menu.findItem(R.id.assign_screen_size_normal_menu_login);
		MenuItem assign_screen_size_large_menu_login = menu.findItem(R.id.assign_screen_size_large_menu_login);
		MenuItem assign_screen_size_xlarge_menu_login = menu.findItem(R.id.assign_screen_size_xlarge_menu_login);

		assign_screen_size_normal_menu_login.setChecked(false);
		assign_screen_size_large_menu_login.setChecked(false);
		assign_screen_size_xlarge_menu_login.setChecked(false);

		// Compared case-insensitively. At most one size is checked, and an unrecognised value
		// leaves none checked.
		if ("NORMAL".equals(Common.RM_ScreenSize.toUpperCase()))
			assign_screen_size_normal_menu_login.setChecked(true);

		if ("LARGE".equals(Common.RM_ScreenSize.toUpperCase()))
			assign_screen_size_large_menu_login.setChecked(true);

		if ("XLARGE".equals(Common.RM_ScreenSize.toUpperCase()))
			assign_screen_size_xlarge_menu_login.setChecked(true);

		if (!Common.RM_ShowZenlaTecReports) {
			menu.findItem(R.id.zenlaTecReports_menu_login).setVisible(false);
		}

		// The unlock item is shown only under the truck load system with an exclusion password
		// that is neither empty nor "NO" in any case. For example, "no" hides it and "x9" shows
		// it.
		if (!Common.UseTruckLoadSystem || ("".equals(Common.RM_ExcludeFromTruckLoadPassword) || "NO".equals(Common.RM_ExcludeFromTruckLoadPassword.toUpperCase()))) {
			menu.findItem(R.id.unlock_menu_login).setVisible(false);
		}

		//initialize all Server URL menu items so that they are not visible.
		Common.server1_menu_login.setVisible(false);
		Common.server2_menu_login.setVisible(false);
		Common.server3_menu_login.setVisible(false);
		Common.server4_menu_login.setVisible(false);
		Common.server5_menu_login.setVisible(false);

		for (int iCount = 0; iCount <= Common.WebserviceURLs.size() - 1; iCount++) {
			String url = Common.WebserviceURLs.get(iCount);

			String cleanURL = url;
			String service = "";
			String msrvParts[] = url.split("/");
			if (msrvParts.length >= 3)
				cleanURL = msrvParts[2];    //the server name
			if (msrvParts.length >= 4)
				service = msrvParts[3];    //the service name.

			//replace this bit if it is found.
			cleanURL = cleanURL.replace("www.", "");

			if (service.toUpperCase().endsWith("DEV"))
				cleanURL = "*" + cleanURL;

			//show the menu item for this url position.
			switch (iCount) {
				case 0:
					Common.server1_menu_login.setTitle(cleanURL);
					Common.server1_menu_login.setVisible(true);
					break;
				case 1:
					Common.server2_menu_login.setTitle(cleanURL);
					Common.server2_menu_login.setVisible(true);
					break;
				case 2:
					Common.server3_menu_login.setTitle(cleanURL);
					Common.server3_menu_login.setVisible(true);
					break;
				case 3:
					Common.server4_menu_login.setTitle(cleanURL);
					Common.server4_menu_login.setVisible(true);
					break;
				case 4:
					Common.server5_menu_login.setTitle(cleanURL);
					Common.server5_menu_login.setVisible(true);
					break;
			}
		}

		// Checks the item for the current index. An index outside 0 to 4 leaves no server checked.
		switch (Common.CurrentURLIndex) {
			case 0:
				Common.server1_menu_login.setChecked(true);
				break;
			case 1:
				Common.server2_menu_login.setChecked(true);
				break;
			case 2:
				Common.server3_menu_login.setChecked(true);
				break;
			case 3:
				Common.server4_menu_login.setChecked(true);
				break;
			case 4:
				Common.server5_menu_login.setChecked(true);
				break;
		}
		if (!Common.IsDevDevice()) {
			MenuItem download_debug_database_menu_login = menu.findItem(R.id.download_debug_database_menu_login);
			download_debug_database_menu_login.setVisible(false);
		}

		return true;
	}    // end onPrepareOptionsMenu method

	/**
	 * Dispatches on the item ID. Any exception is logged and the method returns false; unmatched
	 * items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();

			if (item.getItemId() == R.id.exit_menu_login) {
				CancelAndClose(false);
				return true;
			} else if (item.getItemId() == R.id.permission_menu) {
				// Requests missing permissions through CheckPermissions. If no request is needed,
				// a dialog says everything is already granted.
				CheckPermissions CP = new CheckPermissions();
				boolean bPerformRequest = CP.PerformPermissionsRequestRequired(thisActivity);

				if (!bPerformRequest) {
					Common.ShowDialogOnUI(Login.this, "The required permissions have already been granted.", "All Required Permissions Granted");
				}
				return true;
			} else if (item.getItemId() == R.id.printSetup_menu_login) {
				Intent i = new Intent();
				i.setClassName("com.zenlatec", "com.zenlatec.PrinterSelection");
				startActivityForResult(i, Common.PrinterSetupActivityCode);
				return true;
			} else if (item.getItemId() == R.id.printTest_menu_login) {
				// Common.PrintItem tells the printer activity what to print. "logout_prior" pairs
				// with the menu item that is shown only when an OLD backup exists.
				Common.PrintItem = "test";
				Intent i = new Intent();
				i.setClassName("com.zenlatec", Common.PrinterActivityName);
				startActivityForResult(i, Common.PrintActivityCode);
				return true;
			} else if (item.getItemId() == R.id.print_last_logout_report_menu_login) {
				Common.PrintItem = "logout_prior";
				Intent i = new Intent();
				i.setClassName("com.zenlatec", Common.PrinterActivityName);
				startActivityForResult(i, Common.PrintActivityCode);
				return true;
			} else if (item.getItemId() == R.id.routemobile_build_date_menu_login) {
				Common.DisplayRouteMobileBuildDateTime(thisActivity);
				return true;
			} else if (item.getItemId() == R.id.show_android_id_menu_login) {
				Common.ShowDialogOnUI(Login.this, Common.android_id, "Android ID (fingerprint)");
				return true;
			} else if (item.getItemId() == R.id.show_versatiledex_version_menu_login) {
				String version_vdex = Common.getVersatileDEXVersion(this);
				if (("".equals(version_vdex)) || "-1".equals(version_vdex))
					Common.ShowDialogOnUI(Login.this, "Failed to lookup Versatile DEX Version", "Notice:");
				else
					Common.ShowDialogOnUI(Login.this, version_vdex, "Current Versatile DEX Version");

				return true;
			} else if (item.getItemId() == R.id.download_debug_database_menu_login) {
				Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadDebugDatabase, "Downloading RouteMobile Database", "Please Restart RouteMobile When The Download Is Complete", true, null, false);
				return true;
			} else if (item.getItemId() == R.id.download_latest_version_menu_login) {
				Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadLatestManualInstall, "Downloading RouteMobile", "Please exit RouteMobile and reinstall once the download is complete.", true, null, false);
				return true;
			} else if (item.getItemId() == R.id.download_latest_version_and_install_menu_login) {
				Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadLatestAndInstall, "Downloading RouteMobile", "Please Select Install When Asked", true, null, false);
				return true;
			} else if (item.getItemId() == R.id.download_screenconnect_and_install_menu_login) {
				Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadAndInstallScreenConnect, "Downloading ScreenConnect", "Please Select Install When Asked", true, null, false);
				return true;
			} else if (item.getItemId() == R.id.download_versatiledex_and_install_menu_login) {
				Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.DownloadAndInstallVersatileDEX, "Downloading VersatileDEX", "Please Select Install When Asked", true, null, false);
				return true;
			} else if (item.getItemId() == R.id.configuration_menu_login) {
				Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.RefreshSyncServerURLs, "Refreshing Sync Server URL's", "The Sync Server URL's Are Being Refreshed", true, null, false);
				return true;
			} else if (item.getItemId() == R.id.dashboard_menu_login) {
				//open the sync server's host in the browser
				String[] url_parts = Common.WebserviceURL.replace("\\", "/").trim().replace("https://", "").trim().replace("http://", "").trim().split("/");
				if (url_parts.length > 0) {
					LaunchBrowser("https://" + url_parts[0].trim());
				}
				return true;
			} else if (item.getItemId() == R.id.server1_menu_login) {
				// Each server item checks itself, sets the index and URL, and saves the URL so
				// SetSyncServer restores it on the next start. An index past the list size throws,
				// and the outer catch logs it.
				Common.server1_menu_login.setChecked(true);
				Common.CurrentURLIndex = 0;
				Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				sharedPrefsEdit.putString("currentWebServiceURL", Common.WebserviceURL);
				sharedPrefsEdit.commit();

				return true;
			} else if (item.getItemId() == R.id.server2_menu_login) {
				Common.server2_menu_login.setChecked(true);
				Common.CurrentURLIndex = 1;
				Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				sharedPrefsEdit.putString("currentWebServiceURL", Common.WebserviceURL);
				sharedPrefsEdit.commit();
				return true;
			} else if (item.getItemId() == R.id.server3_menu_login) {
				Common.server3_menu_login.setChecked(true);
				Common.CurrentURLIndex = 2;
				Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				sharedPrefsEdit.putString("currentWebServiceURL", Common.WebserviceURL);
				sharedPrefsEdit.commit();

				return true;
			} else if (item.getItemId() == R.id.server4_menu_login) {
				Common.server4_menu_login.setChecked(true);
				Common.CurrentURLIndex = 3;
				Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				sharedPrefsEdit.putString("currentWebServiceURL", Common.WebserviceURL);
				sharedPrefsEdit.commit();

				return true;
			} else if (item.getItemId() == R.id.server5_menu_login) {
				Common.server5_menu_login.setChecked(true);
				Common.CurrentURLIndex = 4;
				Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				sharedPrefsEdit.putString("currentWebServiceURL", Common.WebserviceURL);
				sharedPrefsEdit.commit();

				return true;
			} else if (item.getItemId() == R.id.upload_database_to_kcs_menu_login) {
				show2ButtonDialogUploadDatabase("Are you sure that you would like to upload your database to KCS?", "Upload Database To KCS", "Yes, Upload Database", "No, Do Not Upload", thisContext);
				return true;
			} else if (item.getItemId() == R.id.unlock_menu_login) {
				// The password field doubles as the unlock code. It must equal
				// RM_ExcludeFromTruckLoadPassword exactly, including case, before the code is sent
				// to the asynchronous escape call.
				if ("".equals(txtPassword.getText().toString())) {
					Common.showDialog("Unlock Code Must Be Entered In Password Field", "Access Denied", thisContext);
					return true;
				}
				if (!txtPassword.getText().toString().equals(Common.RM_ExcludeFromTruckLoadPassword)) {
					Common.showDialog("Invalid Unlock Code", "Access Denied", thisContext);
					return true;
				}
				String[] args = {txtPassword.getText().toString()};
				Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.EscapeTruckLoad, "Escaping Truck Load", "Please Restart RouteMobile When Complete", true, args, false);

				return true;
			} else if (item.getItemId() == R.id.export_database_to_storage_menu_login) {
				Common.ExportDatabaseToDevicesStorage(thisContext, false);

				return true;
			} else if (item.getItemId() == R.id.zenlaTecReports_menu_login) {
				// Takes the host from index 2 of the split URL, or the fixed fallback host when
				// the URL is shorter. It always builds an https address ending in
				// "/routemanreports".
				String msrvName = "https://";

				String[] url_parts = Common.WebserviceURL.split("/");
				String mSRV = "rms.example";

				if (url_parts.length >= 3)
					mSRV = url_parts[2];

				msrvName += mSRV;
				msrvName += "/routemanreports";

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(msrvName));
				startActivity(intent);
				return true;
			} else if (item.getItemId() == R.id.performFullSync_menu_login) {
				// Same launch as the full-sync dialog, but it leaves FullSyncLaunched alone and
				// also saves the current server URL to preferences.
				Common.InitialDatabaseDownloadRequired = false;
				Common.HotShotUnacknowledged = false;
				Common.PauseSyncs = false;
				Intent i = new Intent();
				i.setClassName("com.zenlatec", "com.zenlatec.PerformFullSync");
				startActivityForResult(i, Common.PerformFullSyncActivityCode);

				sharedPrefsEdit.putString("currentWebServiceURL", Common.WebserviceURL);
				sharedPrefsEdit.commit();

				return true;
			} else if (item.getItemId() == R.id.performForcedFullSync_menu_login) {
				// The forced sync requires the Driver field to equal DirectFullSyncPassword. It
				// also sets SkipUpload and ForcedFullSyncCheck before launching the same sync
				// activity.
				if (txtDriver.getText().toString().equals(Common.DirectFullSyncPassword)) {
					Common.InitialDatabaseDownloadRequired = false;
					Common.SkipUpload = true; // we always skip the upload.
					Common.ForcedFullSyncCheck = "ForcedFullSync";
					Common.HotShotUnacknowledged = false;
					Common.PauseSyncs = false;
					Intent i = new Intent();
					i.setClassName("com.zenlatec", "com.zenlatec.PerformFullSync");
					startActivityForResult(i, Common.PerformFullSyncActivityCode);
					sharedPrefsEdit.putString("currentWebServiceURL", Common.WebserviceURL);
					sharedPrefsEdit.commit();
				} else {
					Common.showDialog("Invalid Direct Full Sync Password", "Password Required", thisContext);
				}

				return true;
			} else if (item.getItemId() == R.id.compression_menu_login) {
				// The new setting is the inverse of the item's current check. The check mark
				// itself is reset from Common by onPrepareOptionsMenu the next time the menu
				// opens. Both the full and partial compression settings are saved as 1 or 0.
				Common.UseFullSyncCompression = !compression_menu_login.isChecked();
				Common.UsePartialSyncCompression = !compression_menu_login.isChecked();

				//save the compression setting in the database
				try {
					String value = "0";
					if (Common.UseFullSyncCompression)
						value = "1";

					db = Common.dbh.getWritableDatabase();
					db.execSQL("Update PocketRouteSettings Set SettingValue=" + value + " where SettingName='UseFullSyncCompression'");
					db.execSQL("Update PocketRouteSettings Set SettingValue=" + value + " where SettingName='UsePartialSyncCompression'");
					db.close();
				} catch (Exception ex) {
					ErrorLog.LogError(ex, "Main: onOptionsItemSelected - compression_menu_login", true);
				}
				return true;
			} else if (item.getItemId() == R.id.assign_screen_size_normal_menu_login) {
				// Each size item passes its size name to Common.UpdateScreenSize;
				// onPrepareOptionsMenu later checks the item matching RM_ScreenSize.
				Common.UpdateScreenSize(thisContext, "Normal");
				return true;
			} else if (item.getItemId() == R.id.assign_screen_size_large_menu_login) {
				Common.UpdateScreenSize(thisContext, "Large");
				return true;
			} else if (item.getItemId() == R.id.assign_screen_size_xlarge_menu_login) {
				Common.UpdateScreenSize(thisContext, "XLarge");
				return true;
			}

			return super.onOptionsItemSelected(item);
		} catch (Exception e) {
			ErrorLog.LogError(e, "Login: OnOptionItemSelected - Main Try/Catch", true);
		}
		return false;
	}

	/**
	 * A failed start, such as no app able to view the URL, is logged rather than thrown.
	 */
	private void LaunchBrowser(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Login.LaunchBrowser ERROR: " + ex.getMessage(), Common.Debugging);
		}
	}

	/**
	 * Back does nothing, so the screen is left only through Cancel, the exit item or a successful
	 * login.
	 */
	@Override
	public void onBackPressed() {
	}

} // end class
