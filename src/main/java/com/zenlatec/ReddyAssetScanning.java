/*
 * Lets the user record which asset tags are present at the current customer, by camera scan, typed
 * entry or a long-press on a collection code, and soft-delete them again. onCreate picks a layout
 * by screen size, pauses syncs and registers the activity in Common.RMV. onStart calls
 * LoadControls, which binds views and listeners, reads the customer's non-deleted ReddyAssetScan
 * rows and the collection codes from SQLite, and fills both lists. Each save or delete runs in a
 * transaction in ProcessEnteredBarcode or DeleteReddyAssetWork, after which ClearValues and
 * LoadControls rebuild the screen from the database. The selected row is shared through
 * Common.SelectedReddyAsset and its status, and CloseForm returns a result code chosen from the
 * SOURCE extra.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.GPSPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayListView;
import com.zenlatec.services.RouteMobileService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReddyAssetScanning extends Activity
{
    /**
     * Kept so the anonymous listeners can reach this activity as a Context and as an Activity for
     * dialogs and toasts.
     */
    Context thisContext;
    Activity thisActivity;

    LinearLayout reddyAssetScanLinearLayout;
    TextView lblReddyAssetScanningHeader;
    HorizontalScrollView reddyAssetGridHorizontalScroll;
    LinearLayout reddyAssetScanGridLinearLayout;
    LinearLayout reddyAssetScanGridHeader;
    TextView reddyBarcodeHeader;
    TextView reddyScanStatusHeader;
    ListView lstReddyAssetScan;
    TableLayout tblReddyAssetScan;
    TextView lblReddyBarcode;
    Button btnScanReddyAsset;
    EditText txtReddyBarcodeEntry;
    Button btnManualReddyAsset;
    TextView lblReddySelectOption;
    ItemDisplayListView lstReddyAssetScanOptions;
    TableLayout tblReddyAssetScanControls;
    Button btnDeleteReddyAsset;
    Button btnReddyAssetDone;

    /**
     * Holds the current customer's rows with integer barcodes and Deleted = 0, rebuilt by each
     * LoadControls; ProcessEnteredBarcode searches it before it queries the database.
     */
    ArrayList<ItemDisplay> AssetsDisplay;
    /**
     * Fed to the long-press list by LoadReddyCollectionCodes after LoadControls reads the table.
     */
    ArrayList<ItemDisplay> CollectionCodes;

    /**
     * True from PerformScan until a scan result is handled or ClearValues runs; while set,
     * LoadControls returns at once, so the onStart that follows the scanner's return does not
     * rebuild the screen.
     */
    boolean ScanInitiated;
    String EnteredBarcode;
    String Source;
    /**
     * Written into each saved row; true on create and for the Manual button, false after a camera
     * scan and after ClearValues.
     */
    boolean IsManualEntry;
    /**
     * Set by a long-press on a collection code and reset to 0 and "" by ClearValues.
     */
    int SelectedCollectionCodeID;
    String SelectedCollectionCodeDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        thisContext = this;
        thisActivity = this;
        IsManualEntry = true;

        // Clears any selection left in the shared Common fields by an earlier visit, so the Delete
        // button starts disabled.
        Common.SelectedReddyAsset = "";
        Common.SelectedReddyAssetStatus = "";

        // Common.ScreenSize 20 and 10 choose the extra-large and large layouts; any other value
        // falls back to the default layout, and LoadReddyAssets picks its row layout by the same
        // rule.
        switch (Common.ScreenSize)
        {
            case 20:
                this.setContentView(R.layout.reddy_asset_scan_xlarge);
                break;
            case 10:
                this.setContentView(R.layout.reddy_asset_scan_large);
                break;
            default:
                this.setContentView(R.layout.reddy_asset_scan);
                break;
        }
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Common.SelectedCustomerIDForReminder = 0;

        // Syncs stay paused for the life of the screen; CloseForm and onDestroy set the flag back
        // to false.
        Common.PauseSyncs = true;

        Intent intent = this.getIntent();
        // Read by CloseForm to choose the result code returned to the caller.
        Source = intent.getStringExtra("SOURCE");

        try
        {
            // Registers this instance in Common.RMV; onDestroy clears it again.
            Common.RMV.ReddyAssetScanForm = this;
        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex, "ReddyAssetScanning: OnCreate", true);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, including the return from the scanner, which is why LoadControls
        // checks ScanInitiated first.
        LoadControls();
    }

    @Override
    public void onBackPressed()
    {
        // With Back ignored, the Done button and CloseForm are the only way out that sets a
        // result.
        return; //Back button is disabled on this form
    }

    @Override
    public void onDestroy()
    {
        Common.RMV.ReddyAssetScanForm = null;

        Common.PauseSyncs = false;
        super.onDestroy();
    }

    /**
     * Rebuilds the whole screen from the database: looks up views, reattaches listeners, reloads
     * both lists and sets the Delete button from the current selection. Called from onStart and
     * after every save, delete or cancelled delete.
     */
    public void LoadControls()
    {
        try
        {
            if (ScanInitiated) return;

            //Screen Assignments
            reddyAssetScanLinearLayout = (LinearLayout)findViewById(R.id.reddyAssetScanLinearLayout);
            lblReddyAssetScanningHeader = (TextView)findViewById(R.id.lblReddyAssetScanningHeader);
            reddyAssetGridHorizontalScroll = (HorizontalScrollView)findViewById(R.id.reddyAssetGridHorizontalScroll);
            reddyAssetScanGridLinearLayout = (LinearLayout)findViewById(R.id.reddyAssetScanGridLinearLayout);
            reddyAssetScanGridHeader = (LinearLayout)findViewById(R.id.reddyAssetScanGridHeader);
            reddyBarcodeHeader = (TextView)findViewById(R.id.reddyBarcodeHeader);
            reddyScanStatusHeader = (TextView)findViewById(R.id.reddyScanStatusHeader);
            lstReddyAssetScan = (ListView)findViewById(R.id.lstReddyAssetScan);
            tblReddyAssetScan = (TableLayout)findViewById(R.id.tblReddyAssetScan);
            lblReddyBarcode = (TextView)findViewById(R.id.lblReddyBarcode);
            btnScanReddyAsset = (Button)findViewById(R.id.btnScanReddyAsset);
            txtReddyBarcodeEntry = (EditText)findViewById(R.id.txtReddyBarcodeEntry);
            btnManualReddyAsset = (Button)findViewById(R.id.btnManualReddyAsset);
            lblReddySelectOption = (TextView)findViewById(R.id.lblReddySelectOption);
            lstReddyAssetScanOptions= (ItemDisplayListView)findViewById(R.id.lstReddyAssetScanOptions);
            tblReddyAssetScanControls = (TableLayout)findViewById(R.id.tblReddyAssetScanControls);
            btnDeleteReddyAsset = (Button)findViewById(R.id.btnDeleteReddyAsset);
            btnReddyAssetDone = (Button)findViewById(R.id.btnReddyAssetDone);

            // On screen size 0 a name of 24 or more characters goes on its own line; otherwise
            // name and title share one line joined by " - ".
            if (Common.ScreenSize == 0 && Common.CurrentCustomer.CompanyName.length() >= 24)
                lblReddyAssetScanningHeader.setText(Common.CurrentCustomer.CompanyName + "\n" + "Existing Reddy Assets");
            else
                lblReddyAssetScanningHeader.setText(Common.CurrentCustomer.CompanyName + " - " + "Existing Reddy Assets");

            // The keypad allows digits and a sign; the Manual button still rejects anything
            // Common.IsIntegerValue refuses or that starts with "0", so "0123" and "0" are turned
            // away.
            txtReddyBarcodeEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

            //----------------------------------------------------------------------------------------------------------------
            btnScanReddyAsset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PerformScan();
                }
            });

            btnManualReddyAsset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A typed entry drops any pending scan state and marks the save as keyed.
                    ScanInitiated = false;
                    IsManualEntry = true;

                    String barCode = txtReddyBarcodeEntry.getText().toString();
                    if (!Common.IsIntegerValue(barCode) || "0".equals(barCode.substring(0,1)))
                    {
                        Common.ShowDialogOnUI(thisActivity, "The Asset Tag Must Be A Valid Integer Number Without Leading Zeros!", "Invalid Entry");
                    }
                    else
                    {
                        // Saved with collection code ID 0 and an empty collection value.
                        EnteredBarcode = barCode;
                        ProcessEnteredBarcode(EnteredBarcode, 0, "");
                    }
                }
            });

            btnDeleteReddyAsset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DeleteReddyAsset();
                }
            });

            btnReddyAssetDone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CloseForm();
                }
            });

            ////////////////////////////////////////////////////////////////////////////////////////////////////////
            //Load Existing Reddy Assets and Scans for this Customer
            AssetsDisplay = new ArrayList<ItemDisplay>();
            SQLiteDatabase db = Common.dbh.getReadableDatabase();
            // The left join keeps assets with no matching collection code, and ifnull turns their
            // missing value into "" so the status falls back to Scanned or Keyed. Sorting is on
            // the barcode text, so "100" comes before "25".
            Cursor crAssets = db.rawQuery("select r.Barcode, r.IsManualEntry, r.ScanDateTime, ifnull(c.Value,'') as CollectionCode, Latitude, Longitude, Notes from ReddyAssetScan r left outer join ReddyAssetCollectionCode c on r.CollectionCodeID=c.CollectionCodeID where r.Deleted=0 and r.CustomerNumber=? order by r.Barcode COLLATE NOCASE", new String[]{Common.CurrentCustomer.ReddyIceCustomerNumber});
            while (crAssets.moveToNext())
            {
                String key = crAssets.getString(0);
                int isManualEntry = crAssets.getInt(1);
                String scanDateTime = crAssets.getString(2);
                String collectionDesc = crAssets.getString(3);
                // Example: with no collection code, IsManualEntry 0 gives "Scanned" and 1 gives
                // "Keyed"; a row with a code value shows that value instead.
                String collectionCode = "".equals(collectionDesc) ? (isManualEntry == 0 ? "Scanned" : "Keyed") : collectionDesc;
                // Coordinates are read as floats and kept as text so they fit the string maps the
                // list adapter uses.
                String latitude = String.valueOf(crAssets.getFloat(4));
                String longitude = String.valueOf(crAssets.getFloat(5));
                String notes = crAssets.getString(6);

                // Rows whose barcode is not an integer are left out of the list, because
                // ItemDisplay holds the tag as an int ID.
                if (Common.IsIntegerValue(key))
                {
                    // Parsing drops leading zeros, so a stored "00123" displays and is matched as
                    // 123.
                    int id = Integer.parseInt(key);
                    // The grid status is the code or fallback word, a space, then the stored scan
                    // time text.
                    String status = collectionCode.concat(" ").concat(scanDateTime);
                    ItemDisplay id_s = new ItemDisplay(id, status);
                    // ExtraData carries the raw fields that LoadReddyAssets copies into each row
                    // map, where ApplyReddyAssetGridColors reads ScanDateTime back.
                    id_s.ExtraData = new HashMap<>();
                    id_s.ExtraData.put("IsManualEntry", String.valueOf(isManualEntry));
                    id_s.ExtraData.put("ScanDateTime", scanDateTime);
                    id_s.ExtraData.put("CollectionCode", collectionDesc);
                    id_s.ExtraData.put("Latitude", latitude);
                    id_s.ExtraData.put("Longitude", longitude);
                    id_s.ExtraData.put("Notes", notes);
                    AssetsDisplay.add(id_s);
                }
            }
            crAssets.close();
            // Must run after AssetsDisplay is filled, since the adapter is built from that list.
            LoadReddyAssets();
            ////////////////////////////////////////////////////////////////////////////////////////////////////////
            //END Load Existing Reddy Assets and Scans for this Customer

            ////////////////////////////////////////////////////////////////////////////////////////////////////////
            //Load Collection Codes
            CollectionCodes = new ArrayList<ItemDisplay>();
            Cursor crCollectionCodes = db.rawQuery("Select CollectionCodeID, Value from ReddyAssetCollectionCode", null);
            while(crCollectionCodes.moveToNext())
            {
                ItemDisplay id = new ItemDisplay(crCollectionCodes.getInt(0), crCollectionCodes.getString(1));
                CollectionCodes.add(id);
            }
            crCollectionCodes.close();
            // Closed only after both cursors are read, because both queries share this one
            // readable handle.
            db.close();
            LoadReddyCollectionCodes(); //Load into ItemDisplay
            ////////////////////////////////////////////////////////////////////////////////////////////////////////
            //END Load Collection Codes

            lstReddyAssetScan.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    GridSelectionMade(parent, view, position, id);
                }
            });

            lstReddyAssetScan.setOnScrollListener(new ListView.OnScrollListener()
            {
                // Row views are recycled while scrolling, so colours are reapplied on every scroll
                // callback to keep each highlight on its own barcode.
                public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {ApplyReddyAssetGridColors();}
                public void onScrollStateChanged(AbsListView v, int s) {}
            });
        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex, "ReddyAssetScanning.LoadControls", true);
        }

        // Runs even when the try block failed; Delete is enabled only while a barcode is held in
        // Common.SelectedReddyAsset, and after ClearValues that is "".
        if ("".equals(Common.SelectedReddyAsset) || Common.SelectedReddyAsset == null)
            btnDeleteReddyAsset.setEnabled(false);
        else
            btnDeleteReddyAsset.setEnabled(true);
    }

    /**
     * Stores the tapped row's barcode and status in the shared Common fields that DeleteReddyAsset
     * and its confirmation text read, then enables Delete and repaints the visible rows so the new
     * selection shows.
     */
    private void GridSelectionMade(AdapterView<?> parent, View view, int position, long id)
    {
        HashMap<String, String> selectedAsset = (HashMap<String, String>)parent.getItemAtPosition(position);
        String barcode = selectedAsset.get("Barcode");
        String status = selectedAsset.get("Status");
        Common.SelectedReddyAsset = barcode;
        Common.SelectedReddyAssetStatus = status;
        btnDeleteReddyAsset.setEnabled(true);

        ApplyReddyAssetGridColors();
    }

    /**
     * Paints only the rows on screen: index walks adapter positions from first to last visible,
     * while itemCount counts child views from 0, so position 12 with first visible 10 is child 2.
     */
    private void ApplyReddyAssetGridColors()
    {
        try
        {
            int itemCount = 0;
            // Default is red text on white; a row scanned today gets green text on white; the
            // selected row swaps text and background. Example: a selected row scanned today shows
            // white text on green.
            int alertAssetBackground = Color.argb(255, 255,0,0);
            int regularAssetBackground = Color.argb(255, 255,255,255);
            int todaysAssetBackground = Color.argb(255, 0,128,0);
            int lightGreyBackground = Color.argb(255, 255,255,255);

            for (int index = lstReddyAssetScan.getFirstVisiblePosition(); index <= lstReddyAssetScan.getLastVisiblePosition(); index++)
            {
                HashMap<String, String> selectedAsset = (HashMap<String, String>)lstReddyAssetScan.getItemAtPosition(index);
                String barcode = selectedAsset.get("Barcode");
                String status = selectedAsset.get("Status");
                String isManualEntry = selectedAsset.get("IsManualEntry");
                String scanDateTime = selectedAsset.get("ScanDateTime");
                String collectionCode = selectedAsset.get("CollectionCode");
                String latitude = selectedAsset.get("Latitude");
                String longitude = selectedAsset.get("Longitude");
                String notes = selectedAsset.get("Notes");

                int textColor = alertAssetBackground;
                int backgroundColor = regularAssetBackground;

                Date today = Common.GetTodaysDate();
                // The stored time text is parsed with Common.RM_DateFormat plus a 12-hour time
                // with AM/PM, then cut to the date, so compareTo gives 0 for any time on today's
                // date.
                Date date = Common.DateOnly(Common.GetDateTimeFromStringSupplyFormat(scanDateTime, Common.RM_DateFormat + " hh:mm:ss a"));
                int isScannedToday = date.compareTo(today);
                if (isScannedToday == 0)
                {
                    textColor = todaysAssetBackground;
                    backgroundColor = lightGreyBackground;
                }

                if (Common.SelectedReddyAsset.equals(barcode))
                {
                    int temp = backgroundColor;
                    backgroundColor = textColor;
                    textColor = temp;
                }

                // getChildAt is indexed from the first visible row, which is why itemCount, not
                // index, picks the view.
                View rowView = lstReddyAssetScan.getChildAt(itemCount);
                TextView barcodeColumn = (TextView)rowView.findViewById(R.id.reddyBarcodeColumn);
                TextView statusColumn = (TextView)rowView.findViewById(R.id.reddyStatusColumn);
                TextView noteColumn = (TextView)rowView.findViewById(R.id.reddyAssetNoteColumn);

                barcodeColumn.setTextColor(textColor);
                barcodeColumn.setBackgroundColor(backgroundColor);
                statusColumn.setTextColor(textColor);
                statusColumn.setBackgroundColor(backgroundColor);
                noteColumn.setTextColor(textColor);
                noteColumn.setBackgroundColor(backgroundColor);

                itemCount++;
            }
        }
        catch (Exception ex)
        {
            // Errors while colouring are logged only when Common.Debugging is on.
            if (Common.Debugging) ErrorLog.LogError(ex, "ReddyAssetScanning.ApplyReddyAssetGridColors", Common.Debugging);
        }
    }

    /**
     * Turns AssetsDisplay into one string map per row for a SimpleAdapter; only Barcode, Status
     * and Notes are bound to the three column views, and the other keys ride along for
     * GridSelectionMade and ApplyReddyAssetGridColors to read through getItemAtPosition.
     */
    private void LoadReddyAssets()
    {
        try
        {
            String[] from = {"Barcode", "Status", "Notes"};
            int[] to = {R.id.reddyBarcodeColumn, R.id.reddyStatusColumn, R.id.reddyAssetNoteColumn};

            List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
            for (ItemDisplay id : AssetsDisplay)
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Barcode", String.valueOf(id.ID));
                map.put("Status", String.valueOf(id.Display));
                map.put("IsManualEntry", (String)id.ExtraData.get("IsManualEntry"));
                map.put("ScanDateTime", (String)id.ExtraData.get("ScanDateTime"));
                map.put("CollectionCode", (String)id.ExtraData.get("CollectionCode"));
                map.put("Latitude", (String)id.ExtraData.get("Latitude"));
                map.put("Longitude", (String)id.ExtraData.get("Longitude"));
                map.put("Notes", (String)id.ExtraData.get("Notes"));
                fillMaps.add(map);
            }
            // With no assets, one row padded with spaces is added so the grid still shows a blank
            // row instead of nothing.
            if (fillMaps.isEmpty())
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Barcode", "        ");
                map.put("Status", "                            ");
                map.put("IsManualEntry", "");
                map.put("ScanDateTime", "");
                map.put("CollectionCode", "");
                map.put("Latitude", "");
                map.put("Longitude", "");
                map.put("Notes", "                            ");
                fillMaps.add(map);
            }

            // Same screen-size rule as the layout chosen in onCreate.
            int theme;
            switch (Common.ScreenSize)
            {
                case 20:
                    theme = R.layout.reddy_asset_scan_item_xlarge;
                    break;
                case 10:
                    theme = R.layout.reddy_asset_scan_item_large;
                    break;
                default:
                    theme = R.layout.reddy_asset_scan_item;
                    break;
            }

            // getView only returns the default view; colouring is done separately by
            // ApplyReddyAssetGridColors.
            SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, theme, from, to)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getView(position, convertView, parent);

                    return v;
                }
            };

            lstReddyAssetScan.setAdapter(adapter);
        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex, "ReddyAssetScanning.LoadReddyAssets", Common.Debugging);
        }
    }

    /**
     * Feeds CollectionCodes into the ItemDisplayListView and hooks a long-press on its inner list,
     * which saves straight away.
     */
    private void LoadReddyCollectionCodes()
    {
        try
        {
            ////////////////////////////////////////////////////////////////////////////////////////////////////////
            //Load ItemDisplay
            lstReddyAssetScanOptions.setSuggestionSource(CollectionCodes);
            lstReddyAssetScanOptions.setBackgroundColor(Color.WHITE);
            lstReddyAssetScanOptions.lst.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    ItemDisplay selectedCollectionCode = (ItemDisplay)parent.getItemAtPosition(position);
                    SelectedCollectionCodeID = selectedCollectionCode.ID;
                    SelectedCollectionCodeDisplay = selectedCollectionCode.Display;
                    // Saves at once with barcode "0", the pressed code's ID and whatever
                    // IsManualEntry currently holds; returning true consumes the long-press.
                    ProcessEnteredBarcode("0", SelectedCollectionCodeID, SelectedCollectionCodeDisplay);
                    return true;
                }
            });
        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex, "ReddyAssetScanning.LoadReddyCollectionCodes", Common.Debugging);
        }
    }

    private void PerformScan()
    {
        try
        {
            // Set before the scanner starts so the onStart that runs on return skips LoadControls.
            ScanInitiated = true;
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            scanIntegrator.initiateScan();
        }
        catch (Exception ex) { ErrorLog.LogError(ex, "ReddyAssetScanning.PerformScan", Common.Debugging); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // parseActivityResult returns null for results that are not from the ZXing scan, so other
        // activity results are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null)
        {
            try
            {
                String barcode = scanResult.getContents();
                // A cancelled scan has null contents and leaves the screen unchanged.
                if (barcode == null) { return; }

                if (!Common.IsIntegerValue(barcode))
                {
                    Common.ShowDialogOnUI(thisActivity, "The Asset Tag Must Be A Valid Integer Number Without Leading Zeros!", "Invalid Entry");
                    return;
                }

                // The scanned text is normalised through Integer.parseInt, so "007" is saved as
                // "7"; any exception raised here, such as from parseInt, shows the toast below.
                EnteredBarcode = String.valueOf(Integer.parseInt(barcode));
                // The box shows the raw scanned text; ClearValues empties it again after a
                // successful save.
                txtReddyBarcodeEntry.setText(barcode);
                IsManualEntry = false;
                ProcessEnteredBarcode(EnteredBarcode, 0, "");
                // Covers the paths where ProcessEnteredBarcode returns early without reaching
                // ClearValues, so later onStart calls reload the screen again.
                ScanInitiated = false;
            }
            catch (Exception ex)
            {
                //Not a numeric value
                Common.ToastOnUI(thisActivity, "Invalid Scan For Reddy Ice Asset Tag");
            }
        }
    }

    /**
     * Saves one tag for the current customer with a GPS fix: decides whether the barcode already
     * has a row for this customer, then updates that row or inserts a new one inside a
     * transaction, and on success clears the inputs and reloads the screen. An exception ends the
     * transaction without marking it successful, so nothing is written, and is then logged.
     */
    private void ProcessEnteredBarcode(String barcode, int collectionID, String collectionValue)
    {
        String gpsProblem = "";
        // Opened before the try so the catch block can end the transaction and close the handle on
        // failure.
        SQLiteDatabase db = Common.dbh.getWritableDatabase();
        try
        {
            if (!Common.IsIntegerValue(barcode) || "0".equals(barcode.substring(1,1)))
            {
                Common.ShowDialogOnUI(thisActivity, "The Asset Tag Must Be A Valid Integer Number Without Leading Zeros!", "Invalid Entry");
                return;
            }

            //Get the GPS Coordinates
            GPSPoint gpsLocation = RouteMobileService.GPS.CaptureGPSNow("", true);
            boolean gpsGood = true;
            // A zero latitude or longitude counts as no fix; a fix taken from the last known
            // location is kept but flagged. The text in gpsProblem is stored as Notes only on
            // insert.
            if (gpsLocation.Latitude == 0 || gpsLocation.Longitude == 0)
            {
                gpsGood = false;
                gpsProblem = "Device failed to capture GPS Coordinates";
            }
            else if (gpsLocation.UsingLastKnownLocation)
            {
                gpsGood = false;
                gpsProblem = "Device failed to capture current GPS Coordinates, location stored is last successful ping from " + gpsLocation.LastGPSCoordinatesDateTimeStamp;
            }

            String customerNumber = Common.CurrentCustomer.ReddyIceCustomerNumber;

            //see if the asset is already in the displayed list
            boolean recordExists = false;
            // Checks the tags already loaded for this screen first, which covers only non-deleted
            // rows with integer barcodes.
            for (ItemDisplay id : AssetsDisplay)
            {
                if (barcode.equals(String.valueOf(id.ID)))
                {
                    recordExists = true;
                    break;
                }
            }

            // This count has no Deleted filter, so a tag soft-deleted earlier for this customer is
            // found here and revived by the update below instead of being inserted a second time.
            if (!recordExists) //if it was not in the list, see if it is in the database with this customer
            {
                //check to see if the asset is on the current customer
                Cursor crAssets = db.rawQuery("select count(*) from ReddyAssetScan where CustomerNumber=? and Barcode=?", new String[]{customerNumber, barcode});
                while (crAssets.moveToNext())
                {
                    int count = crAssets.getInt(0);
                    if (count > 0) recordExists = true;
                }
                crAssets.close();
            }

            db.beginTransaction();
            ContentValues cv = new ContentValues();

            if (recordExists)
            {
                // The update keeps the existing Notes and overwrites coordinates only when the fix
                // is current; otherwise the earlier location stays.
                cv.put("IsManualEntry", IsManualEntry);
                cv.put("CollectionCodeID", collectionID);
                cv.put("ScanDateTime", Common.GetCurrentDateTimeString(false));

                if (gpsGood)
                {
                    cv.put("Latitude", gpsLocation.Latitude);
                    cv.put("Longitude", gpsLocation.Longitude);
                }

                // Deleted = 0 undoes any earlier soft delete of this tag.
                cv.put("Deleted", 0);
                cv.put("RouteUpdate", 1);

                // Uses the same customer and barcode keys as the existence check, so every
                // matching row is updated.
                int rowsAffected = db.update("ReddyAssetScan", cv, "CustomerNumber=? and Barcode=?", new String[]{customerNumber, barcode});
                if (rowsAffected < 0)
                {
                    Common.ShowDialogOnUI(thisActivity, "The Reddy Asset Scan failed to save to the database correctly.\nIf this persists, restart RouteMobile and then try again.", "Save Reddy Asset Scan FAILED!");
                    // Ending without setTransactionSuccessful rolls the change back; both the
                    // handle and Common.dbh are closed before returning.
                    db.endTransaction();
                    db.close();
                    Common.dbh.close();
                    return;
                }
            }
            else
            {
                cv.put("CustomerNumber", customerNumber);
                cv.put("Barcode", barcode);
                cv.put("IsManualEntry", IsManualEntry);
                cv.put("CollectionCodeID", collectionID);
                cv.put("ScanDateTime", Common.GetCurrentDateTimeString(false));
                // New rows always store the captured coordinates, zeros or last-known included,
                // with the reason in Notes.
                cv.put("Latitude", gpsLocation.Latitude);
                cv.put("Longitude", gpsLocation.Longitude);
                cv.put("Deleted", 0);
                cv.put("Notes", gpsProblem);
                cv.put("RouteUpdate", 1);

                // insert returns -1 on failure, which the check below treats as an error and rolls
                // back.
                Long rowsAffected = db.insert("ReddyAssetScan", null, cv);
                if (rowsAffected < 0)
                {
                    Common.ShowDialogOnUI(thisActivity, "The Reddy Asset Scan failed to save to the database correctly.\nIf this persists, restart RouteMobile and then try again.", "Save Reddy Asset Scan FAILED!");
                    db.endTransaction();
                    db.close();
                    Common.dbh.close();
                    return;
                }
            }

            // Marking success before endTransaction commits the write; ClearValues then resets
            // ScanInitiated so LoadControls does not skip the reload.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            Common.dbh.close();

            ClearValues();
            LoadControls();
        }
        catch (Exception ex)
        {
            try
            {
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                    Common.dbh.close();
                }
            }
            catch (Exception ex2) {}

            ErrorLog.LogError(ex, "ReddyAssetScanning.ProcessEnteredBarcode", Common.Debugging);
        }
    }

    /**
     * Resets the inputs and the shared selection after a save, delete or cancelled delete;
     * IsManualEntry becomes false, so a later long-press save is recorded as not manual unless the
     * Manual button has set it again.
     */
    private void ClearValues()
    {
        txtReddyBarcodeEntry.setText("");
        SelectedCollectionCodeID = 0;
        SelectedCollectionCodeDisplay = "";
        Common.SelectedReddyAsset = "";
        Common.SelectedReddyAssetStatus = "";
        EnteredBarcode = "";
        ScanInitiated = false;
        IsManualEntry = false;
        btnDeleteReddyAsset.setEnabled(false);
    }

    private void DeleteReddyAsset()
    {
        try
        {
            // Delete needs a selection from GridSelectionMade; the actual change waits for the Yes
            // button in the dialog.
            if ("".equals(Common.SelectedReddyAsset)) { Common.ShowDialogOnUI(thisActivity, "You must first select the Reddy Asset to delete.", "No Asset Selected"); return; }

            this.show2ButtonDialog("This action will delete the following Reddy Asset from this customer;\n\nAsset #" + Common.SelectedReddyAsset.toString() + "\nStatus: " + Common.SelectedReddyAssetStatus + "\n\nAre you sure that you would like to Delete the selected asset?", "Delete Reddy Asset", "Yes, Delete It", "No, Leave It", thisContext);
        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex, "ReddyAssetScanning.DeleteReddyAsset", true);
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, so it closes only through one of its two buttons,
     * both routed to show2ButtonDialogResult.
     */
    public void show2ButtonDialog(String message, String title, String yesBtnText, String noBtnText, Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(yesBtnText, show2ButtonDialogResult);
        builder.setNegativeButton(noBtnText, show2ButtonDialogResult);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Yes performs the soft delete; No drops the selection and reloads, which disables Delete
     * again.
     */
    DialogInterface.OnClickListener show2ButtonDialogResult = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialogInterface, int button)
        {
            switch (button)
            {
                case DialogInterface.BUTTON_POSITIVE: DeleteReddyAssetWork(); break;
                case DialogInterface.BUTTON_NEGATIVE: ClearValues(); LoadControls(); break;
            }
        }
    };

    /**
     * Soft-deletes the selected tag for the current customer: the row stays, with Deleted = 1,
     * RouteUpdate = 1 and ScanDateTime set to now. The LoadControls query filters on Deleted = 0,
     * so the tag leaves the list, and a later save of the same tag revives it.
     */
    private void DeleteReddyAssetWork()
    {
        SQLiteDatabase db = Common.dbh.getWritableDatabase();
        try
        {
            String customerNumber = Common.CurrentCustomer.ReddyIceCustomerNumber;
            String deleteDate = Common.GetCurrentDateTimeString(false);

            //Build the Updates for the records
            ContentValues cv = new ContentValues();
            cv.put("ScanDateTime", Common.GetCurrentDateTimeString(false));
            cv.put("Deleted", 1);
            cv.put("RouteUpdate", 1);

            db.beginTransaction();
            long rowsAffected = db.update("ReddyAssetScan", cv, "CustomerNumber=? and Barcode=?", new String[]{customerNumber, Common.SelectedReddyAsset});
            // Unlike the save path, zero matched rows also counts as a failure here, so the dialog
            // shows and the transaction ends uncommitted.
            if (rowsAffected <= 0)
            {
                Common.ShowDialogOnUI(thisActivity, "Deleting the Reddy Asset Scan failed to save to the database correctly.\nIf this persists, restart RouteMobile and then try again.", "Delete Reddy Asset Scan FAILED!");
                db.endTransaction();
                db.close();
                Common.dbh.close();
                return;
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            Common.dbh.close();

            ClearValues();
            LoadControls();
        }
        catch (Exception ex)
        {
            try
            {
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                    Common.dbh.close();
                }
            }
            catch (Exception ex2) {}

            ErrorLog.LogError(ex, "ReddyAssetScanning.CloseForm", true);
        }
    }

    /**
     * Unpauses syncs, returns a result code to the launching activity and finishes.
     */
    private void CloseForm()
    {
        try
        {
            Common.PauseSyncs = false;
            Intent resultIntent = new Intent();

            // "Manual" gives 1, "NewInvoice" 2 and "NewParLevelInvoice" 3; any other SOURCE leaves
            // 0.
            int resultCode = 0;
            switch (Source)
            {
                case "Manual":
                    resultCode = 1;
                    break;
                case "NewInvoice":
                    resultCode = 2;
                    break;
                case "NewParLevelInvoice":
                    resultCode = 3;
                    break;
            }
            // The result intent carries no extras, so the caller sees only the code.
            this.setResult(resultCode, resultIntent);
            this.finish();
        }
        catch (Exception ex)
        {
            ErrorLog.LogError(ex, "ReddyAssetScanning.DeleteReddyAssetWork", true);
        }
    }

}
