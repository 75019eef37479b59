/*
 * Tests Main's equipment tab, the EquipmentView detail and specs screens, and the
 * EquipmentTransfer screen. mainWithEquipment seeds the server tables, logs in, selects customer
 * 101 and empties the queue of started activities, so each test begins with a known list. Static
 * helpers act for the driver: they pick a customer, switch tabs through TabHostShadow, read device
 * rows as text joined by '|', register a barcode scanner and answer its scan. The tests check
 * screen text, device rows with their RouteUpdate flags and, after a sync, server rows. They cover
 * detail and spec edits, barcode scans, pickup and drop-off with the date picker, spec edits held
 * until saved, view-only rights and repeated transfers on one day.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.customertabs.EquipmentTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EquipmentTest extends AppTest {

    /** Equipment M-100 at customer 101 and M-200 at the system customer (SystemData.DefSysCustomerID 0), editing and transfer allowed. */
    private ActivityController<Main> mainWithEquipment() throws Exception {
        // Grants both rights; the view-only test passes "0" to the other overload.
        return mainWithEquipment("1");
    }

    private ActivityController<Main> mainWithEquipment(String allowed) throws Exception {
        // The same value is bound twice, so edit and transfer rights are both on or both off in
        // every test here.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_ShowEquipmentTab','1'),('AllowEquipmentEdit',?),('AllowEquipmentTransfer',?)", allowed, allowed);
        server.execute("insert into EquipmentTypes values (1,'Merchandiser'),(2,'Freezer')");
        // The values are positional, so their order must follow the table's column order. M-100
        // has barcode 5001 and M-200 has barcode 5002.
        server.execute("insert into Equipment values (11,'M-100','Ice merchandiser',1,'Leer','L50','By the door',25.0,'SN100','Front','5001',0),"
                + "(12,'M-200','Chest freezer',2,'Hussmann','H20','',15.0,'SN200','','5002',0)");
        // Dates are month-first text, the same form the transfer screen writes (e.g. 12/15/2026).
        // An empty string stands for no end date.
        server.execute("insert into EquipmentLocation values (11,101,'01/02/2026','','02/01/2026',0),(12,0,'01/03/2026','','',0)");
        server.execute("insert into SpecDesc values (1,'Capacity'),(2,'Voltage')");
        // Both specs belong to equipment 11: key 21 is Capacity "50 bags" and key 22 is Voltage
        // "115".
        server.execute("insert into EquipmentSpecs values (21,11,1,'50 bags',0),(22,11,2,'115',0)");
        // The seed rows are inserted before login, so the login sync brings them to the device.
        ActivityController<Main> main = loggedInMain();
        selectCustomer(main.get(), 101);
        Common.SelectedEquipmentSpecsKey = null; // cleared when the specs tab of an earlier test would have closed
        // Cleared so that the next started activity a test takes is one its own click asked for.
        forgetStarted(main.get());
        return main;
    }

    /** Sets aside the screens asked for so far (the login's truck inventory...), so that the next one asked for is the test's. */
    static void forgetStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** Picks the customer from Main's customer list, as the driver does. */
    static void selectCustomer(Main main, int customerID) {
        // Wraps the customer box's adapter in a ListView, so the click listener gets matching
        // positions.
        ListView list = new ListView(main);
        list.setAdapter(main.ddlCustomers._text.getAdapter());
        // Scans the whole adapter and clicks every entry whose ID matches. When none matches,
        // nothing is clicked and the current customer stays as it was.
        for (int i = 0; i < list.getCount(); i++)
            if (((ItemDisplay) list.getItemAtPosition(i)).ID == customerID)
                main.ddlCustomers._text.getOnItemClickListener().onItemClick(list, null, i, i);
        // Runs the work the customer selection queued, such as the tabs' refresh.
        idle();
    }

    /** Makes a tab current and returns its activity. */
    static Activity showTab(TabActivity host, int index, String tag) {
        // Changing the current tab creates the tab's activity; idle then lets it finish setting
        // up.
        host.getTabHost().setCurrentTab(index);
        idle();
        // The TabHost's registered shadow returns the activity held under the tag, so its views
        // can be read.
        return ((TabHostShadow) Shadow.extract(host.getTabHost())).tabActivity(tag);
    }

    static EquipmentTab equipmentTab(Main main) {
        // The equipment tab is always the last one in Common.MainTabs, so its index is the size
        // minus one.
        return (EquipmentTab) showTab(main, Common.MainTabs.size() - 1, "equipment");
    }

    /** The first row the device's database gives, its values joined by '|' (null when there is none). */
    static String row(String sql, Object... args) {
        // rawQuery binds only strings, so each argument goes through String.valueOf; a null
        // argument becomes the text "null".
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) params[i] = String.valueOf(args[i]);
        // Reads the device database, not the server, and the cursor closes when the block ends.
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery(sql, params)) {
            // No row gives null, which the tests compare against directly.
            if (!c.moveToFirst()) return null;
            String[] values = new String[c.getColumnCount()];
            // A SQL NULL makes getString return null, and String.join writes that as "null". An
            // empty column gives empty text, e.g. "|1".
            for (int i = 0; i < values.length; i++) values[i] = c.getString(i);
            // Values keep their column order, e.g. "230|1" for SpecValue, RouteUpdate.
            return String.join("|", values);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The barcode scanner app, present on the device for the ZXing integration to find. */
    static void installScanner() {
        // Registers a resolver entry for the SCAN intent with the default category, so a lookup
        // for a scanner finds this one.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), info);
    }

    /** Answers the scan the activity asked for as the scanner app does. */
    static void answerScan(Activity activity, String barcode) {
        // Takes the next activity started for a result and checks that it is the scan request.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Answers RESULT_OK with the barcode in SCAN_RESULT, the reply the scanner app gives.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        // Lets the activity act on the result before the caller reads the form.
        idle();
    }

    @Test
    public void equipmentListShowsTheCustomersEquipmentAndDetailsAreEdited() throws Exception {
        ActivityController<Main> main = mainWithEquipment();
        EquipmentTab tab = equipmentTab(main.get());
        ListView list = tab.findViewById(R.id.lstEquipment);
        // Only M-100 is at customer 101; M-200 belongs to the system customer.
        assertEquals(1, list.getCount());
        // A null view is enough for the list's item click handler to select the row.
        list.performItemClick(null, 0, 0);
        assertEquals("Selected Equipment: M-100", text(tab, R.id.lblEquipment));

        tab.findViewById(R.id.btnEquipmentDetails).performClick();
        Intent details = shadowOf(tab).getNextStartedActivityForResult().intent;
        // Built from the intent the details button started, so the selected equipment is passed
        // on.
        EquipmentView view = Robolectric.buildActivity(EquipmentView.class, details).setup().get();
        idle();
        Activity detail = ((TabHostShadow) Shadow.extract(view.getTabHost())).tabActivity("equipmentdetail");
        assertEquals("M-100", text(detail, R.id.txtEquipmentNo));
        // Equipment type 1 shows as Merchandiser.
        assertEquals("Merchandiser", ((Spinner) detail.findViewById(R.id.ddlEquipmentType)).getSelectedItem().toString());
        assertEquals("5001", text(detail, R.id.txtEquipmentBarcode));

        ((EditText) detail.findViewById(R.id.txtEquipmentDescription)).setText("Ice merchandiser, 2 doors");
        ((Spinner) detail.findViewById(R.id.ddlEquipmentType)).setSelection(0);
        ((EditText) detail.findViewById(R.id.txtRentalRate)).setText("30.5");
        detail.findViewById(R.id.btnSaveEquipmentDetail).performClick();
        assertEquals("Equipment Update Complete", lastDialogMessage());
        // Saving writes the edited columns and flags the row with RouteUpdate 1 for the next sync.
        assertEquals("Ice merchandiser, 2 doors|2|30.5|1", row("select Equip_Desc, Equip_TypeID, Rental_Rate, RouteUpdate from Equipment where Equip_ID=11"));

        Activity specs = showTab(view, 1, "equipmentspecs");
        ListView specList = specs.findViewById(R.id.lstEquipmentSpecs);
        assertEquals(2, specList.getCount());
        // Position 1 is the Voltage spec, key 22.
        specList.performItemClick(null, 1, 1);
        assertEquals("Selected Equipement Spec: Voltage", text(specs, R.id.lblEquipmentSpecs));
        ((EditText) specs.findViewById(R.id.txtSpecValue)).setText("230");
        specs.findViewById(R.id.btnSaveEquipmentSpecs).performClick();
        assertEquals("Equipment Specs Saved", lastDialogMessage());
        assertEquals("230|1", row("select SpecValue, RouteUpdate from EquipmentSpecs where EquipmentSpecsKey=22"));
        // The spec left alone keeps RouteUpdate 0, so only the edited spec is sent.
        assertEquals("50 bags|0", row("select SpecValue, RouteUpdate from EquipmentSpecs where EquipmentSpecsKey=21"));

        specs.findViewById(R.id.btnCloseEquipmentSpecs).performClick();
        // Close finishes EquipmentView with result code 1.
        assertEquals(1, shadowOf(view).getResultCode());
        assertTrue(view.isFinishing());

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        // union all lets one query cover both tables. The sync is done once no row in either is
        // still flagged.
        waitUntil(() -> "0".equals(row("select max(RouteUpdate) from (select RouteUpdate from Equipment union all select RouteUpdate from EquipmentSpecs)")));
        assertEquals("Ice merchandiser, 2 doors", serverRows("select Equip_Desc from Equipment where Equip_ID=11").get(0).get("Equip_Desc"));
        // The spec edit reached the server under the same key, 22.
        assertEquals("230", serverRows("select SpecValue from EquipmentSpecs where EquipmentSpecsKey=22").get(0).get("SpecValue"));
    }

    @Test
    public void aScannedBarcodeFillsTheEquipmentBarcodeAndKeepsUnsavedEdits() throws Exception {
        // Registered before any screen is built, so the detail screen finds a scanner.
        installScanner();
        ActivityController<Main> main = mainWithEquipment();
        EquipmentTab tab = equipmentTab(main.get());
        ((ListView) tab.findViewById(R.id.lstEquipment)).performItemClick(null, 0, 0);
        tab.findViewById(R.id.btnEquipmentDetails).performClick();
        EquipmentView view = Robolectric.buildActivity(EquipmentView.class, shadowOf(tab).getNextStartedActivityForResult().intent).setup().get();
        idle();
        Activity detail = ((TabHostShadow) Shadow.extract(view.getTabHost())).tabActivity("equipmentdetail");

        // The hint "(touch to scan)" appears here with a scanner and editing rights; the view-only
        // test sees just "Barcode:".
        assertEquals("Barcode:\n(touch to scan)", text(detail, R.id.lblEquipmentBarcode));
        ((EditText) detail.findViewById(R.id.txtSerialNumber)).setText("SN100-B");
        // A long click on the label starts the scan request that answerScan consumes.
        detail.findViewById(R.id.lblEquipmentBarcode).performLongClick();
        answerScan(detail, "0049001");
        assertEquals("0049001", text(detail, R.id.txtEquipmentBarcode));
        assertEquals("SN100-B", text(detail, R.id.txtSerialNumber));

        detail.findViewById(R.id.btnSaveEquipmentDetail).performClick();
        // One save writes both the scanned barcode and the serial edit.
        assertEquals("0049001|SN100-B|1", row("select Barcode, Serial_Number, RouteUpdate from Equipment where Equip_ID=11"));

        // a cancelled scan leaves the form as it is
        detail.findViewById(R.id.lblEquipmentBarcode).performLongClick();
        Intent scan = shadowOf(detail).getNextStartedActivityForResult().intent;
        // A cancelled result carries no SCAN_RESULT, and the barcode field keeps its value.
        shadowOf(detail).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        assertEquals("0049001", text(detail, R.id.txtEquipmentBarcode));
    }

    @Test
    public void equipmentIsPickedUpFromTheCustomerAndDroppedOffFromTheSystemCustomer() throws Exception {
        ActivityController<Main> main = mainWithEquipment();
        EquipmentTab tab = equipmentTab(main.get());
        ListView list = tab.findViewById(R.id.lstEquipment);
        list.performItemClick(null, 0, 0);

        tab.findViewById(R.id.btnPickupEquipment).performClick();
        Intent pickup = shadowOf(tab).getNextStartedActivityForResult().intent;
        EquipmentTransfer transfer = Robolectric.buildActivity(EquipmentTransfer.class, pickup).setup().get();
        // The label names the equipment that was selected on the tab.
        assertEquals("Picking Up Equipment No: M-100", text(transfer, R.id.lblSelectedEquipmentTransfer));
        EditText date = transfer.findViewById(R.id.txtEquipmentTransferDate);
        java.util.Calendar today = java.util.Calendar.getInstance();
        // The default date is today as month/day/year without zero padding, e.g. 9 March 2026
        // gives "3/9/2026". Calendar.MONTH counts from 0, hence the + 1.
        assertEquals((today.get(java.util.Calendar.MONTH) + 1) + "/" + today.get(java.util.Calendar.DAY_OF_MONTH) + "/" + today.get(java.util.Calendar.YEAR),
                date.getText().toString());
        date.setText("3/9/2026");
        // A touch-down on the date field opens a DatePickerDialog.
        date.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The picker opens at the typed date with its month counted from 0: "3/9/2026" gives 2026
        // 2 9.
        assertEquals("2026 2 9", picker.getDatePicker().getYear() + " " + picker.getDatePicker().getMonth() + " " + picker.getDatePicker().getDayOfMonth());
        // Month 11 is December, so the field is written back as "12/15/2026".
        picker.updateDate(2026, 11, 15);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("12/15/2026", date.getText().toString());
        transfer.findViewById(R.id.btnTransferEquipment).performClick();
        // The transfer finishes with result code 1.
        assertEquals(1, shadowOf(transfer).getResultCode());
        // The pickup ends the placement at customer 101 on the chosen date.
        assertEquals("12/15/2026|1", row("select EndDate, RouteUpdate from EquipmentLocation where Equip_ID=11 and CustomerID=101"));
        // It opens a placement at customer 0, the system customer, starting that day with an empty
        // end date.
        assertEquals("|1", row("select EndDate, RouteUpdate from EquipmentLocation where Equip_ID=11 and CustomerID=0 and StartDate='12/15/2026'"));
        shadowOf(tab).receiveResult(pickup, 1, new Intent());
        // Once the result is delivered, the first list entry has an empty ID in place of M-100's.
        assertEquals("", ((Map<?, ?>) list.getItemAtPosition(0)).get("ID"));

        tab.findViewById(R.id.btnDropoffEquipment).performClick();
        Intent dropoff = shadowOf(tab).getNextStartedActivityForResult().intent;
        transfer = Robolectric.buildActivity(EquipmentTransfer.class, dropoff).setup().get();
        ListView available = transfer.findViewById(R.id.lstEquipmentTransfer);
        // Both pieces are at the system customer now: M-200 and the M-100 just picked up.
        assertEquals(2, available.getCount());
        EditText filter = transfer.findViewById(R.id.txtEquipmentFilter);
        filter.setText("freezer");
        // The filter is applied on Enter; "freezer" leaves only M-200.
        filter.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        assertEquals(1, available.getCount());
        available.performItemClick(null, 0, 0);
        assertEquals("Selected Equipment: M-200", text(transfer, R.id.lblSelectedEquipmentTransfer));
        ((EditText) transfer.findViewById(R.id.txtEquipmentTransferDate)).setText("12/15/2026");
        transfer.findViewById(R.id.btnTransferEquipment).performClick();
        assertEquals(1, shadowOf(transfer).getResultCode());
        // The drop-off closes M-200's system placement on the drop-off date.
        assertEquals("12/15/2026", row("select EndDate from EquipmentLocation where Equip_ID=12 and CustomerID=0"));
        shadowOf(tab).receiveResult(dropoff, 1, new Intent());
        assertEquals(1, list.getCount());
        assertEquals("M-200", ((Map<?, ?>) list.getItemAtPosition(0)).get("EquipmentNumber"));
        // The new placement at customer 101 shows the drop-off date as its start.
        assertEquals("12/15/2026", ((Map<?, ?>) list.getItemAtPosition(0)).get("StartDate"));

        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        // Done once every EquipmentLocation row on the device is back to RouteUpdate 0.
        waitUntil(() -> "0".equals(row("select max(RouteUpdate) from EquipmentLocation")));
        // The server rows are sorted by Equip_ID and CustomerID. ifnull turns an open end date
        // into empty text, so open placements end in a space. Every closing date is 12/15/2026.
        assertEquals("11 0 12/15/2026 |11 101 01/02/2026 12/15/2026|12 0 01/03/2026 12/15/2026|12 101 12/15/2026 ", String.join("|", serverRows(
                "select Equip_ID||' '||CustomerID||' '||StartDate||' '||ifnull(EndDate,'') as r from EquipmentLocation order by Equip_ID, CustomerID").stream()
                .map(r -> String.valueOf(r.get("r"))).toArray(String[]::new)));
    }

    /** The details screen of the first listed equipment, opened from the Equip tab. */
    private static EquipmentView openDetails(EquipmentTab tab) {
        ((ListView) tab.findViewById(R.id.lstEquipment)).performItemClick(null, 0, 0);
        // Selects the first listed equipment before pressing details, so the screen opens for it.
        tab.findViewById(R.id.btnEquipmentDetails).performClick();
        EquipmentView view = Robolectric.buildActivity(EquipmentView.class, shadowOf(tab).getNextStartedActivityForResult().intent).setup().get();
        idle();
        return view;
    }

    @Test
    public void specEditsAreKeptAcrossRowsUntilSavedOrCancelled() throws Exception {
        ActivityController<Main> main = mainWithEquipment();
        EquipmentView view = openDetails(equipmentTab(main.get()));
        Activity specs = showTab(view, 1, "equipmentspecs");
        ListView specList = specs.findViewById(R.id.lstEquipmentSpecs);
        EditText value = specs.findViewById(R.id.txtSpecValue);

        // Position 1 is Voltage; the edit to 230 is not saved yet.
        specList.performItemClick(null, 1, 1);
        value.setText("230");
        specList.performItemClick(null, 0, 0);
        // Selecting another row loads that row's value into the field.
        assertEquals("50 bags", value.getText().toString());
        // The unsaved 230 is kept in the list row for Voltage, so it is not lost by moving away.
        assertEquals("230", ((Map<?, ?>) specList.getItemAtPosition(1)).get("SpecValue"));
        specs.findViewById(R.id.btnCancelEquipmentSpecs).performClick();
        // Cancel puts the held value back in the adapter, and the database row is untouched with
        // RouteUpdate 0.
        assertEquals("115", ((Map<?, ?>) specList.getAdapter().getItem(1)).get("SpecValue"));
        assertEquals("115|0", row("select SpecValue, RouteUpdate from EquipmentSpecs where EquipmentSpecsKey=22"));

        specList.performItemClick(null, 1, 1);
        value.setText("230");
        specList.performItemClick(null, 0, 0);
        value.setText("60 bags");
        // A single save writes every held edit, and each edited row is flagged.
        specs.findViewById(R.id.btnSaveEquipmentSpecs).performClick();
        assertEquals("60 bags|1;230|1", row("select SpecValue, RouteUpdate from EquipmentSpecs where EquipmentSpecsKey=21")
                + ";" + row("select SpecValue, RouteUpdate from EquipmentSpecs where EquipmentSpecsKey=22"));
    }

    @Test
    public void withoutEditAndTransferRightsEquipmentIsOnlyViewed() throws Exception {
        installScanner();
        ActivityController<Main> main = mainWithEquipment("0");
        EquipmentTab tab = equipmentTab(main.get());
        // Without transfer rights, both transfer buttons are hidden.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.btnPickupEquipment).getVisibility());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.btnDropoffEquipment).getVisibility());
        // The details button is disabled here.
        assertFalse(tab.findViewById(R.id.btnEquipmentDetails).isEnabled());

        // performClick runs the click listener even on a disabled view, so the details screen
        // still opens.
        EquipmentView view = openDetails(tab);
        Activity detail = ((TabHostShadow) Shadow.extract(view.getTabHost())).tabActivity("equipmentdetail");
        assertEquals("Ice merchandiser", text(detail, R.id.txtEquipmentDescription));
        assertFalse(detail.findViewById(R.id.txtEquipmentDescription).isEnabled());
        assertFalse(detail.findViewById(R.id.ddlEquipmentType).isEnabled());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btnSaveEquipmentDetail).getVisibility());
        // Without edit rights, the label drops the touch-to-scan hint.
        assertEquals("Barcode:", text(detail, R.id.lblEquipmentBarcode));
        // Emptied first, so an empty peek afterwards can only mean the long click started nothing.
        forgetStarted(detail);
        detail.findViewById(R.id.lblEquipmentBarcode).performLongClick();
        assertEquals(null, shadowOf(detail).peekNextStartedActivityForResult());

        Activity specs = showTab(view, 1, "equipmentspecs");
        // The spec value cannot be edited and saving is hidden, yet Close still finishes with
        // result code 1.
        assertFalse(specs.findViewById(R.id.txtSpecValue).isEnabled());
        assertEquals(View.INVISIBLE, specs.findViewById(R.id.btnSaveEquipmentSpecs).getVisibility());
        specs.findViewById(R.id.btnCloseEquipmentSpecs).performClick();
        assertEquals(1, shadowOf(view).getResultCode());
    }

    /** Picks up (or drops off) the first listed equipment on the given date, back to the Equip tab. */
    private static void transfer(EquipmentTab tab, int button, String date) {
        // button is either the pickup or the drop-off button; the rest of the method takes its
        // choice from it.
        tab.findViewById(button).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivityForResult().intent;
        EquipmentTransfer transfer = Robolectric.buildActivity(EquipmentTransfer.class, intent).setup().get();
        ((ListView) (button == R.id.btnDropoffEquipment ? transfer.findViewById(R.id.lstEquipmentTransfer) : tab.findViewById(R.id.lstEquipment))).performItemClick(null, 0, 0);
        ((EditText) transfer.findViewById(R.id.txtEquipmentTransferDate)).setText(date);
        transfer.findViewById(R.id.btnTransferEquipment).performClick();
        // The transfer screen's own result code is passed back, so the tab reacts as it would in
        // use.
        shadowOf(tab).receiveResult(intent, shadowOf(transfer).getResultCode(), new Intent());
    }

    @Test
    public void transfersBackAndForthOnOneDayReopenOnlyThatDaysPlacement() throws Exception {
        ActivityController<Main> main = mainWithEquipment();
        EquipmentTab tab = equipmentTab(main.get());
        ListView list = tab.findViewById(R.id.lstEquipment);
        list.performItemClick(null, 0, 0);
        // Picked up and dropped off on the same date, 12/15/2026.
        transfer(tab, R.id.btnPickupEquipment, "12/15/2026");
        transfer(tab, R.id.btnDropoffEquipment, "12/15/2026");
        // After the drop-off, M-100 is listed again and is reselected for the second round trip.
        list.performItemClick(null, 0, 0);
        assertEquals("Selected Equipment: M-100", text(tab, R.id.lblEquipment));
        transfer(tab, R.id.btnPickupEquipment, "12/15/2026");
        transfer(tab, R.id.btnDropoffEquipment, "12/15/2026");

        // After two round trips on one day, the tab lists M-100 once, starting 12/15/2026.
        assertEquals(1, list.getCount());
        assertEquals("12/15/2026", ((Map<?, ?>) list.getItemAtPosition(0)).get("StartDate"));
        // The first row the query returns for the original placement still ends on 12/15/2026.
        assertEquals("12/15/2026", row("select EndDate from EquipmentLocation where Equip_ID=11 and CustomerID=101 and StartDate='01/02/2026'"));
        // The first row for a system-customer placement that started that day also ends that day.
        assertEquals("12/15/2026", row("select EndDate from EquipmentLocation where Equip_ID=11 and CustomerID=0 and StartDate='12/15/2026'"));
    }
}
