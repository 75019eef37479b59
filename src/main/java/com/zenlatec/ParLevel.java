/*
 * Shows every active inventory product as an editable par-level grid for the current customer and
 * writes the checked rows back to the ParLevels table. onStart rebuilds the grid from the database
 * through LoadControls and LoadParLevel. The row views copy their edits into the shared fillMaps
 * list, and OKClicked reads that list to replace the customer's rows inside one transaction.
 * Common.PauseSyncs stays true from onCreate until onDestroy. The activity finishes only through
 * OK (result 1) or Cancel (result 0).
 */
package com.zenlatec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.UploadPendingInvoicesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParLevel extends Activity {

    private Button btnParLevelOK, btnParLevelCancel;
    private ListView lstParLevel;
    /**
     * Backing rows for the adapter, one map per grid row. Its "Counter" value equals the map's
     * index here, which is how row listeners find the map to update.
     */
    List<HashMap<String,String>> fillMaps;
    /**
     * ProductID of the last tapped row, mirrored into Common.SelectedParLevelProductID so the
     * highlight can be reapplied.
     */
    private String SelectedProductID;
    private TextView lblParLevel;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Screen-size codes 0, 10 and 20 pick the normal, large and xlarge layouts; any other
        // value falls back to the normal layout, and LoadParLevel picks row layouts the same way.
        switch (Common.ScreenSize)
        {
            case 0:
                setContentView(R.layout.par_level);
                break;

            case 10:
                setContentView(R.layout.par_level_large);
                break;

            case 20:
                setContentView(R.layout.par_level_xlarge);
                break;

            default:
                setContentView(R.layout.par_level);
                break;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Common.SelectedCustomerIDForReminder = 0;
        // Background syncs stay paused while this screen is alive; onDestroy sets the flag back to
        // false.
        Common.PauseSyncs = true;
    }

    public void onStart()
    {
        super.onStart();
        // This runs on every start, so the grid is re-queried and fillMaps is replaced, dropping
        // any edits that were not saved by OK.
        LoadControls();
    }

    public void onDestroy()
    {
        Common.PauseSyncs = false;
        super.onDestroy();
    }

    /**
     * Back is swallowed on purpose so in-memory edits are never silently abandoned.
     */
    public void onBackPressed()
    {
        // Keep user here..
        // Once they want to leave data, they click OK or Cancel buttons
    }

    public void LoadControls()
    {
        lblParLevel = (TextView)findViewById(R.id.lblParLevel);
        lblParLevel.setOnLongClickListener(new View.OnLongClickListener(){

            public boolean onLongClick(View v) {
                // The options menu is opened on the UI thread. Returning false leaves the long
                // click unconsumed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openOptionsMenu();
                    }
                });
                return false;
            }
        });

        lstParLevel = (ListView)findViewById(R.id.lstParLevel);
        lstParLevel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                GridSelectionMade(arg0, v, position, id);
            }
        });

        lstParLevel.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // List rows are recycled while scrolling, so the selected product's highlight is
                // reapplied on each scroll callback.
                Common.ApplyGridSelection(lstParLevel, Common.SelectedParLevelProductID);
            }

        });

        LoadParLevel();

        btnParLevelOK = (Button)findViewById(R.id.btnParLevelOK);
        btnParLevelOK.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OKClicked();
            }

        });

        btnParLevelCancel = (Button)findViewById(R.id.btnParLevelCancel);
        btnParLevelCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CancelClicked();
            }

        });
    }

    private void LoadParLevel()
    {
        SQLiteDatabase db;
        Cursor cursor;
        String sql;

        try
        {
            db = Common.dbh.getWritableDatabase();
            // The adapter binds these keys to these view ids pairwise and in this order. Counter
            // comes first, so a row's counter TextView already holds its index when the checkbox
            // and edit fields bind and attach listeners that read it.
            final String[] from = new String[] {"Counter", "ProductID", "Use", "StockNo", "ParLevel", "Capacity", "Minimum"};
            final int[] to = new int[] {R.id.parLevelCounterColumn, R.id.parLevelProductIDColumn, R.id.parLevelUseCheckBoxColumn, R.id.parLevelStockNoColumn, R.id.parLevelQuantityEditTextColumn, R.id.parLevelCapacityEditTextColumn, R.id.parLevelMinimumEditTextColumn };
            fillMaps = new ArrayList<HashMap<String,String>>();

            int linecounter = 0;
            // Builds one row per active Inventory product. UseParLevel is the number of ParLevels
            // rows this customer has for the product, and missing values default to 0. Sorting by
            // UseParLevel DESC and then StockNo puts products that already have a par level at the
            // top. For example, a product with a row sorts above one with a count of 0.
            sql = "Select * from " +
                    "(Select i.ProductID, " +
                    "(select count(*) from ParLevels where customerID=" + Common.CurrentCustomer.CustomerID + " and ProductID=i.ProductID) as UseParLevel, " +
                    "i.StockNo, " +
                    "ifnull((select ParLevel from ParLevels where customerID=" + Common.CurrentCustomer.CustomerID + " and ProductID=i.ProductID),0) as ParLevel, " +
                    "ifnull((select Capacity from ParLevels where customerID=" + Common.CurrentCustomer.CustomerID + " and ProductID=i.ProductID),0) as Capacity, " +
                    "ifnull((select Minimum from ParLevels where customerID=" + Common.CurrentCustomer.CustomerID + " and ProductID=i.ProductID),0) as Minimum " +

                    "from Inventory i where i.Active=1) tbl order by UseParLevel DESC, StockNo";

            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Counter", String.valueOf(linecounter));
                // Cursor indexes 0 to 5 follow the inner select's column order: ProductID,
                // UseParLevel, StockNo, ParLevel, Capacity, Minimum.
                map.put("ProductID", cursor.getString(0));
                map.put("Use", cursor.getString(1));
                map.put("StockNo", cursor.getString(2));
                map.put("ParLevel", cursor.getString(3));
                map.put("Capacity", cursor.getString(4));
                map.put("Minimum", cursor.getString(5));
                fillMaps.add(map);
                linecounter++;
            }
            cursor.close();
            db.close();

            // With no active products, one all-blank row is shown. Its empty Counter makes every
            // row listener return early, and its empty "Use" keeps OKClicked from inserting it.
            if (fillMaps.isEmpty())
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Counter", "");
                map.put("ProductID", "");
                map.put("Use", "");
                map.put("StockNo", "");
                map.put("ParLevel", "");
                map.put("Capacity", "");
                map.put("Minimum", "");
                fillMaps.add(map);
            }

            int grid_item;
            switch (Common.ScreenSize)
            {
                case 0:
                    grid_item = R.layout.par_level_grid_item;
                    break;

                case 10:
                    grid_item = R.layout.par_level_grid_item_large;
                    break;

                case 20:
                    grid_item = R.layout.par_level_grid_item_xlarge;
                    break;

                default:
                    grid_item = R.layout.par_level_grid_item;
                    break;
            }

            final SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, grid_item, from, to);
            adapter.setViewBinder(new SimpleAdapter.ViewBinder()
            {
                public boolean setViewValue(View view, Object data, String textRepresentation)
                {
                    if(view instanceof CheckBox)
                    {
                        CheckBox checkBox = (CheckBox) view;
                        // The listener is attached before setChecked below, so binding itself
                        // fires it and writes the row's own value back ("1" or "0") into its map.
                        // Attaching it to a recycled view also replaces the previous row's
                        // listener.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                CheckBox cb = (CheckBox)buttonView;
                                View grid_parent =  (View) cb.getParent();
                                TextView tv = (TextView)grid_parent.findViewById(R.id.parLevelCounterColumn);
                                String cnt = tv.getText().toString();
                                // An empty counter marks the placeholder row, which has no real
                                // product to update.
                                if ("".equals(cnt)) return;
                                int counter = Integer.parseInt(cnt);

                                if (isChecked)
                                {
                                    fillMaps.get(counter).put("Use", "1");
                                }
                                else
                                {
                                    fillMaps.get(counter).put("Use", "0");
                                }
                            }
                        });
                        // Only the exact text "1" checks the box; "0", or any other count from
                        // UseParLevel, shows it unchecked.
                        if ("1".equals(textRepresentation))
                            checkBox.setChecked(true);
                        else
                            checkBox.setChecked(false);

                        // Returning true tells SimpleAdapter the checkbox is fully bound, so it
                        // skips its default binding for that view.
                        return true;
                    }
                    else if(view instanceof EditText)
                    {              EditText etQuan = (EditText) view;
                        // One listener serves all three numeric fields. It tells them apart by
                        // view id and stores the field's current text under the matching key.
                        etQuan.setOnKeyListener(new View.OnKeyListener()
                        {
                            // The text is copied on every key event and the event is not consumed,
                            // so typing still reaches the field. Key events may arrive before the
                            // keystroke is applied, and soft keyboards may not send them at all,
                            // so the focus-loss handler below also saves the value.
                            public boolean onKey(View v, int keyCode, KeyEvent event)
                            {
                                EditText et = (EditText)v;
                                View grid_parent =  (View) et.getParent();
                                TextView tv = (TextView)grid_parent.findViewById(R.id.parLevelCounterColumn);
                                String cnt = tv.getText().toString();
                                if ("".equals(cnt)) return false;
                                int counter = Integer.parseInt(cnt);

                                if (et.getId() == R.id.parLevelQuantityEditTextColumn)
                                {
                                    fillMaps.get(counter).put("ParLevel", et.getText().toString());
                                }
                                if (et.getId() == R.id.parLevelCapacityEditTextColumn)
                                {
                                    fillMaps.get(counter).put("Capacity", et.getText().toString());
                                }
                                if (et.getId() == R.id.parLevelMinimumEditTextColumn)
                                {
                                    fillMaps.get(counter).put("Minimum", et.getText().toString());
                                }
                                return false;
                            }
                        });
                        // Saves the field's final text when it loses focus. OKClicked clears focus
                        // first so the field being edited is saved this way before the list is
                        // read.
                        etQuan.setOnFocusChangeListener(new View.OnFocusChangeListener()
                        {
                            public void onFocusChange(View v, boolean hasFocus)
                            {
                                if (!hasFocus)
                                {
                                    EditText et = (EditText) v;
                                    View grid_parent =  (View) et.getParent();
                                    TextView tv = (TextView)grid_parent.findViewById(R.id.parLevelCounterColumn);
                                    String cnt = tv.getText().toString();
                                    if ("".equals(cnt)) return;
                                    int counter = Integer.parseInt(cnt);

                                    if (et.getId() == R.id.parLevelQuantityEditTextColumn)
                                    {
                                        fillMaps.get(counter).put("ParLevel", et.getText().toString());
                                    }
                                    if (et.getId() == R.id.parLevelCapacityEditTextColumn)
                                    {
                                        fillMaps.get(counter).put("Capacity", et.getText().toString());
                                    }
                                    if (et.getId() == R.id.parLevelMinimumEditTextColumn)
                                    {
                                        fillMaps.get(counter).put("Minimum", et.getText().toString());
                                    }
                                }
                            }
                        });
                        // A long press empties the field as a quick clear. Returning false leaves
                        // the long click unconsumed.
                        etQuan.setOnLongClickListener(new View.OnLongClickListener()
                        {

                            @Override
                            public boolean onLongClick(View v) {
                                EditText et = (EditText) v;
                                et.setText("");
                                return false;
                            }
                        });

                        // Returning false lets SimpleAdapter set the field's text itself after the
                        // listeners are in place.
                        return false;
                    }
                    else
                        return false;
                }
            }
            );
            lstParLevel.setAdapter(adapter);
        }
        catch (Exception e)
        {
            ErrorLog.LogError(e, "ParLevel: LoadParLevel", true);
            // If the grid cannot be built, the screen closes with the cancel result rather than
            // showing a partial list.
            CancelClicked();
        }

    }

    private void GridSelectionMade(AdapterView<?> arg0, View v, int position, long id) {
        @SuppressWarnings("unchecked")
        HashMap<String, String> map = (HashMap<String, String>) arg0.getItemAtPosition(position);
        // The ProductID is stored in Common as well, because the scroll listener reapplies the
        // highlight from there.
        SelectedProductID = map.get("ProductID");
        Common.SelectedParLevelProductID = SelectedProductID;
        Common.ApplyGridSelection(lstParLevel, Common.SelectedParLevelProductID);
    }

    private void OKClicked()
    {
        View focused = getCurrentFocus();
        // Clearing focus triggers the edit fields' focus-loss handler, so the value still being
        // typed lands in fillMaps before the save.
        if (focused != null) focused.clearFocus();
        SQLiteDatabase db = null;
        try
        {
            db = Common.dbh.getWritableDatabase();
            // The delete and all inserts share one transaction. If any step throws, endTransaction
            // in the catch block runs without setTransactionSuccessful, so the customer's old rows
            // are kept.
            db.beginTransaction();

            // Remove all old items, and then put all the new ones in
            db.execSQL("Delete From ParLevels where CustomerID=" + Common.CurrentCustomer.CustomerID);

            for (int i=0; i < fillMaps.size(); i++)
            {
                HashMap<String, String> map = fillMaps.get(i);
                // Only checked rows are saved. Unchecked products lose their par level because
                // every row for the customer was just deleted.
                if ("1".equals(map.get("Use")))
                {
                    String ProductID = map.get("ProductID");
                    String ParLevel = map.get("ParLevel");
                    String Capacity = map.get("Capacity");
                    String Minimum = map.get("Minimum");
                    // A blank par level is saved as "0". Capacity and Minimum are bound exactly as
                    // typed, including empty text.
                    if ("".equals(ParLevel.trim())) ParLevel = "0";

                    // Values typed by the user are bound, not concatenated
                    String sql = "Insert Into ParLevels " +
                            "(CustomerID, ProductID, ParLevel, Capacity, Minimum, RouteUpdate) Values " +
                            "(" + Common.CurrentCustomer.CustomerID + ", " +
                                ProductID + ", " +
                                "?," +
                                "?, " +
                                "?, " +
                                "1)";

                    // The three bind arguments fill the ? placeholders in order: ParLevel,
                    // Capacity, Minimum. RouteUpdate is set to 1 on each inserted row.
                    db.execSQL(sql, new Object[] {ParLevel, Capacity, Minimum});
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            try
            {
                final UploadPendingInvoicesTask upload_task = new UploadPendingInvoicesTask();
                // The upload starts only after the commit. Any exception from creating or starting
                // the task is ignored so the save still completes.
                upload_task.execute();
            }
            catch (Exception e) {}

            Intent i = new Intent();
            // Result code 1 tells the caller the par levels were saved; CancelClicked returns 0.
            setResult(1, i);
            finish();
        }
        catch (Exception e)
        {
            ErrorLog.LogError(e, "ParLevelOKClicked", true);
            // db stays null if getWritableDatabase threw, in which case there is no transaction to
            // end. The activity stays open so the user can retry or cancel.
            if (db != null)
            {
                db.endTransaction();
                db.close();
            }
        }
    }

    private void CancelClicked()
    {
        // Nothing is written; the edits held in fillMaps are discarded when the activity finishes.
        Intent i = new Intent();
        setResult(0, i);
        finish();
    }

}
