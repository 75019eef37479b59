/*
 * Moves one piece of equipment between the current customer and the default system customer
 * (Common.DefSysCustomerID) in the local EquipmentLocation table. In drop-off mode
 * (Common.EquipmentTransferIsPickup false) it lists equipment whose open location row belongs to
 * the default system customer, filtered by the text box, and the user taps one row. In pickup mode
 * the equipment is fixed by Common.SelectedEquipmentID and the list is hidden. Transferring closes
 * the source customer's open row with the chosen date and opens a row for the target in one
 * transaction, returning result 1; cancel returns 0. While alive, the activity is registered in
 * Common.RMV and syncs are paused.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.DatabaseHelper;
import com.zenlatec.classes.ErrorLog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class EquipmentTransfer extends Activity {
    LinearLayout equipmentTransferLinearLayout;
    LinearLayout equipmentTransferSelectFilterLinearLayout;
    HorizontalScrollView equipmentTransferGridHorizontalScroll;
    TextView lblEquipmentTransfer;
    TextView lblSelectEquipmentFilter;
    EditText txtEquipmentFilter;
    TextView lblSelectedEquipmentTransfer;
    ListView lstEquipmentTransfer;

    TextView lblSelectEquipmentTransferDate;
    EditText txtEquipmentTransferDate;
    /**
     * Id handed to showDialog so that onCreateDialog knows to build the date picker.
     */
    static final int DATE_DIALOG_ID = 0;
    /**
     * Scratch date parts used both to fill the date text (month 1-based) and to seed the picker
     * from parsed text (month 0-based).
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    Button btnTransferEquipment;
    Button btnCancelTransferEquipment;

    NumberFormat nf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here lets other code reach this activity through Common.RMV; onDestroy sets
        // it back to null.
        Common.RMV.EquipmentTransfer = this;
        int ScreenSize = Common.ScreenSize;

        // ScreenSize 20 picks the xlarge layout, 10 the large one, and 0 or any other value the
        // default. Every layout must define all the view ids that LoadControls looks up.
        switch (ScreenSize) {
            case 20:
                setContentView(R.layout.equipment_transfer_xlarge);
                break;
            case 10:
                setContentView(R.layout.equipment_transfer_large);
                break;
            case 0:
                setContentView(R.layout.equipment_transfer);
                break;
            default:
                setContentView(R.layout.equipment_transfer);
                break;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Common.SelectedCustomerIDForReminder = 0;
        // Syncs stay paused for as long as this screen exists; onDestroy sets PauseSyncs back to
        // false.
        Common.PauseSyncs = true;
        // Pickup needs an equipment id chosen before this screen opens. Without one, the user is
        // warned and the equipment form is asked to exit.
        if (Common.EquipmentTransferIsPickup && (Common.SelectedEquipmentID == null || "".equals(Common.SelectedEquipmentID))) {
            Common.ShowDialogOnUI(this, "No Equipment Selected!", "No Equipment Selection");
            // close form since nothing to transfer
            Common.RMV.EquipmentForm.ExitEquipmentWithFailure();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views, listeners and list data are all rebuilt on every onStart, including when the user
        // returns to this screen.
        LoadControls();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Common.RMV.EquipmentTransfer = null;
        Common.PauseSyncs = false;
        super.onDestroy();
    }

    public void LoadControls() {
        nf = NumberFormat.getCurrencyInstance(Common.Locale);

        equipmentTransferLinearLayout = (LinearLayout)this.findViewById(R.id.equipmentTransferLinearLayout);
        equipmentTransferSelectFilterLinearLayout = (LinearLayout)this.findViewById(R.id.equipmentTransferSelectFilterLinearLayout);
        equipmentTransferGridHorizontalScroll = (HorizontalScrollView)this.findViewById(R.id.equipmentTransferGridHorizontalScroll);

        lblEquipmentTransfer = (TextView)this.findViewById(R.id.lblEquipmentTransfer);
        lblSelectEquipmentFilter = (TextView)this.findViewById(R.id.lblSelectEquipmentFilter);
        txtEquipmentFilter =  (EditText) this.findViewById(R.id.txtEquipmentFilter);
        lblSelectedEquipmentTransfer = (TextView)this.findViewById(R.id.lblSelectedEquipmentTransfer);
        lstEquipmentTransfer = (ListView) this.findViewById(R.id.lstEquipmentTransfer);

        lblSelectEquipmentTransferDate = (TextView)this.findViewById(R.id.lblSelectEquipmentTransferDate);
        txtEquipmentTransferDate = (EditText) this.findViewById(R.id.txtEquipmentTransferDate);

        // long click on the title opens the options menu
        lblEquipmentTransfer.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                EquipmentTransfer.this.runOnUiThread(new Runnable() {
                    public void run() {
                        EquipmentTransfer.this.openOptionsMenu();
                    }
                });
                // Returning false leaves the long click unconsumed, so normal click handling can
                // still follow it.
                return false;
            }
        });

        btnTransferEquipment = (Button)this.findViewById(R.id.btnTransferEquipment);
        btnTransferEquipment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TransferEquipment();
            }
        });

        btnCancelTransferEquipment= (Button)this.findViewById(R.id.btnCancelTransferEquipment);
        btnCancelTransferEquipment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CancelTransferEquipment();
            }
        });



        // A row tap records the selection in Common and highlights it; see GridSelectionMade.
        lstEquipmentTransfer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GridSelectionMade(parent, view, position, id);
            }
        });

        lstEquipmentTransfer.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Don't care;  reacting through onScroll(..)
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This should properly highlight any selected line item when the list is scrolled
                Common.ApplyGridSelection(lstEquipmentTransfer, Common.SelectedEquipmentNoTransfer);
            }
        });


        // The first load runs after the list listeners are attached; later reloads come from Enter
        // in the filter box.
        LoadEquipmentData();

        txtEquipmentFilter.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter re-runs the query with the current filter text, and any error from the
                // reload is ignored. Returning true keeps the Enter key from reaching the
                // EditText.
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    try {
                        LoadEquipmentData();
                    }
                    catch(Exception ec)
                    {
                        ;
                    }

                    return true;
                }
                return false;
            }
        });

        txtEquipmentFilter.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // A long press only empties the filter text; the list keeps its rows until the
                // next Enter reloads it.
                txtEquipmentFilter.setText("");
                return true;
            }
        });

        // transfer date is picked through the date dialog
        txtEquipmentTransferDate.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        txtEquipmentTransferDate.setOnTouchListener(new View.OnTouchListener() {
            // Every touch event opens the date dialog and is consumed, so the date is never typed
            // directly.
            public boolean onTouch(View viewx, MotionEvent event) {
                showDialog(DATE_DIALOG_ID);
                return true;
            }
        });

        Common.HideKeyboard(equipmentTransferLinearLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Managed dialogs are created once per id, so this seeding runs only the first time
            // the picker is shown on this activity.
            case DATE_DIALOG_ID:
                // set date picker as current date
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH) + 1;
                mDay = c.get(Calendar.DAY_OF_MONTH);

                String[] existingDate = txtEquipmentTransferDate.getText().toString().split("/");
                // Text in M/D/Y form overrides today's date, with the month turned 0-based as
                // DatePickerDialog expects. For example, "3/15/..." gives mMonth 2 and mDay 15. A
                // non-numeric part makes parseInt throw out of this method.
                if (existingDate.length == 3) {
                    mMonth = Integer.parseInt(existingDate[0]) - 1;
                    mDay = Integer.parseInt(existingDate[1]);
                    mYear = Integer.parseInt(existingDate[2]);
                }

                return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's monthOfYear is 0-based, so 1 is added to write M/D/Y, the same form
            // LoadEquipmentData writes and onCreateDialog parses.
            txtEquipmentTransferDate.setText(String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth) + "/" + String.valueOf(year));
        }
    };

    private void LoadEquipmentData() {
        List <HashMap<String,String>> myList;
        HashMap<String,String> map;

        try {
            // from and to are parallel arrays: the i-th map key fills the i-th column view of the
            // row layout, so both must change together.
            final String[] from = {"EquipmentNumber", "Description", "Type", "Manufacturer", "Model", "Notes", "RentalRate", "SerialNumber", "ID"};
            int[] to = {R.id.equipmentNumberTransferColumn, R.id.equipmentDescriptionTransferColumn, R.id.equipmentTypeTransferColumn, R.id.equipmentManufacturerTransferColumn, R.id.equipmentModelTransferColumn, R.id.equipmentNotesTransferColumn, R.id.equipmentRentalRateTransferColumn, R.id.equipmentSerialNumberTransferColumn, R.id.equipmentIDTransferColumn};


            // An empty date field is filled with today's date as M/D/Y, with the calendar's
            // 0-based month made 1-based.
            if ("".equals(txtEquipmentTransferDate.getText().toString())) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH) + 1;
                mDay = c.get(Calendar.DAY_OF_MONTH);

                txtEquipmentTransferDate.setText(String.valueOf(mMonth) + "/" + String.valueOf(mDay) + "/" + String.valueOf(mYear));
            }

            // Drop-off lists equipment whose location row for the default system customer has a
            // non-empty StartDate and an EndDate of '0', empty or null. The trimmed filter, with
            // single quotes doubled, is matched as a substring of the equipment number or
            // description, so an empty filter matches every open row. Rows sort by equipment
            // number, ignoring case.
            if (!Common.EquipmentTransferIsPickup) {
                btnTransferEquipment.setText("Drop Off Equipment");

                // A separate DatabaseHelper connection is opened for this read and closed below;
                // TransferEquipment writes through Common.dbh instead.
                SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();

                myList = new ArrayList<HashMap<String, String>>();

                String sqlString = "SELECT e.EquipmentNo, e.Equip_Desc, " +
                        "et.Equip_Type_Desc, e.Equip_Manf, e.Equip_Model, e.Equip_Notes, e.Rental_Rate, e.Serial_Number, e.Equip_ID " +
                        "FROM Equipment e " +
                        "left outer join EquipmentTypes et on e.Equip_TypeID=et.Equip_TypeID " +
                        " where Equip_ID in (select Equip_ID from EquipmentLocation where CustomerID=" + Common.DefSysCustomerID + " and StartDate <>'' " +
                                "and (EndDate='0' or EndDate='' or EndDate is null)"  +
                                " and (EquipmentNo like '%" + txtEquipmentFilter.getText().toString().trim().replace("'","''") + "%' or Equip_Desc like '%" + txtEquipmentFilter.getText().toString().trim().replace("'","''") +  "%')"  +
                                ") order by e.EquipmentNo COLLATE NOCASE";

                Cursor cursor = db.rawQuery(sqlString , null);

                // The SELECT's column order fixes the cursor indexes 0 to 8 used here.
                while (cursor.moveToNext()) {
                    map = new HashMap<String,String>();
                    map.put("EquipmentNumber", cursor.getString(0));
                    map.put("Description", cursor.getString(1));
                    map.put("Type", cursor.getString(2));
                    map.put("Manufacturer", cursor.getString(3));
                    map.put("Model", cursor.getString(4));
                    map.put("Notes", cursor.getString(5));
                    map.put("RentalRate", cursor.getString(6));
                    map.put("SerialNumber", cursor.getString(7));
                    map.put("ID", cursor.getString(8));

                    myList.add(map);
                }

                cursor.close();
                db.close();

                // make sure that at least empty data gets bound to list so vertical header shows
                if (myList.isEmpty()) {
                    map = new HashMap<String,String>();
                    map.put("EquipmentNumber", "");
                    map.put("Description", "");
                    map.put("Type", "");
                    map.put("Manufacturer", "");
                    map.put("Model", "");
                    map.put("Notes", "");
                    map.put("RentalRate", "");
                    map.put("SerialNumber", "");
                    map.put("ID", "");
                    myList.add(map);
                }

                int rowView;
                // The row layout follows the same ScreenSize choice as the screen layout in
                // onCreate.
                switch (Common.ScreenSize) {
                    case 20:
                        rowView = R.layout.equipment_transfer_grid_item_xlarge;
                        break;
                    case 10:
                        rowView = R.layout.equipment_transfer_grid_item_large;
                        break;
                    case 0:
                        rowView = R.layout.equipment_transfer_grid_item;
                        break;
                    default:
                        rowView = R.layout.equipment_transfer_grid_item;
                        break;
                }

                SimpleAdapter simpleAdapter = new SimpleAdapter(this, myList, rowView, from, to);

                lstEquipmentTransfer.setAdapter(simpleAdapter);

                lblEquipmentTransfer.setText("Equipment To Dropoff:");
            }
            else {
                // Pickup mode shows only the fixed equipment number. INVISIBLE hides the filter
                // and grid but keeps their space in the layout.
                btnTransferEquipment.setText("Pick Up Equipment");
                // hide filter options
                equipmentTransferSelectFilterLinearLayout.setVisibility(View.INVISIBLE);
                lblSelectedEquipmentTransfer.setText("Picking Up Equipment No: " + Common.SelectedEquipmentNo);
                equipmentTransferGridHorizontalScroll.setVisibility(View.INVISIBLE);
            }
        }
        catch(Exception ec)
        {
            // Any failure in building the query or list is logged with this tag, and the screen
            // stays open.
            ErrorLog.LogError(ec, "EquipmentTransfer: LoadEquipmentData", true);
        }
    }

    private void GridSelectionMade(AdapterView<?> parent, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        HashMap<String, String> hmap = (HashMap<String, String>) parent.getItemAtPosition(position);

        String equipmentID = hmap.get("ID");
        String equipmentNo = hmap.get("EquipmentNumber");

        lblSelectedEquipmentTransfer.setText("Selected Equipment: " + equipmentNo);

        // These are stored in Common so the scroll listener's highlight and TransferEquipment can
        // read them.
        Common.SelectedEquipmentIDTransfer = equipmentID;
        Common.SelectedEquipmentNoTransfer = equipmentNo;

        Common.ApplyGridSelection(lstEquipmentTransfer, Common.SelectedEquipmentNoTransfer);
    }

    private void TransferEquipment() {
        String transferDate = txtEquipmentTransferDate.getText().toString().trim();

        // Only emptiness is checked; the date text is stored as it appears.
        if ("".equals(transferDate)) {
            Common.showDialog("No Transfer Date Entered", "Transfer Date Required", this);
            return;
        }

        // Drop-off needs a grid selection; pickup relies on Common.SelectedEquipmentID, which
        // onCreate checks.
        if (!Common.EquipmentTransferIsPickup && (Common.SelectedEquipmentIDTransfer == null || "".equals(Common.SelectedEquipmentIDTransfer))) {
            Common.showDialog("No Equipment Selected", "Equipment Selection Required", this);
            return;
        }

        String sqlString;
        SQLiteDatabase db = Common.dbh.getWritableDatabase();

        // Pickup closes the current customer's open row for this equipment with the transfer date,
        // then opens a row for the default system customer starting on that date.
        if (Common.EquipmentTransferIsPickup) {
            try {
                db.beginTransaction();
                ContentValues contentValues = new ContentValues();

                sqlString = "Update EquipmentLocation set EndDate=?, " +
                        "NextBillingDate=''," +
                        "  RouteUpdate=1 where CustomerID=" + Common.CurrentCustomer.CustomerID + " and Equip_ID=" + Common.SelectedEquipmentID +  " and (EndDate='0' or EndDate='' or EndDate is null)";
                // Only a row that is still open (EndDate '0', empty or null) is closed, so running
                // this again after success leaves the update with nothing to match.
                db.execSQL(sqlString, new Object[] {transferDate});

                contentValues.put("Equip_ID", Common.SelectedEquipmentID);
                contentValues.put("CustomerID", Common.DefSysCustomerID);
                contentValues.put("StartDate", transferDate);
                contentValues.put("EndDate", "");
                contentValues.put("NextBillingDate", "");
                contentValues.put("RouteUpdate", 1);

                // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be
                // inserted. The fallback then reopens the row that customer and equipment pair
                // already has for this date by clearing EndDate.
                long id = db.insert("EquipmentLocation", null, contentValues);
                if (id == -1) {
                    // insert failed; reopen the existing location row instead
                    sqlString = "Update EquipmentLocation set EndDate='', " +
                            "NextBillingDate=''," +
                            "  RouteUpdate=1 where CustomerID=" + Common.DefSysCustomerID + " and Equip_ID=" + Common.SelectedEquipmentID + " and StartDate=?";
                    db.execSQL(sqlString, new Object[] {transferDate});
                }

                // Marking success before endTransaction commits the update and the insert
                // together. If anything throws first, the endTransaction in the catch rolls both
                // back, and the method returns without setting a result, leaving the screen open.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            } catch (Exception ec) {
                if (db != null)
                    db.endTransaction();

                ErrorLog.LogError(ec, "EquipmentTransfer: TransferEquipment - Pickup", true);
                return;
            }

        }
        else
        {
            // Drop-off reverses the direction: the default system customer's open row is closed,
            // and the current customer gets the new open row, keyed by
            // SelectedEquipmentIDTransfer.
            try {
                db.beginTransaction();
                ContentValues contentValues = new ContentValues();

                sqlString = "Update EquipmentLocation set EndDate=?, " +
                        "NextBillingDate=''," +
                        "  RouteUpdate=1 where CustomerID=" + Common.DefSysCustomerID + " and Equip_ID=" + Common.SelectedEquipmentIDTransfer + " and (EndDate='0' or EndDate='' or EndDate is null)";
                db.execSQL(sqlString, new Object[] {transferDate});

                contentValues.put("Equip_ID", Common.SelectedEquipmentIDTransfer);
                contentValues.put("CustomerID", Common.CurrentCustomer.CustomerID);
                contentValues.put("StartDate", transferDate);
                contentValues.put("EndDate", "");
                contentValues.put("NextBillingDate", "");
                contentValues.put("RouteUpdate", 1);

                long id = db.insert("EquipmentLocation", null, contentValues);
                // As in pickup, a failed insert reopens the target customer's row that already
                // starts on this date.
                if (id == -1) {
                    // insert failed; reopen the existing location row instead
                    sqlString = "Update EquipmentLocation set EndDate='', " +
                            "NextBillingDate=''," +
                            "  RouteUpdate=1 where CustomerID=" + Common.CurrentCustomer.CustomerID + " and Equip_ID=" + Common.SelectedEquipmentIDTransfer + " and StartDate=?";
                    db.execSQL(sqlString, new Object[] {transferDate});
                }

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            } catch (Exception ec) {
                if (db != null)
                    db.endTransaction();

                ErrorLog.LogError(ec, "EquipmentTransfer: TransferEquipment - Dropoff", true);
                return;
            }
        }
        db.close();

        Intent i = new Intent();
        // Result 1 reports a completed transfer to the caller; CancelTransferEquipment returns 0
        // with no other change.
        setResult(1, i);

        finish();
    }

    private void CancelTransferEquipment() {
        Intent i = new Intent();
        setResult(0, i);

        finish();
    }

}
