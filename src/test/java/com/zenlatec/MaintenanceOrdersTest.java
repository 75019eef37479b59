/*
 * Checks the maintenance history screen for one piece of equipment seeded on the back office. Its
 * orders are listed with the newer one first, and that one is shown in detail with a fixed-width
 * parts list. Picking another order refills the detail, and Close finishes the screen with a
 * cancelled result. text reads a TextView's text by id.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceOrdersTest extends AppTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void maintenanceHistoryShowsTheNewestOrderWithItsPartsFirst() throws Exception {
        // Three orders: MO-1 and MO-2 for equipment 11 and MO-3 for equipment 12. The screen for
        // 11 must list two, and MO-2, the one with later times, must come first. MO-1's completion
        // value '0' must appear as an empty date.
        server.execute("insert into vwMaintenanceOrderHistory values "
                + "('MO-1',11,'M-100','Ice merchandiser','SN100','Corner Market','217-555-0111','No cooling','Unit warm','Replaced fan','Tech A','03/15/2026 08:00:00 AM','03/20/2026 05:00:00 PM','0'),"
                + "('MO-2',11,'M-100','Ice merchandiser','SN100','Corner Market','217-555-0111','Door leak','Gasket torn','New gasket','Tech B','11/02/2026 09:30:00 AM','11/05/2026 05:00:00 PM','11/04/2026 01:15:00 PM'),"
                + "('MO-3',12,'M-200','Chest freezer','SN200','Office','','Noise','','','Tech A','12/01/2026 08:00:00 AM','0','0')");
        // Both parts belong to MO-2 and are inserted out of order, with second values 2 and 1. The
        // expected list shows GASKET-10 (1) before SCR (2), so the lines are sorted by that value.
        server.execute("insert into vwMaintenanceOrderPartHistory values ('MO-2',2,'12','SCR','Screws',2,3,6),('MO-2',1,'2','GASKET-10','Door gasket',1,9,11)");
        server.execute("insert into vwMaintenanceOrderPartHistoryMaxLengthByOrderID values ('MO-2',2,9,11)");
        loggedInMain();

        Intent intent = new Intent().setClassName("com.zenlatec", "com.zenlatec.MaintenanceOrders")
                .putExtra("Equip_ID", "11").putExtra("EquipmentNo", "M-100");
        MaintenanceOrders screen = Robolectric.buildActivity(MaintenanceOrders.class, intent).setup().get();
        assertEquals("EquipmentNo M-100 Maintenance History", text(screen, R.id.lblMaintenanceHistory));
        ListView orders = screen.findViewById(R.id.lstMaintenanceHistory);
        assertEquals(2, orders.getCount());
        assertEquals("MO-2", ((Map<?, ?>) orders.getItemAtPosition(0)).get("OrderID"));
        assertEquals("MO-2", text(screen, R.id.maintenanceHistoryOrderIDDetailValue));
        assertEquals("Gasket torn", text(screen, R.id.maintenanceHistoryProbDescDetailValue));
        // Only the date part of the completion value is shown; the time is dropped.
        assertEquals("11/04/2026", text(screen, R.id.maintenanceHistoryCmplDateDetailValue));
        assertEquals("Parts List", text(screen, R.id.maintenanceHistoryPartListHeader));
        // Reading the expected text: PartNo is padded to 11 characters, which is 9 (the length of
        // GASKET-10) plus two spaces. Quantities are right-aligned under the three-wide Qty
        // heading, so 2 becomes "  2" and 12 becomes " 12".
        assertEquals("Qty  PartNo     Description\n"
                + "  2  GASKET-10  Door gasket\n"
                + " 12  SCR        Screws\n", text(screen, R.id.maintenanceHistoryPartListDetail));

        // Position 1 selects MO-1. It has no part rows, so the header changes to No Parts Listed
        // and the parts text is cleared.
        orders.performItemClick(null, 1, 1);
        assertEquals("MO-1", text(screen, R.id.maintenanceHistoryOrderIDDetailValue));
        assertEquals("", text(screen, R.id.maintenanceHistoryCmplDateDetailValue));
        assertEquals("No Parts Listed", text(screen, R.id.maintenanceHistoryPartListHeader));
        assertEquals("", text(screen, R.id.maintenanceHistoryPartListDetail));

        screen.findViewById(R.id.btnCloseMaintenanceOrders).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
