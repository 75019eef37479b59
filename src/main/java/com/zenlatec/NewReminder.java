/*
 * Lets the user enter a reminder with a due date for the current customer and saves it as a row in
 * the local Reminders table. onCreate picks a layout by Common.ScreenSize, pauses syncs until
 * onDestroy, and wires up the form in LoadControls. The due date field opens a date picker on
 * focus, on a key or on a long press. onCreateDialog seeds the picker by parsing the field in the
 * order set by Common.RM_DateFormat, and datePickerListener writes the chosen date back in that
 * same order. Submit saves and finishes with result 1, cancel finishes with RESULT_CANCELED, and
 * the back key is ignored.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import java.util.Calendar;

public class NewReminder extends Activity {

	public NewReminder() {
	}

	EditText txtReminderDueDate;
	EditText txtReminder;
	Button btnSubmitReminder;
	Button btnCancelReminder;
	TextView lblCompanyName;

	/**
	 * Id passed to showDialog. onCreateDialog builds the date picker only for this id and returns
	 * null for any other.
	 */
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Shared by onCreateDialog and datePickerListener. onCreateDialog stores a 0-based month for
	 * DatePickerDialog, while the listener stores the 1-based month it displays.
	 */
	private int year;
	private int month;
	private int day;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Layout follows Common.ScreenSize: 10 picks the large layout, 20 the extra large one, and
		// 0 or any other value the default.
		switch (Common.ScreenSize) {

		case 0:
			setContentView(R.layout.new_reminder);
			break;

		case 10:
			setContentView(R.layout.new_reminder_large);
			break;

		case 20:
			setContentView(R.layout.new_reminder_xlarge);
			break;

		default:
			setContentView(R.layout.new_reminder);
			break;

		}

		// Allow no syncs during this time
		Common.PauseSyncs = true;

		// Set the orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must run after setContentView, because LoadControls looks up its views in the chosen
		// layout.
		LoadControls();

	}

	@Override
	public void onDestroy() {
		// Lifts the sync pause set in onCreate.
		Common.PauseSyncs = false;
		super.onDestroy();
	}

	public void LoadControls() {

		lblCompanyName = (TextView) findViewById(R.id.lblCompanyName);
		lblCompanyName.setText(Common.CurrentCustomer.CompanyName);

		lblCompanyName
				.setOnLongClickListener(new View.OnLongClickListener() {

					public boolean onLongClick(View v) {
						// Returning false below leaves the long press unconsumed; the options menu
						// is opened through runOnUiThread.
						NewReminder.this.runOnUiThread(new Runnable() {

							public void run() {
								openOptionsMenu();
							}

						});

						return false;
					}

				});

		txtReminderDueDate = (EditText) findViewById(R.id.txtReminderDueDate);
		txtReminder = (EditText) findViewById(R.id.txtReminder);
		btnSubmitReminder = (Button) findViewById(R.id.btnSubmitReminder);
		btnCancelReminder = (Button) findViewById(R.id.btnCancelReminder);

		// Use a date input type for the due date field
		txtReminderDueDate.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);

		// Show the date picker when the field gains focus
		txtReminderDueDate
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus == true) {
							showDialog(DATE_DIALOG_ID);
						}
					}
				});

		// Any key press on the date field opens the date picker
		txtReminderDueDate.setOnKeyListener(new OnKeyListener() {
			// Fires on every key event, both down and up, and returns false so the key still
			// reaches the field.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				showDialog(DATE_DIALOG_ID);
				return false;
			}
		});

		// If the person decides to long press on the date field, try again
		txtReminderDueDate.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showDialog(DATE_DIALOG_ID);
				return false;
			}
		});

		// Default the date to today's date
		if ("".equals(txtReminderDueDate.getText().toString())) {
			// Runs only when the field is empty, so LoadControls keeps any date already entered.
			txtReminderDueDate.setText(Common.GetTodaysDateAsString(true));
		}

		btnSubmitReminder.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				NewReminder.this.SubmitNewReminder();
			}
		});

		btnCancelReminder.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				NewReminder.this.NewReminderCancelled();
			}
		});

	}

	/**
	 * The framework calls this only the first time showDialog uses an id and then caches the
	 * dialog. The picker's starting date therefore comes from the field text at that first
	 * showing, and later openings reuse the same picker.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:

			String dateString = txtReminderDueDate.getText().toString();
			if ("".equals(dateString.trim())) {
				// Use the current date as the default date in the picker
				final Calendar c = Calendar.getInstance();
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
				year = c.get(Calendar.YEAR);
			}

			else if ("dd/mm/yyyy".equals(Common.RM_DateFormat.toLowerCase())) {

				// For dd/mm/yyyy, day is the text before the first slash, month is the two
				// characters after it less 1 (DatePicker months start at 0), and year is the last
				// four characters. With the slash at index 2, day is characters 0–1 and month is
				// characters 3–4. A two-digit month is expected, as the listener writes.
				int index1 = dateString.indexOf("/");

				day = Integer.parseInt(dateString.substring(0, index1));
				month = Integer.parseInt(dateString.substring(index1 + 1,
						index1 + 3)) - 1;
				year = Integer.parseInt(dateString.substring(
						dateString.length() - 4, dateString.length()));

			} else {

				// Any other format is read month first: month is the text before the first slash
				// minus 1, and day is the two characters after it.
				int index1 = dateString.indexOf("/");

				month = Integer.parseInt(dateString.substring(0, index1)) - 1;
				day = Integer.parseInt(dateString.substring(index1 + 1,
						index1 + 3));
				year = Integer.parseInt(dateString.substring(
						dateString.length() - 4, dateString.length()));

			}

			return new DatePickerDialog(this, datePickerListener, year, month,
					day);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			// Converts DatePicker's 0-based month to the 1-based value shown; for example, 0
			// becomes 1 and is then padded to "01".
			month = selectedMonth + 1;
			day = selectedDay;

			// Zero-pad the month and day, then format per the date preference
			String stringValueOfMonth = String.valueOf(month);
			// Padding to two digits gives the fixed-width month and day that the two-character
			// substrings in onCreateDialog rely on.
			while (stringValueOfMonth.length() < 2) {
				stringValueOfMonth = "0" + stringValueOfMonth;
			}

			String stringValueOfDay = String.valueOf(day);
			while (stringValueOfDay.length() < 2) {
				stringValueOfDay = "0" + stringValueOfDay;
			}

			// Same case-insensitive check as onCreateDialog, so the text written back parses the
			// same way the next time.
			if ("dd/mm/yyyy".equals(Common.RM_DateFormat.toLowerCase())) {

				txtReminderDueDate.setText(stringValueOfDay + "/" + stringValueOfMonth + "/" + String.valueOf(year));

			} else  {

				txtReminderDueDate.setText(stringValueOfMonth + "/" + stringValueOfDay + "/" + String.valueOf(year));
				
			}

		}
	};

	public void SubmitNewReminder() {

		try {
			// An empty message shows a dialog and leaves the screen open; only non-empty text
			// reaches the insert.
			if ("".equals(txtReminder.getText().toString())) {
				Common.showDialog("Reminder Message Is Required",
						"No Reminder Message Entered", this);
			} else {

				// Any exception from here on is logged by the catch, and the activity stays open.
				SQLiteDatabase db = Common.dbh.getWritableDatabase();
				db.beginTransaction();

				// Continue otherwise
				ContentValues newReminder = new ContentValues();
				newReminder.put("CustomerID",
						Common.CurrentCustomer.CustomerID);
				newReminder.put("WhenCreated",
						Common.GetCurrentDateTimeString(false));
				newReminder.put("Reminder", txtReminder.getText().toString());
				newReminder.put("DueDate", Common
						.GetDateForDatabaseFromString(txtReminderDueDate
								.getText().toString()));
				newReminder.put("RouteUpdate", 1);
				db.insert("Reminders", null, newReminder);

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				// 1 equals Activity.RESULT_FIRST_USER, which lets the caller tell a saved reminder
				// from a cancel (RESULT_CANCELED, 0).
				setResult(1, new Intent());
				finish();
			}
		} catch (Exception e) {
			ErrorLog.LogError(e, "NewReminder: SubmitNewReminder", true);
		}

	}

	public void NewReminderCancelled() {

		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Because super is not called, the activity ends only through the submit or cancel buttons,
	 * and each of them sets a result first.
	 */
	@Override
	public void onBackPressed() {
		// The back button is disabled on this screen
	}
}
