/*
 * Provides the delivery-address screen of an invoice, reading from and writing back to the shared
 * Common.CurrentInvoice. onCreate publishes the instance in Common.RMV.DeliveryAddress and
 * inflates the layout. Each onStart runs LoadControls, which binds the views, fills a warehouse
 * combo from Common.WarehousesDisplay and an address-name combo from CustomerAddresses, then
 * either picks defaults or restores values already on the invoice. Picking an address calls
 * LoadDeliveryAddress, which refills the form from the customer's ship address or a stored row.
 * onPause copies the form back through AssignValuesToOrder, and leaving the address-name field can
 * insert or update a CustomerAddresses row.
 */
package com.zenlatec.invoicetabs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The selection fields below outlive each onStart because the activity instance persists, so
 * LoadControls can tell a first load (both selections unset) from a return to the screen.
 */
public class DeliveryAddressTab extends Activity {

	/**
	 * Kept so the anonymous listeners can pass the Activity to Common.ToastOnUI and
	 * Common.ShowDialogOnUI.
	 */
	Activity thisActivity = this;
	Context thisContext;
	LinearLayout deliveryAddressLinearLayout;
	EditText txtDeliveryAddressAddress1;
	EditText txtDeliveryAddressAddress2;
	EditText txtDeliveryAddressCity;
	EditText txtDeliveryAddressState;
	EditText txtDeliveryAddressZip;
	EditText txtDeliveryAddressPurchaseOrderNumber;
	EditText txtDeliveryAddressEmailTo;
	EditText txtDeliveryAddressContactInfo;
	EditText txtDeliveryAddressOrderedBy;
	EditText txtDeliveryAddressInvoiceComments;
	EditText txtDeliveryAddressDeliveryInfo;
	EditText txtDeliveryAddressAddressName;
	ItemDisplayComboBox ddlDeliveryAddressWarehouse;
	ItemDisplayComboBox ddlAddressNames;
	/**
	 * Rebuilt from the database on every LoadControls and backs ddlAddressNames. A newly saved
	 * address is appended at the end until the next rebuild sorts it into place.
	 */
	ArrayList<ItemDisplay> AddressNamesDisplay;
	TableRow deliveryAddressWarehouseTableRow;
	TextView lblDeliveryAddressAddressNameInfo;
	/**
	 * -1 means no warehouse chosen yet. In that case LoadControls preselects the first entry of
	 * Common.WarehousesDisplay.
	 */
	int SelectedWarehouseID = -1;
	/**
	 * -1 is the fixed NEW row and 0 is the customer's ship address. Other IDs are
	 * CustomerAddresses rows; those below -1 are rows created locally by the address-name focus
	 * listener.
	 */
	int SelectedAddressID = -1;
	String SelectedWarehouse;
	/**
	 * Stays null until the first LoadControls. Together with an ID of -1, this marks the first
	 * load and selects the default branch at 279.
	 */
	String SelectedAddressName;
	NumberFormat nf;
	TextView lblDeliveryAddressCustomer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Publishes this instance in a shared static slot; onDestroy clears it again.
			Common.RMV.DeliveryAddress = this;
			thisContext = this;
			if (Common.ScreenSize != 0)
				setContentView(R.layout.delivery_address);
			else
				setContentView(R.layout.delivery_address);

		} catch (Exception ex) {
			ex.getMessage();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart rather than once in onCreate. The combos, list and listeners are
		// rebuilt each time the screen becomes visible, while the selection fields keep their
		// values.
		LoadControls();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the form to the invoice whenever the screen is left. On return, LoadControls reads
		// these values back in its restore branch.
		AssignValuesToOrder();
	}

	@Override
	public void onBackPressed() {
		// intentionally empty to disable the hardware back button
	}

    /**
     * Copies both selections and every text field except the address name into
     * Common.CurrentInvoice. AddressNameSaveAs is set separately by the focus listener. An
     * exception is logged and not rethrown, so fields assigned before it stay written.
     */
    private void AssignValuesToOrder() {
        try {
            Common.CurrentInvoice.SelectedDeliveryAddressID = SelectedAddressID;
            Common.CurrentInvoice.SelectedDeliveryAddressName = SelectedAddressName;
            Common.CurrentInvoice.Address1 = txtDeliveryAddressAddress1.getText().toString();
            Common.CurrentInvoice.Address2 = txtDeliveryAddressAddress2.getText().toString();
            Common.CurrentInvoice.City = txtDeliveryAddressCity.getText().toString();
            Common.CurrentInvoice.State = txtDeliveryAddressState.getText().toString();
            Common.CurrentInvoice.Zip = txtDeliveryAddressZip.getText().toString();
            Common.CurrentInvoice.SelectedWarehouseID = SelectedWarehouseID;
            Common.CurrentInvoice.SelectedWarehouseName = SelectedWarehouse;
            Common.CurrentInvoice.CustRefNo = txtDeliveryAddressPurchaseOrderNumber.getText().toString();
            Common.CurrentInvoice.EmailInvoiceTo = txtDeliveryAddressEmailTo.getText().toString();
            Common.CurrentInvoice.ContactInfo = txtDeliveryAddressContactInfo.getText().toString();
            Common.CurrentInvoice.OrderedBy = txtDeliveryAddressOrderedBy.getText().toString();
            Common.CurrentInvoice.Comments = txtDeliveryAddressInvoiceComments.getText().toString();
            Common.CurrentInvoice.Notes = txtDeliveryAddressDeliveryInfo.getText().toString();
        } catch (Exception e) {
            ErrorLog.LogError(e, "InvoiceNotesTab: AssignValuesToOrder",
                    false);
        }
    }

	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy so the shared slot never points at a destroyed activity.
		Common.RMV.DeliveryAddress = null;
		super.onDestroy();
	}

	/**
	 * Order matters here: views are bound first, then the warehouse combo is filled and defaulted,
	 * then the address list is queried and the address combo filled. After that the selection is
	 * defaulted or restored, the address-name listeners are attached, and SetDisplay runs.
	 * Common.CurrentCustomer, Common.CurrentInvoice, Common.WarehousesDisplay and Common.dbh must
	 * be ready before onStart. Any exception skips every remaining step.
	 */
	public void LoadControls() {
		try {
			nf = NumberFormat.getCurrencyInstance(Common.Locale);
			lblDeliveryAddressCustomer = (TextView)findViewById(R.id.lblDeliveryAddressCustomer);
			deliveryAddressLinearLayout = (LinearLayout)findViewById(R.id.deliveryAddressLinearLayout);
			ddlAddressNames = (ItemDisplayComboBox)findViewById(R.id.ddlAddressNames);
			txtDeliveryAddressAddress1 = (EditText)findViewById(R.id.txtDeliveryAddressAddress1);
			txtDeliveryAddressAddress2 = (EditText)findViewById(R.id.txtDeliveryAddressAddress2);
			txtDeliveryAddressCity = (EditText)findViewById(R.id.txtDeliveryAddressCity);
			txtDeliveryAddressState = (EditText)findViewById(R.id.txtDeliveryAddressState);
			txtDeliveryAddressZip = (EditText)findViewById(R.id.txtDeliveryAddressZip);
			deliveryAddressWarehouseTableRow = (TableRow)findViewById(R.id.deliveryAddressWarehouseTableRow);
			ddlDeliveryAddressWarehouse =(ItemDisplayComboBox)findViewById(R.id.ddlDeliveryAddressWarehouse);
			txtDeliveryAddressPurchaseOrderNumber = (EditText)findViewById(R.id.txtDeliveryAddressPurchaseOrderNumber);
			txtDeliveryAddressEmailTo = (EditText)findViewById(R.id.txtDeliveryAddressEmailTo);
			txtDeliveryAddressContactInfo = (EditText)findViewById(R.id.txtDeliveryAddressContactInfo);
			txtDeliveryAddressOrderedBy = (EditText)findViewById(R.id.txtDeliveryAddressOrderedBy);
			txtDeliveryAddressInvoiceComments = (EditText)findViewById(R.id.txtDeliveryAddressInvoiceComments);
			txtDeliveryAddressDeliveryInfo = (EditText)findViewById(R.id.txtDeliveryAddressDeliveryInfo);
			txtDeliveryAddressAddressName = (EditText)findViewById(R.id.txtDeliveryAddressAddressName);
			lblDeliveryAddressAddressNameInfo = (TextView)findViewById(R.id.lblDeliveryAddressAddressNameInfo);
			lblDeliveryAddressCustomer.setText("Customer: " + Common.CurrentCustomer.CompanyName);
			
			
			// Posts openOptionsMenu to the UI thread. Returning false leaves the long click
			// unconsumed.
			lblDeliveryAddressCustomer.setOnLongClickListener(new View.OnLongClickListener() {
				 @Override
				  public boolean onLongClick(View v) {
					 runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							 openOptionsMenu();
						}
					});
					return false;
				  }
				});

			// This handle serves only the address-name query and is closed at 229.
			// LoadDeliveryAddress and the focus listener open their own handles.
			SQLiteDatabase myDB = Common.dbh.getWritableDatabase();

			// Common.ScreenSize picks the dropdown width in dp, scaled by density, and the text
			// size. For example, case 10 at density 2.0 gives 350 * 2.0 = 700 pixels and 24 sp
			// text. Any value other than 10 or 20 gets the same settings as 0.
			switch (Common.ScreenSize) {
			case 0:
				ddlDeliveryAddressWarehouse
						.setSuggestionSource(Common.WarehousesDisplay,
								"Display",
								(int) (180 * Common.getDensity()), 0);
				ddlDeliveryAddressWarehouse._text.setTextSize(14);
				break;
			case 10:
				ddlDeliveryAddressWarehouse
						.setSuggestionSource(Common.WarehousesDisplay,
								"Display",
								(int) (350 * Common.getDensity()), 0);
				ddlDeliveryAddressWarehouse._text.setTextSize(24);
				break;
			case 20:
				ddlDeliveryAddressWarehouse
						.setSuggestionSource(Common.WarehousesDisplay,
								"Display",
								(int) (600 * Common.getDensity()), 0);
				ddlDeliveryAddressWarehouse._text.setTextSize(28);
				break;
			default:
				ddlDeliveryAddressWarehouse
						.setSuggestionSource(Common.WarehousesDisplay,
								"Display",
								(int) (180 * Common.getDensity()), 0);
				ddlDeliveryAddressWarehouse._text.setTextSize(14);
				break;
			}
			// The inner text view is disabled so it cannot be typed into. Its value changes only
			// through setText calls and the item listener below.
			ddlDeliveryAddressWarehouse._text.setEnabled(false);
			ddlDeliveryAddressWarehouse._text.setBackgroundColor(Color.WHITE);

			// Records the chosen warehouse's ID and display text for AssignValuesToOrder.
			// setSelection(0, 0) puts the cursor at the start so long names show their beginning.
			ddlDeliveryAddressWarehouse._text
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View arg1, int position, long id) {
							ItemDisplay li = (ItemDisplay) parent
									.getItemAtPosition(position);
							SelectedWarehouseID = li.ID;
							SelectedWarehouse = String.valueOf(li.Display);
							ddlDeliveryAddressWarehouse._text.setSelection(0,
									0);

						}
					});
			
            // Only the first load reaches this, because later loads keep the chosen ID. An empty
            // Common.WarehousesDisplay makes get(0) throw, and the outer catch then skips the rest
            // of LoadControls.
            if (SelectedWarehouseID == -1) {
            	ItemDisplay li = Common.WarehousesDisplay.get(0);
                ddlDeliveryAddressWarehouse.setText(li.Display);
                ddlDeliveryAddressWarehouse._text.setSelection(0, 0);
                SelectedWarehouseID = li.ID;
                SelectedWarehouse = String.valueOf(li.Display);
            }

            // The row is hidden unless there are at least three entries. Two entries gives GONE
            // and three gives VISIBLE, but the default warehouse is still assigned above either
            // way.
            if (Common.WarehousesDisplay.size() <= 2) {
                deliveryAddressWarehouseTableRow.setVisibility(View.GONE);
            } else {
                deliveryAddressWarehouseTableRow.setVisibility(View.VISIBLE);
            }

			// A fresh list on each call keeps repeated onStart calls from duplicating rows.
			AddressNamesDisplay = new ArrayList<ItemDisplay>();
			
            // Adds two fixed rows, -1 'NEW' and 0 ' Ship Address', to this customer's saved
            // addresses. UNION drops exact duplicate rows, and the result is sorted
            // case-insensitively by display text. The leading space sorts ' Ship Address' ahead of
            // any name starting with a letter or digit, while NEW falls among the names under N.
            Cursor c = myDB
                    .rawQuery("Select -1 as _id, 'NEW' as Display union Select 0 as _id, ' Ship Address' as Display union Select AddressID as _id, AddressName as Display from CustomerAddresses where CustomerID=" + String.valueOf(Common.CurrentCustomer.CustomerID) + " Order By Display COLLATE NOCASE",
                            null);
            // Each row becomes an ItemDisplay of its ID and display text, kept in sorted order.
            while (c.moveToNext()) {
            	ItemDisplay li = new ItemDisplay(c.getInt(0),
                        c.getString(1));
            	AddressNamesDisplay.add(li);
            }
            c.close();
            myDB.close();

            // Uses the same width and text-size table as the warehouse combo.
            switch (Common.ScreenSize) {
            case 0:
            	ddlAddressNames
                        .setSuggestionSource(AddressNamesDisplay,
                                "Display",
                                (int) (180 * Common.getDensity()), 0);
            	ddlAddressNames._text.setTextSize(14);
                break;
            case 10:
            	ddlAddressNames
                        .setSuggestionSource(AddressNamesDisplay,
                                "Display",
                                (int) (350 * Common.getDensity()), 0);
            	ddlAddressNames._text.setTextSize(24);
                break;
            case 20:
            	ddlAddressNames
                        .setSuggestionSource(AddressNamesDisplay,
                                "Display",
                                (int) (600 * Common.getDensity()), 0);
            	ddlAddressNames._text.setTextSize(28);
                break;
            default:
            	ddlAddressNames
                        .setSuggestionSource(AddressNamesDisplay,
                                "Display",
                                (int) (180 * Common.getDensity()), 0);
            	ddlAddressNames._text.setTextSize(14);
                break;
            }
            ddlAddressNames._text.setEnabled(false);
            ddlAddressNames._text.setBackgroundColor(Color.WHITE);

            // Choosing an address clears any pending save-as name from the previous address.
            // LoadDeliveryAddress then refills the form from the chosen source.
            ddlAddressNames._text
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                                View arg1, int position, long id) {
                            ItemDisplay li = (ItemDisplay) parent
                                    .getItemAtPosition(position);
                            SelectedAddressID = li.ID;
                            SelectedAddressName = String.valueOf(li.Display);
                            ddlAddressNames._text.setSelection(0, 0);
                            Common.CurrentInvoice.AddressNameSaveAs = "";
                            LoadDeliveryAddress();

                        }
                    });

            // The default is whichever entry sorted first, usually the ship address with ID 0. For
            // example, saved names "Annex" and "Dock" sort after " Ship Address", so ID 0 is
            // chosen and its data loaded.
            if (SelectedAddressID == -1 && SelectedAddressName == null) {
            	ItemDisplay li = AddressNamesDisplay.get(0);
                SelectedAddressID = li.ID;
                SelectedAddressName = li.Display;
                ddlAddressNames.setText(SelectedAddressName);
                ddlAddressNames._text.setSelection(0, 0);
                LoadDeliveryAddress();
            } else { // Selected Address Name
                // An empty invoice name skips the restore, leaving the widgets with their current
                // text.
                if (!"".equals(Common.CurrentInvoice.SelectedDeliveryAddressName)) {
                    // Only the displayed name is restored. SelectedAddressID keeps the value this
                    // instance already holds.
                    if (!ddlAddressNames.getText().equals(Common.CurrentInvoice.SelectedDeliveryAddressName)) {
                        SelectedAddressName = Common.CurrentInvoice.SelectedDeliveryAddressName;
                        ddlAddressNames.setText(SelectedAddressName);
                        ddlAddressNames._text.setSelection(0, 0);
                    }
                    // Values come from the invoice rather than the database, so edits copied in by
                    // onPause survive leaving and returning.
                    txtDeliveryAddressAddress1.setText(Common.CurrentInvoice.Address1);
                    txtDeliveryAddressAddress2.setText(Common.CurrentInvoice.Address2);
                    txtDeliveryAddressCity.setText(Common.CurrentInvoice.City);
                    txtDeliveryAddressState.setText(Common.CurrentInvoice.State);
                    txtDeliveryAddressZip.setText(Common.CurrentInvoice.Zip);
                    txtDeliveryAddressInvoiceComments.setText(Common.CurrentInvoice.Comments);
                    txtDeliveryAddressDeliveryInfo.setText(Common.CurrentInvoice.Notes);
                    txtDeliveryAddressPurchaseOrderNumber.setText(Common.CurrentInvoice.CustRefNo);
                    txtDeliveryAddressContactInfo.setText(Common.CurrentInvoice.ContactInfo);
                    txtDeliveryAddressEmailTo.setText(Common.CurrentInvoice.EmailInvoiceTo);
                    SelectedWarehouseID = Common.CurrentInvoice.SelectedWarehouseID;
                    SelectedWarehouse = Common.CurrentInvoice.SelectedWarehouseName;
                    ddlDeliveryAddressWarehouse.setText(SelectedWarehouse);
                    // Brings back a pending save-as name so the field shows what will be stored.
                    txtDeliveryAddressAddressName.setText(Common.CurrentInvoice.AddressNameSaveAs);
                }
            }

            // For the ship address (ID 0) only a warning is shown. For any other ID, including -1,
            // the field is filled with the selected name, which steers the focus check at 330
            // toward editing that address. Returning true consumes the long click.
            txtDeliveryAddressAddressName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (SelectedAddressID == 0) {
                        Common.ToastOnUI(thisActivity, "Editing the Ship Address is not enabled.\n\nOnly a new name can be used, which will create a NEW address entry.");
                    } else {
                        txtDeliveryAddressAddressName.setText(SelectedAddressName);
                        Common.ToastOnUI(thisActivity, "The Address Name matches the Selected Address Name, so any changes made will edit the original address.");
                    }
                    return true;
                }
            });

            // Runs when the name field loses focus. A blank or all-space name does nothing.
            txtDeliveryAddressAddressName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        try {
                            String AddressName = txtDeliveryAddressAddressName.getText().toString().trim();
                            if (!"".equals(AddressName)) {
                                // Edit path: the typed name matches the selection, ignoring case
                                // and surrounding spaces, and the ID is positive. For example,
                                // selected "Dock 2" with ID 14 and typed " dock 2 " lands here.
                                // Only the invoice is updated; no row is written. The ship address
                                // (0), NEW (-1) and locally created (negative) IDs never take this
                                // path.
                                if (AddressName.toUpperCase().trim().equals(SelectedAddressName.toUpperCase().trim())
                                        && SelectedAddressID > 0) {
                                    Common.CurrentInvoice.AddressNameSaveAs = txtDeliveryAddressAddressName.getText().toString();
                                    AssignValuesToOrder();
                                    Common.ToastOnUI(thisActivity, "This will EDIT the existing address information upon syncing with your server.");
                                } else {
                                    Common.ToastOnUI(thisActivity, "This will create a NEW address upon syncing with your server.");
                                    // Looks for an address with exactly this name for the
                                    // invoice's customer. A match sets AddressID to the last
                                    // matching row and turns NewAddress off.
                                    boolean NewAddress = true;
                                    SQLiteDatabase myDB = Common.dbh.getWritableDatabase();
                                    int AddressID = 0;
                                    Cursor c = myDB.rawQuery("SELECT AddressID FROM CustomerAddresses WHERE CustomerID=" + String.valueOf(Common.CurrentInvoice.CustomerID) + " and AddressName=?",
                                            new String[] { AddressName });
                                    while (c.moveToNext()) {
                                        AddressID = c.getInt(0);
                                        NewAddress = false;
                                    }
                                    c.close();

                                    // With NEW selected, the lookup result is overridden and the
                                    // name is always inserted as a row.
                                    if (SelectedAddressID == -1) NewAddress = true;
                                    if (NewAddress) {
                                        // locally created addresses get negative IDs below the current minimum
                                        c = myDB.rawQuery("Select min(AddressID) from CustomerAddresses", null);
                                        // The minimum is taken over the whole table, not just this
                                        // customer, so local IDs do not repeat across customers.
                                        while (c.moveToNext()) {
                                            AddressID = c.getInt(0);
                                            // A positive minimum, or none (an empty table reads
                                            // as 0), means no local address exists yet, so
                                            // numbering restarts just below -1 (NEW). Example:
                                            // min 5 gives -1, then -2 after the decrement. Min -3
                                            // gives -4.
                                            if (AddressID >= 0) AddressID = -1;
                                        }
                                        c.close();
                                        AddressID = AddressID - 1;

                                        // On failure a dialog is shown and the listener returns
                                        // before changing the selection, the invoice or the list.
                                        if (!Common.InsertOrUpdateDeliveryAddress(myDB, NewAddress, AddressID,
                                                Common.CurrentInvoice.CustomerID,
                                                AddressName,
                                                txtDeliveryAddressAddress1.getText().toString(),
                                                txtDeliveryAddressAddress2.getText().toString(),
                                                txtDeliveryAddressCity.getText().toString(),
                                                txtDeliveryAddressState.getText().toString(),
                                                txtDeliveryAddressZip.getText().toString(),
                                                1, 0.0f, 0.0f, SelectedWarehouseID,
                                                txtDeliveryAddressInvoiceComments.getText().toString(),
                                                txtDeliveryAddressDeliveryInfo.getText().toString(),
                                                txtDeliveryAddressPurchaseOrderNumber.getText().toString(),
                                                txtDeliveryAddressContactInfo.getText().toString(),
                                                txtDeliveryAddressEmailTo.getText().toString(),
                                                1, 0)) {
                                            Common.ShowDialogOnUI(thisActivity, "Notice:\n\nThe Delivery Address saving process has FAILED!", "Failure Storing Address!");
                                            return;
                                        }

                                        // These steps run only when the insert above reported
                                        // success.
                                        SelectedAddressID = AddressID;
                                        // The new ID and name are set before AssignValuesToOrder
                                        // so the invoice copy carries them.
                                        Common.CurrentInvoice.SelectedDeliveryAddressID = SelectedAddressID;
                                        SelectedAddressName = AddressName;
                                        Common.CurrentInvoice.SelectedDeliveryAddressName = AddressName;
                                        AssignValuesToOrder();

                                        // Appended unsorted. LoadDeliveryAddress then rereads the
                                        // new row by its ID, which also empties the name field.
                                        ItemDisplay id = new ItemDisplay(AddressID, AddressName);
                                        AddressNamesDisplay.add(id);
                                        ddlAddressNames.setText(AddressName);
                                        LoadDeliveryAddress();
                                    } else if (AddressID < 0) {
                                        Common.InsertOrUpdateDeliveryAddress(myDB, NewAddress, AddressID,
                                                Common.CurrentInvoice.CustomerID,
                                                AddressName,
                                                txtDeliveryAddressAddress1.getText().toString(),
                                                txtDeliveryAddressAddress2.getText().toString(),
                                                txtDeliveryAddressCity.getText().toString(),
                                                txtDeliveryAddressState.getText().toString(),
                                                txtDeliveryAddressZip.getText().toString(),
                                                1, 0.0f, 0.0f, SelectedWarehouseID,
                                                txtDeliveryAddressInvoiceComments.getText().toString(),
                                                txtDeliveryAddressDeliveryInfo.getText().toString(),
                                                txtDeliveryAddressPurchaseOrderNumber.getText().toString(),
                                                txtDeliveryAddressContactInfo.getText().toString(),
                                                txtDeliveryAddressEmailTo.getText().toString(),
                                                1, 0);
                                        AssignValuesToOrder();
                                    }
                                    else
                                        Common.ShowDialogOnUI(thisActivity, "The Address Name of " + AddressName + " is already assigned to an address for this customer.\n\nIf you want to Edit the Address of this name, then you must select it first.", "Name In Use");
                                }
                            }
                        } catch (Exception e) {
                            // Failures are logged and the screen stays as it is.
                            ErrorLog.LogError(e,
                                    "DeliveryAddressTab: LoadControls - txtDeliveryAddressAddressName.setOnFocusChangeListener",
                                    false);
                        }
                    }
                }
            });

            // Runs last so the title and background reflect the invoice loaded above.
            SetDisplay();
            Common.hideKeyboard(this);
        } catch (Exception e) {
			ErrorLog.LogError(e, "LoadControls", false);
		}
        }

		/**
		 * Delivery orders get their own title and Common.DeliveryOrderScreenColor as the window
		 * background; other invoices get a plain title on black.
		 */
		private void SetDisplay() {
			try {
				if (Common.CurrentInvoice.IsDeliveryOrder) {
					setTitle("RouteMobile - Delivery Order Address");
					getWindow().getDecorView().setBackgroundColor(
							Common.DeliveryOrderScreenColor);
				} else {
					setTitle("RouteMobile");
					getWindow().getDecorView().setBackgroundColor(Color.BLACK);
				}
			} catch (Exception e) {
				ErrorLog.LogError(e, "DeliveryAddressTab: SetDisplay", false);
			}
		}
		
	    /**
	     * Blanks every form field except OrderedBy, which is reset from the invoice so the orderer
	     * carries over between addresses. The warehouse combo is left as it is.
	     */
	    private void ClearDeliveryAddress() {

	            txtDeliveryAddressAddress1.setText("");
	            txtDeliveryAddressAddress2.setText("");
	            txtDeliveryAddressCity.setText("");
	            txtDeliveryAddressState.setText("");
	            txtDeliveryAddressZip.setText("");
	            txtDeliveryAddressPurchaseOrderNumber.setText("");
	            txtDeliveryAddressEmailTo.setText("");
	            txtDeliveryAddressContactInfo.setText("");
	            txtDeliveryAddressOrderedBy.setText(Common.CurrentInvoice.OrderedBy);
	            txtDeliveryAddressInvoiceComments.setText("");
	            txtDeliveryAddressDeliveryInfo.setText("");
	            txtDeliveryAddressAddressName.setText("");
	    }

	    /**
	     * Fills the form according to SelectedAddressID. -1 leaves it blank with a hint, 0 copies
	     * the customer's ship fields, and any other ID reads its CustomerAddresses row joined to
	     * Locations for the warehouse name. The coordinates are written straight to the invoice,
	     * because AssignValuesToOrder does not copy them.
	     */
	    private void LoadDeliveryAddress() {
	        try {
	            ClearDeliveryAddress();

	            if (SelectedAddressID != -1) {
	                if (SelectedAddressID == 0) {// Ship Address
	                    txtDeliveryAddressAddress1.setText(Common.CurrentCustomer.ShipAddress1);
	                    txtDeliveryAddressAddress2.setText(Common.CurrentCustomer.ShipAddress2);
	                    txtDeliveryAddressCity.setText(Common.CurrentCustomer.ShipCity);
	                    txtDeliveryAddressState.setText(Common.CurrentCustomer.ShipState);
	                    txtDeliveryAddressZip.setText(Common.CurrentCustomer.ShipZip);
	                    txtDeliveryAddressInvoiceComments.setText(Common.CurrentCustomer.InvoiceComments);
	                    txtDeliveryAddressDeliveryInfo.setText(Common.CurrentCustomer.DeliveryInfo);
	                    txtDeliveryAddressPurchaseOrderNumber.setText(Common.CurrentCustomer.PurchaseOrderNumber);
	                    txtDeliveryAddressContactInfo.setText("");
	                    txtDeliveryAddressEmailTo.setText(Common.CurrentCustomer.EmailAddress);
	                    // The ship address also sets the warehouse to the customer's own,
	                    // overriding any earlier choice.
	                    Common.CurrentInvoice.Latitude = Common.CurrentCustomer.Lattitude;
	                    Common.CurrentInvoice.Longitude = Common.CurrentCustomer.Longitude;
	                    SelectedWarehouseID = Common.CurrentCustomer.WarehouseID;
	                    SelectedWarehouse = Common.CurrentCustomer.WarehouseName;
	                    ddlDeliveryAddressWarehouse.setText(SelectedWarehouse);
	                    txtDeliveryAddressAddressName.setText("");

	                    lblDeliveryAddressAddressNameInfo.setText("Enter an Address Name if you want to Save this address with any changes for future re-use.\n\nEditing the customers primary shipping address is not available through RouteMobile, so matching the name above will not edit it.");
	                } else { // Saved Address
	                SQLiteDatabase myDB = Common.dbh.getWritableDatabase();
	                // The LEFT OUTER JOIN keeps the address even when its WarehouseID has no
	                // Locations row; column 13 is then null.
	                Cursor c = myDB.rawQuery("SELECT ca.Address1, ca.Address2, ca.City, ca.State, " +
	                		"ca.Zip, ca.InvoiceComments, ca.DeliveryInfo, ca.PONumber, ca.ContactInfo, ca.EmailInvoiceTo, " +
	                		"ca.Latitude, ca.Longitude, ca.WarehouseID, l.LocationDesc AS Warehouse " +
	                		"FROM CustomerAddresses AS ca LEFT OUTER JOIN Locations AS l " +
	                		"ON ca.WarehouseID = l.LocationID " +
	                		"WHERE ca.AddressID = " + String.valueOf(SelectedAddressID), null);
	                    // If no row matches, the fields stay cleared and the warehouse selection
	                    // is unchanged. If several matched, the last would win.
	                    while (c.moveToNext()) {
	                        txtDeliveryAddressAddress1.setText(c.getString(0));
	                        txtDeliveryAddressAddress2.setText(c.getString(1));
	                        txtDeliveryAddressCity.setText(c.getString(2));
	                        txtDeliveryAddressState.setText(c.getString(3));
	                        txtDeliveryAddressZip.setText(c.getString(4));
	                        txtDeliveryAddressInvoiceComments.setText(c.getString(5));
	                        txtDeliveryAddressDeliveryInfo.setText(c.getString(6));
	                        txtDeliveryAddressPurchaseOrderNumber.setText(c.getString(7));
	                        txtDeliveryAddressContactInfo.setText(c.getString(8));
	                        txtDeliveryAddressEmailTo.setText(c.getString(9));
	                        Common.CurrentInvoice.Latitude = c.getFloat(10);
	                        Common.CurrentInvoice.Longitude = c.getFloat(11);
	                        SelectedWarehouseID = c.getInt(12);
	                        SelectedWarehouse = c.getString(13);
	                        ddlDeliveryAddressWarehouse.setText(SelectedWarehouse);
	                        // Cleared so a reload never leaves a save-as name from before.
	                        txtDeliveryAddressAddressName.setText("");

	                        lblDeliveryAddressAddressNameInfo.setText("Enter an Address Name if you want to Save this address with any changes made as a new address for future re-use.\n\nTouch and hold for a second to populate with the original name if you have made changes and wish to have them update the original address.");
	                    }
	                    c.close();
	                    myDB.close();
	                }
	            } else {
	                // NEW leaves the form blank apart from OrderedBy, ready for a new entry.
	                lblDeliveryAddressAddressNameInfo.setText("Enter an Address Name if you want to Save this address for future re-use.");
	            }
	        } catch (Exception e) {
	            // Logged only. Fields cleared before the failure stay empty.
	            ErrorLog.LogError(e, "LoadDeliveryAddress", false);
	        }
	    }
}
