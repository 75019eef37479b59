/*
 * Shows one delivery as a card with its customer, contact, payment, invoice, notes and due-time
 * details, and lets the driver act on it. The long constructor stores the order data and turns the
 * date strings into Date values. It then calls createChildControls, which inflates a layout sized
 * to the screen, fills the labels and wires the buttons. For an open, non-mobile delivery it also
 * starts a one-second Timer that redraws the due, remaining or overdue text. Arrival and Departure
 * write timestamps to the local SQLite tables HotShots and HotShotArriveDepart; the other buttons
 * pass work to Common.RMV.MainForm, to navigation, to a phone call or to an async web-service
 * transfer. Every field must be set before createChildControls runs, and dispose must be called to
 * stop the timer.
 */
package com.zenlatec.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.services.RouteMobileService;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The public fields hold the values given to the long constructor, and the view reads them once,
 * in createChildControls. Changing a field later does not redraw anything, apart from the arrival
 * and departure state that AssignArrivalDepartureVisibility, Arrival and Departure handle.
 */
public class DeliveryControl extends LinearLayout {
	public int HotShotID;
	public int CustomerID;
	/**
	 * Threshold in minutes. When Common.DisableHotShotCountDownTimer is set, a value of 0 means no
	 * timer is started at all. A nonzero value means the live countdown replaces the plain due
	 * text only once the minutes remaining fall to this value or below.
	 */
	public int CountDownTimerThreshold;
	
	Button btnDeliveryDirections;
	private Button btnMakeDelivery;
	Button btnHotShot;
	Button btnCallCustomer;
	Button btnTransferDelivery;
	/**
	 * Created only for a non-mobile delivery that is not completed and whose due time is not
	 * suppressed; otherwise it stays null, which dispose checks for.
	 */
	private Timer countDown;
	/**
	 * Set from the transfer drop-down when an item is picked. An empty string means no device has
	 * been chosen yet, and TransferDelivery checks for that.
	 */
	private String selectedDeviceID;
	private String selectedDeviceDesc;
	private ItemDisplayComboBox ddlDeliveryTransfer;
	public String CompanyName;
	public String CustomerText;
	private Button btnDeliveryArrival;
	private Button btnDeliveryDeparture;
	
	String ContactPhoneNumber;
	String InvoiceInfo;
	
	TableLayout tblDeliveryControls;
	TableLayout tblDeliveryTransferControls;
	TextView lblDeliveryCustomer;
	TextView lblDeliveryPONumber;
	private TextView lblDeliveryTimeLeft;
	private TextView lblDeliveryCustomerNotes;
	TextView lblDeliveryOrderedBy;
	private TextView lblDeliveryContactInfo;
	TextView lblDeliveryPrePayOrCreditCardInfo;
	TextView lblDeliveryOrderSummary;
	TextView lblDeliveryInvoiceInfo;
	TextView lblDeliveryComment;
	TextView txtBadge;
	ImageView imgNote;
	ImageView imgUrgentNote;
	ImageView imgRouteIce;
	TableLayout tblDeliveryArrivalDepartureControls;
	TextView lblDeliveryArrivalDepartureText;
	private Context thisContext;
	private Activity thisActivity;
	private LinearLayout deliveryItemLinearLayout;
	/**
	 * True only when WhenAccepted and WhenDue both fall on today's date. It decides whether the
	 * due labels show times only or dates with times.
	 */
	private boolean DueToday;
	
	private boolean IsMobileOrder;
	public Date WhenAccepted;
	public Date WhenDue;
	public String Comment;
	public Date WhenDeviceAcknowledged;
	public Date WhenCompleted;
	public String InvoiceNo;
	public String PONumber;
	public String ContactInfo;
	public boolean IsHotShot;
	public int HotShotMinutes;
	public String OrderSummary;
	public int DeliveryCount;
	public String Notes;
	public int Urgent;
	public String InvoiceComments;
	public String OrderedBy;
	public Date Arrival;
	public Date Departure;
	public double MerchandiseAmt;
	public double TaxAmt;
	public double OrderTotal;
	public int LockPricing;
	public String EmailInvoiceTo;
	private boolean InvoiceConfirmed;
	public int PaymentID;
	public double PrePayAmount;
	public int PaymentTypeID;
	public String CheckNoApprovalCode;
	public int CreditCardID;
	private String WorkNo;
	
	/**
	 * Nonempty text is added under the order summary and disables the delivery button in
	 * createChildControls.
	 */
	private String LoadError;
	
	/**
	 * Used when the control is built without delivery data: the fields keep their Java defaults,
	 * thisActivity stays null, and createChildControls fills the layout from those defaults.
	 */
	public DeliveryControl(Context context) {
		super(context);
		this.thisContext = context;
		createChildControls(context);
	}
	
