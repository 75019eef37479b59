/*
 * A screen for moving a quantity of a product, and optionally one of its lots, between the
 * selected truck and another location. The direction comes from
 * Common.SelectedTruckTransferDirection: "IN" moves stock into the truck and any other value moves
 * it out. onCreate picks the layout, pauses syncs until onDestroy and copies the LPL number and
 * direction from Common. onStart calls LoadControls, which fills the location and product lists
 * from SQLite, wires the listeners and, when an LPL number is given, prefills from that
 * TruckInventory row; picking a product reloads the lots through LoadSelectedProductsLots. The
 * chosen IDs are kept as strings, which SubmitClicked checks before it changes TruckInventory and
 * adds one InventoryTransactions row inside a single database transaction.
 */
package com.zenlatec;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;

import java.util.ArrayList;
import java.util.List;

public class TransferProduct extends Activity {
    private LinearLayout loadProductLinearLayout;
    private TextView lblTransferProductLocation;
    private EditText txtTransferProductQuantity;
    private ItemDisplayComboBox ddlTransferProductLocation;
    /**
     * Location ID from the location list, as a string. LoadControls presets it to the device
     * default location when that is positive, otherwise to the office default inventory location.
     */
    private String SelectedLocationID;
    private ItemDisplayComboBox ddlTransferProductProducts;
    private String SelectedProductID;
    private TextView lblTransferProductLotNo;
    private ItemDisplayComboBox ddlTransferProductLotNo;
    /**
     * An empty string means a lot still has to be picked; "0" means the product has no real lots
     * and the lot list is hidden.
     */
    private String SelectedLotID;
    private EditText txtTransferProductReason;
    private CheckBox chkUseLotForSales;
    private Button btnTransferProductSubmit;
    private Button btnTransferProductCancel;

    /**
     * LPL number of the TruckInventory row to prefill; empty means a new entry. SubmitClicked
     * builds these keys as truckID-productID-lotID.
     */
    public String EditLPLNo = "";
    /**
     * "IN" means into the truck from the chosen location; any other value, null included, takes
     * the out-of-truck branch in SubmitClicked.
     */
    public String EditDirection = "";

    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ScreenSize 0, 10 and 20 select the normal, large and extra-large layouts, and any other
        // value falls back to normal. The combo text sizes 14, 24 and 28 below follow the same
        // mapping.
        switch(Common.ScreenSize) {
            case 0:
                setContentView(R.layout.transfer_product);
                break;
            case 10:
                setContentView(R.layout.transfer_product_large);
                break;
            case 20:
                setContentView(R.layout.transfer_product_xlarge);
                break;
            default:
                setContentView(R.layout.transfer_product);
                break;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Common.SelectedCustomerIDForReminder = 0;
        // Syncs stay paused for as long as this screen lives; onDestroy clears the flag again.
        Common.PauseSyncs = true;

        EditLPLNo = Common.SelectedTruckInventoryLPLNo;
        if (EditLPLNo == null){
            EditLPLNo = "";
        }
        EditDirection = Common.SelectedTruckTransferDirection;

    }

    /**
     * LoadControls runs on every start, not only once, so the lists, the default location and any
     * prefill are applied again and the selected IDs are reset each time the screen becomes
     * visible.
     */
    public void onStart () {
        super.onStart();
        this.LoadControls();
    }

    @Override
    public void onDestroy(){
        Common.PauseSyncs = false;
        super.onDestroy();
    }

