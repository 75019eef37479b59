/*
 * Shows the specifications stored for the equipment in Common.SelectedEquipmentID and lets the
 * user edit and save their values. Each lifecycle start calls LoadControls, which binds the views,
 * wires the listeners and calls LoadEquipmentSpecs. That method reads the rows from SQLite into
 * SpecData, the same list the SimpleAdapter displays. Edits stay in the text field until
 * SpecUpdated copies them into the matching SpecData map. SaveEquipmentSpecs then writes every map
 * back to the database. Common.SelectedEquipmentSpecsKey names the selected row and is shared with
 * Common's highlight helper.
 */
package com.zenlatec.equipmenttabs;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.DatabaseHelper;
import com.zenlatec.classes.ErrorLog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EquipmentSpecsTab extends Activity {

	// define the controls that we use in memory.
	EditText txtSpecValue;
	Button btnSaveEquipmentSpecs;
	Button btnCancelEquipmentSpecs;
	ListView lstEquipmentSpecs;
	TextView lblEquipmentSpecs;
	Button btnCloseEquipmentSpecs;
	TextView specDescHeader;
	TextView specValueHeader;
	LinearLayout equipmentSpecsGridHeader;
	/**
	 * Each map holds the keys SpecKey, SpecDesc and SpecValue. Because the adapter shares this
	 * list, changing a map changes the displayed row once the adapter is notified.
	 */
	List<HashMap<String, String>> SpecData;

	// define variables for management of number formats
	NumberFormat nf;

	// Default creation method
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this instance through Common.RMV; onDestroy clears it again.
		Common.RMV.EquipmentSpecs = this;
		// Screen sizes 0, 10 and 20 pick their own layouts, and any other value falls back to the
		// default one.
		switch (Common.ScreenSize) {
		case 0:
			setContentView(R.layout.equipment_specs_tab);
			break;
		case 10:
			setContentView(R.layout.equipment_specs_tab_large);
			break;
		case 20:
			setContentView(R.layout.equipment_specs_tab_xlarge);
			break;
		default:
			setContentView(R.layout.equipment_specs_tab);
		}
	}

	// Initial load method
	@Override
	public void onStart() {
		super.onStart();
		// A fresh start runs onStart then onResume, and a restart runs onRestart, onStart and
		// onResume. LoadControls therefore runs several times, and each run reloads from the
		// database, discarding unsaved edits.
		LoadControls();
	}

	// Display load method
	@Override
	public void onRestart() {
		super.onRestart();
		LoadControls();
	}

	// Re-display load method
	@Override
	public void onResume() {
		super.onResume();
		LoadControls();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Cleanup managed resources
	@Override
	public void onDestroy() {
		// Clears the static references so no other code reaches this destroyed activity or keeps
		// its selection.
		Common.RMV.EquipmentSpecs = null;
		Common.SelectedEquipmentSpecsKey = null;
		super.onDestroy();
	}

	// Handle back presses:
	@Override
	public void onBackPressed() {
		// Ignore this
	}

	// Method to bind controls and load data.
	public void LoadControls() {

		// Setup formatting parameters:
		nf = NumberFormat.getCurrencyInstance(Common.Locale);

		// Bind page controls to local variables
		equipmentSpecsGridHeader = (LinearLayout) findViewById(R.id.equipmentSpecsGridHeader);
		specDescHeader = (TextView) findViewById(R.id.specDescHeader);
		specValueHeader = (TextView) findViewById(R.id.specValueHeader);
		lblEquipmentSpecs = (TextView) findViewById(R.id.lblEquipmentSpecs);
		lstEquipmentSpecs = (ListView) findViewById(R.id.lstEquipmentSpecs);
		txtSpecValue = (EditText) findViewById(R.id.txtSpecValue);
		btnSaveEquipmentSpecs = (Button) findViewById(R.id.btnSaveEquipmentSpecs);
		// setOnClickListener replaces any earlier listener, so repeated LoadControls calls do not
		// stack handlers.
		btnSaveEquipmentSpecs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveEquipmentSpecs();
			}
		});

		btnCancelEquipmentSpecs = (Button) findViewById(R.id.btnCancelEquipmentSpecs);
		btnCancelEquipmentSpecs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CancelEquipmentSpecs();
			}
		});

		btnCloseEquipmentSpecs = (Button) findViewById(R.id.btnCloseEquipmentSpecs);
		btnCloseEquipmentSpecs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CloseEquipmentSpecs();
			}
		});

		// Wire up the list view:
		lstEquipmentSpecs
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> a, View v,
							int position, long id) {
						// Commits the pending text while the old key is still selected. In the
						// reverse order, GridSelectionMade would overwrite the field and the key
						// first, and the typed value would be lost.
						SpecUpdated(null);
						GridSelectionMade(a, v, position, id);
					}
				});

		// Setup on scroll listener to apply selection when scrolling the list:
		lstEquipmentSpecs.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Re-applies the highlight for the selected key whenever the visible rows change.
				Common.ApplyGridSelection(lstEquipmentSpecs,
						Common.SelectedEquipmentSpecsKey);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Load data fields:
		LoadEquipmentSpecs();

		txtSpecValue.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Both the key-down and key-up events of Enter arrive here and are consumed. The
				// second SpecUpdated call finds no difference and changes nothing.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					handled = true;
					try {
						SpecUpdated(v);
					} catch (Exception e) {
						ErrorLog.LogError(e, "EquipmentSpecsTab.txtSpecValue.setOnKeyListener", Common.Debugging);
					}
				}
				return handled;
			}
		});

		// Clearing the field only affects the text. The value reaches SpecData on Enter, on a row
		// tap or on save.
		txtSpecValue.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				txtSpecValue.setText("");
				return true;
			}
		});

		// Handle rights controls
		if (!Common.AllowEquipmentEdit) {
			btnSaveEquipmentSpecs.setVisibility(View.INVISIBLE);
			btnCancelEquipmentSpecs.setVisibility(View.INVISIBLE);
			txtSpecValue.setEnabled(false);
		}
	}

	private void GridSelectionMade(AdapterView<?> a, View v, int position,
			long id) {
		// Get data
		HashMap<String, String> selected = (HashMap<String, String>) a
				.getItemAtPosition(position);
		// These keys match the "from" array used in LoadEquipmentSpecs.
		String specKey = selected.get("SpecKey");
		String specDescription = selected.get("SpecDesc");
		String specValue = selected.get("SpecValue");

		// Set up UI
		txtSpecValue.setText(specValue);
		lblEquipmentSpecs.setText("Selected Equipement Spec: "
				+ specDescription);
		Common.SelectedEquipmentSpecsKey = specKey;
		Common.ApplyGridSelection(lstEquipmentSpecs,
				Common.SelectedEquipmentSpecsKey);
		// The placeholder row has an empty key, so selecting it leaves both buttons disabled.
		if ("".equals(Common.SelectedEquipmentSpecsKey.trim())) {
			// No item is selected. Disable buttons.
			btnSaveEquipmentSpecs.setEnabled(false);
			btnCancelEquipmentSpecs.setEnabled(false);
		} else {
			// An item is selected, Enable buttons.
			btnSaveEquipmentSpecs.setEnabled(true);
			btnCancelEquipmentSpecs.setEnabled(true);
		}
	}

	private void LoadEquipmentSpecs() {
		try {
			DatabaseHelper dbh = new DatabaseHelper(this);
			SQLiteDatabase db = dbh.getWritableDatabase();
			ListAdapter adapter;
			String[] from = { "SpecKey", "SpecDesc", "SpecValue" };
			int[] to = { R.id.equipmentSpecKeyColumn,
					R.id.equipmentSpecDescColumn, R.id.equipmentSpecValueColumn };
			List<HashMap<String, String>> equipmentSpecList = new ArrayList<HashMap<String, String>>();
			// The inner join lists only specs whose SpecDescID has a matching SpecDesc row.
			String querystring = "SELECT es.EquipmentSpecsKey, sd.SpecDesc, es.SpecValue"
					+ " FROM EquipmentSpecs es"
					+ " inner join SpecDesc sd on es.SpecDescID=sd.SpecDescID"
					+ " Where es.Equip_ID=" + Common.SelectedEquipmentID;
			Cursor cur = db.rawQuery(querystring, null);
			// Column indexes follow the SELECT order: 0 is the key, 1 the description, 2 the
			// value.
			while (cur.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("SpecKey", cur.getString(0));
				map.put("SpecDesc", cur.getString(1));
				map.put("SpecValue", cur.getString(2));
				equipmentSpecList.add(map);
			}
			cur.close();
			db.close();
			// Adds one blank row when the equipment has no specs. Selecting it yields an empty
			// key, which SpecUpdated skips.
			if (equipmentSpecList.isEmpty()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("SpecKey", "");
				map.put("SpecDesc", "");
				map.put("SpecValue", "");
				equipmentSpecList.add(map);
			}
			SpecData = equipmentSpecList;
			int list_item_id = R.layout.equipment_spec_grid_item;
			switch (Common.ScreenSize) {
			case 0:
				list_item_id = R.layout.equipment_spec_grid_item;
				break;
			case 10:
				list_item_id = R.layout.equipment_spec_grid_item_large;
				break;
			case 20:
				list_item_id = R.layout.equipment_spec_grid_item_xlarge;
				break;
			default:
				list_item_id = R.layout.equipment_spec_grid_item;
			}
			SimpleAdapter ad = new SimpleAdapter(this, equipmentSpecList,
					list_item_id, from, to);
			adapter = ad;
			lstEquipmentSpecs.setAdapter(adapter);
			lblEquipmentSpecs.setText("Equipment Specs:");
			// Resets the selection after each reload, so Save and Cancel stay disabled until a row
			// is tapped.
			Common.SelectedEquipmentSpecsKey = null;
			txtSpecValue.setText("");
			btnSaveEquipmentSpecs.setEnabled(false);
			btnCancelEquipmentSpecs.setEnabled(false);
		} catch (Exception e) {
			ErrorLog.LogError(e, "EquipmentSpecsTab: LoadEquipmentSpecs", true);
		}
	}

	private void SpecUpdated(View v) {
		// Trap for odd click events where list is not populated:
		if (SpecData != null) {
			if (Common.SelectedEquipmentSpecsKey != null) {
				if (!"".equals(Common.SelectedEquipmentSpecsKey)) {
					if (txtSpecValue.isEnabled()) {
						// Searches linearly for the selected key and stops at the first match. For
						// example, with key "7" holding "12" and the field showing "15", that map
						// becomes "15" and the list is redrawn.
						for (HashMap<String, String> variantCost : SpecData) {
							String cKey = variantCost.get("SpecKey");
							String cCost = variantCost.get("SpecValue");
							if (cKey
									.equals(Common.SelectedEquipmentSpecsKey)) {
								// Determine if there are any changes:
								if (!txtSpecValue.getText().toString()
										.equals(cCost)) {
									// Update the value for this spec.
									variantCost.put("SpecValue", txtSpecValue
											.getText().toString());
									// Update display
									SimpleAdapter adapter = (SimpleAdapter) lstEquipmentSpecs
											.getAdapter();
									adapter.notifyDataSetChanged();
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	private void SaveEquipmentSpecs() {
		try {
			// Save the current uncommitted change:
			SpecUpdated(null);

			// Execute updates:
			SQLiteDatabase db = Common.dbh.getWritableDatabase();
			for (HashMap<String, String> specData : SpecData) {
				String equipmentSpecsKey = specData.get("SpecKey");
				String specValue = specData.get("SpecValue");
				// Runs once per SpecData entry. The SpecValue<>? condition turns unchanged rows
				// into no-ops, so RouteUpdate is set to 1 only for rows whose value actually
				// differs.
				db.execSQL("Update EquipmentSpecs Set SpecValue = ?"
						+ ", RouteUpdate = 1 where EquipmentSpecsKey=?"
						+ " and SpecValue<>?",
						new Object[] { specValue, equipmentSpecsKey, specValue });
			}

			// Display confirmation of completed update:
			Common.showDialog("Equipment Specs Saved", "Update Complete", this);

		} catch (Exception e) {
			ErrorLog.LogError(e, "EquipmentSpecsTab: SaveEquipmentSpecs", true);
		}
	}

	private void CancelEquipmentSpecs() {
		// Force reloading the specs, discarding any unsaved changes.
		LoadEquipmentSpecs();
	}

	private void CloseEquipmentSpecs() {
		// The equipment form registered in Common.RMV handles closing. Since back presses are
		// ignored, this button is the screen's own way out.
		Common.RMV.EquipmentForm.ExitEquipmentWithSuccess();
	}
}
