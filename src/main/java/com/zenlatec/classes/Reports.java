/*
 * Renders printer output as a sequence of small JPEG images in app-private storage. Each report
 * method reads SQLite tables, builds text and hands it to CreateMultilineTextBitmap or
 * CreateLeftMiddleRightSingleLineTextBitmap. Each of those renders one image per call and appends
 * its file name to a shared result list, next to plain tokens such as "CompanyLogo",
 * "SignatureImage" or a bill-from logo name. GetPrintout, GetDisplay and GetNumberOfCopies all
 * branch on Common.PrintItem, so that value must be set before any of them is called. Every image
 * name is "print_" plus the list size at that moment plus CopyNumber, so AssignCopyNumber has to
 * run before each copy's GetPrintout, or copies overwrite one another's files.
 */
package com.zenlatec.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Apart from Close, only CopyNumber and quality change after construction; each report builds its
 * own local result list, so no report data survives between calls.
 */
public class Reports {
	/**
	 * Used to open the output image files and as the owner of error dialogs.
	 */
	private Context thisContext;
	/**
	 * Used for file lookups in fileExistance and deleteThisFile, and passed to
	 * Common.PerformReprintAction when an invoice from another day is printed.
	 */
	private Activity thisActivity;
	/**
	 * Base typeface for report text; each render call derives a bold or italic variant from it
	 * with Typeface.create.
	 */
	private Typeface fontTypeface;
	/**
	 * Pixel format for every bitmap created here; the no-argument constructor defaults it to
	 * ARGB_8888.
	 */
	private Bitmap.Config config;
	/**
	 * Printer size code: value 2 trims the logout date strings, and values 1 to 4 pick the
	 * character width of the text stamp box in AddStampBlock2.
	 */
	private int PrintSize;
	/**
	 * Pixel width of every rendered image; text wraps at 16 pixels less, leaving an 8-pixel margin
	 * on each side.
	 */
	private int BitmapTotalWidth;
	/**
	 * The four font sizes are fixed at construction as Common base sizes scaled by
	 * Common.RouteMobile_PrintSizeFactor, e.g. a base of 20 with a factor of 1.5 gives 30.
	 */
	private final float fontSizeNormal = (float) (Common.RouteMobile_PrintSize1_Normal * Common.RouteMobile_PrintSizeFactor);
	private final float fontSizeLarge = (float) (Common.RouteMobile_PrintSize2_Large * Common.RouteMobile_PrintSizeFactor);
	private final float fontSizeLarger = (float) (Common.RouteMobile_PrintSize3_CompanyInfo * Common.RouteMobile_PrintSizeFactor);
	private final float fontSizeExtraLarge = (float) (Common.RouteMobile_PrintSize4_XLarge * Common.RouteMobile_PrintSizeFactor);
	/**
	 * JPEG quality passed to Bitmap.compress, 0 to 100; the default of 100 is replaced by the full
	 * constructor or by SetQuality.
	 */
	private int quality=100;
	/**
	 * Appended to each image file name so copies of the same print get distinct files;
	 * printInvoice also marks a copy above 1 of the current invoice as a reprint.
	 */
	private int CopyNumber;

	/**
	 * Stores all rendering settings; the font size fields are already set from Common by the time
	 * this body runs, so this constructor does not touch them.
	 */
	public Reports(Context context, Activity activity, int receivedPrintSize, int receivedBitmapTotalWidth, Typeface receivedTypeface, 
			Bitmap.Config receivedConfig, int receivedQuality) {
		thisContext = context;
		thisActivity = activity;
		PrintSize= receivedPrintSize;
		BitmapTotalWidth = receivedBitmapTotalWidth;
		fontTypeface = receivedTypeface; 
		config = receivedConfig;
		quality = receivedQuality;
	}

    /**
     * Sets only the bitmap format and leaves context, activity, typeface and width unset, so
     * rendering images requires the other constructor.
     */
    public Reports(){
        config = Bitmap.Config.ARGB_8888;
    }

    /**
     * Changes the JPEG quality for images rendered after this call; images already written keep
     * the quality they had.
     */
    public void SetQuality(int qualityLevel){
        quality = qualityLevel;
    }

	/**
	 * Drops the references held for rendering; any report or render call made afterwards has no
	 * context to write files with.
	 */
	public void Close() {
		try {
			thisContext = null;
			thisActivity = null;
			fontTypeface = null; 
			config = null;
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Reports: Close", Common.Debugging);
		}
	}

	/**
	 * Must be set before GetPrintout for each copy: it becomes the suffix of every file name, and
	 * in printInvoice a value above 1 marks the copy as a reprint.
	 */
	public void AssignCopyNumber(int CopyNumberReceived) {
		CopyNumber = CopyNumberReceived;
	}

	/**
	 * Returns the progress message for Common.PrintItem, or an empty string for an unknown value;
	 * only the invoice, delivery and mobile order messages carry the copy count on a second line.
	 */
	public String GetDisplay() {
		String result = "";
		String copies = "";
		// Example: 3 copies gives "(3 Copies)"; exactly 1 gives the singular "(1 Copy)", and 0
		// falls into the plural branch as "(0 Copies)".
		int numberOfCopies = GetNumberOfCopies();
		if (numberOfCopies == 1) {
			copies = "(" + String.valueOf(1) + " Copy)";
		} else {
			copies = "(" + String.valueOf(numberOfCopies) + " Copies)";
		}
		// The checks are separate ifs rather than else-ifs, but the compared values are all
		// distinct, so at most one branch sets result.
		if ("logout".equals(Common.PrintItem)) {
			result = "Printing Logout Report...";
		}
		if ("logout_prior".equals(Common.PrintItem)) {
			result = "Printing Prior Logout Report...";
		}
		if ("inventory".equals(Common.PrintItem)) {
			result = "Printing Short Inventory Report...";
		}
		if ("extended_inventory".equals(Common.PrintItem)) {
			result = "Printing Extended Inventory Report...";
		}
		if ("invoice".equals(Common.PrintItem)) {
			result = "Printing Invoice..." + "\n" + copies;
		}
		if ("test".equals(Common.PrintItem)) {
			result = "Print Test...";
		}
		if ("delivery".equals(Common.PrintItem)) {
			result = "Printing Delivery Order..." + "\n" + copies;
		}
		if ("mobileorder".equals(Common.PrintItem)) {
			result = "Printing Device Generated Delivery Order..." + "\n" + copies;
		}
		return result;
	}

	/**
	 * Dispatches on Common.PrintItem to the report builder and returns its list of image names and
	 * tokens; an unknown item gives null, and printInvoice or printDeliveryOrder may also return
	 * null when they stop before printing.
	 */
	public List<String> GetPrintout() {
		List<String> result = null; 
		if ("logout".equals(Common.PrintItem)) {
			// The current logout reads the live database with the current device log ID; the prior
			// one reads the saved older database with the last log ID.
			result = printLogout(Common.CurrentDeviceLogID, false);
		}
		if ("logout_prior".equals(Common.PrintItem)) {
			result = printLogout(Common.LastDeviceLogID, true);
		}
		if ("inventory".equals(Common.PrintItem)) {
			result = printInventory();
		}
		if ("extended_inventory".equals(Common.PrintItem)) {
			result = printInventoryExtended();
		}
		if ("invoice".equals(Common.PrintItem)) {
			result = printInvoice();
		}
		if ("test".equals(Common.PrintItem)) {
			result = printTest(false);
		}
		if ("delivery".equals(Common.PrintItem)) {
			result = printDeliveryOrder();
		}
		// Delivery and mobile order share printDeliveryOrder, which reads Common.PrintItem again
		// to choose the Sync tables for mobile orders.
		if ("mobileorder".equals(Common.PrintItem)) {
			result = printDeliveryOrder();
		}
		return result;
	}
	
	/**
	 * Starts at 1 and changes only for invoice, delivery and mobile order, which take
	 * Common.NumberOfCopiesThisPrint; the empty branches leave the report types at 1.
	 */
	public int GetNumberOfCopies() {
		int result = 1; 
		if ("logout".equals(Common.PrintItem)) {
		}
		if ("logout_prior".equals(Common.PrintItem)) {
		}
		if ("inventory".equals(Common.PrintItem)) {
		}
		if ("extended_inventory".equals(Common.PrintItem)) {
		}
		if ("invoice".equals(Common.PrintItem)) {
			result = Common.NumberOfCopiesThisPrint;
		}
		if ("test".equals(Common.PrintItem)) {
			result = 1;
		}
		if ("delivery".equals(Common.PrintItem)) {
			result = Common.NumberOfCopiesThisPrint;
		}
		if ("mobileorder".equals(Common.PrintItem)) {
			result = Common.NumberOfCopiesThisPrint;
		}
		return result;
	}

	/**
	 * Appends blank images at font size 40 as trailing paper feed: one for the DPP and WPP models,
	 * two for AZT, WOOSIM and STAR, and none for any other printer.
	 */
	public void AddFinalFeed(List<String> result){
		switch (Common.SelectedPrinter) {
		case DPP250:
			AssignCarriageReturnByFontSize(40, result);
			break;
		case DPP350:
			AssignCarriageReturnByFontSize(40, result);
			break;
		case DPP450:
			AssignCarriageReturnByFontSize(40, result);
			break;
		case WPP250:
			AssignCarriageReturnByFontSize(40, result);
			break;
		case WPP350:
			AssignCarriageReturnByFontSize(40, result);
			break;
		case WPP450:
			AssignCarriageReturnByFontSize(40, result);
			break;
		case AZT:
			AssignCarriageReturnByFontSize(40, result);
			AssignCarriageReturnByFontSize(40, result);
			break;
		case WOOSIM:
			AssignCarriageReturnByFontSize(40, result);
			AssignCarriageReturnByFontSize(40, result);
			break;
		case STAR:	
			AssignCarriageReturnByFontSize(40, result);
			AssignCarriageReturnByFontSize(40, result);
			break;
		default:
			break;
		} 
	}
	