    public void LoadControls() {
        try{
            loadProductLinearLayout = findViewById(R.id.loadProductLinearLayout);

            lblTransferProductLocation = findViewById(R.id.lblTransferProductLocation);

            this.txtTransferProductQuantity = findViewById(R.id.txtTransferProductQuantity);
            this.txtTransferProductQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A long press empties the quantity field and consumes the event by returning true.
            txtTransferProductQuantity.setOnLongClickListener(new View.OnLongClickListener() {  
                public boolean onLongClick(View view) {
                    txtTransferProductQuantity.setText("");
                    return true;
                }
            });

		    /*Fill Locations*/
            SQLiteDatabase db = Common.dbh.getWritableDatabase();

            // The truck's own location is left out, so it can't be picked as the other end of the
            // transfer.
            Cursor locations = db.rawQuery("Select LocationID, LocationDesc from Locations where LocationID<>"+ Common.SelectedTruckID + " order by LocationDesc COLLATE NOCASE", null);
            List<ItemDisplay> locationsDisplay = new ArrayList<ItemDisplay>();

            String defLocDesc = "";

            while (locations.moveToNext()){
                locationsDisplay.add(new ItemDisplay(locations.getInt(0),locations.getString(1)));
                //default to device default location (let user see and change if necessary)
                if (Common.DeviceDefaultLocationID > 0) {
                    if (Common.DeviceDefaultLocationID == locations.getInt(0)) {
                        defLocDesc = locations.getString(1);
                    }
                }
                else { //otherwise use office default inventory location
                    if (Common.DefInvLocationID == locations.getInt(0)) {
                        defLocDesc = locations.getString(1);
                    }
                }
            }
            locations.close();

            this.ddlTransferProductLocation = findViewById(R.id.ddlTransferProductLocation);
            ddlTransferProductLocation.setSuggestionSource(locationsDisplay, "Display", 0,0);

            switch(Common.ScreenSize) {
                case 0:
                    ddlTransferProductLocation._text.setTextSize(14);
                    break;
                case 10:
                    ddlTransferProductLocation._text.setTextSize(24);
                    break;
                case 20:
                    ddlTransferProductLocation._text.setTextSize(28);
                    break;
                default:
                    ddlTransferProductLocation._text.setTextSize(14);
                    break;
            }

            // A pick from the list stores that item's ID. Typing text without picking an entry
            // leaves SelectedLocationID unchanged.
            ddlTransferProductLocation._text.setOnItemClickListener( new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ItemDisplay selectedItem = (ItemDisplay)parent.getItemAtPosition(position);
                    SelectedLocationID = String.valueOf(selectedItem.ID);
                }
            }
            );

            //Set Default Location
            ddlTransferProductLocation.setEnabled(false);
            ddlTransferProductLocation.setText(defLocDesc);
            ddlTransferProductLocation._text.setSelection(0,0);
            ddlTransferProductLocation.setEnabled(true);
            this.txtTransferProductQuantity.requestFocus();
            // Set directly because the item-click listener only runs when the user picks an entry,
            // not when text is set in code. For example, a DeviceDefaultLocationID of 0 and a
            // DefInvLocationID of 3 give "3".
            SelectedLocationID = String.valueOf(Common.DeviceDefaultLocationID > 0 ? Common.DeviceDefaultLocationID : Common.DefInvLocationID);

            /*Fill Products*/
            Cursor products = db.rawQuery("Select ProductID, StockNo from Inventory where Active=1 and Inventory=1 order by StockNo COLLATE NOCASE", null);
            // Only products with Active=1 and Inventory=1 are offered, sorted by StockNo without
            // regard to case.
            List<ItemDisplay> productsDisplay = new ArrayList<ItemDisplay>();

            while (products.moveToNext()){
                productsDisplay.add(new ItemDisplay(products.getInt(0), products.getString(1)));
            }
            products.close();

            this.ddlTransferProductProducts = findViewById(R.id.ddlTransferProductProducts);
            ddlTransferProductProducts.setSuggestionSource(productsDisplay, "Display", 0,0 );

            switch(Common.ScreenSize)
            {
                case 0:
                    ddlTransferProductProducts._text.setTextSize(14);
                    break;
                case 10:
                    ddlTransferProductProducts._text.setTextSize(24);
                    break;
                case 20:
                    ddlTransferProductProducts._text.setTextSize(28);
                    break;
                default:
                    ddlTransferProductProducts._text.setTextSize(14);
                    break;
            }

