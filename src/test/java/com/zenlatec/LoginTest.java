/*
 * Drives the login flow. One test checks that a good login does four things: it stores the driver
 * name, writes a DeviceLog session row with RepID 1 and start mileage 1000, starts the route
 * service and opens the truck inventory screen. The other test enters three bad inputs in turn and
 * checks the refusal dialog each one raises, and that no success result is set.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.zenlatec.classes.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void driverLogsInOpensASessionAndStartsTheService() throws Exception {
        ActivityController<Main> main = loggedInMain();

        assertEquals("John Smith", Common.SelectedDriverName);
        // The session row is found by the id the login left in Common.CurrentDeviceLogID, so this
        // checks the row written by this login and not an older one.
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select RepID, StartMileage from DeviceLog where DeviceLogID=?",
                new String[]{String.valueOf(Common.CurrentDeviceLogID)})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            assertEquals(1000, c.getInt(1));
        }
        // The shadow keeps started services and started activities in separate queues, and each
        // getNext call takes the oldest entry not yet read.
        assertEquals("Start RouteMobileService", shadowOf(main.get()).getNextStartedService().getAction());
        assertEquals("com.zenlatec.TruckInventory", shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesWhatItCannotAccept() throws Exception {
        ActivityController<Main> main = syncedMain();
        Login screen = loginScreen(main, "JSMITH", "wrong", "1000");
        screen.findViewById(R.id.btnSubmitLogin).performClick();
        assertEquals("Invalid Login/Password", lastDialogMessage());

        ((android.widget.EditText) screen.findViewById(R.id.txtDriver)).setText("");
        screen.findViewById(R.id.btnSubmitLogin).performClick();
        assertEquals("Driver Required", lastDialogMessage());

        ((android.widget.EditText) screen.findViewById(R.id.txtDriver)).setText("JSMITH");
        ((android.widget.EditText) screen.findViewById(R.id.txtPassword)).setText("1234");
        ((android.widget.EditText) screen.findViewById(R.id.txtStartMileage)).setText("abc");
        // Once the driver and password are accepted, only the non-numeric mileage is left to
        // refuse.
        screen.findViewById(R.id.btnSubmitLogin).performClick();
        assertEquals("Mileage Must Be Numeric", lastDialogMessage());
        // Result code 0 (RESULT_CANCELED) shows that none of the three refused submits set a
        // success result.
        assertEquals(0, shadowOf(screen).getResultCode());
    }
}
