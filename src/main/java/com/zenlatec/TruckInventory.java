/*
 * Shows the truck's inventory from the vwTruckInventoryDisplay view in a list, and lets the user
 * pick a product lot, mark it as the current lot, transfer stock in or out, transfer everything to
 * the warehouse, or print a report. onCreate opens a progress dialog and picks a layout. onStart
 * schedules LoadControls, which wires the controls, fills the list through LoadTruckInventory and
 * closes the dialog. The selected lot lives in Common.SelectedTruckInventoryLPLNo, which the grid
 * highlighting, the buttons and the screens started from here all share; the transfer direction
 * and print type are also handed over through Common fields set just before each activity starts.
 * The list reloads after a transfer returns result 1, after Make Current, after Transfer All and
 * from the options menu.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TruckInventory extends Activity {
    private Button btnTruckInventoryTransferIn;
    private Button btnTruckInventoryTransferAll;
    private Button btnTruckInventoryTransferOut;
    private Button btnTruckInventoryLoadReport;
    private Button btnTruckInventoryMakeCurrent;
    private Button btnTruckInventoryReturn;
    private TextView lblTruckInventory;
    private ListView lstTruckInventory;
    private LinearLayout truckInventoryLinearLayout;
    TextView inventoryLotHeader;
    private Context thisContext;
    /**
     * Product ID of the last tapped row: empty after tapping the placeholder row, null until any
     * row is tapped; MakeCurrentClicked skips its updates only when this is the empty string.
     */
    private String SelectedProductID;

    /**
     * Opened in onCreate and dismissed by LoadControls whether loading succeeds or fails;
     * LoadControls runs again on every onStart, so it checks isShowing before dismissing.
     */
    ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.RMV.TruckInventory = this;
        // The last two arguments make the dialog indeterminate and not cancelable, so it stays up
        // until LoadControls dismisses it.
        pd = ProgressDialog.show(this, "Truck Inventory","Loading Truck Inventory...\n\nPlease Be Patient...", true, false);

        setContentView(R.layout.truck_inventory);

        // ScreenSize 10 and 20 pick the large and xlarge layouts; 0 and any other value keep the
        // normal layout.
        switch (Common.ScreenSize)
        {
            case 0:
            default:
                setContentView(R.layout.truck_inventory);
                break;
            case 10:
                setContentView(R.layout.truck_inventory_large);
                break;
            case 20:
                setContentView(R.layout.truck_inventory_xlarge);
                break;
        }
        thisContext = this;
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Common.SelectedCustomerIDForReminder = 0;
        // Syncs stay paused for the whole life of this screen, and onDestroy switches them back
        // on.
        Common.PauseSyncs = true;
    }

    @Override
    public void onDestroy()
    {
        Common.PauseSyncs = false;
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            final Handler handler = new Handler();
            // LoadControls runs 500 ms after onStart returns, posted to a Handler on the main
            // thread, so the progress dialog from onCreate is on screen while the list loads;
            // because onStart runs on every return to the foreground, the controls are re-wired
            // and the list reloaded each time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadControls();
                }
            }, 500);
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex, "TruckInventory.onStart", Common.Debugging);
        }
    }

    public void LoadControls()
    {
        try
        {
            //USE in any activity if u need menu context for example
            lblTruckInventory = (TextView) findViewById(R.id.lblTruckInventory);
            // A long press on the title opens the options menu, which holds the refresh item;
            // returning false leaves the long click unconsumed.
            lblTruckInventory.setOnLongClickListener( new View.OnLongClickListener (){
                @Override
                public boolean onLongClick(View v) {
                    runOnUiThread( new Runnable() {
                                public void run() {
                                    openOptionsMenu();
                                }//run
                            }
                    );
                    return false;
                }});

            TextView lblTruckInventoryTruckNo = (TextView) findViewById(R.id.lblTruckInventoryTruckNo);
            lblTruckInventoryTruckNo.setText(Common.SelectedTruckNo);

            truckInventoryLinearLayout = (LinearLayout) findViewById(R.id.truckInventoryLinearLayout);
            lstTruckInventory = (ListView) findViewById(R.id.lstTruckInventory);

            lstTruckInventory.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GridSelectionMade(parent, view, position,id);
                }
            });

            // Every scroll re-applies the highlight for the stored LPL number, since the list
            // recycles row views as they scroll in and out.
            lstTruckInventory.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    Common.ApplyGridSelection(lstTruckInventory, Common.SelectedTruckInventoryLPLNo);
                }
            });

            // The list is filled before the buttons are wired; LoadTruckInventory logs its own
            // exceptions, so a failed load still leaves the buttons working.
            LoadTruckInventory();

            btnTruckInventoryTransferIn = (Button) findViewById(R.id.btnTruckInventoryTransferIn);
            btnTruckInventoryTransferIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TransferInClicked();
                }
            });

            btnTruckInventoryTransferOut = (Button) findViewById(R.id.btnTruckInventoryTransferOut);
            btnTruckInventoryTransferOut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TransferOutClicked();
                }
            });

            btnTruckInventoryTransferAll = (Button) findViewById(R.id.btnTruckInventoryTransferAll);
            btnTruckInventoryTransferAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TransferAllClicked();
                }
            });

            btnTruckInventoryLoadReport = (Button) findViewById(R.id.btnTruckInventoryLoadReport);
            btnTruckInventoryLoadReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LoadReportClicked();
                }
            });

            btnTruckInventoryMakeCurrent = (Button) findViewById(R.id.btnTruckInventoryMakeCurrent);
            btnTruckInventoryMakeCurrent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MakeCurrentClicked();
                }
            });

            btnTruckInventoryReturn = (Button) findViewById(R.id.btnTruckInventoryReturn);
            btnTruckInventoryReturn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnClicked();
                }
            });

            // INVISIBLE hides the transfer buttons but keeps their layout space; on a warehouse
            // device Transfer All stays hidden even when transfers are allowed.
            if (!Common.RM_AllowInventoryTransfer)
            {
                btnTruckInventoryTransferIn.setVisibility(View.INVISIBLE);
                btnTruckInventoryTransferOut.setVisibility(View.INVISIBLE);
                btnTruckInventoryTransferAll.setVisibility(View.INVISIBLE);
            }
            if (Common.RM_WarehouseDevice) btnTruckInventoryTransferAll.setVisibility(View.INVISIBLE);

            inventoryLotHeader = (TextView) findViewById(R.id.inventoryLotNoHeader);

            boolean b = Common.ShowLots;

            Common.HideKeyboard(truckInventoryLinearLayout);
            if (pd.isShowing()) pd.dismiss();
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex, "TruckInventory: LoadControls", true);
            if (pd.isShowing()) pd.dismiss();
        }
    }

    private void LoadTruckInventory()
    {
        try
        {
            // Common.UpdateTruckInventory gets the same handle and runs before the display query
            // reads the view.
            SQLiteDatabase db = Common.dbh.getWritableDatabase();

            Common.UpdateTruckInventory(db);

            // Keys are bound to toControlIDs by position, so both arrays must keep the same order
            // and length; ProductID goes into each row map but is bound to no view, and is only
            // read back when a row is tapped.
            final String[] fromFieldNames = new String[] {"LPLNo","Product","LotNo", "QtyLeft", "Committed", "Available", "Current", "BeginQty", "Sold", "Return", "In", "Out"};
            final int[] toControlIDs = new int[] {R.id.truckInventoryLPLNoColumn, R.id.truckInventoryProductColumn, R.id.truckInventoryLotNoColumn, R.id.truckInventoryQtyLeftColumn, R.id.truckInventoryCommitColumn, R.id.truckInventoryAvailableColumn, R.id.truckInventoryCurrentColumn, R.id.truckInventoryQtyColumn, R.id.truckInventorySoldColumn,R.id.truckInventoryReturnColumn, R.id.truckInventoryInColumn, R.id.truckInventoryOutColumn };
            boolean showLots = Common.ShowLots;

            List<Map<String, String>> inventory = new ArrayList<Map<String, String>>();
            // Rows are sorted by product, then lot, ignoring case; the loop reads columns by index
            // 0 to 11, so it depends on the view's column order.
            Cursor c = db.rawQuery("SELECT * from vwTruckInventoryDisplay Order By Product COLLATE NOCASE, LotNo COLLATE NOCASE;", null);
            Map<String, String> m;

            while (c.moveToNext()) {
                m = new HashMap<String, String>();
                m.put("LPLNo", c.getString(0));                                           //LPL #
                m.put("Product", c.getString(1));                                         //Product Number.
                m.put("LotNo", c.getString(2));                                           //LotNo
                double qtyLeft = c.getDouble(3);
                m.put("QtyLeft", c.getString(3));                                         //Qty Left.
                double committed = c.getDouble(4);
                m.put("Committed", c.getString(4));                                       //Committed Qty.
                // Available is worked out here rather than read from the view: QtyLeft 10 and
                // Committed 3 give "7.0", since String.valueOf on a double always keeps a decimal
                // part.
                m.put("Available", (String.valueOf(qtyLeft - committed)));                //Available Qty.
                m.put("Current", c.getString(5));                                         //Current Selection Flag.
                m.put("BeginQty", c.getString(6));                                        //Original Qty.
                m.put("ProductID", c.getString(7));                                       //ProductID
                m.put("Sold", c.getString(8));                                            //Sold
                m.put("Return", c.getString(9));                                          //Returned
                m.put("In", c.getString(10));                                             //Transfered In
                m.put("Out", c.getString(11));                                            //Transfered Out

                inventory.add(m);
            }
            c.close();
            db.close();

            // With no rows, one row of empty strings is shown; tapping it stores an empty LPL
            // number, so Transfer Out and Make Current then ask for a selection.
            if (inventory.isEmpty())
            { //There is no inventory
                //Display Empty Record
                m = new HashMap<String, String>();
                m.put("LPLNo", "");
                m.put("Product", "");
                m.put("LotNo", "");
                m.put("QtyLeft", "");
                m.put("Committed", "");
                m.put("Available", "");
                m.put("Current", "");
                m.put("BeginQty", "");
                m.put("ProductID", "");
                m.put("Sold", "");
                m.put("Return", "");
                m.put("In", "");
                m.put("Out", "");

                inventory.add(m);
            }
            else
                //Inventory loaded, need to turn off initial delay
                Common.NeedInventoryDelayFromFirstLogin = false;

            // The row layout follows the same ScreenSize values as the screen layout in onCreate,
            // with the normal row for any other value.
            int consItem = R.layout.truck_inventory_grid_item;
            switch (Common.ScreenSize)
            {
                case 10:
                    consItem = R.layout.truck_inventory_grid_item_large;
                    break;
                case 20:
                    consItem = R.layout.truck_inventory_grid_item_xlarge;
                    break;
            }

            SimpleAdapter simpleAdapter = new SimpleAdapter(this, inventory, consItem, fromFieldNames, toControlIDs);
            lstTruckInventory.setAdapter(simpleAdapter);

            if (!Common.ShowLots) Common.SetColumnSize(lstTruckInventory, 1, 0);  /* Hide Lot #*/

            TextView lblTruckInventory = (TextView) findViewById(R.id.lblTruckInventory);
            // Resets the title, replacing any "Selected Product-Lot" text, while
            // Common.SelectedTruckInventoryLPLNo stays set, so the highlight survives a reload.
            lblTruckInventory.setText("Truck Inventory:");

        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex, "TruckInventory: LoadTruckInventory", true);
        }
    }

    private void GridSelectionMade(final AdapterView<?> parent, View view, int position, long id)
    {
        // The item is the row map built in LoadTruckInventory, which is why the cast to HashMap
        // holds.
        final HashMap<String, String> itemData = (HashMap<String, String>) parent.getItemAtPosition(position);
        String currentLPLNo = itemData.get("LPLNo");
        // Trimmed before it is stored, because this value is what ApplyGridSelection and the Make
        // Current SQL compare against.
        currentLPLNo = currentLPLNo.trim();
        // For Product "A100" and LotNo "L7" the title shows "A100-L7"; the placeholder row gives
        // just "-".
        String currentSelection = itemData.get("Product") + "-" + itemData.get("LotNo");
        SelectedProductID = itemData.get("ProductID");

        TextView lblTruckInventory = (TextView) findViewById(R.id.lblTruckInventory);
        lblTruckInventory.setText("Selected Product-Lot: " + currentSelection);

        // Kept in Common, so the selection outlasts reloads and is what the scroll listener, the
        // buttons and the transfer screen read.
        Common.SelectedTruckInventoryLPLNo = currentLPLNo;
        Common.ApplyGridSelection(lstTruckInventory, Common.SelectedTruckInventoryLPLNo);
    }

    private void TransferInClicked()
    {
        try
        {
            if (Common.SelectedTruckInventoryLPLNo != null && !"".equals(Common.SelectedTruckInventoryLPLNo))
            {
                String currentLPLNo = Common.SelectedTruckInventoryLPLNo;
            }
            // Unlike Transfer Out, Transfer In needs no selected row before it sets the direction
            // and opens the transfer screen.
            Common.SelectedTruckTransferDirection = "IN";

            Intent mainIntent = new Intent();
            mainIntent.setClassName("com.zenlatec", "com.zenlatec.TransferProduct");
            // The transfer screen's result comes back to onActivityResult, which reloads the list
            // only for result code 1.
            startActivityForResult(mainIntent, Common.TransferProductActivityCode);
        }
        catch(Exception ex)
        {
            ErrorLog.LogError(ex, "TruckInventory: TransferInClicked", true);
        }
    }

    private void TransferOutClicked()
    {
        // A null or empty LPL number, including the one from the placeholder row, stops the
        // transfer and shows a dialog.
        if (Common.SelectedTruckInventoryLPLNo == null || "".equals(Common.SelectedTruckInventoryLPLNo))
            Common.showDialog("Please Select The Item First", "No Selection Made", this);
        else
        {
            try
            {
                Common.SelectedTruckTransferDirection = "OUT";

                Intent mainIntent = new Intent();
                mainIntent.setClassName("com.zenlatec", "com.zenlatec.TransferProduct");
                startActivityForResult(mainIntent, Common.TransferProductActivityCode);
            }
            catch(Exception ex)
            {
                ErrorLog.LogError(ex, "TruckInventory: TransferOutClicked", true);
            }
        }
    }

    private void TransferAllClicked()
    {
        show2ButtonDialog("Are you sure you want to transfer all items from your truck to the Warehouse", "Transfer All Verification", "Yes, Transfer All", "No, Do Not Transfer", this);
    }

    private void LoadReportClicked()
    {
        show2ButtonDialogPrintInventory("Do you want to print the simple report, or the extended report?", "Report Select", "Simple Report\n(No Transactions)", "Extended Report\n(Includes All Transactions)", this);
    }

    private void MakeCurrentClicked()
    {
        if (Common.SelectedTruckInventoryLPLNo == null || "".equals(Common.SelectedTruckInventoryLPLNo))
            Common.showDialog("Please Select The Item First", "No Selection Made", this);
        else
        {
            try
            {
                SQLiteDatabase db = Common.dbh.getWritableDatabase();

                if (!"".equals(SelectedProductID))
                {
                    // The order matters: first every lot of the selected lot's product is cleared
                    // to Current=0, then the selected LPL is set to 1, so it is left as the only
                    // current lot for that product; in the reverse order the reset would also
                    // clear the new flag.
                    db.execSQL("Update TruckInventory Set Current=0 where ProductID=(Select ProductID from TruckInventory where LPLNo=?)", new Object[] {Common.SelectedTruckInventoryLPLNo});
                    db.execSQL("Update TruckInventory Set Current=1 where LPLNo=?", new Object[] {Common.SelectedTruckInventoryLPLNo});
                }

                // Reloads even when the updates were skipped, so the list always shows the flags
                // as stored.
                LoadTruckInventory();
            }
            catch(Exception ex)
            {
                ErrorLog.LogError(ex, "TruckInventory: MakeCurrentClicked", true);
            }
        }
    }

    private void ReturnClicked()
    {
        Intent i = new Intent();
        // Returns result code 1 to the caller; onBackPressed ignores the back key, so this button
        // is how the user leaves the screen.
        setResult(1,i);
        finish();
    }

    public void show2ButtonDialog(String message, String title, String btnPositive, String btnNegative, Context c)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        builder.setMessage(message);      //Message of alert box
        builder.setTitle(title);          //Title Of Alert Box
        builder.setPositiveButton(btnPositive, show2ButtonDialogResult);  //Positive button text
        builder.setNegativeButton(btnNegative, show2ButtonDialogResult);  //Negative button text
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();     //Now lets create
        dialog.show();                             //Now lets show
    }

    DialogInterface.OnClickListener show2ButtonDialogResult = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // -1 is the value of DialogInterface.BUTTON_POSITIVE, the "Yes" button; the negative
            // button does nothing.
            if (which == -1)  //Yes to Transfer All.
            {
                // The list reloads straight after the transfer-all call so the grid shows the new
                // quantities.
                Common.ExecuteTransferAll(thisContext, false);
                LoadTruckInventory();
            }
        }
    };

    public void show2ButtonDialogPrintInventory(String message, String title, String btnPositive, String btnNegative, Context c)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        builder.setMessage(message);      //Message of alert box
        builder.setTitle(title);          //Title Of Alert Box
        builder.setPositiveButton(btnPositive, show2ButtonDialogPrintInventoryResult);  //Positive button text
        builder.setNegativeButton(btnNegative, show2ButtonDialogPrintInventoryResult);  //Negative button text
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();     //Now lets create
        dialog.show();                             //Now lets show
    }

    DialogInterface.OnClickListener show2ButtonDialogPrintInventoryResult = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both choices open the same printer activity; only the PrintItem value it reads
            // differs between the simple and extended report.
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Common.PrintItem="inventory";
                    Intent mainIntent = new Intent();
                    mainIntent.setClassName("com.zenlatec", Common.PrinterActivityName);
                    startActivityForResult(mainIntent, Common.PrintActivityCode);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Common.PrintItem="extended_inventory";
                    mainIntent = new Intent();
                    mainIntent.setClassName("com.zenlatec", Common.PrinterActivityName);
                    startActivityForResult(mainIntent, Common.PrintActivityCode);
                    break;
            }

        }
    };

    // Reloads the truck inventory when a product transfer finishes with a result.
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the print activity are ignored; only a transfer that returns result code 1
        // reloads the list.
        if (requestCode == Common.TransferProductActivityCode && resultCode == 1)
            LoadTruckInventory();
    }

    @Override
    public void onBackPressed() {
        /* Do Nothing */
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // addSubMenu with only a title gets item ID 0 (Menu.NONE), which is the ID that
        // onOptionsItemSelected matches to reload the list.
        menu.addSubMenu("Refresh Truck Inventory");

        Common.AssignMenuSize(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                LoadTruckInventory();
                break;
        }
        // Returns true for every item, reporting it as handled even when its ID is not 0.
        return true;
    }

}