            ddlTransferProductProducts._text.setOnItemClickListener( new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ItemDisplay selectedItem = (ItemDisplay)parent.getItemAtPosition(position);
                    SelectedProductID = String.valueOf(selectedItem.ID);

                    // Reloading the lots for the new product also resets SelectedLotID, so a lot
                    // picked for the previous product is dropped.
                    LoadSelectedProductsLots();
                }
            }
            );

            /*Fill Lots*/
            //do in separate function so it can also be triggered by product selection

            this.txtTransferProductReason = findViewById(R.id.txtTransferProductReason);

            this.chkUseLotForSales = findViewById(R.id.chkUseLotForSales);

            this.btnTransferProductSubmit = findViewById(R.id.btnTransferProductSubmit);
            this.btnTransferProductSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SubmitClicked();
                }
            });

            this.btnTransferProductCancel = findViewById(R.id.btnTransferProductCancel);
            this.btnTransferProductCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CancelClicked();
                }
            });

            // True only for the IN direction. Below it decides just one thing: whether the
            // quantity is prefilled from the truck row.
            boolean fromDriverInv = false;
            if ("IN".equals(EditDirection)) {
                lblTransferProductLocation.setText("Select Product Transfer FROM Location:");
                this.chkUseLotForSales.setVisibility(View.VISIBLE);
                fromDriverInv = true;
            }
            else {
                lblTransferProductLocation.setText("Select Product Transfer TO Location:");
                this.chkUseLotForSales.setVisibility(View.INVISIBLE); //hide if transferring out to warehouse
            }
            // A long press on the location label opens the options menu. It returns false, so the
            // press isn't marked as consumed.
            lblTransferProductLocation.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            openOptionsMenu();
                        }
                    });
                    return false;
                }
            });

            if (EditLPLNo!=null && !"".equals(EditLPLNo)) {
                // If several rows share the LPL number, the loop keeps the values of the last one
                // read.
                Cursor truckItem = db.rawQuery("Select t.ProductID, t.LotID, t.Current, t.QtyLoaded, t.QtyRemaining, t.CopiedFromHost, i.StockNo, l.LotNo  from TruckInventory t inner join Inventory i on i.productid=t.productid left outer join lots l on t.lotid=l.lotid " +
                        "where t.LPLNo=?", new String[] { EditLPLNo });
                String ProductID = "", LotID = "", LotNo = "", Current = "", QtyRemaining = "", StockNo = "";
                while (truckItem.moveToNext()) {
                    ProductID = truckItem.getString(0);
                    LotID = truckItem.getString(1);
                    Current = truckItem.getString(2);
                    truckItem.getString(3);
                    QtyRemaining = truckItem.getString(4);
                    truckItem.getString(5);
                    StockNo = truckItem.getString(6);
                    LotNo = truckItem.getString(7);
                }
                truckItem.close();
                SelectedProductID = ProductID;
                // LoadSelectedProductsLots has to run before the lot text is set below, because it
                // is what looks up ddlTransferProductLotNo. It also sets SelectedLotID back to "0"
                // and hides the lot list when the product has no real lots, so the row's lot is
                // taken after it.
                LoadSelectedProductsLots();
                // The row's own lot replaces the "" or "0" that LoadSelectedProductsLots just set.
                SelectedLotID= LotID;
                if (!fromDriverInv){
                    // Only when moving stock out of the truck is the quantity prefilled, with the
                    // row's QtyRemaining.
                    txtTransferProductQuantity.setText(QtyRemaining);
                }
                ddlTransferProductProducts.setText(StockNo);
                ddlTransferProductLotNo.setText(LotNo);
                // Current is read as text, so only the exact value "1" ticks the box.
                if ("1".equals(Current)){
                    chkUseLotForSales.setChecked(true);
                } else {
                    chkUseLotForSales.setChecked(false);
                }
            }

            db.close();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "TransferProduct: LoadControls", true);
        }

        // This sits outside the try, so the keyboard is hidden even when loading failed.
        Common.HideKeyboard(loadProductLinearLayout);
    }

    /**
     * Back is ignored, so the screen can be left only through Submit or Cancel.
     */
    @Override
    public void onBackPressed () {
        //do nothing
    }

    /**
     * Lists the lots stored with ProductID 0 together with those of the selected product, so the
     * ProductID 0 lots appear for every product. The list is shown only if at least one lot has a
     * nonzero ID and a LotNo other than "0". For example, a product whose only match is ID 0 with
     * LotNo "0" hides the list and sets SelectedLotID to "0".
     */
    private void LoadSelectedProductsLots(){
        SQLiteDatabase db = Common.dbh.getReadableDatabase();
        Cursor lotNos = db.rawQuery("Select LotID, LotNo from Lots where ProductID=0 or ProductID=" + SelectedProductID + " order by LotNo COLLATE NOCASE", null);
        List<ItemDisplay> lotNosDisplay = new ArrayList<ItemDisplay>();

        boolean showLots = false;

        while (lotNos.moveToNext()){
            ItemDisplay lot = new ItemDisplay(lotNos.getInt(0), lotNos.getString(1));
            lotNosDisplay.add(lot);
            if (lot.ID != 0 && !"0".equals(lot.Display)) {
                showLots = true;
            }
        }
        lotNos.close();

        // The lot views are looked up here rather than in LoadControls. So this must run before
        // ddlTransferProductLotNo is used, and each call replaces the list's suggestions and its
        // click listener.
        lblTransferProductLotNo = findViewById(R.id.lblTransferProductLotNo);

        ddlTransferProductLotNo = findViewById(R.id.ddlTransferProductLotNo);
        ddlTransferProductLotNo.setSuggestionSource(lotNosDisplay, "Display", 0,0 );

        switch(Common.ScreenSize)
        {
            case 0:
                ddlTransferProductLotNo._text.setTextSize(14);
                break;
            case 10:
                ddlTransferProductLotNo._text.setTextSize(24);
                break;
            case 20:
                ddlTransferProductLotNo._text.setTextSize(28);
                break;
            default:
                ddlTransferProductLotNo._text.setTextSize(14);
                break;
        }

        ddlTransferProductLotNo._text.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemDisplay selectedItem = (ItemDisplay)parent.getItemAtPosition(position);
                SelectedLotID = String.valueOf(selectedItem.ID);
            }
        });

        // A visible list forces a real choice through the "Lot Required" check in SubmitClicked; a
        // hidden list needs none.
        SelectedLotID = showLots ? "" : "0";

        if(!showLots) {
            lblTransferProductLotNo.setVisibility(View.GONE);
            ddlTransferProductLotNo.setVisibility(View.GONE);
        }
        else {
            lblTransferProductLotNo.setVisibility(View.VISIBLE);
            ddlTransferProductLotNo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks run in a fixed order, and the first failure shows a dialog and returns before any
     * write: numeric quantity, quantity above zero, location, product, then a lot when the lot
     * list is shown.
     */
    private void SubmitClicked () {
        double qty;

        try{
            // Empty or non-numeric text throws here and is reported as "Quantity Must Be Numeric".
            qty = Double.parseDouble(this.txtTransferProductQuantity.getText().toString());
        } catch (Exception ex) {
            Common.showDialog("Quantity Must Be Numeric", "Invalid Entry", TransferProduct.this);
            return;
        }

        if (qty <= 0) {
            Common.showDialog("Quantity Must Be A Positive Number", "Invalid Entry", TransferProduct.this);
            return;
        }

        if ("".equals(SelectedLocationID)) {
            Common.showDialog("Location Required", "Invalid Entry", TransferProduct.this);
            return;
        }

        if (SelectedProductID == null || "".equals(SelectedProductID)) {
            Common.showDialog("Product Required", "Invalid Entry", TransferProduct.this);
            return;
        }

        //lot is only required when the lot list is shown
        if (ddlTransferProductLotNo.getVisibility() != View.GONE && "".equals(SelectedLotID)) {
            Common.showDialog("Lot Required", "Invalid Entry", TransferProduct.this);
            return;
        }

        String useLot = "0";
        if (chkUseLotForSales.isChecked()) {
            useLot = "1";
        }

        // The TruckInventory key is built from the trimmed IDs. For example, truck "12", product
        // "345" and lot "0" give "12-345-0".
        String lplno = Common.SelectedTruckID.trim() + "-" + SelectedProductID.trim() + "-" + SelectedLotID.trim();

        String loadTime = Common.GetCurrentDateTimeString(false);
        String reason = this.txtTransferProductReason.getText().toString().trim() + " - Time Date Stamp: " + Common.GetCurrentDateTimeString(true);

        SQLiteDatabase db = Common.dbh.getWritableDatabase();

        try {
            String transDate = Common.GetCurrentDateTimeString(false);
            int transID = 0;
            // transID ends up as the largest existing TransactionID. It is raised by one just
            // before the transaction row is inserted.
            Cursor maxID = db.rawQuery("Select Max(TransactionID) from InventoryTransactions",null);

            while (maxID.moveToNext()){
                transID = maxID.getInt(0);
            }
            maxID.close();

            boolean exist = false;
            // The same key as lplno but untrimmed; it is used to look up and update an existing
            // truck row.
            String si = Common.SelectedTruckID + "-" + SelectedProductID + "-" + SelectedLotID;
            Cursor exs = db.rawQuery("Select count(*) from TruckInventory where LPLNo='"+ si +"'", null);

            while (exs.moveToNext()){
                if (exs.getInt(0) > 0) {
                    exist = true;
                }
            }
            exs.close();

            // The reads above run before the transaction. Every write after this point, and the
            // inventory refresh, is kept only if setTransactionSuccessful is reached.
            db.beginTransaction();

            //add item to Truck Inventory
            if ("IN".equals(EditDirection)) {

                if ("1".equals(useLot)) { //make all lots for this product not current
                    db.execSQL("Update TruckInventory Set Current=0 where ProductID=" + SelectedProductID);
                }

                // An existing row for the same truck, product and lot has the quantity added to
                // it. Otherwise a new row is inserted.
                if (exist) {
                    if ("1".equals(useLot)) { //is new one now current, bump the whole thing back on
                        db.execSQL("Update TruckInventory Set Current=1, QtyRemaining=QtyRemaining + " + qty + " where LPLNO='" + si + "'");
                    }
                    else {
                        db.execSQL("Update TruckInventory Set QtyRemaining=QtyRemaining + " + qty + " where LPLNO='" + si + "'");
                    }
                }
                else {
                    // The new row starts with QtyLoaded 0, QtyRemaining equal to the quantity and
                    // CopiedFromHost 0. Current takes the checkbox value.
                    String SQL = "INSERT INTO TruckInventory (DeviceID, LocationID, ProductID, LotID, Current, QtyLoaded, QtyRemaining, CopiedFromHost, InventoryLocationsKey, LPLNo, RepID, LoadTime) VALUES ("
                            + Common.DeviceID + "," + Common.SelectedTruckID + " ," + SelectedProductID + " ," + SelectedLotID + " ," + useLot + " ,0 ," + qty + " , 0, 0, '" + lplno + "'," + Common.SelectedDriverID + " , '"  + loadTime + "')";
                    db.execSQL(SQL);
                }

                //log inventory transaction (transfer from warehouse to driver inv)
                transID++;
                ContentValues values1 = new ContentValues();
                values1.put("TransactionID",transID);
                values1.put("ProductID", SelectedProductID);
                // When the lot list is hidden, the transaction records lot "0" whatever
                // SelectedLotID holds.
                if (ddlTransferProductLotNo.getVisibility() == View.GONE) {
                    values1.put("LotID", "0");
                }
                else {
                    values1.put("LotID", SelectedLotID);
                }
                values1.put("TransTypeID", 4); //transfer
                values1.put("FromLocationID", SelectedLocationID);
                values1.put("ToLocationID", Common.SelectedTruckID);
                values1.put("RepID", Common.SelectedDriverID);
                values1.put("TransDateTime", transDate);
                values1.put("Quantity", qty);
                values1.put("Reason", reason);
                values1.put("RouteUpdate", 1);

                if(db.insert("InventoryTransactions", null, values1) == -1){
                    throw new Exception("Failed To Insert Inventory Transaction");
                }
            }
            else { //must be OUT back to warehouse location
                // Moving stock out needs an existing truck row. This return passes through the
                // finally block, which ends the transaction without marking it successful and
                // closes the database.
                if (!exist) {
                    Common.showDialog("Product Not On Truck", "Invalid Entry", TransferProduct.this);
                    return;
                }
                //use units selected
                db.execSQL("Update TruckInventory Set QtyRemaining=QtyRemaining - " + qty + " where LPLNO='" + si + "'");

                //log inventory transaction (transfer from driver inv to warehouse location)
                transID++;
                ContentValues values1 = new ContentValues();
                values1.put("TransactionID",transID);
                values1.put("ProductID", SelectedProductID);
                if (ddlTransferProductLotNo.getVisibility() == View.GONE) {
                    values1.put("LotID", "0");
                }
                else {
                    values1.put("LotID", SelectedLotID);
                }
                values1.put("TransTypeID", 4); //transfer
                // The From and To locations are swapped compared with the IN branch: the truck is
                // the source and the chosen location is the destination.
                values1.put("FromLocationID", Common.SelectedTruckID);
                values1.put("ToLocationID", SelectedLocationID);
                values1.put("RepID", Common.SelectedDriverID);
                values1.put("TransDateTime", transDate);
                values1.put("Quantity", qty);
                values1.put("Reason", reason);
                values1.put("RouteUpdate", 1);

                if(db.insert("InventoryTransactions", null, values1) == -1){
                    throw new Exception("Failed To Insert Inventory Transaction");
                }
            }

            //Refresh the Global Variable Inventory
            Common.UpdateTruckInventory(db);

            // Reached only after the truck row change, the transaction insert and the inventory
            // refresh have all succeeded. Any exception before this point is logged, the changes
            // are rolled back, and the screen stays open.
            db.setTransactionSuccessful();

            // Result code 1 tells the caller that a transfer was saved. Cancel returns
            // RESULT_CANCELED instead.
            setResult(1,new Intent());
            finish();
        }catch (Exception ex)
        {
            ErrorLog.LogError(ex, "TransferProduct: SubmitClicked", true);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Leaves without writing anything and reports RESULT_CANCELED to the caller.
     */
    private void CancelClicked () {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
