/*
 * A plain holder of public references to the app's activities, tabs and service, so code that has
 * the holder can reach any screen. Nothing here creates or clears these objects: every field
 * starts as null and keeps whatever was last assigned from outside. Callers must expect null for
 * any screen not yet assigned.
 */
package com.zenlatec.classes;

import com.zenlatec.EquipmentTransfer;
import com.zenlatec.EquipmentView;
import com.zenlatec.InvoiceDetailView;
import com.zenlatec.InvoiceView;
import com.zenlatec.Login;
import com.zenlatec.Logout;
import com.zenlatec.Main;
import com.zenlatec.RICValues;
import com.zenlatec.ReddyAssetScanning;
import com.zenlatec.RouteSelection;
import com.zenlatec.TruckInventory;
import com.zenlatec.customertabs.Cust1Tab;
import com.zenlatec.customertabs.Cust2Tab;
import com.zenlatec.customertabs.CustomerNotesTab;
import com.zenlatec.customertabs.EquipmentTab;
import com.zenlatec.customertabs.HotShotsTab;
import com.zenlatec.customertabs.InvoiceHistoryTab;
import com.zenlatec.equipmenttabs.EquipmentDetailTab;
import com.zenlatec.equipmenttabs.EquipmentSpecsTab;
import com.zenlatec.invoicetabs.DeliveryAddressTab;
import com.zenlatec.invoicetabs.DeliveryScheduleTab;
import com.zenlatec.invoicetabs.DetailTab;
import com.zenlatec.invoicetabs.InvoiceNotesTab;
import com.zenlatec.invoicetabs.SigTab;
import com.zenlatec.invoicetabs.SummaryTab;
import com.zenlatec.services.RouteMobileService;

//Holds references to the application's views
public class RouteMobileViews 
{
		//MainForm View
		public Main MainForm;
		
		//Service View
		public RouteMobileService RMS;
		 		
		//Authentication Views
		public Login LoginForm;
		/**
		 * The login and logout screens each have their own field, so one can be set or cleared
		 * without affecting the other.
		 */
		public Logout LogoutForm; 
		
		//Route Views 
		public RouteSelection RouteSelection;
		
		//Invoice Form Views
		public InvoiceView InvoiceForm;
		/**
		 * Separate from InvoiceForm, so the invoice list and the invoice detail screen can be held
		 * at the same time.
		 */
		public InvoiceDetailView InvoiceDetailForm;
		
		//Equipment List View 
		public EquipmentView EquipmentForm;
		
		//Reddy View
		public ReddyAssetScanning ReddyAssetScanForm;
		
		//Truck Inventory View
		public TruckInventory TruckInventory;
		 
		//Customer And Invoice Tabs
		public DeliveryAddressTab DeliveryAddress; 
		public DeliveryScheduleTab DeliverySchedule;
		/**
		 * Despite its name this field holds the hot shots tab from the customer tabs, not a
		 * delivery screen.
		 */
		public HotShotsTab DeliveryForm;
		public SummaryTab Summary;
		public CustomerNotesTab CustomerNotes; 
		public InvoiceNotesTab InvoiceNotes;
		public InvoiceHistoryTab InvoiceHistory; 
		/**
		 * This is the invoice detail tab; the equipment detail tab is held apart in
		 * EquipmentDetail below.
		 */
		public DetailTab Detail; 
		public EquipmentTab Equipment;
		public Cust1Tab Cust1;
		public Cust2Tab Cust2;
		public SigTab Sig;
		
		//Equipment Tabs
		public EquipmentSpecsTab EquipmentSpecs;
		/**
		 * Paired with EquipmentSpecs; both equipment tabs can be held together.
		 */
		public EquipmentDetailTab EquipmentDetail;

		//RIC Values Form
		public RICValues RICValuesForm;
		
		//Equipment Transfer Form
		public EquipmentTransfer EquipmentTransfer;
}
