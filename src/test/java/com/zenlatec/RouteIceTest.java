/*
 * Tests RouteIce equipment values. With UseRouteIce set, a restarted Main loads the ids of
 * customers that have quick-value rows. The customer tab shows its values button only for those
 * ids. RICValues fetches the chosen customer's rows and formats each one, and when the back office
 * is stopped it shows a failure text instead.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.customertabs.Cust1Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RouteIceTest extends AppTest {

    /**
     * The values are bound in column order, so each execute below passes 15 arguments in that
     * order.
     */
    private static final String QUICK_VALUES = "insert into ServerRICQuickValues (CustomerID, EquipmentName, EquipmentID, RICID, LastRead, RICProductLevel, "
            + "LastReadTemp, Celsius, Fahrenheit, LastReadPower, PowerProblem, UseMetric, Location, Active, ProductSummary) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /** Main as the app starts it again once its database is there: the start-up log, then the RouteIce customer list. */
    private ActivityController<Main> restartedAndLoggedIn() throws Exception {
        syncedMain();
        Common.RouteIceCustomerIDs = null;
        awaitAppThreads();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitUntil(() -> Common.RouteIceCustomerIDs != null && !Common.RouteIceCustomerIDs.isEmpty());
        loggedIn(main);
        EquipmentTest.forgetStarted(main.get());
        return main;
    }

    @Test
    public void routeIceValuesOfTheCustomersMerchandisersAreFetchedAndShown() throws Exception {
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('UseRouteIce','1')");
        // The millisecond and seven-digit fraction times both show as "12/15/2026 08:30 AM" style.
        // With UseMetric "false", Fahrenheit 17.2 is shown rather than Celsius. ProductSummary is
        // split on '|' into indented lines.
        server.execute(QUICK_VALUES, 101, "Front Merchandiser", "EQ-7", "RIC-1", "2026-12-15T08:30:00.000", "75",
                "2026-12-15T08:35:00.1234567", "-8.456", "17.2", "2026-12-15T08:40:00.000", "None", "false", "Store front", "true", "10 lb: 40|20 lb: 12");
        // With UseMetric "TRUE", Celsius -12.345 shows as -12.35. Active "false" adds [NOT
        // ACTIVE], empty times show blank, and an empty summary leaves an empty indented line.
        server.execute(QUICK_VALUES, 101, "Back Freezer", "EQ-8", "RIC-2", "", "10", "", "-12.345", "9.8", "", "Unplugged", "TRUE", "Back room", "false", "");
        server.execute(QUICK_VALUES, 103, "Pier Merchandiser", "EQ-9", "RIC-3", "", "50", "", "", "", "", "", "false", "", "true", "");
        ActivityController<Main> main = restartedAndLoggedIn();
        // Customer 101 has two rows and 103 one, yet each id is listed once.
        assertEquals(Arrays.asList(101, 103), Common.RouteIceCustomerIDs);

        Cust1Tab cust1 = (Cust1Tab) EquipmentTest.showTab(main.get(), 1, "cust1");
        EquipmentTest.selectCustomer(main.get(), 102);
        // Customer 102 has no quick values, so its button is hidden.
        assertEquals(View.GONE, cust1.findViewById(R.id.btnViewRICValuesCust1).getVisibility());
        EquipmentTest.selectCustomer(main.get(), 101);
        assertEquals(View.VISIBLE, cust1.findViewById(R.id.btnViewRICValuesCust1).getVisibility());

        cust1.findViewById(R.id.btnViewRICValuesCust1).performClick();
        Intent intent = shadowOf(cust1).getNextStartedActivityForResult().intent;
        assertEquals(101, intent.getIntExtra("CustomerID", 0));
        RICValues values = Robolectric.buildActivity(RICValues.class, intent).setup().get();
        TextView shown = values.findViewById(R.id.lblViewRICValues);
        // The values arrive asynchronously, so the text is awaited before it is compared.
        waitUntil(() -> shown.getText().toString().contains("Front Merchandiser"));
        assertEquals("RIC Values For Corner Market", ((TextView) values.findViewById(R.id.lblRICValueCompanyName)).getText().toString());
        // Only customer 101's two rows appear; 103's Pier Merchandiser does not.
        assertEquals("Front Merchandiser\n"
                + "\t\tEquipmentID: EQ-7\n"
                + "\t\tRICID: RIC-1\n"
                + "\t\tLast Read: 12/15/2026 08:30 AM\n"
                + "\t\tProduct Level: 75%\n"
                + "\t\t\t\t10 lb: 40\n"
                + "\t\t\t\t20 lb: 12\n"
                + "\t\tLast Read Temp: 12/15/2026 08:35 AM\n"
                + "\t\tTemperature: 17.2\u00B0\n"
                + "\t\tLast Read Power: 12/15/2026 08:40 AM\n"
                + "\t\tPower Problem: None\n"
                + "\t\tLocation: Store front\n"
                + "\n\n"
                + "Back Freezer [NOT ACTIVE]\n"
                + "\t\tEquipmentID: EQ-8\n"
                + "\t\tRICID: RIC-2\n"
                + "\t\tLast Read: \n"
                + "\t\tProduct Level: 10%\n"
                + "\t\t\t\t\n"
                + "\t\tLast Read Temp: \n"
                + "\t\tTemperature: -12.35\u00B0\n"
                + "\t\tLast Read Power: \n"
                + "\t\tPower Problem: Unplugged\n"
                + "\t\tLocation: Back room\n"
                + "\n\n", shown.getText().toString());

        values.findViewById(R.id.btnExitRICValues).performClick();
        // Exit finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(values).getResultCode());
        assertTrue(values.isFinishing());
        // with the back office out of reach the screen says that nothing came back
        server.stop();
        cust1.findViewById(R.id.btnViewRICValuesCust1).performClick();
        RICValues failed = Robolectric.buildActivity(RICValues.class, shadowOf(cust1).getNextStartedActivityForResult().intent).setup().get();
        TextView failure = failed.findViewById(R.id.lblViewRICValues);
        // The "Obtaining" text shown while waiting must be replaced before the failure message is
        // checked.
        waitUntil(() -> !failure.getText().toString().startsWith("Obtaining"));
        assertEquals("Web Service Call Failed...\nNo Data Returned!", failure.getText().toString());
    }
}
