package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenlatec.classes.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TruckLogTest extends AppTest {

    @Test
    public void fuelStopEnteredSavedAndUploaded() throws Exception {
        // The setting is a comma-separated list of Name|Abbreviation pairs; the spinner lists the
        // two names, and choosing index 1 later uploads "IA".
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_TruckLogStates', 'Illinois|IL, Iowa|IA')");
        ActivityController<Main> main = loggedInMain();
        ActivityController<TruckLog> log = truckLog(main);
        Spinner states = log.get().findViewById(R.id.spinStates);
        assertEquals(2, states.getCount());
        assertEquals("Illinois", states.getSelectedItem());
        states.setSelection(1);
        idle();

        ((EditText) log.get().findViewById(R.id.txtOdometer)).setText("48213.5");
        ((EditText) log.get().findViewById(R.id.txtGallons)).setText("31.2");
        ((EditText) log.get().findViewById(R.id.txtDollars)).setText("118.56");
        // Date and time come from pickers that open at what the fields hold.
        EditText date = log.get().findViewById(R.id.txtLogDate);
        date.setText("03/09/2026");
        // Focusing the field opens a DatePickerDialog that starts at the field's date; the
        // picker's month is zero-based, so 03/09/2026 reads as 2026 2 9.
        date.requestFocus();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("2026 2 9", datePicker.getDatePicker().getYear() + " " + datePicker.getDatePicker().getMonth() + " " + datePicker.getDatePicker().getDayOfMonth());
        // Month 11 is December, so the field reads 12/15/2026 after OK is clicked.
        datePicker.updateDate(2026, 11, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        EditText time = log.get().findViewById(R.id.txtLogTime);
        time.setText("3:05 PM");
        time.requestFocus();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // "3:05 PM" opens the picker at hour 15, minute 5; the chosen 13:07 is written back in
        // 12-hour form as 1:07 PM.
        assertEquals("15 5", shadowOf(timePicker).getHourOfDay() + " " + shadowOf(timePicker).getMinute());
        timePicker.updateTime(13, 7);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("12/15/2026 1:07 PM", date.getText() + " " + time.getText());
        log.get().findViewById(R.id.btnSubmitTruckLog).performClick();
        // Result code 1 means the entry was saved; Robolectric does not pass it to Main by itself,
        // so the next line delivers it, and only then does Main show the confirmation.
        assertEquals(1, shadowOf(log.get()).getResultCode());
        shadowOf(main.get()).receiveResult(log.get().getIntent(), 1, new Intent());
        idle();
        assertEquals("Truck Log Entered", lastDialogMessage());
        log.pause().stop().destroy();

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        // The server row appears first; the local RouteUpdate flags are cleared only after the
        // reply, so both conditions are awaited.
        waitUntil(() -> serverRows("select * from TruckLogs").size() == 1);
        waitUntil(() -> pending("TruckLogs") == 0);
        Map<String, Object> row = serverRows("select * from TruckLogs").get(0);
        assertEquals("7 1 48213.5 31.2 118.56 12/15/2026 1:07 PM IA", row.get("DeviceID") + " " + row.get("RepID") + " " + row.get("Odometer") + " "
                + row.get("Gallons") + " " + row.get("Dollars") + " " + row.get("LogDate") + " " + row.get("LogTime") + " " + row.get("State"));
    }

    @Test
    public void entryRefusedUntilCompleteAndStatesHiddenByX() throws Exception {
        // A value of "x" hides the whole state row, so no state is asked for.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_TruckLogStates', 'x')");
        ActivityController<Main> main = loggedInMain();
        ActivityController<TruckLog> log = truckLog(main);
        assertEquals(View.GONE, log.get().findViewById(R.id.tableRowStates).getVisibility());
        EditText odometer = log.get().findViewById(R.id.txtOdometer);
        EditText gallons = log.get().findViewById(R.id.txtGallons);
        EditText dollars = log.get().findViewById(R.id.txtDollars);
        EditText date = log.get().findViewById(R.id.txtLogDate);
        View submit = log.get().findViewById(R.id.btnSubmitTruckLog);

        // Each submit stops at the first failing check, in the order odometer, odometer numeric,
        // gallons, dollars numeric, date; 02/30 fails because February has no 30th day.
        submit.performClick();
        assertEquals("Odometer Reading Required", lastDialogMessage());
        odometer.setText("12a");
        submit.performClick();
        assertEquals("Odometer Reading Must Be Numeric", lastDialogMessage());
        odometer.setText("48213");
        submit.performClick();
        assertEquals("Gallons Required", lastDialogMessage());
        gallons.setText("30");
        dollars.setText("ten");
        submit.performClick();
        assertEquals("Dollars Must Be Numeric", lastDialogMessage());
        dollars.setText("110");
        date.setText("02/30/2026");
        submit.performClick();
        assertEquals("Log Date Must Be A Valid Date", lastDialogMessage());
        // A refused entry writes nothing to the local TruckLogs table.
        assertEquals(0, count());

        log.get().findViewById(R.id.btnCancelTruckLog).performClick();
        // Cancel finishes with result code 0, and again no row is stored.
        assertEquals(0, shadowOf(log.get()).getResultCode());
        assertEquals(0, count());
    }

    /** Rows the device still has to upload. */
    static int pending(String table) {
        // RouteUpdate=1 marks a row not yet uploaded; the table name is concatenated, so only
        // fixed names belong here.
        try (android.database.Cursor c = Common.dbh.getReadableDatabase().rawQuery("select * from " + table + " where RouteUpdate=1", null)) {
            return c.getCount();
        }
    }

    private static int count() {
        try (android.database.Cursor c = Common.dbh.getReadableDatabase().rawQuery("select * from TruckLogs", null)) {
            return c.getCount();
        }
    }

    private ActivityController<TruckLog> truckLog(ActivityController<Main> main) {
        // This call drains the activity Main started while logging in, so the call after the menu
        // click returns TruckLog's intent.
        shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).clickMenuItem(R.id.enterTruckLog_menu);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.TruckLog", intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the fields and dialogs are ready.
        ActivityController<TruckLog> log = Robolectric.buildActivity(TruckLog.class, intent).setup();
        idle();
        return log;
    }
}