	public DeliveryControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.thisContext = context;
		createChildControls(context);
	}
	
	/**
	 * Copies every argument into its field before calling createChildControls, because that method
	 * reads them. Any exception here, such as trim on a null date string or a date string the
	 * Date(String) constructor cannot parse, is logged, and createChildControls is then skipped,
	 * so the control stays empty.
	 */
	public DeliveryControl(Context context, Activity activity, AttributeSet attrs, boolean isMobileOrder, int hotShotID, int customerID, String companyName, String customerText, String whenAccepted, String whenDue, String comment, String whenDeviceAcknowledged, String whenCompleted, String invoiceNo, String contactInfo, int isHotShot, int hotShotMinutes, String orderSummary, int deliveryCount, String notes, int urgent, String pONumber, String invoiceComments, String orderedBy, String arrival, String departure, int countDownTimerThreshold, double merchandiseAmt, double taxAmt, double orderTotal, int lockPricing, String emailInvoiceTo, int paymentID, double prePayAmount, int paymentTypeID, String checkNoApprovalCode, int creditCardID, boolean invoiceConfirmed, String workNo, String loadError) {
		super(context, attrs);
		try {
			this.thisContext=context;
			this.thisActivity=activity;
			this.IsMobileOrder=isMobileOrder;
			this.HotShotID=hotShotID;
			this.CustomerID=customerID;
            this.CompanyName=companyName;
			this.CustomerText=customerText;
			
			// Each date string that is blank after trimming means "not set" and becomes null; any
			// other value is parsed by the Date(String) constructor.
			if ("".equals(whenAccepted.trim())) {
				this.WhenAccepted=null;
			} else {
				this.WhenAccepted=new Date(whenAccepted);
			}
			
			if ("".equals(whenDue.trim())) {
				this.WhenDue=null;
			} else {
				this.WhenDue=new Date(whenDue);
			}
			
			this.Comment=comment;
			
			if ("".equals(whenDeviceAcknowledged.trim())) {
				this.WhenDeviceAcknowledged=null;
			} else {
				this.WhenDeviceAcknowledged=new Date(whenDeviceAcknowledged);
			}
			
			if ("".equals(whenCompleted.trim())) {
				this.WhenCompleted=null;
			} else {
				this.WhenCompleted=new Date(whenCompleted);
			}
			
			this.InvoiceNo=invoiceNo;
			this.PONumber=pONumber;
			this.ContactInfo=contactInfo;
			// The flag arrives as an int, and only the value 1 counts as true.
			this.IsHotShot=(isHotShot==1);
			this.HotShotMinutes=hotShotMinutes;
			this.OrderSummary=orderSummary;
			this.DeliveryCount=deliveryCount;
			this.Notes=notes;
			this.Urgent=urgent;
			this.InvoiceComments=invoiceComments;
			this.OrderedBy=orderedBy;
			// Arrival and Departure also treat "0" as not recorded. Both blank and "0" give null,
			// which AssignArrivalDepartureVisibility reads as "not arrived" or "not departed".
			if (!"".equals(arrival.trim()) && !"0".equals(arrival.trim())) {
				this.Arrival=new Date(arrival);
			} else {
				this.Arrival=null;
			}
			if (!"".equals(departure.trim()) && !"0".equals(departure.trim())) {
				this.Departure=new Date(departure);
			} else {
				this.Departure=null;
			}
			this.CountDownTimerThreshold = countDownTimerThreshold;
			this.MerchandiseAmt=merchandiseAmt;
			this.TaxAmt=taxAmt;
			this.OrderTotal=orderTotal;
			this.LockPricing=lockPricing;
			this.EmailInvoiceTo=emailInvoiceTo;
			this.InvoiceConfirmed=invoiceConfirmed;
			this.PaymentID=paymentID;
			this.PrePayAmount=prePayAmount;
			this.PaymentTypeID=paymentTypeID;
			this.CheckNoApprovalCode=checkNoApprovalCode;
			this.CreditCardID=creditCardID; 
			this.WorkNo = workNo;
			this.LoadError = loadError;
			// The error becomes an extra line of the summary; for example, summary "2 items" with
			// error "Timeout" is displayed as "2 items" followed by "Timeout" on the next line.
			if (!"".equals(loadError)) {
				this.OrderSummary += "\n" + LoadError;
			}
			
			// Compares the date strings that Common builds for today, WhenAccepted and WhenDue,
			// passing true to each. A delivery accepted yesterday and due today is therefore not
			// DueToday, so its labels include dates.
			if (Common.GetTodaysDateAsString(true).equals(Common.GetDateAsString(WhenAccepted, true)) && Common.GetTodaysDateAsString(true).equals(Common.GetDateAsString(WhenDue, true))) {
				this.DueToday = true;
			} else {
				this.DueToday = false;
			}
			
			createChildControls(context);
            this.clearFocus();
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "DeliveryControl.Constructor", Common.Debugging);
		}
	}
	
	/**
	 * Cancels and purges the countdown so its one-second tasks stop posting to this view. A second
	 * call has no further effect, and any exception is ignored.
	 */
	public void dispose() {
		try {
			if (this.countDown != null) {
				countDown.cancel();
				countDown.purge();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fallback that runs dispose when the object is garbage collected; every Throwable is
	 * swallowed.
	 */
	protected void finalize() {
		try {
			dispose();
	        super.finalize();
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Builds the whole visible state from the fields, so it must run after they are set. The final
	 * due-time section can return early, so any setup placed after it would be skipped when the
	 * due time is suppressed or when the countdown is disabled with no threshold.
	 */
	private void createChildControls(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams paramsMatchParent = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(paramsMatchParent);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Screen size codes 0, 10 and 20 choose the normal, large and xlarge layouts; any other
		// code falls back to normal. The layout is inflated without attaching and then added, so
		// it becomes the single child of this vertical layout.
		switch(Common.ScreenSize) {
			case 0:
				addView(inflater.inflate(R.layout.delivery, this, false));
				break;
			case 10:
				addView(inflater.inflate(R.layout.delivery_large, this, false));
				break;
			case 20:
				addView(inflater.inflate(R.layout.delivery_xlarge, this, false));
				break;
			default:
				addView(inflater.inflate(R.layout.delivery, this, false));
				break;
		}

		deliveryItemLinearLayout = (LinearLayout)findViewById(R.id.deliveryItemLinearLayout);
		btnHotShot = (Button) findViewById(R.id.btnHotShot);
		txtBadge = (TextView) findViewById(R.id.txtBadge);
		lblDeliveryCustomer = (TextView) findViewById(R.id.lblDeliveryCustomer);
		lblDeliveryPONumber = (TextView) findViewById(R.id.lblDeliveryPONumber);
		lblDeliveryTimeLeft = (TextView) findViewById(R.id.lblDeliveryTimeLeft);
		lblDeliveryCustomerNotes = (TextView) findViewById(R.id.lblDeliveryCustomerNotes);
		lblDeliveryOrderedBy = (TextView) findViewById(R.id.lblDeliveryOrderedBy);
		lblDeliveryContactInfo = (TextView) findViewById(R.id.lblDeliveryContactInfo);
		lblDeliveryPrePayOrCreditCardInfo = (TextView) findViewById(R.id.lblDeliveryPrePayOrCreditCardInfo);
		lblDeliveryOrderSummary = (TextView) findViewById(R.id.lblDeliveryOrderSummary);
		lblDeliveryInvoiceInfo = (TextView) findViewById(R.id.lblDeliveryInvoiceInfo);
		lblDeliveryArrivalDepartureText = (TextView) findViewById(R.id.lblDeliveryArrivalDepartureText);
		tblDeliveryArrivalDepartureControls = (TableLayout) findViewById(R.id.tblDeliveryArrivalDepartureControls);
		btnDeliveryArrival = (Button) findViewById(R.id.btnDeliveryArrival);
		btnDeliveryDeparture = (Button) findViewById(R.id.btnDeliveryDeparture);
		tblDeliveryControls = (TableLayout) findViewById(R.id.tblDeliveryControls);
		btnDeliveryDirections = (Button) findViewById(R.id.btnDeliveryDirections);
		btnMakeDelivery = (Button) findViewById(R.id.btnMakeDelivery);
		btnCallCustomer = (Button) findViewById(R.id.btnCallCustomer);
		lblDeliveryComment = (TextView) findViewById(R.id.lblDeliveryComment);
		tblDeliveryTransferControls = (TableLayout) findViewById(R.id.tblDeliveryTransferControls);
		ddlDeliveryTransfer = (ItemDisplayComboBox) findViewById(R.id.ddlDeliveryTransfer);
		btnTransferDelivery = (Button) findViewById(R.id.btnTransferDelivery);
		
		// This button only shows the delivery type and its icon; no click handler is attached to
		// it.
		btnHotShot.setEnabled(false);
		// Currency formatter for Common.Locale, used only for the prepaid amount below.
		NumberFormat nf = NumberFormat.getCurrencyInstance(Common.Locale);
		
		selectedDeviceID = "";
		selectedDeviceDesc = "";

		// Runs before the button text and load-error checks. The load-error check comes later and
		// disables btnMakeDelivery even if AssignArrivalDepartureVisibility enabled it, and the
		// mobile-order text comes after the reprint text, so it wins when both apply.
		AssignArrivalDepartureVisibility();
		if (WhenCompleted != null) {
			btnMakeDelivery.setText("Reprint Delivery");
		}
		if (IsMobileOrder) {
			btnMakeDelivery.setText("Print Mobile Order");
		}
		
		if (!"".equals(this.LoadError)) {
			btnMakeDelivery.setEnabled(false);
			btnMakeDelivery.setText("Sync/Load Error");
		}
		
		// Any one of three conditions hides the transfer row: transfers are not allowed, there are
		// no delivery devices, or a delivery option is selected. A completed delivery hides the
		// row again further down.
		if (!Common.RM_AllowDeliveryTransfer) {
			tblDeliveryTransferControls.setVisibility(View.GONE);
		}
		
		if (Common.DeliveryDevices.isEmpty()) {
			tblDeliveryTransferControls.setVisibility(View.GONE);
		}
		
		if (Common.SelectedDeliveryOption > 0) {
			tblDeliveryTransferControls.setVisibility(View.GONE);
		}
		
		// The drop-down is filled only while the row is still visible. Its width is a dp value
		// scaled by density, 180, 350 or 600 for codes 0, 10 and 20; for example, 350 at density
		// 2.0 gives 700 pixels. Text sizes are 14, 24 and 28.
		if (tblDeliveryTransferControls.getVisibility() == View.VISIBLE) {
			switch(Common.ScreenSize) {
			case 0:
				ddlDeliveryTransfer.setSuggestionSource(Common.DeliveryDevices, "Display", (int)(180 * Common.getDensity()), -1);
				ddlDeliveryTransfer._text.setTextSize(14);
				break;
			case 10:
				ddlDeliveryTransfer.setSuggestionSource(Common.DeliveryDevices, "Display", (int)(350 * Common.getDensity()), -1);
				ddlDeliveryTransfer._text.setTextSize(24);
			break;
			case 20:
				ddlDeliveryTransfer.setSuggestionSource(Common.DeliveryDevices, "Display", (int)(600 * Common.getDensity()), -1);
				ddlDeliveryTransfer._text.setTextSize(28);
				break;
			default:
				ddlDeliveryTransfer.setSuggestionSource(Common.DeliveryDevices, "Display", (int)(180 * Common.getDensity()), -1);
				ddlDeliveryTransfer._text.setTextSize(14);
				break;
			}
				
			// Keeps the picked item's ID and Display as strings for TransferDelivery, then moves
			// the text cursor back to the start of the field.
			ddlDeliveryTransfer._text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		        	ItemDisplay p = (ItemDisplay) l.getItemAtPosition(position);
		        	selectedDeviceID = String.valueOf(p.ID);
		        	selectedDeviceDesc = String.valueOf(p.Display);
		        	ddlDeliveryTransfer._text.setSelection(0,0);
		        }
		    });
		
		}

		imgNote = (ImageView) findViewById(R.id.imgNote);
		// Both note icons toggle the same notes label between GONE and VISIBLE. Only one icon is
		// ever shown, chosen by Urgent further down.
		imgNote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lblDeliveryCustomerNotes.getVisibility() == View.GONE) {
					lblDeliveryCustomerNotes.setVisibility(View.VISIBLE);
				} else {
					lblDeliveryCustomerNotes.setVisibility(View.GONE);
				}
			}
		});
		
		imgUrgentNote = (ImageView) findViewById(R.id.imgUrgentNote);
		imgUrgentNote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lblDeliveryCustomerNotes.getVisibility() == View.GONE) {
					lblDeliveryCustomerNotes.setVisibility(View.VISIBLE);
				} else {
					lblDeliveryCustomerNotes.setVisibility(View.GONE);
				}
			}
		});
		
		imgRouteIce = (ImageView) findViewById(R.id.imgRouteIce);
		imgRouteIce.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewRouteIceValues();
			}
		});
		
		// Shows the route ice icon only for customers listed in Common.RouteIceCustomerIDs.
		CheckCustomerForRICs();
		
		// The button text and top icon tell a hot shot from a scheduled delivery; mobile orders
		// get an extra first line.
		if (IsHotShot) {
			if (IsMobileOrder) {
				btnHotShot.setText("*Mobile Order*\nHot Shot Delivery!");
			} else {
				btnHotShot.setText("Hot Shot Delivery!");
			}
			Drawable topImage = getResources().getDrawable(R.drawable.hotshot);
			btnHotShot.setCompoundDrawablesWithIntrinsicBounds(null, topImage, null, null);
		} else {
			if (IsMobileOrder) {
				btnHotShot.setText("*Mobile Order*\nScheduled Delivery");
			} else {
				btnHotShot.setText("Scheduled Delivery");
			}			
			Drawable topImage = getResources().getDrawable(R.drawable.scheduled_delivery);
			btnHotShot.setCompoundDrawablesWithIntrinsicBounds(null, topImage, null, null);
		}
		txtBadge.setText(String.valueOf(DeliveryCount));
		lblDeliveryCustomer.setText(CustomerText);
		// The PO label is hidden when PONumber is null or blank.
		if (PONumber == null || "".equals(PONumber.trim())) {
			lblDeliveryPONumber.setVisibility(View.GONE);
		} else {
			lblDeliveryPONumber.setVisibility(View.VISIBLE);
			lblDeliveryPONumber.setText("P.O. #: " + PONumber);
		}
		lblDeliveryOrderedBy.setText("Ordered By: " + OrderedBy);
		lblDeliveryContactInfo.setText("No Contact Information");
		btnCallCustomer.setEnabled(false);
		// ContactInfo takes priority over WorkNo. If both are empty the label keeps "No Contact
		// Information" and calling stays disabled.
		boolean HasContactInfo = false;
		if (!"".equals(ContactInfo)) {
			HasContactInfo = true;
			lblDeliveryContactInfo.setText("Contact: " + ContactInfo);
		} else if (!"".equals(WorkNo)) {
			lblDeliveryContactInfo.setText("Store #: " + WorkNo);
		}
		
		// The digits come from the displayed label text, so the digits of a "Store #" line count
		// too. For example, "Contact: Jo 555-1234" gives "5551234".
		ContactPhoneNumber = "";
		for (char c : lblDeliveryContactInfo.getText().toString().toCharArray()) {
			if (Character.isDigit(c)) {
				ContactPhoneNumber += c;
			}
		}
		// If the contact text has no digits but a WorkNo exists, WorkNo is added in parentheses
		// and its digits are used instead. For example, contact "Jo" with WorkNo "(555) 123-4567"
		// gives "5551234567".
		if (ContactPhoneNumber.length() == 0) {
			if (HasContactInfo && WorkNo != null && !"".equals(WorkNo)) {
				lblDeliveryContactInfo.setText("Contact: " + ContactInfo + " (" + WorkNo + ")");
				for (char c : WorkNo.toCharArray()) {
					if (Character.isDigit(c)) {
						ContactPhoneNumber += c;
					}
				}
			}
		}
		// Calling needs at least 7 digits. CallCustomer still passes the whole label text, not
		// ContactPhoneNumber, to Common.MakeCall.
		if (ContactPhoneNumber.length() >= 7) {
			btnCallCustomer.setEnabled(true);
		}
		
		// The label is hidden only when both IDs are 0. A positive PaymentID takes priority over a
		// credit card. If an ID is nonzero but neither is positive, the label is shown without any
		// text set here.
		if (PaymentID==0 && CreditCardID==0) {
			lblDeliveryPrePayOrCreditCardInfo.setVisibility(View.GONE);
		} else {
			lblDeliveryPrePayOrCreditCardInfo.setVisibility(View.VISIBLE);
			if (PaymentID > 0) {
				lblDeliveryPrePayOrCreditCardInfo.setText("Pre-Paid up to " + nf.format(PrePayAmount));
			} else if (CreditCardID > 0) {
				lblDeliveryPrePayOrCreditCardInfo.setText("Set to be paid by Credit Card upon Saving Invoice.");
			}
		}
		
		lblDeliveryOrderSummary.setText(OrderSummary);
		lblDeliveryComment.setText(Comment);
		// For a mobile order, a negative HotShotID marks an order that has not synced yet and is
		// shown in red. For other orders, the invoice line appears only when InvoiceNo is neither
		// empty nor "0", and it is red until the upload is confirmed.
		if (IsMobileOrder) {
			if (this.HotShotID < 0) {
				InvoiceInfo = "Mobile Order Has Not Synced!";
				lblDeliveryInvoiceInfo.setTextColor(Color.RED);
			} else {
				InvoiceInfo = "Mobile Order Upload Confirmed";
				lblDeliveryInvoiceInfo.setTextColor(Color.WHITE);
			}
			lblDeliveryInvoiceInfo.setVisibility(View.VISIBLE);
			lblDeliveryInvoiceInfo.setText(InvoiceInfo);
		} else {
			if (!"".equals(InvoiceNo) && !"0".equals(InvoiceNo)) {
				lblDeliveryInvoiceInfo.setVisibility(View.VISIBLE);
				if (InvoiceConfirmed) {
					InvoiceInfo = "InvoiceNo " + InvoiceNo + " Upload Confirmed";
					lblDeliveryInvoiceInfo.setTextColor(Color.WHITE);
				} else {
					InvoiceInfo = "InvoiceNo " + InvoiceNo + " Upload NOT Confirmed";
					lblDeliveryInvoiceInfo.setTextColor(Color.RED);
				}
			} else {
				InvoiceInfo = "";
				lblDeliveryInvoiceInfo.setVisibility(View.GONE);
			}			
			lblDeliveryInvoiceInfo.setText(InvoiceInfo);
		}
		// Note controls start hidden. Nonempty Notes set the text and show one icon: the urgent
		// icon with blue text when Urgent is 1, otherwise the normal icon with yellow text. The
		// notes label stays hidden until an icon is tapped or the auto-show setting applies.
		imgNote.setVisibility(View.GONE);
		imgUrgentNote.setVisibility(View.GONE);
		lblDeliveryCustomerNotes.setVisibility(View.GONE);
		if ("".equals(Notes)) {
			imgNote.setVisibility(View.GONE);
			imgUrgentNote.setVisibility(View.GONE);
		} else {
			lblDeliveryCustomerNotes.setText(Notes);
			if (Urgent==1) {
				lblDeliveryCustomerNotes.setTextColor(Color.BLUE);
				imgUrgentNote.setVisibility(View.VISIBLE);
			} else {
				lblDeliveryCustomerNotes.setTextColor(Color.YELLOW);
				imgNote.setVisibility(View.VISIBLE);
			}
		}
		if (Common.RM_AutoShowNotesInDelivery && !"".equals(Notes)) {
			lblDeliveryCustomerNotes.setVisibility(View.VISIBLE);
		}
		
		btnDeliveryArrival.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Arrival();
				}
			}
		);
		
		btnDeliveryDeparture.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Departure();
				}
			}
		);

		btnDeliveryDirections.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Directions();
				}
			}
		);
		
		btnMakeDelivery.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					MakeDelivery();
				}
			}
		);
		
		btnCallCustomer.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					CallCustomer();
				}
			}
		);
		
		btnTransferDelivery.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					TransferDelivery();
				}
			}
		);

		// Mobile orders get fixed due text and a light blue background, and no timer. When
		// WhenAccepted equals WhenDue, with both null counting as equal, a single time is shown;
		// otherwise a start-to-end window. DueToday chooses between times only and dates with
		// times.
		if (IsMobileOrder) {
			if (WhenAccepted == null ? WhenDue == null : WhenAccepted.equals(WhenDue)) {
				if (DueToday) {
					lblDeliveryTimeLeft.setText("Due: " + Common.GetShortTimeAsString(WhenDue));
				} else {
					lblDeliveryTimeLeft.setText("Due: " + Common.GetShortDateShortTimeAsString(WhenDue));
				}
			} else {
				if (DueToday) {
					lblDeliveryTimeLeft.setText("Due: " + Common.GetShortTimeAsString(WhenAccepted) + " - " + Common.GetShortTimeAsString(WhenDue));
				} else {
					lblDeliveryTimeLeft.setText("Due: " + Common.GetShortDateShortTimeAsString(WhenAccepted) + " - " + Common.GetShortDateShortTimeAsString(WhenDue));
				    
				}
			}
			deliveryItemLinearLayout.setBackgroundColor(Color.argb(255, 157, 223, 255));
			
		} else {
			// For an open, non-mobile delivery, suppressing the due date hides the label and
			// returns; all listeners are already set by this point.
			if (WhenCompleted==null) {
				//If Customer Due Date, not needed.
				if (Common.SuppressWhenDue) {
					lblDeliveryTimeLeft.setVisibility(View.GONE);
                    return;
                }
				// Countdown disabled with no threshold: show the due time only
				if (Common.DisableHotShotCountDownTimer && CountDownTimerThreshold == 0) {
					if (WhenAccepted == null ? WhenDue == null : WhenAccepted.equals(WhenDue)) {
						if (DueToday) {
							lblDeliveryTimeLeft.setText("Due: " + Common.GetShortTimeAsString(WhenDue));
						} else {
							lblDeliveryTimeLeft.setText("Due: " + Common.GetShortDateShortTimeAsString(WhenDue));
						}
					} else {
						if (DueToday) {
							lblDeliveryTimeLeft.setText("Due: " + Common.GetShortTimeAsString(WhenAccepted) + " - " + Common.GetShortTimeAsString(WhenDue));
						} else {
							lblDeliveryTimeLeft.setText("Due: " + Common.GetShortDateShortTimeAsString(WhenAccepted) + " - " + Common.GetShortDateShortTimeAsString(WhenDue));
						}
					}
					// Returning here means no Timer is created, so dispose has nothing to cancel.
					return;
				}
				lblDeliveryTimeLeft.setVisibility(View.VISIBLE);

				// Fires at once and then every 1000 ms. Each tick starts a short thread that only
				// posts a Runnable to the label, so the label update itself runs on the UI thread,
				// where views may be changed.
				countDown = new Timer();
				countDown.schedule(
					new TimerTask() {
						@Override
						public void run() {
							new Thread(new Runnable() {
								public void run() {
									try {
										lblDeliveryTimeLeft.post(
											new Runnable() {
												public void run() {
													// With no due date nothing is drawn, but the timer
													// keeps firing.
													if (WhenDue == null) {
														return;
													}
													int MinutesRemaining = Common.GetDateDiffMinutes(new Date(), WhenDue);
													
													// While more than CountDownTimerThreshold minutes
													// remain, only the plain due text is shown. For
													// example, with a threshold of 30, 45 minutes left
													// shows the due time, and 29 minutes left switches
													// to the countdown.
													if (Common.DisableHotShotCountDownTimer) {
														if (CountDownTimerThreshold < MinutesRemaining) {
															if (WhenAccepted == null ? WhenDue == null : WhenAccepted.equals(WhenDue)) {
																if (DueToday) {
																	lblDeliveryTimeLeft.setText("Due: " + Common.GetShortTimeAsString(WhenDue));
																} else {
																	lblDeliveryTimeLeft.setText("Due: " + Common.GetShortDateShortTimeAsString(WhenDue));
																} 
															} else {
																if (DueToday) {
																	lblDeliveryTimeLeft.setText("Due: " + Common.GetShortTimeAsString(WhenAccepted) + " - " + Common.GetShortTimeAsString(WhenDue));
																} else {
																	lblDeliveryTimeLeft.setText("Due: " + Common.GetShortDateShortTimeAsString(WhenAccepted) + " - " + Common.GetShortDateShortTimeAsString(WhenDue));
																}
															}
															return;
														}
													}
													
													lblDeliveryTimeLeft.setVisibility(View.VISIBLE);
													
													// The format is Common.RM_DateFormat plus a 12-hour
													// time. The Calendar round trip gives back the same
													// instant as WhenDue.
													SimpleDateFormat fmt = new SimpleDateFormat(Common.RM_DateFormat + " hh:mm a");
													Calendar cal = Calendar.getInstance();
													cal.setTime(WhenDue);
													Date dtWhenDue = cal.getTime();
													
													String sLabel = "Due: " + fmt.format(dtWhenDue) + "\n";
													
													//get the overall difference in seconds between the two dates
													Date dtNow = new Date();
													// valTotal is the number of seconds until due. A
													// negative value means overdue and is made positive
													// for display. Less than 600 seconds before due sets
													// isRed, which gives a pale yellow background below.
													long valTotal = (dtWhenDue.getTime() - dtNow.getTime()) / 1000;
													boolean isOverdue = (valTotal < 0);
													boolean isRed = false;
													if (isOverdue) {
														valTotal = -valTotal;
													} else {
														if (valTotal < 10 * 60) {
															isRed = true;
														}				
													}
													
													//determine the difference in days
													int diffInDays = 0;
													// Repeated subtraction splits the seconds into days,
													// hours, minutes and seconds. For example, 90061
													// seconds gives 1 day, 1 hour, 1 minute and 1
													// second, displayed as "1 day 01:01:01".
													while (valTotal >= 24 * 60 * 60) {
														diffInDays++;
														valTotal -= 24 * 60 * 60;
													}
													
													//determine the difference in hours
													int diffInHours = 0;
													while (valTotal >= 60 * 60) {
														diffInHours++;
														valTotal -= 60 * 60;
													}
													
													//determine the difference in minutes
													int diffInMinutes = 0;
													while (valTotal >= 60) {
														diffInMinutes++;
														valTotal -= 60;
													}
													
													String sHours = String.valueOf(diffInHours);
													String sMinutes = String.valueOf(diffInMinutes);
													String sSeconds = String.valueOf(valTotal);
													
													// Pads each part to two digits. Hours never exceed
													// 23, because whole days were removed first.
													while (sHours.length()<2) {
														sHours = "0" + sHours;
													}
													
													while (sMinutes.length()<2) {
														sMinutes = "0" + sMinutes;
													}
													
													while (sSeconds.length()<2) {
														sSeconds = "0" + sSeconds;
													}
													
													String sOverall = sHours + ":" + sMinutes + ":" + sSeconds;
													if (diffInDays > 0) {
														if (diffInDays == 1) {
															sOverall = diffInDays + " day " + sOverall;
														} else {
															sOverall = diffInDays + " days " + sOverall;
														}
													}
													
													// Overdue turns the background red; under ten
													// minutes left turns it pale yellow; otherwise the
													// layout's background is left as it is. No later
													// tick resets the color.
													if (isOverdue) {
														sLabel += "     Overdue: " + sOverall;
														deliveryItemLinearLayout.setBackgroundColor(Color.argb(255, 255, 0, 0));
													} else {
														sLabel += "     Remaining: " + sOverall;
														if (isRed) {
															deliveryItemLinearLayout.setBackgroundColor(Color.argb(255, 255, 255, 128));										
														}
													}
													lblDeliveryTimeLeft.setText(sLabel);
												}
											}
										);
									} catch (Exception ex) {
										// Only the post call is inside this try; an exception
										// thrown by the posted Runnable happens later on the UI
										// thread and is not caught here.
										ErrorLog.LogError(ex, "DeliveryControl.this.countdown.schedule.run", false);
									}
								}
							}).start();
						}
					}, 0, 1000
				);
			} else {
				// A completed delivery shows the completion time with seconds and the invoice
				// number, and the transfer row is hidden. The background is green when the
				// delivery was completed before WhenDue plus HotShotMinutes, and orange otherwise.
				// For example, due 10:00 with 30 minutes allowed and completed at 10:20 leaves 600
				// seconds, so green; completed at exactly 10:30 gives 0, so orange.
				lblDeliveryTimeLeft.setVisibility(View.VISIBLE);
				tblDeliveryTransferControls.setVisibility(View.GONE);
				SimpleDateFormat fmt = new SimpleDateFormat(Common.RM_DateFormat + " hh:mm:ss a");
				lblDeliveryTimeLeft.setText("Completed: " + fmt.format(WhenCompleted) + "  InvoiceNo: " + InvoiceNo);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(WhenDue);
				cal.add(Calendar.MINUTE, HotShotMinutes);
				Date dtWhenDue = cal.getTime();
				
				cal = Calendar.getInstance();
				cal.setTime(WhenCompleted);
				Date dtWhenCompleted = cal.getTime();
				
				long valTotal = (dtWhenDue.getTime() - dtWhenCompleted.getTime()) / 1000;																																		
				if (valTotal > 0) {																																								
					deliveryItemLinearLayout.setBackgroundColor(Color.argb(255, 0, 128, 0));
				} else {																																										
					deliveryItemLinearLayout.setBackgroundColor(Color.argb(255, 215, 107, 0));
				}
			}
		}

	}
	
	/**
	 * Can be called again after the route ice list changes. The icon is shown only when the list
	 * exists, Common.UseRouteIce is on, and the list contains CustomerID.
	 */
	public void CheckCustomerForRICs() {
		imgRouteIce.setVisibility(View.GONE);
		
		if (Common.RouteIceCustomerIDs != null) {
			if (Common.UseRouteIce) {
				if (Common.RouteIceCustomerIDs.contains(CustomerID)) {
					imgRouteIce.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Runs the arrive and depart states. Before arrival, only Arrive is enabled and delivery is
	 * blocked. After arrival, delivery is enabled, and Depart is enabled only once the delivery is
	 * completed. After departure the button row is hidden. When the feature is off, or for mobile
	 * orders, both the row and the label are hidden, and the buttons keep their layout defaults.
	 */
	public void AssignArrivalDepartureVisibility() {
		if (Common.RM_UseArrivalDeparture && !IsMobileOrder) {
			if (Departure==null) {
				tblDeliveryArrivalDepartureControls.setVisibility(View.VISIBLE);
				if (Arrival==null) {
					btnDeliveryArrival.setEnabled(true);
					btnDeliveryDeparture.setEnabled(false);
					btnMakeDelivery.setEnabled(false);
				} else {
					btnDeliveryArrival.setEnabled(false);
					btnMakeDelivery.setEnabled(true);
					if (WhenCompleted==null) {
						btnDeliveryDeparture.setEnabled(false);
					} else {
						btnDeliveryDeparture.setEnabled(true);
					}
				}
			} else {
				tblDeliveryArrivalDepartureControls.setVisibility(View.GONE);
				lblDeliveryArrivalDepartureText.setText("");
			}
			if (Arrival==null && Departure==null) {
				lblDeliveryArrivalDepartureText.setVisibility(View.GONE);
			} else {
				lblDeliveryArrivalDepartureText.setVisibility(View.VISIBLE);
				// The label shows the arrival time, and after departure it also shows the
				// departure time and the total time between the two.
				String ArrivalDepartureDisplay = "Arrival: " + Common.GetShortTimeAsString(Arrival);
				if (Departure!=null) {
					ArrivalDepartureDisplay += "\nDeparture: " + Common.GetShortTimeAsString(Departure) + "\nTotal Time: " + Common.GetDateDiffDisplay(Arrival, Departure, false);				
				}
				lblDeliveryArrivalDepartureText.setText(ArrivalDepartureDisplay);
			}
		} else {
			tblDeliveryArrivalDepartureControls.setVisibility(View.GONE);
			lblDeliveryArrivalDepartureText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the first click does anything. It stores the current time, writes it to HotShots with
	 * RouteUpdate=1, and sets ArrivalUpdated. The insert adds a HotShotArriveDepart row only when
	 * none exists for this HotShotID, so the update that follows has a row to set and there is
	 * never more than one. Depart is not enabled here; that waits for
	 * AssignArrivalDepartureVisibility after completion.
	 */
	private void Arrival() {
		try {
			if (Arrival==null) {
				Arrival=Common.GetTodaysDateAndTime();
				//Update Overall HotShot
				String nowAsString = Common.GetCurrentDateTimeString(false);
				SQLiteDatabase db = new DatabaseHelper(Common.RMV.MainForm).getWritableDatabase();
				db.execSQL("Update HotShots set Arrival='" + nowAsString + "', RouteUpdate=1 where HotShotID=" + String.valueOf(this.HotShotID) + ";");
				
				//Update Various Arrive/Depart Statuses
				db.execSQL("Insert Into HotShotArriveDepart (HotShotID, ArrivalUpdated, DepartureUpdated) Select HotShotID, 1, 0 from HotShots where HotShotID=" + this.HotShotID + " and (select count(*) from HotShotArriveDepart where HotShotID=" + this.HotShotID + ")=0");
				db.execSQL("Update HotShotArriveDepart set ArrivalUpdated=1 where HotShotID=" + this.HotShotID);
				db.close();
				
				btnMakeDelivery.setEnabled(true);
				btnDeliveryArrival.setEnabled(false);
				lblDeliveryArrivalDepartureText.setVisibility(View.VISIBLE);
				String ArrivalDepartureDisplay = "Arrival: " + Common.GetShortTimeAsString(Arrival);
				lblDeliveryArrivalDepartureText.setText(ArrivalDepartureDisplay);
			}
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "DeliveryControl: Arrival", true);
		}
	}
	
	/**
	 * Works the same way as Arrival, but for departure: a newly inserted row flags only
	 * DepartureUpdated. Afterwards the whole control is hidden, because a departed delivery is
	 * finished on this screen.
	 */
	private void Departure() {
		try {
			if (Departure==null) {
				Departure=Common.GetTodaysDateAndTime();
				//Update Overall Hot Shot
				String nowAsString = Common.GetCurrentDateTimeString(false);
				SQLiteDatabase db = new DatabaseHelper(Common.RMV.MainForm).getWritableDatabase();
				db.execSQL("Update HotShots set Departure='" + nowAsString + "', RouteUpdate=1 where HotShotID=" + HotShotID + ";");

				//Update Various Arrive/Depart Statuses
				db.execSQL("Insert Into HotShotArriveDepart (HotShotID, ArrivalUpdated, DepartureUpdated) Select HotShotID, 0, 1 from HotShots where HotShotID=" + this.HotShotID + " and (select count(*) from HotShotArriveDepart where HotShotID=" + this.HotShotID + ")=0");
				db.execSQL("Update HotShotArriveDepart set DepartureUpdated=1 where HotShotID=" + this.HotShotID);

				db.close();
				
				btnDeliveryDeparture.setEnabled(false);
				setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "DeliveryControl: Departure", true);
		}
	}
	
	/**
	 * Opens the RICValues screen by class name with the customer's ID and company name. The result
	 * returns to thisActivity under Common.ViewRouteIceValuesActivityCode; thisActivity is set
	 * only by the long constructor.
	 */
	private void ViewRouteIceValues() {
		try {
			Intent myIntent = new Intent();
			myIntent.setClassName("com.zenlatec", "com.zenlatec.RICValues");
			myIntent.putExtra("CustomerID", this.CustomerID);
			myIntent.putExtra("CompanyName", this.CompanyName);
			thisActivity.startActivityForResult(myIntent, Common.ViewRouteIceValuesActivityCode);
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Cust1Tab.AssetScanning", Common.Debugging);
		}
	}
	
	/**
	 * Reads the stored coordinates, keeping the last row if there are several. A latitude or
	 * longitude of 0 is treated as "not stored" and shows a dialog instead. Otherwise GPS is
	 * captured first, so navigation starts from the freshest Common.CurrentLatitude and
	 * Common.CurrentLongitude.
	 */
	private void Directions() {
		try {
			SQLiteDatabase db = Common.dbh.getReadableDatabase();
			Cursor cursor = db.rawQuery("Select Latitude, Longitude from HotShots where HotShotID=" + String.valueOf(this.HotShotID), null);
			float customerLatitude = 0;
			float customerLongitude = 0;
			while (cursor.moveToNext()) {
				customerLatitude = cursor.getFloat(0);
				customerLongitude = cursor.getFloat(1);
			}
			cursor.close();
			db.close();
			
			if (customerLatitude==0 || customerLongitude==0) {
				Common.showDialog("No Coordinates Stored For This Customer", "Customer Location Not Stored", thisContext);
				return;
			}
			
			RouteMobileService.GPS.CaptureGPSNow("", false);
			Common.ShowNavigation(thisContext, Common.CurrentLatitude, Common.CurrentLongitude, customerLatitude, customerLongitude);
			
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "DeliveryControl: Directions", true);
		}
	}
	
	/**
	 * Sets the copy count to 1, then branches the same way as the button text: a mobile order is
	 * printed, a completed delivery is reprinted with its InvoiceNo, and anything else goes to
	 * MainForm.MakeDelivery.
	 */
	private void MakeDelivery() {
		Common.NumberOfCopiesThisPrint=1;
		if (IsMobileOrder) {
			Common.RMV.MainForm.PrintMobileOrder(this.CustomerID, this.HotShotID, true);
		} else {
			if (WhenCompleted != null) {
				Common.RMV.MainForm.ReprintInvoice(this.CustomerID, this.HotShotID, InvoiceNo);
			} else {
				Common.RMV.MainForm.MakeDelivery(this.CustomerID, this.HotShotID);
			}
		}
	}
	
	/**
	 * Passes the full label text, not only the extracted digits, to Common.MakeCall.
	 */
	private void CallCustomer() {
		try {
			String sContactInfo = lblDeliveryContactInfo.getText().toString();
			Common.MakeCall(thisContext, sContactInfo);
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "DeliveryControl: CallCustomer", true);
		}
	}
	
	/**
	 * Needs a device picked from the drop-down first; the transfer itself waits for the
	 * confirmation dialog.
	 */
	private void TransferDelivery() {
		try {
			if ("".equals(selectedDeviceID.trim())) {
				Common.showDialog("No Device Selected For Transfer!", "No Device Selected", thisContext);
				return;
			}
			showDeliveryTransfer2ButtonDialog("Are you sure that you would like to transfer this delivery to " + selectedDeviceDesc + "?", "Transfer Delivery", "Complete The Transfer", "Do Not Transfer", thisContext);
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "DeliveryControl: TransferDelivery", true);
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must press a button. The positive button runs
	 * CompleteDeliveryTransfer; the negative button does nothing.
	 */
	public void showDeliveryTransfer2ButtonDialog(String message, String title, String positiveButtonTitle, String negativeButtonTitle, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage( message );
		builder.setTitle(title);
		builder.setPositiveButton( positiveButtonTitle,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					CompleteDeliveryTransfer();
				}
			}
		);
		
		builder.setNegativeButton( negativeButtonTitle,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	   			}
			}
		);
		
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * Sends the chosen device ID and this HotShotID, in that order, as the TransferDelivery
	 * web-service parameters. This control does not change its own view afterwards.
	 */
	private void CompleteDeliveryTransfer() {
		try {
            String[] parms = new String[2];
            parms[0] = selectedDeviceID;
            parms[1] = String.valueOf(this.HotShotID);
    	    Common.MakeAsyncWebServiceCall(thisContext, thisActivity, Common.WebServiceCallTypes.TransferDelivery, "", "", false, parms, false);
		} catch (Exception e) {
			ErrorLog.LogError(e, "DeliveryControl.CompleteDeliveryTransfer", Common.Debugging);
		}	
	}
}
