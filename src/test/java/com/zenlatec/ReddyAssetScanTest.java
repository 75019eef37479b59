/*
 * Robolectric tests for the asset-tag screen opened from the customer tab, covering keying,
 * scanning, excusing a missing tag with a collection code, deleting, syncing and gating a new
 * invoice. reddyCustomer seeds the back office and fakes a GPS fix. It then logs Main in, runs the
 * service Main started once, and selects customer 101. Each test acts on the ReddyAssetScanning
 * screen. scans shows what the list displays, and stored shows the device's ReddyAssetScan rows
 * for customer number 55501, so most steps assert both views.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ItemDisplayListView;
import com.zenlatec.customertabs.Cust1Tab;
import com.zenlatec.services.RouteMobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The server, context, loggedInMain, idle, waitUntil, serverRows and lastDialogMessage used
 * unqualified here are inherited from AppTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ReddyAssetScanTest extends AppTest {

    /** Customer 101 is Reddy Ice customer 55501; the service Main starts runs with a GPS fix. */
    private ActivityController<Main> reddyCustomer() throws Exception {
        return reddyCustomer(true);
    }

    /**
     * The order matters: back-office rows, permissions and the location fix are put in place
     * before Main is built, and the service runs before a customer is chosen.
     */
    private ActivityController<Main> reddyCustomer(boolean gpsFix) throws Exception {
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('ReddyLocationID','12')");
        server.execute("insert into ReddyCustomerPrices (CustomerID, CustomerNumber) values (101,'55501')");
        // Collection code ids 1 and 2 sit at list positions 0 and 1, so the long-click on position
        // 1 later stores CollectionCodeID 2, "Tag unreadable".
        server.execute("insert into ReddyAssetCollectionCode values (1,'Tag missing'),(2,'Tag unreadable')");
        // Both location permissions are granted so that the app may read the last known location
        // set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.799);
        fix.setLongitude(-89.644);
        // With gpsFix false the provider has no last known location, and keyed tags are then
        // stored at 0.0/0.0 with the note "Device failed to capture GPS Coordinates".
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix ? fix : null);
        // Zeroed so that the coordinates the scans store can only come from the fix read in this
        // setup.
        Common.CurrentLatitude = 0;
        Common.CurrentLongitude = 0;
        ActivityController<Main> main = loggedInMain();
        // Robolectric only records started services, so the intent Main started is taken from its
        // shadow and run once through create and startCommand.
        Robolectric.buildService(RouteMobileService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        EquipmentTest.selectCustomer(main.get(), 101);
        EquipmentTest.forgetStarted(main.get());
        return main;
    }

    /**
     * The tab's button must open ReddyAssetScanning with SOURCE "Manual", unlike "NewInvoice" from
     * the invoice button. Robolectric only records the start, so the recorded intent is built into
     * a real activity.
     */
    private static ReddyAssetScanning openScanning(Cust1Tab cust1) {
        cust1.findViewById(R.id.btnAssetScanning).performClick();
        Intent intent = shadowOf(cust1).getNextStartedActivityForResult().intent;
        assertEquals("Manual", intent.getStringExtra("SOURCE"));
        return Robolectric.buildActivity(ReddyAssetScanning.class, intent).setup().get();
    }

    /** Each listed tag with its status, the scan time left out. */
    static String scans(ReddyAssetScanning screen) {
        ListView list = screen.findViewById(R.id.lstReddyAssetScan);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            s.append(row.get("Barcode")).append(' ').append(String.valueOf(row.get("Status")).replace(" " + row.get("ScanDateTime"), ""))
                    .append(' ').append(row.get("Notes")).append(';');
        }
        return s.toString();
    }

    /**
     * group_concat joins
     * Barcode/IsManualEntry/CollectionCodeID/Latitude/Longitude/Deleted/RouteUpdate per row with
     * ';' in barcode order. With no rows the string "null" comes back, which the second test
     * expects.
     */
    static String stored() {
        return String.valueOf(EquipmentTest.row("select group_concat(Barcode||'/'||IsManualEntry||'/'||CollectionCodeID||'/'||Latitude||'/'||Longitude||'/'||Deleted||'/'||RouteUpdate, ';') "
                + "from (select * from ReddyAssetScan where CustomerNumber=? order by Barcode)", "55501"));
    }

    @Test
    public void assetTagsAreKeyedScannedOrExcusedAndUploaded() throws Exception {
        EquipmentTest.installScanner();
        ActivityController<Main> main = reddyCustomer();
        Cust1Tab cust1 = (Cust1Tab) EquipmentTest.showTab(main.get(), 1, "cust1");
        ReddyAssetScanning screen = openScanning(cust1);

        ((EditText) screen.findViewById(R.id.txtReddyBarcodeEntry)).setText("123");
        // The keyed 123 is stored with IsManualEntry 1.
        screen.findViewById(R.id.btnManualReddyAsset).performClick();
        screen.findViewById(R.id.btnScanReddyAsset).performClick();
        // The scanned "00456" is listed and stored as 456, without its leading zeros.
        EquipmentTest.answerScan(screen, "00456");
        ItemDisplayListView<?> codes = screen.findViewById(R.id.lstReddyAssetScanOptions);
        // Long-clicking code position 1 records an excused tag as barcode 0 with CollectionCodeID
        // 2.
        codes.lst.getOnItemLongClickListener().onItemLongClick(codes.lst, null, 1, 1);
        assertEquals("0 Tag unreadable ;123 Keyed ;456 Scanned ;", scans(screen));
        // RouteUpdate 1 on each row marks it as not yet sent, and the sync below turns it to 0.
        assertEquals("0/0/2/39.799/-89.644/0/1;123/1/0/39.799/-89.644/0/1;456/0/0/39.799/-89.644/0/1", stored());

        ListView list = screen.findViewById(R.id.lstReddyAssetScan);
        // Position 1 is 123, as the list runs 0, 123, 456.
        list.performItemClick(null, 1, 1);
        screen.findViewById(R.id.btnDeleteReddyAsset).performClick();
        assertTrue(lastDialogMessage().contains("Asset #123\nStatus: Keyed "));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After Cancel the row stays but the delete button is disabled, so 123 must be selected
        // again before the second delete.
        idle();
        assertEquals("0 Tag unreadable ;123 Keyed ;456 Scanned ;", scans(screen));
        assertFalse(screen.findViewById(R.id.btnDeleteReddyAsset).isEnabled());
        list.performItemClick(null, 1, 1);
        screen.findViewById(R.id.btnDeleteReddyAsset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0 Tag unreadable ;456 Scanned ;", scans(screen));
        // A confirmed delete only hides the row: it stays stored with Deleted 1 and RouteUpdate 1,
        // so the deletion is uploaded too.
        assertTrue(stored().contains(";123/1/0/39.799/-89.644/1/1;"));

        screen.findViewById(R.id.btnReddyAssetDone).performClick();
        // Done on a screen opened from the tab returns result code 1.
        assertEquals(1, shadowOf(screen).getResultCode());
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> serverRows("select * from ReddyAssetScan").size() == 3 && stored().endsWith("/0"));
        assertEquals("55501 0 0 2 0|55501 123 1 0 1|55501 456 0 0 0", String.join("|", serverRows(
                "select CustomerNumber||' '||Barcode||' '||IsManualEntry||' '||CollectionCodeID||' '||Deleted as r from ReddyAssetScan order by Barcode").stream().map(r -> String.valueOf(r.get("r"))).toArray(String[]::new)));
        assertEquals("0/0/2/39.799/-89.644/0/0;123/1/0/39.799/-89.644/1/0;456/0/0/39.799/-89.644/0/0", stored());
    }

    @Test
    public void keyedTagsMustBeWholeNumbersAndAScanWithoutAFixSaysWhy() throws Exception {
        ActivityController<Main> main = reddyCustomer(false);
        ReddyAssetScanning screen = openScanning((Cust1Tab) EquipmentTest.showTab(main.get(), 1, "cust1"));
        EditText entry = screen.findViewById(R.id.txtReddyBarcodeEntry);
        for (String wrong : new String[]{"0123", "12a", ""}) {
            // Dialogs are reset for each entry so that the message checked belongs to that entry.
            // The entry itself is the assertion's label.
            ShadowDialog.reset();
            entry.setText(wrong);
            screen.findViewById(R.id.btnManualReddyAsset).performClick();
            assertEquals(wrong, "The Asset Tag Must Be A Valid Integer Number Without Leading Zeros!", lastDialogMessage());
        }
        // None of "0123", "12a" or "" was stored.
        assertEquals("null", stored());

        entry.setText("123");
        screen.findViewById(R.id.btnManualReddyAsset).performClick();
        assertEquals("123 Keyed Device failed to capture GPS Coordinates;", scans(screen));
        assertEquals("123/1/0/0.0/0.0/0/1", stored());
    }

    @Test
    public void aForcedScanBeforeAnInvoiceLetsTheInvoiceStartOnlyOnceTodaysScansAreDone() throws Exception {
        // Setting ReddyIceExport_ForceReddyAssetScan to 1 makes the invoice button open the scan
        // screen with SOURCE "NewInvoice". An older scan of 777 is seeded on the server.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('ReddyIceExport_ForceReddyAssetScan','1')");
        server.execute("insert into ReddyAssetScan values ('55501','777',0,0,'01/05/2020 09:00:00 AM',39.7,-89.6,0,'',0)");
        ActivityController<Main> main = reddyCustomer();
        Cust1Tab cust1 = (Cust1Tab) EquipmentTest.showTab(main.get(), 1, "cust1");

        cust1.findViewById(R.id.btnNewInvoice).performClick();
        Intent forced = shadowOf(cust1).getNextStartedActivityForResult().intent;
        assertEquals("NewInvoice", forced.getStringExtra("SOURCE"));
        ReddyAssetScanning screen = Robolectric.buildActivity(ReddyAssetScanning.class, forced).setup().get();
        assertEquals("777 Scanned ;", scans(screen));
        screen.findViewById(R.id.btnReddyAssetDone).performClick();
        // Done without a new scan returns 2. When fed back to the tab, this shows the refusal and
        // starts no invoice.
        assertEquals(2, shadowOf(screen).getResultCode());
        ShadowDialog.reset();
        // Dialogs and recorded starts are cleared so the checks see only what handling the result
        // did.
        EquipmentTest.forgetStarted(cust1);
        shadowOf(cust1).receiveResult(forced, 2, new Intent());
        idle();
        assertTrue(lastDialogMessage().startsWith("Reddy Ice requires that Asset Scans are completed prior to Invoice Creation."));
        assertNull(shadowOf(cust1).peekNextStartedActivityForResult());

        cust1.findViewById(R.id.btnNewInvoice).performClick();
        forced = shadowOf(cust1).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(ReddyAssetScanning.class, forced).setup().get();
        ((EditText) screen.findViewById(R.id.txtReddyBarcodeEntry)).setText("777");
        screen.findViewById(R.id.btnManualReddyAsset).performClick();
        // Keying 777 again leaves one row for 777, now shown as Keyed.
        assertEquals("777 Keyed ;", scans(screen));
        screen.findViewById(R.id.btnReddyAssetDone).performClick();
        // Whatever code Done now returns is handed back, and it lets InvoiceView start with
        // request code 9.
        shadowOf(cust1).receiveResult(forced, shadowOf(screen).getResultCode(), new Intent());
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult invoice = shadowOf(cust1).getNextStartedActivityForResult();
        assertEquals("com.zenlatec.InvoiceView", invoice.intent.getComponent().getClassName());
        assertEquals(9, invoice.requestCode);
    }
}
