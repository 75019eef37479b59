package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TruckLogTest extends AppTest {

    @Test
    public void fuelStopEnteredSavedAndUploaded() throws Exception {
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
        ((EditText) log.get().findViewById(R.id.txtLogDate)).setText("12/15/2026");
        ((EditText) log.get().findViewById(R.id.txtLogTime)).setText("3:05 PM");
        log.get().findViewById(R.id.btnSubmitTruckLog).performClick();
        assertEquals(1, shadowOf(log.get()).getResultCode());
        shadowOf(main.get()).receiveResult(log.get().getIntent(), 1, new Intent());
        idle();
        assertEquals("Truck Log Entered", lastDialogMessage());
        log.pause().stop().destroy();

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> serverRows("select * from TruckLogs").size() == 1);
        Map<String, Object> row = serverRows("select * from TruckLogs").get(0);
        assertEquals("7 1 48213.5 31.2 118.56 12/15/2026 3:05 PM IA", row.get("DeviceID") + " " + row.get("RepID") + " " + row.get("Odometer") + " "
                + row.get("Gallons") + " " + row.get("Dollars") + " " + row.get("LogDate") + " " + row.get("LogTime") + " " + row.get("State"));
    }

    @Test
    public void entryRefusedUntilCompleteAndStatesHiddenByX() throws Exception {
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_TruckLogStates', 'x')");
        ActivityController<Main> main = loggedInMain();
        ActivityController<TruckLog> log = truckLog(main);
        assertEquals(View.GONE, log.get().findViewById(R.id.tableRowStates).getVisibility());
        EditText odometer = log.get().findViewById(R.id.txtOdometer);
        EditText gallons = log.get().findViewById(R.id.txtGallons);
        EditText dollars = log.get().findViewById(R.id.txtDollars);
        EditText date = log.get().findViewById(R.id.txtLogDate);
        View submit = log.get().findViewById(R.id.btnSubmitTruckLog);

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
        assertEquals(0, count());

        log.get().findViewById(R.id.btnCancelTruckLog).performClick();
        assertEquals(0, shadowOf(log.get()).getResultCode());
        assertEquals(0, count());
    }

    private static int count() {
        try (android.database.Cursor c = Common.dbh.getReadableDatabase().rawQuery("select * from TruckLogs", null)) {
            return c.getCount();
        }
    }

    private ActivityController<TruckLog> truckLog(ActivityController<Main> main) {
        shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).clickMenuItem(R.id.enterTruckLog_menu);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.TruckLog", intent.getComponent().getClassName());
        ActivityController<TruckLog> log = Robolectric.buildActivity(TruckLog.class, intent).setup();
        idle();
        return log;
    }
}