	/**
	 * Builds a printer check page that starts with the "CompanyLogo" token; the short form is one
	 * bold image, while FullTest adds 30 sample lines, five typefaces in six styles each, plus
	 * three wrapped paragraphs in left, right and centered alignment.
	 */
	public List<String> printTest(boolean FullTest) {
		java.util.List<String> result = new java.util.ArrayList<String>();
		result.add("CompanyLogo");
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("Printer Appears To Be Printing.");
		sb.append("\n");
		sb.append("\n");
		// The six extra newlines make the short test's single image taller, giving blank paper
		// below the message.
		if (!FullTest) {
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			CreateMultilineTextBitmap(sb.toString(), fontSizeLarge,
					Layout.Alignment.ALIGN_NORMAL, Typeface.DEFAULT, true, false, false, false, result);
			sb.setLength(0);
		}
		if (FullTest) {
			// The full test renders the heading centered and without the extra blank lines, then
			// reuses sb for the wrapped samples below.
			CreateMultilineTextBitmap(sb.toString(), fontSizeLarge,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT, true, false, false, false, result);
			sb.setLength(0);
			
			CreateMultilineTextBitmap("DEFAULT-Normal", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT, false, false, false, false, result);
			CreateMultilineTextBitmap("DEFAULT-Bold", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT, true, false, false, false, result);
			CreateMultilineTextBitmap("DEFAULT-Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT, false, true, false, false, result);
			CreateMultilineTextBitmap("DEFAULT-Bold/Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT, true, true, false, false, result);
			CreateMultilineTextBitmap("DEFAULT-Underlined", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT, false, false, true, false, result);
			CreateMultilineTextBitmap("DEFAULT-Strikethrue", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT, false, false, false, true, result);

			CreateMultilineTextBitmap("DEFAULT_BOLD-Normal", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT_BOLD, false, false, false, false, result);
			CreateMultilineTextBitmap("DEFAULT_BOLD-Bold", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT_BOLD, true, false, false, false, result);
			CreateMultilineTextBitmap("DEFAULT_BOLD-Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT_BOLD, false, true, false, false, result);
			CreateMultilineTextBitmap("DEFAULT_BOLD-Bold/Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT_BOLD, true, true, false, false, result);
			CreateMultilineTextBitmap("DEFAULT_BOLD-Underlined", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT_BOLD, false, false, true, false, result);
			CreateMultilineTextBitmap("DEFAULT_BOLD-Strikethrue", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.DEFAULT_BOLD, false, false, false, true, result);

			CreateMultilineTextBitmap("MONOSPACE-Normal", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.MONOSPACE, false, false, false, false, result);
			CreateMultilineTextBitmap("MONOSPACE-Bold", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.MONOSPACE, true, false, false, false, result);
			CreateMultilineTextBitmap("MONOSPACE-Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.MONOSPACE, false, true, false, false, result);
			CreateMultilineTextBitmap("MONOSPACE-Bold/Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.MONOSPACE, true, true, false, false, result);
			CreateMultilineTextBitmap("MONOSPACE-Underlined", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.MONOSPACE, false, false, true, false, result);
			CreateMultilineTextBitmap("MONOSPACE-Strikethrue", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.MONOSPACE, false, false, false, true, result);

			CreateMultilineTextBitmap("SANS_SERIF-Normal", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SANS_SERIF, false, false, false, false, result);
			CreateMultilineTextBitmap("SANS_SERIF-Bold", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SANS_SERIF, true, false, false, false, result);
			CreateMultilineTextBitmap("SANS_SERIF-Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SANS_SERIF, false, true, false, false, result);
			CreateMultilineTextBitmap("SANS_SERIF-Bold/Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SANS_SERIF, true, true, false, false, result);
			CreateMultilineTextBitmap("SANS_SERIF-Underlined", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SANS_SERIF, false, false, true, false, result);
			CreateMultilineTextBitmap("SANS_SERIF-Strikethrue", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SANS_SERIF, false, false, false, true, result);

			CreateMultilineTextBitmap("SERIF-Normal", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SERIF, false, false, false, false, result);
			CreateMultilineTextBitmap("SERIF-Bold", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SERIF, true, false, false, false, result);
			CreateMultilineTextBitmap("SERIF-Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SERIF, false, true, false, false, result);
			CreateMultilineTextBitmap("SERIF-Bold/Italic", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SERIF, true, true, false, false, result);
			CreateMultilineTextBitmap("SERIF-Underlined", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SERIF, false, false, true, false, result);
			CreateMultilineTextBitmap("SERIF-Strikethrue", fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SERIF, false, false, false, true, result);

			// delete(0, length) empties the builder the same way setLength(0) does elsewhere.
			sb.delete(0, sb.length());
			sb.append("This is a test to the LEFT.");
			sb.append("\n");
			// This paragraph has no line breaks, so it exercises StaticLayout wrapping at the
			// layout width of BitmapTotalWidth minus 16.
			sb.append("I also want to see what will happen when I have so many characters that it has to wrap the text, even though I have not put a single line break into this thing anywhere. I'm really hoping that it handles it just fine without me having to code for the line breaks, which as I recall was just a Pain In The Neck!");
			CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
					Layout.Alignment.ALIGN_NORMAL, Typeface.SANS_SERIF, true, false, false, false, result);

			sb.delete(0, sb.length());
			sb.append("This is a test to the RIGHT (I think).");
			sb.append("\n");
			sb.append("And, just like before, I want to see how this will handle the wrapping when the text is longer than will fit on a single line. " +
					"With any luck, all of this just works spendidly without me having to do a darn thing. Something tells me that I likely will not be that lucky though.");
			// ALIGN_OPPOSITE places left-to-right text against the right edge.
			CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
					Layout.Alignment.ALIGN_OPPOSITE, Typeface.SANS_SERIF, false, true, false, false, result);

			sb.delete(0, sb.length());
			sb.append("This is a test to the Center (again).");
			sb.append("\n");
			sb.append("So my hopes are that this text is also properly laid out with carriage returns in place where they are needed " +
					"while the text is perfectly centered without me having to compute out each line of everything manually. " +
					"Man, that would be NICE!");
			// The eight trailing newlines pad the last image with blank space, since the full test
			// appends no separate feed.
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, Typeface.SANS_SERIF, true, true, false, false, result);
		}
		return result;
	}

	/**
	 * Builds the invoice printout for Common.SelectedInvoiceNo: header images, hide-dollar
	 * decisions, customer block, line items, totals, tax summary, signature, notes, disclaimers
	 * and stamp box, then the final feed. Returns null when the current invoice is unsaved or a
	 * reprint for another day is refused; any other exception is logged and the images built so
	 * far are returned.
	 */
	public List<String> printInvoice() {
		List<String> result=new java.util.ArrayList<String>();
		SQLiteDatabase db=Common.dbh.getWritableDatabase();
		StringBuilder sb;
		boolean hasSignature;
		List<InvoiceDetail> InvoiceDetails;
		NumberFormat currencyFormat;
		NumberFormat percentFormat;
		NumberFormat taxFormat;
		InvoiceSig invSig;
		Invoice invoice;
		boolean HideDollars;
		boolean HideLineItemDollars;
		
		try {
			// Three formatters for the configured locale: plain currency, a percent with exactly
			// three decimals, and currency with exactly four decimals for tax lines; in a US
			// locale 0.0825 formats as "8.250%" and 1.23456 as "$1.2346".
			currencyFormat = NumberFormat.getCurrencyInstance(Common.Locale);
			percentFormat = NumberFormat.getPercentInstance(Common.Locale);
			percentFormat.setMinimumFractionDigits(3);
			percentFormat.setMaximumFractionDigits(3);
			taxFormat = NumberFormat.getCurrencyInstance(Common.Locale);
			taxFormat.setMinimumFractionDigits(4);
			taxFormat.setMaximumFractionDigits(4);
			
			// An empty selection falls back to the current invoice number, so
			// Common.SelectedInvoiceNo can be changed as a side effect.
			if ("".equals(Common.SelectedInvoiceNo)) {
				Common.SelectedInvoiceNo = Common.CurrentInvoice.InvoiceNo;
			}
			// An unsaved current invoice stops the print with a dialog and a null result before
			// anything is loaded or rendered.
			if (Common.CurrentInvoice != null) {
				if (!Common.CurrentInvoice.Saved) {
					Common.showDialog("Invoice Has Not Been Saved!!!!", "Invoice Not Saved",thisContext);	
					return null;
				}
			}
			// The invoice, its signature and its detail lines all come from Common.LoadInvoice on
			// the same writable handle used for the rest of the method.
			invoice = Common.LoadInvoice(Common.SelectedInvoiceNo, db);
			invSig = invoice.sig;
			hasSignature=false;
			InvoiceDetails=invoice.details;
			// Dates are compared through their toString forms; when the invoice date is not
			// today's, Common.PerformReprintAction decides, and a false answer ends the print with
			// null.
			if (!Common.GetTodaysDate().toString().equals(invoice.InvoiceDate.toString())) {
				if (!Common.PerformReprintAction(thisActivity, invoice)) {
					return null;
				}
			}

			hasSignature=false;
			try {
				// An existing "SignatureImage" file is taken as the signature without rewriting
				// it; otherwise the invoice's signature bytes are written there, or a single zero
				// byte when it has none, and hasSignature records which case applied.
				if(fileExistance("SignatureImage")) {
					hasSignature=true;
				} else {
					FileOutputStream out = thisContext.openFileOutput("SignatureImage", android.content.Context.MODE_PRIVATE);
					if (invSig.SignatureImage==null) {
						// write(int) writes just one byte, so an unsigned invoice still leaves a
						// one-byte file under that name.
						out.write(0);
						hasSignature=false;
					} else {
						out.write(invSig.SignatureImage);
						hasSignature=true;
					}
					out.close(); 	
				}
			} catch (Exception err) {
				// A write failure shows this dialog but does not stop the print; hasSignature
				// keeps the value set before the failure.
				Common.showDialog("Failed To Create Signature Image For Printing", "File Creation Failed",thisContext);
			}
			
			// The status becomes "***REPRINT***" when a current invoice exists and either it was
			// printed before or this is copy 2 or later; e.g. a first print of three copies marks
			// copies 2 and 3 as reprints. The empty branch leaves the status unchanged.
			if (Common.CurrentInvoice == null || (Common.CurrentInvoice.IsFirstPrint && CopyNumber<=1)) {
			} else {
				Common.CurrentInvoice.PrintStatusText = "***REPRINT***";      
			}

			// The bill-from header goes first; it adds the logo token and then the company text
			// image.
			CreateBillFromAddressImage(result); 
			
			
			// Either flag switches the item list to the quantity, product and lot layout;
			// HideDollars also blanks the amounts in the totals section. Several independent rules
			// below can set them, and none clears them again.
			HideDollars=false;
			HideLineItemDollars=false;
			// Delivery reference customers get an underlined heading and both flags set; their
			// totals section is skipped further down as well.
			if (Common.CurrentCustomer.DeliveryReferenceCustomer) {
				CreateMultilineTextBitmap("Delivery Reference\n", fontSizeExtraLarge,
						Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, true, false, result);
					HideDollars=true;
					HideLineItemDollars=true;

			}
			
			if (Common.HideDollarsOnAllPrints) {
				HideDollars=true;
			}
			if (Common.HideLineItemDollarsOnAllPrints) {
				HideLineItemDollars=true;
			}
			// A non-empty status text is printed as an extra-large banner, and the reprint hide
			// settings apply only when that text is exactly "***REPRINT***". With no current
			// invoice, a reprint banner is printed regardless, at the large size rather than extra
			// large.
			if (Common.CurrentInvoice != null) { 	
				if (Common.CurrentInvoice.PrintStatusText.length()>0) {
					CreateMultilineTextBitmap(Common.CurrentInvoice.PrintStatusText + "\n", fontSizeExtraLarge,
							Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
				} 
				if ("***REPRINT***".equals(Common.CurrentInvoice.PrintStatusText)) {
					if (Common.HideDollarsOnReprints) {
						HideDollars=true;
					}
					if (Common.HideLineItemDollarsOnReprints) {
						HideLineItemDollars=true;
					}
				}  
			} else {
				CreateMultilineTextBitmap("***REPRINT***\n", fontSizeLarge,
						Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
			}

			// Packing-slip-only customers have their totals blanked even on a first print.
			if (Common.CurrentCustomer.MobilePackingSlipOnly) {
				HideDollars=true;
			}

			sb = new StringBuilder();

			// The customer block is looked up by customer ID and invoice number, so a delivery
			// address stored for this invoice can replace the customer's ship address.
			CreateCustomerAddressImage(db,invoice.CustomerID,invoice.InvoiceNo,result);
			
			// DateFormat.format applies the Common.RM_DateFormat pattern to the invoice date and
			// returns a CharSequence, hence the toString.
			Object InvoiceDate = DateFormat.format(Common.RM_DateFormat, invoice.InvoiceDate);
			String InvoiceDate_Text = InvoiceDate.toString();
			// The number line is labelled Ref for delivery reference customers and Inv otherwise,
			// with the date right-aligned in the same image.
			if (Common.CurrentCustomer.DeliveryReferenceCustomer) {
				CreateLeftMiddleRightSingleLineTextBitmap("Ref: " + invoice.InvoiceNo,
						"",
						InvoiceDate_Text,
						fontSizeLarge, fontTypeface, true, false, false, false, result);
			}
			else {
				CreateLeftMiddleRightSingleLineTextBitmap("Inv: " + invoice.InvoiceNo,
						"",
						InvoiceDate_Text,
						fontSizeLarge, fontTypeface, true, false, false, false, result);
			}
			sb.setLength(0);

			// Each optional line is controlled by its configured label: an empty label suppresses
			// the line entirely.
			if (!"".equals(Common.RM_Invoice_CustRefNo)) {
				AssignLine(Common.RM_Invoice_CustRefNo, invoice.CustRefNo, false, result);
			}
			if (!"".equals(Common.RM_Invoice_Customer_Terms)) {
				String PaymentMethod = invoice.PaymentMethod;
				// Billed, account or net payment methods, matched without regard to case, are
				// shown as the customer's term length when that is positive; e.g. a method of "Net
				// 30" with InvoiceTerms 15 prints "15 Days", while InvoiceTerms 0 prints the
				// method text itself.
				if (("BILL".toUpperCase().equals(invoice.PaymentMethod.toUpperCase())) || (invoice.PaymentMethod.toUpperCase().contains("ACCOUNT")) || (invoice.PaymentMethod.toUpperCase().contains("NET"))) {
					if (Common.CurrentCustomer.InvoiceTerms>0) {
						PaymentMethod = String.valueOf(Common.CurrentCustomer.InvoiceTerms) + " Days";
					}
				}
				AssignLine(Common.RM_Invoice_Customer_Terms, PaymentMethod, false, result);
			}
			// A font size of 10 makes a short spacer image between sections.
			AssignCarriageReturnByFontSize(10, result);

			// The "Lot #" column heading appears if any line has a lot number that is neither
			// empty nor "0".
			String LotLabel="";
			for(InvoiceDetail id : InvoiceDetails) {
				if (id.LotNo.length()>0 && !"0".equals(id.LotNo)) {
					LotLabel="Lot #";
				}
			}
			// The column header row is printed only for the hidden-dollar layout; the priced
			// layout has no header.
			if (HideDollars || HideLineItemDollars) {

				AssignDeliveryReferenceDetailLine("Qty", "Product", LotLabel, true, result);
			} 
			for(InvoiceDetail id : InvoiceDetails) {

				String LotNo="";
				// A lot number is printed only when the line has a non-zero LotID and a non-null
				// number.
				if (id.LotID != 0) {
					if (id.LotNo != null) {
						LotNo = id.LotNo;
					}
				}
				// The hidden layout gives one three-column row per item; the priced layout gives a
				// product and lot row followed by a quantity, unit price and total row.
				if (HideDollars || HideLineItemDollars) {

					AssignDeliveryReferenceDetailLine(String.valueOf(id.Quantity), id.ProductDesc.trim(), LotNo.trim(), false, result);
				} else {							
					if (LotNo.length() > 0) {
						LotNo = "LotID: " + LotNo.trim();
					}
						AssignLine(id.ProductDesc.trim(), LotNo.trim(), false, result);
					AssignInvoiceDetailLine(id.Quantity, id.Each, id.TaxAmt, true, result);
				}
				if (Common.RM_PrintBarCode) {
				}
			}
			AssignCarriageReturnByFontSize(10, result);

			// Delivery reference customers get no totals section at all; for others each line is
			// printed when its label is configured, with the amount left blank when HideDollars is
			// set.
			if (!Common.CurrentCustomer.DeliveryReferenceCustomer) {
				if (!"".equals(Common.RM_Invoice_MerchandiseAmount)) {
					if (HideDollars) {
						AssignLine(Common.RM_Invoice_MerchandiseAmount, "",true,result);
					} else {
						AssignLine(Common.RM_Invoice_MerchandiseAmount, currencyFormat.format(invoice.MerchandiseAmt),true,result);
					}
				}   

				if (!"".equals(Common.RM_Invoice_SalesTax)) {
					if (HideDollars) {
						AssignLine(Common.RM_Invoice_SalesTax, "",true,result);
					} else {
						AssignLine(Common.RM_Invoice_SalesTax, currencyFormat.format(invoice.TaxAmt),true,result);
					}
				}   

				if (!"".equals(Common.RM_Invoice_Total)) {
					if (HideDollars) {
						AssignLine(Common.RM_Invoice_Total, "",true,result);
					} else {
						AssignLine(Common.RM_Invoice_Total,currencyFormat.format(invoice.InvoiceTotal),true,result);
					}
				}

				// The pre-paid line needs both a payment ID and a positive amount used, and it
				// uses a fixed label instead of a configured one.
				if ((invoice.PaymentID>0) && (invoice.PrePayAmountUsed>0)) {
					if (HideDollars) {
						AssignLine("Pre-Paid Amount:","",true,result);
					} else {
						AssignLine("Pre-Paid Amount:", currencyFormat.format(invoice.PrePayAmountUsed), true, result);
					}			
				}

				if (!"".equals(Common.RM_Invoice_PaidOnSite)) {
					if (HideDollars) {
						AssignLine(Common.RM_Invoice_PaidOnSite, "",true,result);
					} else {
						AssignLine(Common.RM_Invoice_PaidOnSite, currencyFormat.format(invoice.PaidOnSite),true,result);
					}
				}

				// Payment type and check or approval code follow only when something was paid on
				// site; a negative amount also counts.
				if (invoice.PaidOnSite!=0) {
					if (!"".equals(Common.RM_Invoice_PaymentType)) {
						AssignLine(Common.RM_Invoice_PaymentType, invoice.PaymentType,true,result);
					}
					if (!"".equals(Common.RM_Invoice_CheckNoApprovalCode)) {
						AssignLine(Common.RM_Invoice_CheckNoApprovalCode, invoice.CheckNoApprovalCode,true,result);
					}
				}
				if (!"".equals(Common.RM_Invoice_BalanceDue)) {
					if (HideDollars) {
						AssignLine(Common.RM_Invoice_BalanceDue, "",true,result);
					} else {
						AssignLine(Common.RM_Invoice_BalanceDue, currencyFormat.format(invoice.UnpaidBalance),true,result);
					}
				}
			} 

			// The driver text is built into sb, and the image below is rendered even when sb is
			// still empty, which adds a blank image.
			if (!"".equals(Common.RM_Invoice_Driver)) {
				sb.append("\n");
				sb.append(Common.RM_Invoice_Driver);
				sb.append(" ");
				sb.append(invoice.DriverName);
				sb.append("\n");
			}
			CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
					Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
			sb.setLength(0);

			// The tax summary is skipped for delivery reference customers even when tax detail is
			// enabled.
			if (Common.ShowTaxDetailOnInvoices && !Common.CurrentCustomer.DeliveryReferenceCustomer) {
				sb.append("Tax Breakdown\n");
				CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
						Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, true, false, result);
				sb.setLength(0);

				// The view's Percentage is a whole percent, so it is divided by 100 before percent
				// formatting: 8.25 becomes 0.0825 and prints as 8.250% in a US locale. Tax amounts
				// use the four-decimal formatter.
				Cursor cur = db.rawQuery("select TaxDetlID, Percentage, TaxDetailTaxAmount from vwInvoicesItemizedTaxDetailsSummary where InvoiceNo=?",
						new String[] { String.valueOf(Common.SelectedInvoiceNo) });
				while (cur.moveToNext()) {
					CreateLeftMiddleRightSingleLineTextBitmap(cur.getString(0), percentFormat.format(cur.getDouble(1)/100),
							taxFormat.format(cur.getDouble(2)),
							fontSizeNormal, fontTypeface, true, false, false, false, 2, result);

				}
				cur.close();
				AssignCarriageReturnByFontSize(10, result);
			}
			// The signing message and the signature note each add at least two newlines when
			// present.
			if (!"".equals(Common.RM_Invoice_BySigningMessage)) {
				sb.append(Common.RM_Invoice_BySigningMessage);
				sb.append("\n\n");
			}
			if (!"".equals(Common.SignatureNote)) {
				sb.append(Common.SignatureNote);
				sb.append("\n\n");
			}
			// A length above 2 means at least one non-empty text was appended, e.g. "OK" plus
			// "\n\n" gives 4; with neither present the block is skipped.
			if (sb.length()>2) {
				CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
						Layout.Alignment.ALIGN_NORMAL, fontTypeface, false, false, false, false, result);
				sb.setLength(0);
			}
			// With a signature, the "SignatureImage" token places the file written above, followed
			// by the signed date and the EZSign text; without one, eight newlines leave blank
			// space.
			if (hasSignature) {
				String SignedDate="";
				try {
					// The token is added only after the date converts, so a conversion failure
					// prints a failure notice in place of the image, still followed by the EZSign
					// text.
					SignedDate=Common.GetFormattedDateTimeStringFromDatabaseText(invSig.DateTimeStamp,true);
					result.add("SignatureImage");
					sb.append(SignedDate);
					sb.append("\n");
					sb.append(invSig.EZSign);
					sb.append("\n");  
				} catch (Exception e) {
					sb.append("\n\n");
					sb.append("The Signature Has Failed To Print!\n\n");
					sb.append(SignedDate);
					sb.append("\n");
					sb.append(invSig.EZSign);
					sb.append("\n");
					sb.append("\n\n");
				}
			} else {
				sb.append("\n\n\n\n\n\n\n\n");
			}
			CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
					Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
			sb.setLength(0);

			// Invoice comments are printed on every invoice, as their own bold left-aligned image.
			sb.append(invoice.Comments);
			sb.append("\n");
			CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
					Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
			sb.setLength(0);

			if (Common.RM_RequireNotesForZeroDollarInvoice) {
				// The zero-dollar explanation needs the setting on, a zero total, nothing paid on
				// site, and notes longer than two characters.
				if ((invoice.InvoiceTotal==0) && (invoice.PaidOnSite==0) && (invoice.Notes.length() > 2)){
					sb.append("\n\n");
					sb.append("Why Is This A Zero Dollar Invoice?");
					sb.append("\n\n");
					sb.append(invoice.Notes);
					sb.append("\n\n");

					CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
							Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
					sb.setLength(0);
				}
			}

			// The email address is printed when present unless the suppression setting is on.
			if (!"".equals(invoice.EmailInvoiceTo) && (!Common.SuppressEmailAddressOnInvoicePrintouts)) {
				sb.setLength(0);
				sb.append("\n\n");
				sb.append("Email To: ");
				sb.append(invoice.EmailInvoiceTo);
				sb.append("\n\n");
				CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
						Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
				sb.setLength(0);	
			}
			
			// Disclaimers and the stamp box come last before the feed; sb is empty here, which
			// PrintDisclaimer relies on.
			if (Common.DisclaimersUsed) {
				PrintDisclaimer(result, sb);
			}
			
			if (invoice.Stamped) {
				AddStampBlock(result, sb);
			}
			
			AddFinalFeed(result);
			sb.setLength(0);
			// The database is closed only on this normal path; an exception jumps straight to the
			// log call.
			db.close();
			db=null;
		} 
		catch (Exception ex) {
			ErrorLog.LogError(ex, "Reports.printInvoice", Common.Debugging);
		}
		return result;
	} 	

	/**
	 * Draws the stamp caption centered in one image whose height is the box width plus the caption
	 * height. The box width is three fifths of the wrap width, or the caption width plus 20 when
	 * the caption is wider; with BitmapTotalWidth 576 the wrap width is 560 and the box width 336.
	 * Any exception is swallowed and no file name is added.
	 */
	private void AddStampBlock3(List<String> result, StringBuilder sb) {
		String Filename = "print_" + String.valueOf(result.size()) + "_" + String.valueOf(CopyNumber);

		try {
			int TotalWidthOfImage = BitmapTotalWidth;
			TextPaint getPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			getPaint.setTextSize(fontSizeNormal);
			int BoldValue=1;
			// Style 1 is Typeface.BOLD, so the caption is always bold.
			getPaint.setTypeface(Typeface.create(fontTypeface, BoldValue));
			StaticLayout layout;
			
			int width = TotalWidthOfImage - 16;

			String mString = "Please Stamp Invoice Here:";
			Rect bounds = new Rect();
			int len = mString.length();
			getPaint.getTextBounds(mString, 0, len, bounds);
			layout = new StaticLayout(mString, getPaint, width, Layout.Alignment.ALIGN_CENTER,
					1.0F, 0.0F, false);
			
			int layoutHeight=layout.getHeight();
			int layoutWidth = layout.getWidth();
			
			int stampHeight = bounds.height();
			int stampWidth = bounds.width();

			// Computed in doubles so the fraction is not lost before the cast: 560 / 5 * 3 = 336.
			int stampBoxWidth=(int)(width/5d*3d) ;

			if (stampWidth>stampBoxWidth) {
				stampBoxWidth = stampWidth + 20;
			}

			int TotalHeightOfImage = stampBoxWidth + (stampHeight );

			Bitmap bitmap = Bitmap.createBitmap(TotalWidthOfImage, TotalHeightOfImage, config);
			Canvas c = new Canvas(bitmap);
			getPaint.setColor(Color.WHITE);
			getPaint.setStyle(Paint.Style.FILL);
			c.drawPaint(getPaint);                
			getPaint.setColor(Color.BLACK);

			getPaint.setShadowLayer(1F, 0f, 1f, Color.WHITE);
			float locationX = (bitmap.getWidth() - width) / 2;
			// The image height is the box width plus the caption height, so this offset works out
			// to half the box width, e.g. 168 for a box of 336.
			float locationY = (bitmap.getHeight() - stampHeight) / 2;
			c.save();
			c.translate(locationX, locationY);
			layout.draw(c);
			
			getPaint.setStyle(Paint.Style.STROKE);
			getPaint.setStrokeWidth(5);

			int BoxLeft = (TotalWidthOfImage - stampBoxWidth)  / 2 ;
			

			c.restore();
			

			// Mode 0 is MODE_PRIVATE, so an existing file with the same name is replaced.
			FileOutputStream fileOut = thisContext.openFileOutput(Filename, 0);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOut);
			fileOut.close();
			bitmap.recycle();
	        result.add(Filename);
		} catch (Exception ex) {

		}
	}

	/**
	 * Adds the caption as a centered single-line image, then an empty rectangle for a rubber
	 * stamp, 90 percent of the image width and half as tall.
	 */
	private void AddStampBlock(List<String> result, StringBuilder sb) {
		CreateLeftMiddleRightSingleLineTextBitmap("","Please Stamp Invoice Here:","", fontSizeNormal, fontTypeface, true, false, false, false, result); 
		// The file name is taken after the caption was appended, so the box image gets the next
		// index instead of the caption's name.
		String Filename = "print_" + String.valueOf(result.size()) + "_" + String.valueOf(CopyNumber);

		try {
			int TotalWidthOfImage = BitmapTotalWidth;
			// Example: a width of 576 gives a stamp 518 by 259, a bitmap 265 tall, and a left edge
			// at (576 - 4 - 518) / 2 = 27.
			int STAMP_WIDTH=(int)(TotalWidthOfImage*0.9);
			int STAMP_HEIGHT=(int)(STAMP_WIDTH*0.5);

			// The 6 extra rows hold the lower half of the 6-pixel stroke drawn along the bottom
			// edge.
			Bitmap bitmap = Bitmap.createBitmap(TotalWidthOfImage, STAMP_HEIGHT+6, config);
			Canvas c = new Canvas(bitmap);
			final Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			c.drawPaint(paint);

			Paint paintRect = new Paint(Color.BLACK);
			paintRect.setStyle(Paint.Style.STROKE);
			paintRect.setStrokeWidth(6);

			int BoxLeft = (TotalWidthOfImage - 4 - STAMP_WIDTH)  / 2 ;

			// The four lines trace the top, bottom, left and right sides of the box.
			c.drawLine(BoxLeft, 0, BoxLeft + STAMP_WIDTH , 0, paintRect);

			c.drawLine(BoxLeft, STAMP_HEIGHT , BoxLeft + STAMP_WIDTH , STAMP_HEIGHT , paintRect);

			c.drawLine(BoxLeft, 0, BoxLeft, STAMP_HEIGHT, paintRect);
			c.drawLine(BoxLeft + STAMP_WIDTH, 0, BoxLeft + STAMP_WIDTH, STAMP_HEIGHT, paintRect);

			FileOutputStream fileOut = thisContext.openFileOutput(Filename, 0);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOut);
			fileOut.close();
			bitmap.recycle();
	        // On any exception nothing is added for the box, though the caption image is already
	        // in the list.
	        result.add(Filename);
		} catch (Exception ex) {

		}
	}

	/**
	 * Text-only stamp box: an underlined caption, ten rows framed by bars, and an underlined
	 * closing row, with the row width chosen by PrintSize.
	 */
	private void AddStampBlock2(List<String> result, StringBuilder sb) {
		sb.setLength(0);
		sb.append("\n");
		int LineWidth=0;
		int PaddingSpaces=0;
		// Character widths per size: 2 gives 42, 3 gives 58, 4 gives 78; size 1 and any other
		// value give 0, which makes each row just "||".
		switch (PrintSize) {
		case 1:
			LineWidth = 0;
			break;
		case 2:
			LineWidth = 42;
			PaddingSpaces=3;
			break;
		case 3:
			LineWidth = 58;
			PaddingSpaces=3;
			break;
		case 4:
			LineWidth = 78;
			PaddingSpaces=10;
			break;
		default:
			break;
		}

		// The caption is padded on both sides by 3 spaces for sizes 2 and 3 and by 10 for size 4,
		// which lengthens its underline.
		for (int i=0;i<PaddingSpaces;i++) {
			sb.append(" ");
		}
		sb.append("Please Stamp Invoice Here:");
		for (int i=0;i<PaddingSpaces;i++) {
			sb.append(" ");
		}
		CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
				Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, true, false, result);
		sb.setLength(0);

		// Each row is a bar, LineWidth minus 2 spaces and a bar, e.g. 40 spaces for size 2; rows
		// are joined by newlines with none after the tenth.
		for (int j=0;j<10;j++) {
			sb.append("|");
			for (int i = 0; i < LineWidth-2; i++) {
				sb.append(" ");
			}
			sb.append("|");
			if (j<9) {
				sb.append("\n");
			}
		}			

		CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
				Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);	
		sb.setLength(0);

		// The closing row is a separate image so that only it gets the underline that forms the
		// bottom edge of the box.
		sb.append("|");
		for (int i = 0; i < LineWidth-2; i++) {
			sb.append(" ");
		}
		sb.append("|");
		CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
				Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, true, false, result);

		sb.setLength(0);

	}
	
	/**
	 * Prints each disclaimer linked to the invoice once, at the font size stored with that
	 * disclaimer row, keyed on the current invoice number or, with no current invoice,
	 * Common.SelectedInvoiceNo.
	 */
	private void PrintDisclaimer(final List<String> result, StringBuilder sb) {
		List<String> DisclaimerList = new ArrayList<String>();
		SQLiteDatabase db=Common.dbh.getReadableDatabase();
		Cursor cur = db.rawQuery("Select DisclaimerID, Name, Disclaimer, RouteMobileFontSize from vwDisclaimerInvoices where InvoiceNo=?",
				new String[] { String.valueOf(Common.CurrentInvoice == null ? Common.SelectedInvoiceNo : Common.CurrentInvoice.InvoiceNo) });
		while (cur.moveToNext()) {
			String DisclaimerID = cur.getString(0);
			String Name = cur.getString(1);
			String Disclaimer = cur.getString(2);
			float RouteMobileFontSize = cur.getFloat(3);
			// Rows repeating an already printed DisclaimerID are skipped, so the first row for
			// each ID wins; the lookup is a linear scan of the IDs seen so far.
			boolean found=false;
			for(String s : DisclaimerList) {
				if (s.equals(DisclaimerID)) {
					found=true;
					break;
				}
			}
			if (!found) {
				DisclaimerList.add(DisclaimerID);
				// The leading newline gives space above each disclaimer; sb must arrive empty, or
				// its contents would prefix the first one.
				sb.append("\n");
				sb.append(Disclaimer);
				CreateMultilineTextBitmap(sb.toString(), RouteMobileFontSize,
						Layout.Alignment.ALIGN_NORMAL, fontTypeface, false, false, false, false, result);
				sb.setLength(0);
			}
		}
		cur.close();
	}

	/**
	 * Prints a delivery order summary from the HotShots tables, or from their Sync copies for a
	 * mobile order, repeated Common.NumberOfCopies times into one list. Returns null for an
	 * unsaved order with a temporary ID; any other exception shows a dialog and returns what was
	 * built.
	 */
	private List<String> printDeliveryOrder() {
		List<String> result=new ArrayList<String>();
		InvoiceDetail ri;
		SQLiteDatabase db=Common.dbh.getWritableDatabase();

		try {
			StringBuilder sb = new StringBuilder();

			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Common.Locale);
			Invoice invoice = new Invoice();
			InvoiceSig invSig = new InvoiceSig();
			List<InvoiceDetail> InvoiceDetails = new ArrayList<InvoiceDetail>();
			Cursor cur;
			boolean MobileOrder=false;
			// The suffix switches both queries and the address lookup to the HotShotsSync and
			// HotShotDetailsSync tables.
			String syncTable="";
			if ("mobileorder".equals(Common.PrintItem)) {
				MobileOrder =true;
				syncTable="Sync";
			}
			// A zero print ID falls back to the current invoice's HotShotID, which stays in
			// Common.PrintHotShotID afterwards.
			if (Common.PrintHotShotID==0) {
				Common.PrintHotShotID = Common.CurrentInvoice.HotShotID;
			}

			if (Common.CurrentInvoice != null) {
				// A negative ID marks an order that has not synced; if the current invoice is also
				// unsaved, the print stops with a dialog and null.
				if ((Common.PrintHotShotID<0) && (!Common.CurrentInvoice.Saved)) {
					Common.showDialog("Delivery Order Has Not Been Saved!!!!", "Delivery Order Not Saved",thisContext);	
					return null;
				}
			}

			cur = db.rawQuery("SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.WhenAcceptedDate, hs.WhenAccepted, hs.WhenDue, hs.Comment, hs.ContactInfo, hs.IsHotShot, hs.HotShotMinutes, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.PONumber, "
					+ " hs.InvoiceComments, hs.OrderedBy, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.CheckNoApprovalCode, pt.PaymentTypeDesc, "
					+ " pm.PaymentMthdDesc "
					+ " FROM HotShots" + syncTable + " hs "
					+ " left outer join PaymentType pt on hs.PaymentTypeID=pt.PaymentTypeID "
					+ " inner join Customer c on c.CustomerID=hs.CustomerID "
					+ " inner join PaymentMthd pm on pm.PaymentMthdID=c.PaymentMthdID "
					+ " left outer join SalesRep sr on hs.EnteredByID=sr.RepID "
					+ " where hs.HotShotID=" + String.valueOf(Common.PrintHotShotID),null);
			// The query keys on HotShotID; if several rows came back, the last would win since
			// each overwrites the same Invoice.
			while (cur.moveToNext()) {
				invoice.HotShotID = cur.getInt(0);
				invoice.CustomerID = cur.getInt(1);
				invoice.CompanyName = cur.getString(2);
				// The date columns are parsed with the Date(String) constructor, which throws for
				// text it cannot parse and so sends the method to its failure dialog.
				invoice.InvoiceDate = new Date(cur.getString(3));
				invoice.ScheduledDateTimeBegin= new Date(cur.getString(4));
				invoice.ScheduledDateTimeEnd = new Date(cur.getString(5));
				invoice.Notes = cur.getString(6);
				invoice.ContactInfo = cur.getString(7);
				if (cur.getInt(8)==1) {
					invoice.IsHotShot=true;	
				} else {
					invoice.IsHotShot=false;
				}
				invoice.HotShotMinutes = cur.getInt(9);
				invoice.SelectedDeliveryAddressName = cur.getString(10);
				invoice.Address1 = cur.getString(11);
				invoice.Address2 = cur.getString(12);
				invoice.City = cur.getString(13);
				invoice.State = cur.getString(14);
				invoice.Zip = cur.getString(15);
				invoice.CustRefNo = cur.getString(16);
				invoice.Comments = cur.getString(17);
				invoice.OrderedBy = cur.getString(18);
				invoice.MerchandiseAmt = cur.getDouble(19);
				invoice.TaxAmt = cur.getDouble(20);
				invoice.InvoiceTotal = cur.getDouble(21);
				invoice.LockPricing = false;
				if (cur.getInt(22)==1) {
					invoice.LockPricing = true;
				}
				invoice.EmailInvoiceTo = cur.getString(23);
				invoice.PaymentID = cur.getInt(24);
				// Column 25 holds the prepay amount; a mobile order treats it as paid on site, any
				// other order as a prepayment with nothing paid on site. Example: a total of 120
				// with 20 in that column gives a balance of 100 for a mobile order and 120
				// otherwise.
				if (MobileOrder) {
					invoice.PrePayAmount=0;
					invoice.PaidOnSite = cur.getDouble(25);
				} else {
					invoice.PrePayAmount = cur.getDouble(25);
					invoice.PaidOnSite=0;
				}
				invoice.CheckNoApprovalCode = cur.getString(26);
				invoice.PaymentType = cur.getString(27);
				invoice.PaymentMethod = cur.getString(28);
				invoice.UnpaidBalance=invoice.InvoiceTotal-invoice.PaidOnSite;
			}
			cur.close();
			// The HotShotID doubles as the printed order number.
			invoice.InvoiceNo= String.valueOf(invoice.HotShotID);

			String EachOrderBy="";
			// Mobile order lines are listed newest detail first; other orders keep ascending
			// detail ID order.
			if (MobileOrder) {
				EachOrderBy=" Order By HotShotDetailID DESC";
			} else {
				EachOrderBy=" Order By HotShotDetailID";
			}

			cur = db.rawQuery("SELECT sd.HotShotDetailID, sd.HotShotID, sd.ProductID, sd.Quantity, sd.TaxAmt, sd.UnitPrice, sd.MerchandiseAmt, sd.SaleTypeID, i.StockNo, i.ProductDesc "
					+ " FROM HotShotDetails" + syncTable + " sd "
					+ " inner join Inventory i on sd.ProductID=i.ProductID "
					+ " where sd.HotShotID=" + String.valueOf(Common.PrintHotShotID) + EachOrderBy 
					+ ";", null);
			while (cur.moveToNext()) {
				ri = new InvoiceDetail();
				ri.HotShotDetailID = cur.getInt(0);
				ri.HotShotID = cur.getInt(1);
				ri.ProductID = cur.getInt(2);
				ri.Quantity = cur.getDouble(3);
				ri.TaxAmt = cur.getDouble(4);
				ri.Each = cur.getDouble(5);
				ri.LineTotal = cur.getDouble(6);
				ri.SaleTypeID = cur.getInt(7);
				ri.SaleType = Common.GetSaleTypeName(ri.SaleTypeID);
				ri.StockNo = cur.getString(8);

				ri.ProductDesc = cur.getString(9);
				InvoiceDetails.add(ri);
			}
			cur.close();

			boolean HideDollars=false;
			boolean HideLineItemDollars=false;
			// Each pass renders one complete copy; names stay distinct because the file index
			// keeps growing within the shared list. The hide flags are not reset between passes,
			// so once set on a copy they apply to later copies too.
			for(int i=0; i<=Common.NumberOfCopies-1; i++) {

				// From the second pass on, an invoice already printed once gets the reprint status
				// with a trailing newline, which is the exact form compared below.
				if (i>0) {
					if (Common.CurrentInvoice != null) {
						if (Common.CurrentInvoice.Printed==1) {
							Common.CurrentInvoice.PrintStatusText = "***REPRINT***" + "\n";
						}
					}
				}
				
				CreateBillFromAddressImage(result);

				sb.append("Mobile Order Summary\n");
				sb.append("(This is NOT an Invoice)");
				CreateMultilineTextBitmap(sb.toString(), fontSizeLarge,
						Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
				sb.setLength(0);

				if (Common.HideDollarsOnAllPrints) {
					HideDollars=true;
				}
				if (Common.HideLineItemDollarsOnAllPrints) {
					HideLineItemDollars=true;
				}		
				if (Common.CurrentInvoice != null) { 	
					// The status text is not printed on this summary; it only decides whether the
					// reprint hide settings apply.
					if (("***REPRINT***" + "\n").equals(Common.CurrentInvoice.PrintStatusText)) {
					if (Common.HideDollarsOnReprints) {
						HideDollars=true;
					}
					if (Common.HideLineItemDollarsOnReprints) {
						HideLineItemDollars=true;
						}
					}
				}
				

				if (Common.CurrentCustomer.MobilePackingSlipOnly) {
					HideDollars=true;
				}

				CreateDeliveryOrderAddressImage(db,invoice.CustomerID,invoice.HotShotID,syncTable,result);

				String OrderID = "OrderID: ";
				// A negative ID is labelled as a temporary, unsynced one.
				if (Common.PrintHotShotID<0){
					OrderID =  "Mobile Order Has Not Synced\nTemp ID: ";
				}
				sb.append(OrderID);
				sb.append(invoice.InvoiceNo);
				sb.append("\n");	

				String ScheduledDateTime = "";
				// The schedule shows the begin date-time followed by " to " and the end time,
				// unless begin is set and equals end; a hot shot instead shows its end date-time
				// with the minute window text.
				ScheduledDateTime = Common.GetDateTimeAsString(invoice.ScheduledDateTimeBegin,false,true);
				if (!(invoice.ScheduledDateTimeBegin != null && invoice.ScheduledDateTimeBegin.equals(invoice.ScheduledDateTimeEnd))) {
					ScheduledDateTime = ScheduledDateTime + " to " + Common.GetShortTimeAsString(invoice.ScheduledDateTimeEnd);
				}
				String sText = "Scheduled For: ";
				if (invoice.IsHotShot) {
					ScheduledDateTime = Common.GetDateTimeAsString(invoice.ScheduledDateTimeEnd,false,true);
					sText = "Hot Shot Delivery with a " + String.valueOf(invoice.HotShotMinutes) + " Minute Window.\nScheduled For: ";
				}
				sb.append(sText);
				sb.append(ScheduledDateTime);
				CreateMultilineTextBitmap(sb.toString(), fontSizeLarge,
						Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
				sb.setLength(0); 

				if (!"".equals(Common.RM_Invoice_CustRefNo)) {
					AssignLine(Common.RM_Invoice_CustRefNo, invoice.CustRefNo, false, result);
				}
				if (!"".equals(Common.RM_Invoice_Customer_Terms)) {
					// The terms line prints the payment method text as is, with no day-count
					// substitution, and adds the received pre-payment when something was paid on
					// site, which only mobile orders can have.
					AssignLine(Common.RM_Invoice_Customer_Terms, invoice.PaymentMethod, false, result);
					if (invoice.PaidOnSite>0) {
						AssignLine("Pre-Payment Received:", currencyFormat.format(invoice.PaidOnSite), false, result);
					}
				}

				AssignLine("Contact Info:",invoice.ContactInfo, false, result);

				// A trailing newline in a left label makes that row two lines tall, leaving a
				// blank line under it; with an email shown, the gap moves from Ordered By to Email
				// To.
				if (!"".equals(invoice.EmailInvoiceTo) && (!Common.SuppressEmailAddressOnInvoicePrintouts)) {
					AssignLine("Ordered By:",invoice.OrderedBy, false, result);
					AssignLine("Email To:\n",invoice.EmailInvoiceTo, false, result);
				} else {
					AssignLine("Ordered By:\n",invoice.OrderedBy, false, result);   
				}

				for(InvoiceDetail id : InvoiceDetails) {
					AssignLine(id.ProductDesc, "", false, result);
					// Either hide flag prints the quantity only; the right column then stays blank
					// unless the line total is negative and a credit text is configured.
					if (HideDollars || HideLineItemDollars) {
						AssignInvoiceDetailLine(id.Quantity, id.Each, id.TaxAmt, false, result);
					} else {
						AssignInvoiceDetailLine(id.Quantity, id.Each, id.TaxAmt, true, result);
					}
				} 
				AssignCarriageReturnByFontSize(10, result);

				if (!"".equals(Common.RM_Invoice_MerchandiseAmount)) {
					if (HideDollars) {
						AssignLine(Common.RM_Invoice_MerchandiseAmount, "",true,result);
					} else {
						AssignLine(Common.RM_Invoice_MerchandiseAmount, currencyFormat.format(invoice.MerchandiseAmt),true,result);
					}
				}   

				if (!"".equals(Common.RM_Invoice_SalesTax)) {
					if (HideDollars) {
						AssignLine(Common.RM_Invoice_SalesTax, "",true,result);
					} else {
						AssignLine(Common.RM_Invoice_SalesTax, currencyFormat.format(invoice.TaxAmt),true,result);
					}
				}   

				// The order total and paid-on-site lines use fixed labels and are printed on every
				// copy, blank when HideDollars is set.
				if (HideDollars){
					AssignLine("Order Total:","",true,result);
				} else {
					AssignLine("Order Total:",currencyFormat.format(invoice.InvoiceTotal),true,result);
				}
				if (HideDollars) {
					AssignLine("Order Pre-Paid OnSite:",  "",true,result);
				} else {
					AssignLine("Order Pre-Paid OnSite:",  currencyFormat.format(invoice.PaidOnSite),true,result);
				}

				if (invoice.PaidOnSite!=0) {
					if (!"".equals(Common.RM_Invoice_PaymentType)) {
						AssignLine(Common.RM_Invoice_PaymentType, invoice.PaymentType,true,result);
					}
					if (!"".equals(Common.RM_Invoice_CheckNoApprovalCode)) {
						AssignLine(Common.RM_Invoice_CheckNoApprovalCode, invoice.CheckNoApprovalCode,true,result);
					}
				}
				if (!"".equals(Common.RM_Invoice_BalanceDue)) {
					if (HideDollars) {
						AssignLine(Common.RM_Invoice_BalanceDue, "",true,result);
					} else {
						AssignLine(Common.RM_Invoice_BalanceDue, currencyFormat.format(invoice.UnpaidBalance),true,result);
					}
				}

				if (!"".equals(Common.RM_Invoice_Driver)) {
					sb.append(Common.RM_Invoice_Driver);
					sb.append(Common.SelectedDriverName);
					sb.append("\n");
					CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
							Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
					sb.setLength(0);
				}

				// Comments are printed on every copy, followed by a size-40 feed that separates
				// the copies.
				sb.append("\n" + invoice.Comments);
				CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
						Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
				sb.setLength(0);
				AssignCarriageReturnByFontSize(40, result);
			}
			db.close();
			db=null;
			
		} catch (Exception e) {
			Common.showDialog("Failed To Print", "Failed To Print",thisContext);
		}

		return result; 
	}

	/**
	 * Builds the driver logout summary for one device log, reading the live database or, for a
	 * prior logout, a separate database opened by name. It runs in three stages: the main report,
	 * whose failure shows a dialog and returns the partial list; a last-sync age warning, whose
	 * failure is ignored; then the inventory footer, feed and database close.
	 */
	private List<String> printLogout(int DriverLogID, boolean PriorLogout) {
		java.util.List<String> result=new java.util.ArrayList<String>();
		StringBuilder sb;
		Cursor cur;
		NumberFormat currencyFormat;
		DecimalFormat formatter2;
		SQLiteDatabase db = null;
		String LastFullSync;


		try {
			currencyFormat = NumberFormat.getCurrencyInstance(Common.Locale);
			formatter2 = new DecimalFormat("#.#");
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisContext);
			// The last full sync text comes from default shared preferences and is empty if never
			// stored.
			LastFullSync = sharedPref.getString("lastfullsync","");

			if (PriorLogout) {
				// For a prior logout the handle comes from a new helper on the "RouteMobileOLD"
				// database; the error path below closes the handle only in this case.
				db = new DatabaseHelper(thisContext, "RouteMobileOLD").getReadableDatabase();  
			} else {
				db = Common.dbh.getReadableDatabase();	
			}
			String OrderCountText ="";
			String OrderTotalText="";
			String OrderPrePayTotalText="";	 
			int OrderCount=0;
			double OrderTotal=0;
			double OrderPrePayTotal=0;
			// Mobile orders for this log are found by matching their InvoiceNo column to the log
			// ID as text. Only orders of payment type 1 or 2 add to the prepay total; e.g. orders
			// of 50 (type 1) and 30 (type 3) give a count of 2, a total of 80 and a prepay total
			// of 50.
			cur = db.rawQuery("Select HotShotID, OrderTotal, PrePayAmount, PaymentTypeID, PaymentID from HotShotsSync where InvoiceNo='" + String.valueOf(DriverLogID) + "' order by HotShotID COLLATE NOCASE",null);
			while (cur.moveToNext()) {
				OrderCount+=1;
				OrderTotal = OrderTotal + cur.getDouble(1);
				if ((cur.getInt(3) == 1) || (cur.getInt(3) == 2)) {
					OrderPrePayTotal = OrderPrePayTotal + cur.getDouble(2);
					
				}
			}
			cur.close();
			OrderCountText=String.valueOf(OrderCount);
			OrderTotalText = currencyFormat.format(OrderTotal);
			OrderPrePayTotalText = currencyFormat.format(OrderPrePayTotal);

			String DeviceID="";
			String SalesRepCode="";
			String SalesRepFullName="";
			String InvoiceCash="";
			String TotalSales="";
			String Location="";
			String InvoiceNoFirst="";
			String InvoiceNoLast="";
			String InvoiceTotalCount="";
			double StartMiles=0;
			double EndMiles=0;
			String StartDateTime="";
			String EndDateTime="";
			String DeviceLogID="";
			String InvoiceCashNet = "";

			// The header, order, payment and product queries in this method all key on
			// DriverLogID.
			cur = db.rawQuery("SELECT dl.DeviceID, sr.Rep, sr.RepFName || ' ' || sr.RepLName as DisplayName, l.LocationDesc, dl.StartMileage, dl.EndMileage, dl.StartDateTime, dl.EndDateTime, dl.DeviceLogID"
					+ ",\tdl.StartInvoiceNo"
					+ ",\tdl.EndInvoiceNo"
					+ ",\tdl.TotalNoInvoices"
					+ ",\tdl.TotalSales"
					+ ",\tdl.TotalCash"
					+ " FROM DeviceLog dl inner join SalesRep sr on dl.RepID=sr.RepID inner join Locations l on dl.LocationID=l.LocationID"
					+ " where dl.DeviceID=" + Common.DeviceID 
					+ " and dl.DeviceLogID=" + String.valueOf(DriverLogID),null);
			// Only the first matching log row is read; with none, the text fields stay empty and
			// the mileage stays at zero.
			if (cur.moveToNext()) {
				DeviceID = cur.getString(0);
				SalesRepCode = cur.getString(1);
				SalesRepFullName = cur.getString(2);
				Location = cur.getString(3);
				StartMiles = cur.getDouble(4);
				EndMiles = cur.getDouble(5);
				StartDateTime = cur.getString(6);
				EndDateTime = cur.getString(7);
				DeviceLogID = cur.getString(8);
				InvoiceNoFirst = cur.getString(9);
				InvoiceNoLast = cur.getString(10);
				InvoiceTotalCount = cur.getString(11);
				TotalSales = currencyFormat.format(cur.getDouble(12));
				InvoiceCash = currencyFormat.format(cur.getDouble(13));
				// Net cash removes mobile order prepayments from the log's cash total; e.g. cash
				// of 200 with prepayments of 50 gives 150.
				InvoiceCashNet = currencyFormat.format( cur.getDouble(13) - OrderPrePayTotal);
			}
			cur.close();

			int DeletedInvoices=0;
			String DeletedInvoicesText="";
			// The deleted-invoice count covers every invoice with Shipped = -1 in the database,
			// not only those of this log.
			cur = db.rawQuery("Select count(*) from Invoices where Shipped=-1",null); 
			while (cur.moveToNext()) { 
				DeletedInvoices = cur.getInt(0);
				DeletedInvoicesText = String.valueOf(DeletedInvoices);
			}
			cur.close();

			// For day-first formats the log times are split on spaces into three parts, and Common
			// rewrites the date part with leading zeros; fewer than three parts throws, and since
			// nothing has been added yet the report comes back empty.
			if ("dd/mm/yyyy".equals(Common.RM_DateFormat.toLowerCase())) {
				String[] StartDT = StartDateTime.split(" ");
				String[] EndDT = EndDateTime.split(" ");
						StartDateTime = Common.GetLeadingZeroDateText(StartDT[0],true) + " " + StartDT[1] + " " +StartDT[2];
						EndDateTime = Common.GetLeadingZeroDateText(EndDT[0],true) + " " + EndDT[1] + " " + EndDT[2];
				StartDT=null;
				EndDT=null;
			}
			
			if (PrintSize ==2) {
				// Drops the first character and the last three, so "abcdefg" becomes "bcd". A
				// value shorter than 4 characters throws, so a shorter LastFullSync is left as is.
				StartDateTime = StartDateTime.substring(1,StartDateTime.length()-3);
				EndDateTime = EndDateTime.substring(1,EndDateTime.length()-3);
				if (LastFullSync.length() > 3) {
					LastFullSync = LastFullSync.substring(1,LastFullSync.length()-3);
				}
			}
			double MilesTotal = EndMiles - StartMiles;
			// The report opens with the logo token and the company address, then the title.
			result.add("CompanyLogo");
			CreateCompanyAddressImage(result);

			sb = new StringBuilder();
			sb.append("\n");
			sb.append("Driver Summary Report");
			CreateMultilineTextBitmap(sb.toString(), fontSizeExtraLarge,
					Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
			sb.setLength(0);

			// Sync outcome lines appear only for the current logout; a FAILED line needs the step
			// to have been attempted without success, and a step never attempted prints nothing.
			if (!PriorLogout) {
				if (Common.InternetAvailableAtLogout) {
					sb.append("Internet Connection Detected At Logout\n");
				} else {
					sb.append("***************************************\n");
					sb.append("Internet Connection NOT Detected At Logout\n");
				}
				if (Common.LogoutUploadDatabaseSuccessful) {
					sb.append("Database Upload Successful\n");
				} else if (Common.LogoutUploadDatabaseAttempted) {
					sb.append("***Database Upload FAILED!***\n");
				}
				if (Common.LogoutPartialSyncSuccessful) {
					sb.append("Upload Pending Data Successful\n");
				} else if (Common.LogoutPartialSyncAttempted) {
					sb.append("***Upload Pending Data FAILED!***\n");
				}
				if (Common.LogoutDownloadDatabaseSuccessful) {
					sb.append("Download Database Successful\n");
				} else if (Common.LogoutDownloadDatabaseAttempted) {
					sb.append("***Download Database FAILED!***\n");
				}
			}
			
			String InvoicesNotUploaded="";
			// Invoices from this device still flagged RouteUpdate = 1 are listed one per line in
			// the same large image as the sync lines; with no lines at all, an empty image is
			// still rendered.
			cur = db.rawQuery("Select InvoiceNo from Invoices where DeviceID=" + Common.DeviceID + " and RouteUpdate=1",null); 
			while (cur.moveToNext()) { 
				InvoicesNotUploaded = InvoicesNotUploaded + cur.getString(0) + "\n";
			}
			cur.close();
			if (InvoicesNotUploaded.length()>0) {
				sb.append("The following Invoices have NOT uploaded!\n");
				sb.append(InvoicesNotUploaded);
				sb.append("***************************************\n");
			}
			CreateMultilineTextBitmap(sb.toString(), fontSizeLarge,
					Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
			sb.setLength(0);

			AssignLine("Date",Common.GetCurrentDateTimeString(true), false, result);
			AssignLine("Driver: "+SalesRepCode,SalesRepFullName, false, result);
			AssignLine("Loc:",Location, false, result);
			AssignLine("DeviceID",DeviceID, false, result);
			AssignLine("DeviceLogID",DeviceLogID, false, result);
			AssignLine("Login Date/Time",StartDateTime, false, result);
			AssignLine("Logout Date/Time",EndDateTime, false, result);
			AssignLine("Last Full Sync",LastFullSync, false, result);
			// AssignNumberOfCarriageReturns(1) adds one small spacer image between groups.
			AssignNumberOfCarriageReturns(1,result);
			AssignLine("First Invoice #",InvoiceNoFirst, false, result);
			AssignLine("Last Invoice #",InvoiceNoLast, false, result);
			AssignLine("Total # of Invoices",InvoiceTotalCount, false, result);
			if (DeletedInvoices>0) {
				AssignLine("Total # of Deleted Invoices",DeletedInvoicesText, false, result);
			}
			if (OrderCount>0) {
				AssignLine("Total # of Mobile Orders", OrderCountText, false, result);
				AssignLine("Total Order Dollars", OrderTotalText, false, result);
			}
			AssignNumberOfCarriageReturns(1,result);
			AssignLine("Start Miles",formatter2.format(StartMiles), false, result);
			AssignLine("End Miles",formatter2.format(EndMiles), false, result);
			AssignLine("TotalMiles",formatter2.format(MilesTotal), false, result);
			if (!Common.HideTotalSalesOnDriverLogoutReport) {
				AssignNumberOfCarriageReturns(1,result);
				AssignLine("Total Sales",TotalSales, false, result);
			}
			// With no prepayments one cash line is shown; otherwise cash is split into net onsite
			// cash, the underlined prepay amount and a grand total, so 150 + 50 gives the grand
			// total of 200. The asterisk in these labels matches the one added to payment types 1
			// and 2 below.
			if (OrderPrePayTotal==0) {
				AssignLine("Paid OnSite Received*",InvoiceCash, false, result);
			} else {
				AssignLine("Paid OnSite Received*",InvoiceCashNet, false, result);
				AssignLine("PrePay OnSite Received*",OrderPrePayTotalText, true, result);
				AssignLine("Grand Total Received*",InvoiceCash, false, result);
			}

			AssignNumberOfCarriageReturns(1,result);
			AssignLine("Payment Breakdown...","", false, result);
			// Sums the on-site payments of this device and log's non-deleted invoices together
			// with mobile order prepayments, per payment type. Types 1 and 2 get a leading
			// asterisk, and types totalling zero are left out.
			cur = db.rawQuery("Select  t.PaymentTypeDesc, t.PaymentTypeID, sum(t.TotalPaid) as TotalPaid From "
					+ "(Select pt.PaymentTypeDesc, pt.PaymentTypeID, i.PaidOnSite as TotalPaid from Invoices i inner join PaymentType pt on i.PaymentTypeID=pt.PaymentTypeID where i.Shipped<>-1 and i.DeviceID=" + Common.DeviceID + " and i.DeviceLogID=" + DriverLogID
					+ " union all Select pt.PaymentTypeDesc, pt.PaymentTypeID, i.PrePayAmount as TotalPaid from HotShotsSync i inner join PaymentType pt on i.PaymentTypeID=pt.PaymentTypeID where i.InvoiceNo='" + DriverLogID + "' "
					+ ") t Group By t.PaymentTypeDesc, t.PaymentTypeID order by t.PaymentTypeDesc COLLATE NOCASE ",null);
			while (cur.moveToNext()) {
				String PaymentTypeDesc = cur.getString(0);
				int PaymentTypeID = cur.getInt(1);
				double TotalPaidToThisPaymentType=cur.getDouble(2); 
				if ((PaymentTypeID==1) || (PaymentTypeID == 2)){
					PaymentTypeDesc = "*" + PaymentTypeDesc;
				}
				if (TotalPaidToThisPaymentType!=0) {
					AssignLine(PaymentTypeDesc,currencyFormat.format(TotalPaidToThisPaymentType), true, result);
				}
			}
			cur.close();
			
			AssignLine("\nProduct Breakdown...","", false, result);
			// The default query leaves out sale type 3; the include setting swaps in the query
			// without that filter by reassigning the same variable. Quantities print through
			// String.valueOf(double), so 12 appears as "12.0".
			String ExcludeRefunds = "Select inv.StockNo, sum(id.Quantity) as Total from Invoices i "
					+ "inner join InvoiceDetails id on i.InvoiceNo=id.InvoiceNo "
					+ "inner join Inventory inv on id.ProductID=inv.ProductID "
					+ "where id.SaleTypeID <> 3 and i.Shipped<>-1 and i.DeviceID=" + Common.DeviceID + " "
					+ "and  i.DeviceLogID=" + DriverLogID	+ " Group By inv.StockNo order by inv.StockNo COLLATE NOCASE";
			String IncludeRefunds = "Select inv.StockNo, sum(id.Quantity) as Total from Invoices i "
					+ "inner join InvoiceDetails id on i.InvoiceNo=id.InvoiceNo "
					+ "inner join Inventory inv on id.ProductID=inv.ProductID "
					+ "where i.Shipped<>-1 and i.DeviceID=" + Common.DeviceID + " "
					+ "and  i.DeviceLogID=" + DriverLogID	+ " Group By inv.StockNo order by inv.StockNo COLLATE NOCASE";
			if (Common.IncludeRefundsInProductBreakdown) {
				ExcludeRefunds=IncludeRefunds;
			}
			cur = db.rawQuery(ExcludeRefunds,null);
			while (cur.moveToNext()) {
				String StockNo = cur.getString(0);
				double Qty = cur.getDouble(1);
				AssignLine(StockNo,String.valueOf(Qty) , true, result);
			}
			cur.close();
			
			// The deleted section lists every Shipped = -1 invoice with its amounts and the name
			// of its last editor, then count and sum lines; distinct keeps the join to
			// transactions from repeating an invoice.
			if (DeletedInvoices>0) {
				CreateMultilineTextBitmap("Deleted Invoices\n\n", fontSizeLarge,
						Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
				sb.setLength(0);	
				AssignLine("Invoices Deleted By The Office:","", false, result);
				cur = db.rawQuery("select distinct i.InvoiceNo, c.CompanyName, i.InvoiceTotal, i.PaidOnSite, sr.RepFName ,  sr.RepLName from Invoices i left outer join InventoryTransactions it on i.InvoiceNo=it.InvoiceNo inner join Customer c on i.CustomerID=c.CustomerID "
						+ "inner join SalesRep sr on i.LastModifiedByID=sr.RepID where i.Shipped=-1 order by i.InvoiceNo",null);	

				double DeletedInvoiceTotal=0;
				double DeletedPaidOnSiteTotal=0;
				while (cur.moveToNext()) {
					String DeletedInvoiceNo = cur.getString(0);
					String DeletedInvoiceCustomerName = cur.getString(1);
					double DeletedInvoiceAmount = cur.getDouble(2);
					double DeletedPaidOnSiteAmount = cur.getDouble(3);
					String DeletedBy_fn = cur.getString(4);
					String DeletedBy_ln = cur.getString(5);
					
					DeletedPaidOnSiteTotal = DeletedPaidOnSiteTotal + DeletedPaidOnSiteAmount;
					String DeletedBy_name = DeletedBy_fn.trim() + " " + DeletedBy_ln.trim();			
					DeletedInvoiceTotal = DeletedInvoiceTotal + DeletedInvoiceAmount;
					String InvoiceAmountText = currencyFormat.format(DeletedInvoiceAmount);
					String PaidOnSiteAmountText = currencyFormat.format(DeletedPaidOnSiteAmount);
					sb.append(DeletedInvoiceNo);
					sb.append(" for ");
					sb.append(InvoiceAmountText);
					sb.append(" with ");
					sb.append(PaidOnSiteAmountText);
					sb.append(" paid onsite.");
					sb.append("\nTo: ");
					sb.append(DeletedInvoiceCustomerName.trim());
					sb.append(" Deleted By: ");
					sb.append(DeletedBy_name);
					sb.append("\n\n");
				}
				cur.close();
				CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
						Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
				sb.setLength(0);

				AssignLine("\nTotal Deleted Invoices:", String.valueOf(DeletedInvoices), false, result);
				AssignLine("Deleted Invoice Total:", currencyFormat.format(DeletedInvoiceTotal), false, result);
				AssignLine("Deleted Paid OnSite Total:", currencyFormat.format(DeletedPaidOnSiteTotal), false, result);
			}
			
		} catch (Exception e) {
			// A failure in the main stage returns the partial list at once, and the later stages
			// are skipped.
			Common.showDialog("Failed To Print", "Failed To Print",thisContext);
			if (PriorLogout && db != null) {
				db.close();
			}
			return result;
		}
		try {
			sb.setLength(0);
			// LastFullSync is parsed with the date format plus " hh:mm aa"; a value that does not
			// match fails to parse, and the warning is silently skipped.
			Date OldDate = new SimpleDateFormat(Common.RM_DateFormat + " hh:mm aa").parse(LastFullSync);
			Date CurrentDate = new Date();
			long CurrTime = CurrentDate.getTime();
			long OldTime = OldDate.getTime();
			long DateDifferencemillis = CurrTime - OldTime;  
			long elapsedSeconds = DateDifferencemillis / 1000 % 60;
			long elapsedMinutes = DateDifferencemillis / (60 * 1000) % 60;
			long elapsedHours = DateDifferencemillis / (60 * 60 * 1000) % 24;
			// Whole days since the sync, by integer division; e.g. 3 days 5 hours gives 3.
			long elapsedDays = DateDifferencemillis / (24 * 60 * 60 * 1000);

			// The warning starts at two whole days, and from three days it is prefixed with
			// "NOTICE!!!"; e.g. 3 gives "NOTICE!!!Last Full Sync Was 3 Or More Day(s) Ago!".
			if (elapsedDays>1) {
				if (elapsedDays>2) {
					sb.append("NOTICE!!!");
				}

				sb.append("Last Full Sync Was "); 
				sb.append(elapsedDays);
				sb.append(" Or More Day(s) Ago!\n");
				CreateMultilineTextBitmap(sb.toString(), fontSizeLarge,
						Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
				sb.setLength(0);
			}
		} catch (Exception ex) {
		}

		try{
			if (!Common.RM_SuppressInventoryPrintoutOnLogoutReport) {
				// The leftover stock footer is optional; db is still open here and is closed after
				// the feed.
				CreateInventoryFooter(db, result); 
			}
			AddFinalFeed(result);
			db.close();
			db=null; 
		} catch (Exception e) {
			Common.showDialog("Failed To Print", "Failed To Print",thisContext);
		}
		return result;
	}

	/**
	 * Lists remaining truck stock for products flagged as inventory, summed over lots and
	 * converted from base units into whole bulk units, with the rest in parentheses.
	 */
	private void CreateInventoryFooter(SQLiteDatabase db, List<String> result) {
		String StockNo="";
		String BulkSizeName="";
		double BulkSizeMultiplier=0;
		double PackageSizeMultiplier=0;
		double QtyRemaining=0;
		double BaseRemaining=0;
		int Bulks=0;
		double Remain=0;
		Cursor cur;
		StringBuilder sb;
		String ProductID = "";
		boolean FirstTime=true;

		sb = new StringBuilder();
		cur = db.rawQuery("Select i.ProductID,  i.StockNo, i.BulkSizeName, i.BulkSizeMultiplier, i.PackageSizeMultiplier, sum(t.QtyRemaining) as QtyRemaining from TruckInventory t inner join Inventory i on i.productid=t.productid where i.Inventory=1 group by i.ProductID,  i.StockNo, i.BulkSizeName, i.BulkSizeMultiplier, i.PackageSizeMultiplier order by i.StockNo COLLATE NOCASE",null);
		while (cur.moveToNext()) {
			ProductID = cur.getString(0);
			StockNo = cur.getString(1);
			BulkSizeName = cur.getString(2);
			BulkSizeMultiplier = cur.getDouble(3);
			PackageSizeMultiplier = cur.getDouble(4);
			QtyRemaining = cur.getDouble(5);

			// Base units per bulk are the two multipliers multiplied together; a product of zero
			// is replaced by 1, so each base unit then counts as one bulk.
			BaseRemaining = BulkSizeMultiplier * PackageSizeMultiplier;
			if (BaseRemaining==0) {
				BaseRemaining=1;
			}
			// Example: multipliers 4 and 6 give 24; 60 remaining gives 2.5, so 2 bulks and
			// round(0.5 × 24) = 12, printed "2 (12)".
			Remain = QtyRemaining / BaseRemaining;
			Bulks = (int)Math.floor(Remain);
			double dTemp = Remain - (double)Bulks;
			int PackageRemain = (int)Math.round(dTemp*BaseRemaining);

			String Qty = String.valueOf(Bulks)+ " (" + String.valueOf(PackageRemain) + ")";

			// The heading uses the first row's bulk size name with "s Leftover" appended and is
			// printed once; an empty result prints no heading.
			if (FirstTime) {
				sb.append(BulkSizeName);
				sb.append("s Leftover");
				CreateMultilineTextBitmap(sb.toString(), fontSizeLarge,
						Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
				sb.setLength(0);
				FirstTime = false;
			}
			AssignLine(StockNo,Qty, false, result);
		}
		cur.close();

	}

	/**
	 * Prints the short inventory report for the current device log: a driver and truck header,
	 * then one loaded-and-remaining row per truck inventory entry, then the leftover footer and
	 * the feed.
	 */
	private List<String> printInventory() {
		List<String> result=new ArrayList<String>();
		StringBuilder sb;
		Cursor cur;
		SQLiteDatabase db;
		
		try {
			db = Common.dbh.getReadableDatabase();

			String DriverFullName="";
			String LocationDesc="";
			// Only the first matching log row is used; with none, the driver and truck lines print
			// empty.
			cur = db.rawQuery("SELECT sr.RepFName || ' ' || sr.RepLName as DisplayName, l.LocationDesc FROM DeviceLog dl inner join SalesRep sr on dl.RepID=sr.RepID inner join Locations l on dl.LocationID=l.LocationID where dl.DeviceID=" + Common.DeviceID + " and dl.DeviceLogID=" + Common.CurrentDeviceLogID,null);
			if (cur.moveToNext()) {
				DriverFullName = cur.getString(0);
				LocationDesc = cur.getString(1);
			}
			cur.close();


			result.add("CompanyLogo");
			CreateCompanyAddressImage(result);

			sb = new StringBuilder();

			sb.append("Inventory Report");
			sb.append("\n");
			CreateMultilineTextBitmap(sb.toString(), fontSizeExtraLarge,
					Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
			sb.setLength(0);

			AssignLine("Date",Common.GetCurrentDateTimeString(true), false, result);
			AssignLine("Driver:",DriverFullName, false, result);
			AssignLine("Truck No:",LocationDesc, false, result);
			AssignLine("DeviceID\n",Common.DeviceID, false, result);

			String ProductID="";
			String PropertyID = "";
			String Current="";
			String QtyLoaded="";
			String QtyRemaining="";
			String CopiedFromHost="";
			String StockNo="";
			String LotNo="";
			// Rows come per product and lot, sorted case-insensitively by stock number and then
			// lot number, with a missing lot given as an empty string.
			cur = db.rawQuery("Select t.ProductID, t.LotID, t.Current, t.QtyLoaded, t.QtyRemaining, t.CopiedFromHost, i.StockNo, ifnull(l.LotNo,'') as LotNo "
					+ " from TruckInventory t inner join Inventory i on i.productid=t.productid "
					+ "left outer join lots l on t.lotid=l.lotid "
					+ "order by i.StockNo COLLATE NOCASE, ifnull(l.LotNo,'') COLLATE NOCASE",null);
			while (cur.moveToNext()) {
				ProductID = cur.getString(0);
				PropertyID = cur.getString(1);
				Current = cur.getString(2);
				QtyLoaded = cur.getString(3);
				QtyRemaining = cur.getString(4);
				CopiedFromHost = cur.getString(5);
				StockNo = cur.getString(6);
				LotNo = cur.getString(7);
				if (LotNo==null) {
					LotNo="";
				}
				// Any row with a non-empty stock number repeats the product line and column
				// header, so a product with several lots shows them once per lot.
				if (!StockNo.equals("")) {
					AssignLine(StockNo,"", false, result);
					CreateLeftMiddleRightSingleLineTextBitmap("Lot No:", "Qty:  Init", "Remain",fontSizeNormal, fontTypeface, true, false, false, false, result); 
				}
				// The middle and right columns hold the loaded and remaining quantities as stored
				// text.
				AssignInventoryLine(LotNo, QtyLoaded,QtyRemaining, result);
			}
			cur.close();

			CreateInventoryFooter(db, result);

			db.close();
			db=null;
			AddFinalFeed(result);
		} catch (Exception e) {
			Common.showDialog("Failed To Print", "Failed To Print",thisContext);
		}
		return result;
	}

	/**
	 * Same header and rows as printInventory, with each row followed by the inventory transactions
	 * for that product and lot, in date-time order.
	 */
	private List<String> printInventoryExtended() {
		List<String> result=new java.util.ArrayList<String>();
		StringBuilder sb;
		Cursor cur;
		SQLiteDatabase db;

		try {
			db = Common.dbh.getReadableDatabase();
			String DriverFullName="";
			String LocationDesc="";
			cur = db.rawQuery("SELECT sr.RepFName || ' ' || sr.RepLName as DisplayName, l.LocationDesc FROM DeviceLog dl inner join SalesRep sr on dl.RepID=sr.RepID inner join Locations l on dl.LocationID=l.LocationID where dl.DeviceID=" + Common.DeviceID + " and dl.DeviceLogID=" + Common.CurrentDeviceLogID,null);
			if (cur.moveToNext()) {
				DriverFullName = cur.getString(0);
				LocationDesc = cur.getString(1);
			}
			cur.close();


			result.add("CompanyLogo");
			CreateCompanyAddressImage(result);

			sb = new StringBuilder();

			sb.append("Inventory Report");
			CreateMultilineTextBitmap(sb.toString(), fontSizeExtraLarge,
					Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
			sb.setLength(0);
			AssignLine("Date",Common.GetCurrentDateTimeString(true), false, result);
			AssignLine("Driver:",DriverFullName, false, result);
			AssignLine("Truck No:",LocationDesc, false, result);
			AssignLine("DeviceID\n",Common.DeviceID, false, result);

			String ProductID="";
			String PropertyID = "";
			String Current="";
			String QtyLoaded="";
			String QtyRemaining="";
			String CopiedFromHost="";
			String StockNo="";
			String LotNo="";
			cur = db.rawQuery("Select t.ProductID, t.LotID, t.Current, t.QtyLoaded, t.QtyRemaining, t.CopiedFromHost, i.StockNo, ifnull(l.LotNo,'') as LotNo  "
					+ "from TruckInventory t inner join Inventory i on i.productid=t.productid left outer join lots l on t.lotid=l.lotid "
					+ "order by i.StockNo COLLATE NOCASE, ifnull(l.LotNo,'') COLLATE NOCASE",null);
			while (cur.moveToNext()) {
				ProductID = cur.getString(0);
				PropertyID = cur.getString(1);
				Current = cur.getString(2);
				QtyLoaded = cur.getString(3);
				QtyRemaining = cur.getString(4);
				CopiedFromHost = cur.getString(5);
				StockNo = cur.getString(6);
				LotNo = cur.getString(7);
				if (LotNo==null) {
					LotNo="";
				}
				if (!StockNo.equals("")) {
					AssignLine(StockNo,"", false, result);
					CreateLeftMiddleRightSingleLineTextBitmap("Lot No:", "Qty:  Init", "Remain",fontSizeNormal, fontTypeface, true, false, false, false, result); 
				}  
				AssignInventoryLine(LotNo, QtyLoaded,QtyRemaining, result);
				String sql="";
				// The history query embeds ProductID and PropertyID, the row's lot ID, directly in
				// the SQL and takes the first 16 characters of each transaction time.
				sql= sql.concat("SELECT it.TransTypeID, IFNULL(it.FromLocationID,0) as FromLocationID, IFNULL(l1.LocationDesc,'') as FromLocation, IFNULL(l2.LocationDesc,'') as ToLocation, ");
				sql= sql.concat("Substr(TransDateTime, 1, 16) as TransDateTime, Quantity, Reason, RouteUpdate FROM InventoryTransactions it left outer join Locations l1 on l1.LocationID=it.FromLocationID ");
				sql= sql.concat("left outer join Locations l2 on l2.LocationID=it.ToLocationID where it.ProductID=");
				sql= sql.concat(ProductID);
				sql= sql.concat(" and it.LotID=");
				sql= sql.concat(PropertyID);
				sql= sql.concat(" Order By it.TransDateTime");
				// Reopens the database if it was closed, so the inner query has an open handle.
				if (!db.isOpen()) {
					db=Common.dbh.getReadableDatabase();
				}
				int TransTypeID=0;
				int FromLocationID=0;
				String FromLocation="";
				String ToLocation="";
				String TransDateTime="";
				String Quantity="";
				String Reason="";
				int RouteUpdate=0;
				String sDir = "";
				String LocationText = "";
				String Pre = "           ";
				Cursor cInner = db.rawQuery(sql,null);
				while (cInner.moveToNext()) {
					TransTypeID = cInner.getInt(0);
					FromLocationID = cInner.getInt(1);
					FromLocation = cInner.getString(2).trim();
					// A location text of "0" is treated as no location.
					if ("0".equals(FromLocation)) {
						FromLocation ="";
					}
					ToLocation = cInner.getString(3).trim();
					if ("0".equals(ToLocation)) {
						ToLocation ="";
					}
					TransDateTime = cInner.getString(4).trim();
					Quantity = cInner.getString(5).trim();
					Reason = cInner.getString(6).trim();
					RouteUpdate = cInner.getInt(7);

					sDir = "";
					Pre = "";
					// Each transaction type picks a location, a verb and a sign; type 8 pads with
					// 11 spaces, the same length as " Incr From ", and uses sign "?". Unknown
					// types leave the sign empty, and the row is skipped.
					switch (TransTypeID) {
					case 1:
						LocationText = FromLocation;
						Pre = " Incr From ";
						sDir = "+";
						break;
					case 2:
						LocationText = FromLocation;
						Pre = " Decr From ";
						sDir = "-";
						break;
					case 3:
						LocationText = FromLocation;
						Pre = " Sold From ";
						sDir = "-";
						break;
					case 4:
						LocationText = ToLocation;
						Pre = " Xfer To ";
						sDir = "-";
						// A transfer is shown as outgoing unless its source differs from the
						// selected truck, in which case it is incoming from that source;
						// Common.SelectedTruckID must parse as an integer or the report fails.
						if (FromLocationID != Integer.parseInt(Common.SelectedTruckID)) {
							LocationText = FromLocation;
							Pre = " Xfer From ";
							sDir = "+";
						}
						break;
					case 5:
						LocationText = ToLocation;
						Pre = " ALL To ";
						sDir = "-";
						break;
					case 6:
						LocationText = ToLocation;
						Pre = " Rtrn From ";
						sDir = "+";
						break;
					case 7:
						LocationText = ToLocation;
						Pre = " Rplc From ";
						sDir = "-";
						break;
					case 8:	
						LocationText = FromLocation;
						Pre = "           ";
						sDir = "?";
						break;
					case 9:	
						LocationText = ToLocation;
						Pre = " Rfnd From ";
						sDir = "+";
						break;
					default:
						break;
					}
					if (!"".equals(sDir)) {
						String ReasonIcon = " ";
						// A RouteUpdate of 1 marks the line with a leading "!" instead of a space.
						if (RouteUpdate==1) {
							ReasonIcon ="!";
						}
						// Example: type 3, quantity 5 and source "Truck 7" give a left text of the
						// time followed by " - Sold From Truck 7", and a right text of "-5".
						AssignLine(ReasonIcon + TransDateTime + " " + "-" + Pre + LocationText,sDir + Quantity, false, result);
						// A reason other than empty or "0" goes on its own left-aligned line
						// below.
						if (!"".equals(Reason)) {
							if (!"0".equals(Reason)) {
								sb.append(Reason);
								CreateMultilineTextBitmap(sb.toString(), fontSizeNormal,
										Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
								sb.setLength(0);
							}
						}  
					} 
				}
				cInner.close();
				sb.setLength(0);
			}
			cur.close();

			CreateInventoryFooter(db, result);

			db.close();
			db=null;
			AddFinalFeed(result);
		} catch (Exception e) {
			Common.showDialog("Failed To Print", "Failed To Print",thisContext);
		}
		return result;
	}

	/**
	 * Renders the company name, street, city, state, zip and phone from Common as one centered
	 * bold image at the company info font size.
	 */
	public void CreateCompanyAddressImage(List<String> result) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(Common.CompanyName);
		sb.append("\n");
		sb.append(Common.StreetAddress);
		sb.append("\n");
		sb.append(Common.City);
		sb.append(", ");
		sb.append(Common.State);
		sb.append(" ");
		sb.append(Common.Zip);
		sb.append("\n");
		sb.append(Common.PhoneNo);
		CreateMultilineTextBitmap(sb.toString(), fontSizeLarger,
				Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
		sb.setLength(0);
	}

	/**
	 * Lays out mString with StaticLayout at the given size, style and alignment, paints it black
	 * on white into a bitmap as tall as the layout, saves it as a JPEG and appends the file name.
	 * The name is taken before the append, so it matches the index it will hold; e.g. with 5
	 * entries and CopyNumber 2 the file is "print_5_2" at index 5.
	 */
	public Bitmap CreateMultilineTextBitmap(String mString, float FontSize, Layout.Alignment graphicAlignment,
			Typeface _typeface, boolean bold, boolean italic, boolean underlined, boolean strikethrough, List<String> result) {
		String Filename = "print_" + String.valueOf(result.size()) + "_" + String.valueOf(CopyNumber);

		int TotalWidthOfImage = BitmapTotalWidth;
		TextPaint getPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		getPaint.setTextSize(FontSize);
		// Bold and italic combine into one style constant; with neither, the style stays NORMAL.
		int BoldValue=Typeface.NORMAL;
		if (bold && italic) {
			BoldValue = Typeface.BOLD_ITALIC;
		} else {
			if (bold) {
				BoldValue=Typeface.BOLD;
			} else {
				if (italic) {
					BoldValue=Typeface.ITALIC;
				} 
			}
		}
		getPaint.setTypeface(Typeface.create(_typeface, BoldValue));
		getPaint.setStrikeThruText(strikethrough);

		getPaint.setUnderlineText(underlined);
		StaticLayout layout;
		// The wrap width leaves 16 pixels, and the translation below centers the layout, giving
		// 8-pixel margins: (W - (W - 16)) / 2 = 8.
		int width = TotalWidthOfImage - 16;
		layout = new StaticLayout(mString, getPaint, width, graphicAlignment,
				1.0F, 0.0F, false);
		int height=layout.getHeight();

		// The height equals the layout height, so the vertical offset below is always 0 and the
		// image has no extra space above or below the text.
		Bitmap bitmap = Bitmap.createBitmap(TotalWidthOfImage, height, config);
		Canvas c = new Canvas(bitmap);
		getPaint.setColor(Color.WHITE);
		getPaint.setStyle(Paint.Style.FILL);
		// drawPaint fills the whole bitmap white first, since a new bitmap starts transparent and
		// JPEG stores no alpha.
		c.drawPaint(getPaint);                
		getPaint.setColor(Color.BLACK);
		getPaint.setShadowLayer(1F, 0f, 1f, Color.WHITE);
		float locationX = (bitmap.getWidth() - width) / 2;
		float locationY = (bitmap.getHeight() - height) / 2;
		c.save();
		c.translate(locationX, locationY);
		layout.draw(c);
		c.restore(); 
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Writes to app-private storage, replacing any earlier file of that name; the bitmap
			// is recycled after a successful write, so the returned Bitmap can no longer be drawn.
			FileOutputStream fileOut = thisContext.openFileOutput(Filename, 0);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOut);
			fileOut.close();
			bitmap.recycle();
		} catch (Exception e) {

		}
		// The name is appended whether or not the write succeeded.
		result.add(Filename);
		return bitmap;
	}

	/**
	 * Defaults the underline stroke to 2 pixels.
	 */
	public Bitmap CreateLeftMiddleRightSingleLineTextBitmap(String Left, String Middle, String Right, float FontSize, Typeface _typeface, 
			boolean bold, boolean italic, boolean underlined, boolean strikethrough, List<String> result) {
		return  CreateLeftMiddleRightSingleLineTextBitmap(Left, Middle, Right, FontSize, _typeface, 
				bold, italic, underlined, strikethrough, 2, result);  
	}	

	/**
	 * Draws up to three texts in one image: each gets its own full-width layout, aligned left,
	 * centered or right, and all are drawn over the same area. The image is as tall as the tallest
	 * layout, so a wrapped column makes the whole row taller, and long texts can overlap.
	 */
	public Bitmap CreateLeftMiddleRightSingleLineTextBitmap(String Left, String Middle, String Right, float FontSize, Typeface _typeface, 
			boolean bold, boolean italic, boolean underlined, boolean strikethrough, int lineSize, List<String> result) {
		String Filename = "print_" + String.valueOf(result.size()) + "_" + String.valueOf(CopyNumber);
		int TotalWidthOfImage = BitmapTotalWidth;
		StaticLayout layoutLeft;
		StaticLayout layoutMiddle;
		StaticLayout layoutRight;
		int width = TotalWidthOfImage - 16;
		TextPaint getPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		getPaint.setTextSize(FontSize);
		int BoldValue=Typeface.NORMAL;
		if (bold && italic) {
			BoldValue = Typeface.BOLD_ITALIC;
		} else {
			if (bold) {
				BoldValue=Typeface.BOLD;
			} else {
				if (italic) {
					BoldValue=Typeface.ITALIC;
				} 
			}
		}
		getPaint.setTypeface(Typeface.create(_typeface, BoldValue));
		getPaint.setStrikeThruText(strikethrough);
		layoutLeft = new StaticLayout(Left, getPaint, width, Layout.Alignment.ALIGN_NORMAL,
        1.0F, 0.0F, false);
		layoutMiddle = new StaticLayout(Middle, getPaint, width, Layout.Alignment.ALIGN_CENTER,
        1.0F, 0.0F, false);
		layoutRight = new StaticLayout(Right, getPaint, width, Layout.Alignment.ALIGN_OPPOSITE,
        1.0F, 0.0F, false);
		int widthLeft = layoutLeft.getWidth();
		int widthMiddle = layoutMiddle.getWidth();
		int widthRight = layoutRight.getWidth();
		int heightLeft=layoutLeft.getHeight();
		int heightMiddle=layoutMiddle.getHeight();
		int heightRight=layoutRight.getHeight();
		int layoutHeight=heightLeft;
		if (heightMiddle>layoutHeight) {
			layoutHeight=heightMiddle;
		}
		if (heightRight > layoutHeight) {
			layoutHeight = heightRight;
		}
		Bitmap bitmap = Bitmap.createBitmap(TotalWidthOfImage, layoutHeight, config);
		Canvas c = new Canvas(bitmap);
		getPaint.setColor(Color.WHITE);
		getPaint.setStyle(Paint.Style.FILL);
		c.drawPaint(getPaint);                
		getPaint.setColor(Color.BLACK);
		getPaint.setShadowLayer(1F, 0f, 1f, Color.WHITE);
		int offsetTop = (bitmap.getHeight() - layoutHeight) / 2;
		float locationX = (bitmap.getWidth() - width) / 2;
		float locationY = (bitmap.getHeight() - layoutHeight) / 2;
		int offsetX = (bitmap.getWidth() - width) / 2;
		int offsetY = (bitmap.getHeight() - layoutHeight) / 2;
		c.save();
		c.translate(locationX, locationY);
		// Empty texts are not drawn, though their layouts still count toward the height.
		if (!"".equals(Left)) {
			layoutLeft.draw(c);
		}
		if (!"".equals(Middle)) {
			layoutMiddle.draw(c);
		}
		if (!"".equals(Right)) {
			layoutRight.draw(c);
		}
		if (underlined) {
			getPaint.setStyle(Paint.Style.STROKE);
			getPaint.setStrokeWidth(lineSize);
			c.drawLine(0,bitmap.getHeight()-2, bitmap.getWidth(), bitmap.getHeight()-2, getPaint);
		}
		c.restore();
		try {
			// Saving and naming follow the same rules as in CreateMultilineTextBitmap.
			FileOutputStream fileOut = thisContext.openFileOutput(Filename, 0);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOut);
			fileOut.close();
			bitmap.recycle();
		} catch (Exception e) {
		}
		result.add(Filename);
		return bitmap;
	}

	/**
	 * Checks app-private storage through the activity's base context, the same storage
	 * openFileOutput writes to.
	 */
	public boolean fileExistance(String fname){
		File file = thisActivity.getBaseContext().getFileStreamPath(fname);
		if(file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when the file is absent, otherwise the result of deleting it.
	 */
	public boolean deleteThisFile(String fname){
		File file = thisActivity.getBaseContext().getFileStreamPath(fname); 
		if(file.exists()) {
			return file.delete();
		} else {
			return true;
		}
	}

	/**
	 * Adds the logo file name of the customer's bill-from entry as a token, then its address as a
	 * centered bold image; with no matching row the token is an empty string and the address lines
	 * are blank.
	 */
	public void CreateBillFromAddressImage(List<String> result) throws IOException {
		StringBuilder sb = new StringBuilder();
		Cursor cur;
		SQLiteDatabase db2 = Common.dbh.getReadableDatabase();
		String CompanyName="";
		String StreetAddress="";
		String City="";
		String State="";
		String Zip="";
		String PhoneNo="";
		String Logo="";
		cur = db2.rawQuery("Select CompanyName, StreetAddress, City, State, Zip, PhoneNo, "
				+ "LogoFileName from BillFromInfo "
				+ "where BillFromID=" + Common.CurrentCustomer.BillFromID,null);
		if (cur.moveToNext()) {
			CompanyName = cur.getString(0);
			StreetAddress = cur.getString(1);
			City = cur.getString(2);
			State = cur.getString(3);
			Zip = cur.getString(4);
			PhoneNo = cur.getString(5);
			Logo = cur.getString(6);
		}
		cur.close();
		
		result.add(Logo); 
		sb.append(CompanyName);
		sb.append("\n");
		sb.append(StreetAddress);
		sb.append("\n");
		sb.append(City);
		sb.append(", ");
		sb.append(State);
		sb.append(" ");
		sb.append(Zip);
		sb.append("\n");
		sb.append(PhoneNo);
		sb.append("\n");
		// For two RMID values, fixed registration lines and a "TAX INVOICE" line are added: the
		// trading lines for RMID "112" with BillFromID 1, 3 or 4, or for BillFromID 5 under either
		// value, and an extra line for RMID "95".
		if (("112".equals(Common.RMID)) || ("95".equals(Common.RMID))) {
			if (
				("112".equals(Common.RMID) && (Common.CurrentCustomer.BillFromID==1 || (Common.CurrentCustomer.BillFromID==3 || Common.CurrentCustomer.BillFromID==4)) ) || (Common.CurrentCustomer.BillFromID==5)
				) {
				sb.append("EXAMPLE TRADING Pty Ltd trading as Sample Goods and");
				sb.append("\n");
				sb.append("Demo Supplies ABN 00 000 000 000");
				sb.append("\n");
			}
			if ("95".equals(Common.RMID)) {
				sb.append("ABN 11 111 111 111");
				sb.append("\n");
			}
			sb.append("TAX INVOICE");
			sb.append("\n");
		}
		CreateMultilineTextBitmap(sb.toString(), fontSizeLarger,
				Layout.Alignment.ALIGN_CENTER, fontTypeface, true, false, false, false, result);
	}

	/**
	 * Builds the customer block for an invoice: a delivery address stored in HotShots under the
	 * invoice number takes priority, otherwise the customer's ship address is used; the company
	 * name always comes from Customer.
	 */
	public void CreateCustomerAddressImage(SQLiteDatabase db, int CustomerID, String InvoiceNo, List<String> result) throws IOException {
		StringBuilder sb = new StringBuilder();
		Cursor cur;
		String CustomerIDText = String.valueOf(CustomerID);
		// If several HotShots rows share the invoice number, the last one's address wins.
		cur = db.rawQuery("Select AddressName, Address1, ifnull(Address2,'') as Address2, City, State, Zip from HotShots where InvoiceNo=?",
				new String[] { String.valueOf(InvoiceNo) });
		String AddressName="";
		String Address1="";
		String Address2="";
		String City="";
		String State="";
		String Zip="";
		while (cur.moveToNext()) {
			AddressName = cur.getString(0);
			Address1 = cur.getString(1);
			Address2 = cur.getString(2);
			City = cur.getString(3);
			State = cur.getString(4);
			Zip = cur.getString(5);
		}
		cur.close();
		// An address named "ship address" in any letter case is cleared, which also turns on the
		// fallback to the customer's ship fields below. Example: a row named "Warehouse 2" prints
		// that name and its address; one named "Ship Address" prints the customer's ship address
		// with no name line.
		if ("ship address".equals(AddressName.trim().toLowerCase())) {
			AddressName="";
		}

		cur = db.rawQuery("Select CompanyName, ShipAddress1, ifnull(ShipAddress2,'') as ShipAddress2, ShipCity, ShipState, ShipZip from Customer where CustomerID=" + String.valueOf(CustomerID),null);

		String CompanyName="";
		while (cur.moveToNext()) {
			CompanyName = cur.getString(0);
			if ("".equals(AddressName)) {
				Address1 = cur.getString(1);
				Address2 = cur.getString(2);
				City = cur.getString(3);
				State = cur.getString(4);
				Zip = cur.getString(5);
			}
		}
		cur.close();

 
		// The customer ID line is optional, and an empty second address line is left out.
		if (Common.RM_PrintCustomerID) {
			sb.append("CustomerID: ");
			sb.append(CustomerIDText);
			sb.append("\n");
		}
		sb.append(CompanyName);
		sb.append("\n");
		if (!"".equals(AddressName)) {
			sb.append(AddressName);
			sb.append("\n");
		}
		sb.append(Address1);
		sb.append("\n");
		if (!"".equals(Address2)) {
			sb.append(Address2);
			sb.append("\n");
		}
		sb.append(City);
		sb.append(", ");
		sb.append(State);
		sb.append(" ");
		sb.append(Zip);
		sb.append("\n");
		CreateMultilineTextBitmap(sb.toString(), fontSizeLarger,
				Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
	}

	/**
	 * Adds a blank image whose height follows fontSize, so 40 feeds more paper than 10.
	 */
	public void AssignCarriageReturnByFontSize(int fontSize, List<String> result) {
		CreateMultilineTextBitmap("\n", fontSize,
				Layout.Alignment.ALIGN_NORMAL, fontTypeface, false, false, false, false, result);		
	} 

	/**
	 * Builds number newlines with a minimum of one, e.g. 3 gives "\n\n\n", and renders them at
	 * size 10.
	 */
	public void AssignNumberOfCarriageReturns(int number, List<String> result) {
		String Returns = "\n";
		for (int i=1; i<number; i++) {
			Returns = Returns + "\n";
		}
		CreateMultilineTextBitmap(Returns, 10,
				Layout.Alignment.ALIGN_NORMAL, fontTypeface, false, false, false, false, result);		
	} 

	/**
	 * Standard bold two-column row at normal size; addUnderline draws a rule under it.
	 */
	public void AssignLine(String LeftText, String RightText, boolean addUnderline, List<String> result) {
		CreateLeftMiddleRightSingleLineTextBitmap(LeftText, "", RightText, fontSizeNormal, fontTypeface, 
				true, false, addUnderline, false, result);
	}

	/**
	 * Builds an item row. With ShowEach, the left column is quantity at unit price and the right
	 * is the line total; the middle shows tax only when it is non-zero, tax is included in details
	 * and ShowEach is set. Example: 2 at 3.50 with tax 0.56 gives "2.0 @ $3.50", "Tax: $0.56" and
	 * "$7.56" when tax is included, otherwise "$7.00" with no middle text.
	 */
	public void AssignInvoiceDetailLine(double QtyText, double Each, double TaxAmt, boolean ShowEach, List<String> result) {
		String MiddleText = "";
		NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Common.Locale);
		String LeftText = "";
		String EachText = "";
		if (ShowEach) {
			EachText = currencyFormat.format(Each);
			LeftText = String.valueOf(QtyText) + " @ " + EachText ;
		} else {
			LeftText = String.valueOf(QtyText);
		}

		double dTemp= Each * QtyText;
		String LeftMiddle = currencyFormat.format(dTemp);
		String RightText = "";
		if (TaxAmt!=0) {
			MiddleText = "Tax: " + currencyFormat.format(TaxAmt);
			if (Common.RM_Invoice_IncludeTaxInDetails) {
				if (!ShowEach) {
					MiddleText = "";
				}
					LeftMiddle = currencyFormat.format(TaxAmt + dTemp);
			} else {
				MiddleText = "";
			}
		} 
		// Without ShowEach only the quantity shows; the right column carries the configured credit
		// text for a negative line total and is otherwise blank.
		if (!ShowEach) {
			if ((dTemp<0) && (!"".equals(Common.RM_TextForUnprintedCredit.trim()))) {
				RightText = Common.RM_TextForUnprintedCredit.trim();
			} else {
				RightText = "";
			}
		} else {
			RightText = LeftMiddle;
		}
		CreateLeftMiddleRightSingleLineTextBitmap(LeftText, MiddleText, RightText, fontSizeNormal, fontTypeface, 
				true, false, false, false, result);
	}

	/**
	 * Three-column row at normal size, used for the hidden-dollar item header and item lines.
	 */
	public void AssignDeliveryReferenceDetailLine(String LeftText, String MiddleText, String RightText, boolean addUnderline, List<String> result) {
		CreateLeftMiddleRightSingleLineTextBitmap(LeftText, MiddleText, RightText, fontSizeNormal, fontTypeface, 
				true, false, addUnderline, false, result);
	}

	/**
	 * Three-column row without underline for the lot, loaded and remaining quantities.
	 */
	public void AssignInventoryLine(String LeftText, String MiddleText, String RightText, List<String> result) {
		CreateLeftMiddleRightSingleLineTextBitmap(LeftText, MiddleText, RightText, fontSizeNormal, fontTypeface, 
				true, false, false, false, result);
	}

	/**
	 * Builds the address block from the order's own row joined to Customer, in the HotShots table
	 * chosen by syncTable; unlike CreateCustomerAddressImage, it has no fallback to the customer's
	 * ship address.
	 */
	public void CreateDeliveryOrderAddressImage(SQLiteDatabase db, int CustomerID, int HotShotID, String syncTable, List<String> result) throws IOException {
		StringBuilder sb = new StringBuilder();
		Cursor cur;
		String CustomerIDText = String.valueOf(CustomerID);
		cur = db.rawQuery("Select hs.AddressName, hs.Address1, ifnull(hs.Address2,'') as Address2, hs.City, hs.State, hs.Zip, c.CompanyName from HotShots" + syncTable + " hs inner join Customer c on hs.CustomerID=c.CustomerID where hs.HotShotID=" + String.valueOf(HotShotID),null);
		String AddressName="";
		String Address1="";
		String Address2="";
		String City="";
		String State="";
		String Zip="";
		String CompanyName="";
		while (cur.moveToNext()) {
			AddressName = cur.getString(0);
			Address1 = cur.getString(1);
			Address2 = cur.getString(2);
			City = cur.getString(3);
			State = cur.getString(4);
			Zip = cur.getString(5);
			CompanyName = cur.getString(6);
		}
		cur.close();
		// A "ship address" name only drops the name line here; the order's stored address is still
		// printed.
		if ("ship address".equals(AddressName.trim().toLowerCase())) {
			AddressName="";
		}
		
		if (Common.RM_PrintCustomerID) {
			sb.append("CustomerID: ");
			sb.append(CustomerIDText);
			sb.append("\n");
		}
		sb.append(CompanyName);
		sb.append("\n");
		if (!"".equals(AddressName)) {
			sb.append(AddressName);
			sb.append("\n");
		}
		sb.append(Address1);
		sb.append("\n");
		if (!"".equals(Address2)) {
			sb.append(Address2);
			sb.append("\n");
		}
		sb.append(City);
		sb.append(", ");
		sb.append(State);
		sb.append(" ");
		sb.append(Zip);
		sb.append("\n");
		CreateMultilineTextBitmap(sb.toString(), fontSizeLarger,
				Layout.Alignment.ALIGN_NORMAL, fontTypeface, true, false, false, false, result);
		sb.setLength(0);
	}

}
