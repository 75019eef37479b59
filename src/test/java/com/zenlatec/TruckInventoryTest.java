/*
 * Tests the truck inventory screen that Main opens after login: stock listed per product and lot,
 * transfers in from and out to a warehouse, making a lot current, Transfer All back to the
 * device's warehouse, refusals of bad input, and hidden buttons when transfers are not allowed.
 * Each transfer is played as on a device. TruckInventory starts TransferProduct, transferScreen
 * builds it from the started intent, and the test fills it and submits. handBack then returns its
 * result code to TruckInventory, which refreshes the list. List rows are found by their "LPLNo"
 * value, which, as the data here shows, joins location, product and lot ids with '-', with lot 0
 * meaning no lot.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ItemDisplayComboBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TruckInventoryTest extends AppTest {

    @Test
    public void truckStockShownAfterLoginTransferredInAndOutAndUploaded() throws Exception {
        // This static selection could otherwise carry a row from an earlier test into the new
        // screen.
        Common.SelectedTruckInventoryLPLNo = null;
        ActivityController<Main> main = loggedInMain();
        // After the login, Main's next started activity is expected to be TruckInventory.
        ActivityController<TruckInventory> inventory = truckInventory(main);
        ListView list = inventory.get().findViewById(R.id.lstTruckInventory);
        assertEquals("ICE10 / 10 lb Bag Ice", row(list, "2-1-0").get("Product"));
        // ICE10 (product 1) without a lot has 100 on the truck (location 2).
        assertEquals(100.0, quantity(list, "2-1-0", "QtyLeft"), 0);

        // Transfer In of 10 bags of ICE20 from the warehouse.
        inventory.get().findViewById(R.id.btnTruckInventoryTransferIn).performClick();
        TransferProduct transfer = transferScreen(inventory);
        // ICE20 is product 2, which gives its row the key "2-2-0".
        pick(transfer.findViewById(R.id.ddlTransferProductProducts), "ICE20");
        ((EditText) transfer.findViewById(R.id.txtTransferProductQuantity)).setText("10");
        transfer.findViewById(R.id.btnTransferProductSubmit).performClick();
        handBack(inventory, transfer);
        // The ICE20 row had 60 before, and 60 + 10 = 70, with 10 shown under In.
        assertEquals(70.0, quantity(list, "2-2-0", "QtyLeft"), 0);
        assertEquals(10.0, quantity(list, "2-2-0", "In"), 0);

        // Transfer Out of 5 bags of the selected ICE10 row.
        int position = position(list, "2-1-0");
        // Selecting the row lets Transfer Out start with that product and quantity filled in.
        list.performItemClick(list.getChildAt(position), position, position);
        inventory.get().findViewById(R.id.btnTruckInventoryTransferOut).performClick();
        transfer = transferScreen(inventory);
        EditText quantity = transfer.findViewById(R.id.txtTransferProductQuantity);
        // The quantity is prefilled with the 100 on hand.
        assertEquals(100, Double.parseDouble(quantity.getText().toString()), 0);
        quantity.setText("5");
        transfer.findViewById(R.id.btnTransferProductSubmit).performClick();
        handBack(inventory, transfer);
        // 100 - 5 = 95, and Out records the 5.
        assertEquals(95.0, quantity(list, "2-1-0", "QtyLeft"), 0);
        assertEquals(5.0, quantity(list, "2-1-0", "Out"), 0);
        // Both transfers are stored as TransTypeID 4 rows pending upload (RouteUpdate=1), in the
        // order they were made.
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select ProductID, FromLocationID, ToLocationID, Quantity from InventoryTransactions "
                + "where TransTypeID=4 and RouteUpdate=1 order by TransactionID", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // Product 2 went from the warehouse, location 1, to the truck, location 2.
            assertEquals("2 1 2 10.0", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getDouble(3));
            c.moveToNext();
            // Product 1 went the other way, from the truck to the warehouse.
            assertEquals("1 2 1 5.0", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getDouble(3));
        }

        // Back on Main, the driver's sync sends the transactions and the truck's stock.
        inventory.get().findViewById(R.id.btnTruckInventoryReturn).performClick();
        // Return finishes TruckInventory, and its result is handed back to Main by hand as the
        // platform would.
        shadowOf(main.get()).receiveResult(inventory.get().getIntent(), shadowOf(inventory.get()).getResultCode(), new Intent());
        // The screen is ended before the sync so that its timers do not run during it.
        inventory.pause().stop().destroy();
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> serverRows("select * from InventoryTransactions").size() == 2);
        // Waits until no InventoryTransactions row is left pending on the device.
        waitUntil(() -> TruckLogTest.pending("InventoryTransactions") == 0);
        // The server's stock for device 7 and product 1 matches the 95 left.
        assertEquals(95.0, ((Number) serverRows("select QtyRemaining from TruckInventory where DeviceID=7 and ProductID=1").get(0).get("QtyRemaining")).doubleValue(), 0);
    }

    @Test
    public void lotMadeCurrentThenAllButExcludedProductsTransferredBackToTheDevicesWarehouse() throws Exception {
        // Lot L5 of product 1 (ICE10), with LotID 5.
        server.execute("insert into Lots (LotID, LotNo, ProductID) values (5, 'L5', 1)");
        // A location that is not a truck, trailer or tractor.
        server.execute("insert into Locations (LocationID, LocationDesc, Truck, IsTrailer, IsTractor) values (3, 'North Depot', 0, 0, 0)");
        // North Depot becomes device 7's location; below it is the default on the transfer screen
        // and the target of Transfer All.
        server.execute("update Devices set LocationID=3 where DeviceID=7");
        // With this setting, the Product column reads description first, as asserted below for "10
        // lb Bag Ice / ICE10".
        server.execute("update PocketRouteSettings set SettingValue='4' where SettingName='ProductsDisplay'");
        // Product 3 is excluded from Transfer All, so its row keeps its 20.
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_DoNotTransferAllProductIDs', '3')");
        Common.SelectedTruckInventoryLPLNo = null;
        ActivityController<TruckInventory> inventory = truckInventory(loggedInMain());
        ListView list = inventory.get().findViewById(R.id.lstTruckInventory);

        // A second lot of ICE10 comes onto the truck; the first stays the one sold.
        inventory.get().findViewById(R.id.btnTruckInventoryTransferIn).performClick();
        TransferProduct transfer = transferScreen(inventory);
        // The transfer screen starts with the device's own location filled in.
        assertEquals("North Depot", ((ItemDisplayComboBox<?>) transfer.findViewById(R.id.ddlTransferProductLocation)).getText());
        pick(transfer.findViewById(R.id.ddlTransferProductProducts), "ICE10");
        pick(transfer.findViewById(R.id.ddlTransferProductLotNo), "L5");
        ((EditText) transfer.findViewById(R.id.txtTransferProductQuantity)).setText("10");
        transfer.findViewById(R.id.btnTransferProductSubmit).performClick();
        handBack(inventory, transfer);
        assertEquals("10 lb Bag Ice / ICE10", row(list, "2-1-5").get("Product"));
        assertEquals("L5", row(list, "2-1-5").get("LotNo"));
        // The transfer in is recorded as coming from location 3, North Depot.
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select FromLocationID from InventoryTransactions where TransTypeID=4", null)) {
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
        }
        // The new lot row starts as not current, and the lot-less row stays current.
        assertEquals("0", row(list, "2-1-5").get("Current"));
        assertEquals("1", row(list, "2-1-0").get("Current"));

        int position = position(list, "2-1-5");
        list.performItemClick(list.getChildAt(position), position, position);
        // Make Current moves the "1" flag to the selected lot and clears the other row.
        inventory.get().findViewById(R.id.btnTruckInventoryMakeCurrent).performClick();
        assertEquals("1", row(list, "2-1-5").get("Current"));
        assertEquals("0", row(list, "2-1-0").get("Current"));

        // Transfer Out of the selected lot takes the bags off that lot, here more than it holds.
        inventory.get().findViewById(R.id.btnTruckInventoryTransferOut).performClick();
        transfer = transferScreen(inventory);
        assertEquals("L5", ((ItemDisplayComboBox<?>) transfer.findViewById(R.id.ddlTransferProductLotNo)).getText());
        ((EditText) transfer.findViewById(R.id.txtTransferProductQuantity)).setText("12");
        transfer.findViewById(R.id.btnTransferProductSubmit).performClick();
        handBack(inventory, transfer);
        // Taking 12 off a lot that holds 10 leaves 10 - 12 = -2, and the lot-less row keeps its
        // 100.
        assertEquals(-2, quantity(list, "2-1-5", "QtyLeft"), 0);
        assertEquals(100, quantity(list, "2-1-0", "QtyLeft"), 0);

        // Transfer All asks for confirmation first, and the positive button confirms it.
        inventory.get().findViewById(R.id.btnTruckInventoryTransferAll).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("All Inventory Transferred", lastDialogMessage());
        assertEquals(0, quantity(list, "2-1-0", "QtyLeft"), 0);
        assertEquals(0, quantity(list, "2-1-5", "QtyLeft"), 0);
        assertEquals(0, quantity(list, "2-2-0", "QtyLeft"), 0);
        // Product 3, excluded by RM_DoNotTransferAllProductIDs, keeps 20 on the truck.
        assertEquals(20, quantity(list, "2-3-0", "QtyLeft"), 0);
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select ProductID, LotID, FromLocationID, ToLocationID, Quantity from InventoryTransactions "
                + "where TransTypeID=5 and RouteUpdate=1 order by ProductID, LotID", null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext())
                rows.append(c.getInt(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2)).append(' ').append(c.getInt(3)).append(' ').append(c.getDouble(4)).append(';');
            // Rows are ordered by product, then lot. Product 1 without a lot sends 100 from truck
            // 2 to depot 3. Lot 5 at -2 is settled by 2 coming from depot 3 to truck 2. Product 2
            // sends its 60. No row is made for product 3.
            assertEquals("1 0 2 3 100.0;1 5 3 2 2.0;2 0 2 3 60.0;", rows.toString());
        }
    }

    @Test
    public void lotOfAProductPickedAfterOneWithoutLotsIsTransferredIn() throws Exception {
        server.execute("insert into Lots (LotID, LotNo, ProductID) values (5, 'L5', 1)");
        Common.SelectedTruckInventoryLPLNo = null;
        ActivityController<TruckInventory> inventory = truckInventory(loggedInMain());
        ListView list = inventory.get().findViewById(R.id.lstTruckInventory);

        inventory.get().findViewById(R.id.btnTruckInventoryTransferIn).performClick();
        TransferProduct transfer = transferScreen(inventory);
        pick(transfer.findViewById(R.id.ddlTransferProductProducts), "ICE20");
        // Picking a product without lots first, then ICE10, checks that the lot list is refilled
        // for the second pick.
        pick(transfer.findViewById(R.id.ddlTransferProductProducts), "ICE10");
        pick(transfer.findViewById(R.id.ddlTransferProductLotNo), "L5");
        ((EditText) transfer.findViewById(R.id.txtTransferProductQuantity)).setText("10");
        transfer.findViewById(R.id.btnTransferProductSubmit).performClick();
        handBack(inventory, transfer);
        // The 10 bags land on the lot row "2-1-5", not on the lot-less row.
        assertEquals(10, quantity(list, "2-1-5", "QtyLeft"), 0);
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select ProductID, LotID from InventoryTransactions where TransTypeID=4", null)) {
            c.moveToFirst();
            // The stored transaction carries product 1 with LotID 5.
            assertEquals("1 5", c.getInt(0) + " " + c.getInt(1));
        }
    }

    @Test
    public void transfersRefuseWhatTheyCannotTakeAndHideWhenNotAllowed() throws Exception {
        Common.SelectedTruckInventoryLPLNo = null;
        ActivityController<Main> main = loggedInMain();
        // Discards the activity started at login, because the inventory menu item starts
        // TruckInventory again and truckInventory reads that intent.
        shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).clickMenuItem(R.id.inventory_menu);
        ActivityController<TruckInventory> inventory = truckInventory(main);

        // With no row selected, both Transfer Out and Make Current refuse with the same message.
        inventory.get().findViewById(R.id.btnTruckInventoryTransferOut).performClick();
        assertEquals("Please Select The Item First", lastDialogMessage());
        // Clears the dialog record so that the next message checked comes from the second click.
        ShadowDialog.reset();
        inventory.get().findViewById(R.id.btnTruckInventoryMakeCurrent).performClick();
        assertEquals("Please Select The Item First", lastDialogMessage());

        inventory.get().findViewById(R.id.btnTruckInventoryTransferIn).performClick();
        TransferProduct transfer = transferScreen(inventory);
        EditText quantity = transfer.findViewById(R.id.txtTransferProductQuantity);
        // The checks run in this order: numeric quantity, then positive quantity, then a chosen
        // product.
        quantity.setText("abc");
        transfer.findViewById(R.id.btnTransferProductSubmit).performClick();
        assertEquals("Quantity Must Be Numeric", lastDialogMessage());
        quantity.setText("0");
        transfer.findViewById(R.id.btnTransferProductSubmit).performClick();
        assertEquals("Quantity Must Be A Positive Number", lastDialogMessage());
        quantity.setText("4");
        transfer.findViewById(R.id.btnTransferProductSubmit).performClick();
        assertEquals("Product Required", lastDialogMessage());
        transfer.findViewById(R.id.btnTransferProductCancel).performClick();
        // Cancel returns RESULT_CANCELED, and no transaction is stored.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(transfer).getResultCode());
        try (Cursor c = Common.dbh.getReadableDatabase().rawQuery("select * from InventoryTransactions", null)) {
            assertEquals(0, c.getCount());
        }

        // The static flag must be false before the new screen is built from the same intent.
        Common.RM_AllowInventoryTransfer = false;
        ActivityController<TruckInventory> noTransfers = Robolectric.buildActivity(TruckInventory.class, inventory.get().getIntent()).setup();
        // Moves the main looper clock on by 500 ms, running every task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(android.view.View.INVISIBLE, noTransfers.get().findViewById(R.id.btnTruckInventoryTransferIn).getVisibility());
        assertEquals(android.view.View.INVISIBLE, noTransfers.get().findViewById(R.id.btnTruckInventoryTransferAll).getVisibility());
        // Only the transfer buttons are hidden, and Make Current stays visible.
        assertEquals(android.view.View.VISIBLE, noTransfers.get().findViewById(R.id.btnTruckInventoryMakeCurrent).getVisibility());
    }

    /**
     * Fails unless Main's next started activity is TruckInventory, then builds it from that
     * intent. It lets 500 ms of looper time pass so that the list is filled before use.
     */
    private ActivityController<TruckInventory> truckInventory(ActivityController<Main> main) {
        Intent start = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.TruckInventory", start.getComponent().getClassName());
        ActivityController<TruckInventory> inventory = Robolectric.buildActivity(TruckInventory.class, start).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return inventory;
    }

    private TransferProduct transferScreen(ActivityController<TruckInventory> inventory) {
        // Takes the intent that TruckInventory started and checks that it names TransferProduct.
        Intent intent = shadowOf(inventory.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.TransferProduct", intent.getComponent().getClassName());
        TransferProduct transfer = Robolectric.buildActivity(TransferProduct.class, intent).setup().get();
        idle();
        return transfer;
    }

    private void handBack(ActivityController<TruckInventory> inventory, TransferProduct transfer) {
        // Delivers TransferProduct's result code with an empty data intent, and idle lets the list
        // refresh.
        shadowOf(inventory.get()).receiveResult(transfer.getIntent(), shadowOf(transfer).getResultCode(), new Intent());
        idle();
    }

    /** Picks an entry of a drop-down the way a tap on it does. */
    private static void pick(ItemDisplayComboBox<?> box, String text) {
        box._text.showDropDown();
        idle();
        for (int i = 0; i < box.thisAdapter.getCount(); i++)
            if (text.equals(box.thisAdapter.getItem(i).toString())) {
                box._text.setListSelection(i);
                box._text.performCompletion();
                return;
            }
        throw new AssertionError(text + " not offered");
    }

    private static double quantity(ListView list, String lplNo, String column) {
        // Parses the column's text as a number, so a missing row fails through position.
        return Double.parseDouble(row(list, lplNo).get(column));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(ListView list, String lplNo) {
        // Each adapter item is a map of column name to text.
        return (Map<String, String>) list.getAdapter().getItem(position(list, lplNo));
    }

    @SuppressWarnings("unchecked")
    private static int position(ListView list, String lplNo) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (lplNo.equals(((Map<String, String>) list.getAdapter().getItem(i)).get("LPLNo")))
                return i;
        throw new AssertionError(lplNo + " not listed");
    }
}
