/*
 * Shows one customer reminder passed in through Intent extras and lets the driver acknowledge it,
 * cancel it, or leave it unchanged. Acknowledging or cancelling stamps the matching Reminders row,
 * found by CustomerID and WhenCreated, with the current time and driver, then finishes. The result
 * code is 2 whenever the Delivery extra is "TRUE"; otherwise it is 1 after an update and 0 on
 * exit. Syncs stay paused while the screen exists.
 */
package com.zenlatec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

public class ViewReminder extends Activity {
	
	/**
	 * Static fields: every new instance overwrites them in onCreate from its own Intent.
	 */
	private static String Reminder = "";
	private static String Delivery = "";
	private static String CustomerID = "";
	private static String WhenCreated = "";
	private static String CompanyName = "";
	
	/**
	 * Extra keys for the caller; CustomerID and WhenCreated together pick the Reminders row the
	 * buttons update.
	 */
	public static final String COMPANY_NAME = "CompanyName";
	public static final String REMINDER = "Reminder";
	public static final String DELIVERY = "";
	public static final String CUSTOMER_ID = "CustomerID";
	public static final String WHEN_CREATED = "WhenCreated";

	
	TextView lblViewReminderCompanyName;
	EditText txtViewReminder;
	Button btnNotedReminder;
	Button btnCancelThisReminder;
	Button btnExitReminder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		switch (Common.ScreenSize) {
			case 0:
				setContentView(R.layout.view_reminder);
				break;
			case 10:
				setContentView(R.layout.view_reminder_large);
				break;
			case 20:
				setContentView(R.layout.view_reminder_xlarge);
				break;
			default:
				setContentView(R.layout.view_reminder);
				break;
		}

        
        Common.PauseSyncs = true;
        
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		CustomerID = getIntent().getStringExtra(CUSTOMER_ID);
		WhenCreated = getIntent().getStringExtra(WHEN_CREATED);
		CompanyName = getIntent().getStringExtra(COMPANY_NAME);
		Reminder = getIntent().getStringExtra(REMINDER);
		Delivery = getIntent().getStringExtra(DELIVERY);
		
		LoadControls();
        
    }
	
	@Override
	public void onDestroy() {
		Common.PauseSyncs = false;
		super.onDestroy();
	}

    public void LoadControls() {
		lblViewReminderCompanyName = (TextView) findViewById(R.id.lblViewReminderCompanyName);
		lblViewReminderCompanyName.setText(CompanyName);
		// A long press on the company name opens the options menu; returning false leaves the
		// event unconsumed.
		lblViewReminderCompanyName.setOnLongClickListener(new OnLongClickListener() {
	        public boolean onLongClick(View v) {
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
						openOptionsMenu();
				    }
				});
				
				return false;
	        }
	    });

		txtViewReminder = (EditText) findViewById(R.id.txtViewReminder);
		txtViewReminder.setText(Reminder);
		txtViewReminder.setBackgroundColor(Color.WHITE);
		txtViewReminder.setTextColor(Color.BLACK);
				
		btnNotedReminder = (Button) findViewById(R.id.btnNotedReminder);
		btnCancelThisReminder = (Button) findViewById(R.id.btnCancelThisReminder);
		btnExitReminder = (Button) findViewById(R.id.btnExitReminder);

		btnNotedReminder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReminderNoted();
			}
		});

		btnCancelThisReminder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReminderCancelled();
			}
		});		

		btnExitReminder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReminderExited();
			}
		});		

    }
	
	/**
	 * Sets WhenAcknowledged on the matching row. If the update throws, the error is logged and the
	 * screen stays open with no result set.
	 */
	public void ReminderNoted() {
		Intent resultIntent;
		
		try {
			
			String sSQL;
			String sDateTime = Common.GetCurrentDateTimeString(false);
			
			SQLiteDatabase db;
			db = Common.dbh.getWritableDatabase();
	        db.beginTransaction();
			
			try {
			sSQL = "Update Reminders set WhenAcknowledged=?, RepID=?, RouteUpdate=1 where CustomerID=? and WhenCreated=?";
			db.execSQL(sSQL, new Object[] { sDateTime, Common.SelectedDriverID, CustomerID, WhenCreated });
			
			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			db.close();
			}
			
			resultIntent = new Intent();
			if ("TRUE".equals(Delivery)) {
				setResult(2, resultIntent);
			} else {
				setResult(1, resultIntent);
			}
			finish();

		} catch (Exception ex) {
			ErrorLog.LogError(ex, "ViewReminder: ReminderNoted", Common.Debugging);
		}

	}
	
	/**
	 * Works like ReminderNoted but sets WhenCancelled instead, with the same result codes and the
	 * same behaviour on failure.
	 */
	public void ReminderCancelled() {
		Intent resultIntent;
		
		try {
		
			String sSQL;
			String sDateTime = Common.GetCurrentDateTimeString(false);
	        
			SQLiteDatabase db;
			db = Common.dbh.getWritableDatabase();
	        db.beginTransaction();

			try {
			sSQL = "Update Reminders set WhenCancelled=?, RepID=?, RouteUpdate=1 where CustomerID=? and WhenCreated=?";
			db.execSQL(sSQL, new Object[] { sDateTime, Common.SelectedDriverID, CustomerID, WhenCreated });

			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			db.close();
			}
			
			resultIntent = new Intent();
			if ("TRUE".equals(Delivery)) {
				setResult(2, resultIntent);
			} else {
				setResult(1, resultIntent);
			}
			finish();
			
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "ViewReminder: ReminderCancelled", Common.Debugging);
		}		

	}

	/**
	 * Leaves the row untouched and gives result 0, unless Delivery is "TRUE".
	 */
	public void ReminderExited() {

		Intent resultIntent = new Intent();

		if ("TRUE".equals(Delivery)) {
			setResult(2, resultIntent);
		} else {
			setResult(0, resultIntent);
		}
		finish();		
	}
	
	/**
	 * Back is ignored, so one of the three buttons must be used to leave.
	 */
	@Override
    public void onBackPressed() {
    }
}
