package com.zenlatec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.api.printer.Printer;
import com.mirivo.api.printer.PrinterInformation;
import com.mirivo.api.printer.ProtocolAdapter;
import com.zenlatec.bluetooth.BluetoothConnector;
import com.zenlatec.bluetooth.BluetoothPrintService;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.Reports;
import com.woosim.printer.WoosimCmd;
import com.woosim.printer.WoosimImage;
import com.woosim.printer.WoosimService;
import com.zqprintersdk.ZQPrinterSDK;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders the current printout as images and sends them over Bluetooth to the selected printer
 * family (Mirivo DPP/WPP, Woosim, or the ZQ-based AZT). It always ends through CloseForm with
 * result 1 on success and 0 on failure.
 */
public class PrinterActivity_ImagePrint extends Activity
{
	public boolean printSuccess;

	public ZQPrinterSDK prn = null;
	private Context thisContext;
	private Activity thisActivity;

	private Reports printout;
	private Printer mPrinter;
	private PrinterInformation mPrinterInfo;
	private BluetoothConnector mBthConnector;
	private ProgressDialog mProgressDialog;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the print services
	private BluetoothPrintService mPrintService = null;
	// Member object for the Woosim services
	private WoosimService mWoosim = null;

	private String portName;
	private String portSettings;
	
	private int connectionAttempts;

	private boolean printStarted = false;
	
	private TextView printerText;
	private TextView mTrack1View;
	private TextView mTrack2View;
	private TextView mTrack3View;

	private final ArrayList<byte[]> list = new ArrayList<byte[]>();

	private int printoutWidth = 576;
	/**
	 * Static, so its value is shared across instances. StartPrinting sets it on every run, and
	 * connectBth may overwrite it from the printer's model name.
	 */
	private static int PrintSize = 3;

	private boolean mEmphasis = false;
	private boolean mUnderline = false;
	private int mJustification = 0;

	private Menu mMenu = null;
	
	// Message types sent from the BluetoothPrintService Handler
	public static final int MESSAGE_DEVICE_NAME = 1;
	public static final int MESSAGE_TOAST = 2;
	public static final int MESSAGE_READ = 3;
	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Request Intent codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;

	private final Handler mHandler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DEVICE_NAME:
				// show the connected printer's name
				Toast.makeText(getApplicationContext(), "Connected to " + Common.SelectedPrinterName, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_READ:
				// obj holds the received bytes and arg1 their count.
				mWoosim.processRcvData((byte[]) msg.obj, msg.arg1);
				break;
			case MESSAGE_TOAST:
				Toast.makeText(
					getApplicationContext(),
					msg.getData().getInt(TOAST),
					Toast.LENGTH_SHORT).show();
				break;
			case 100:	// printer message
				switch (msg.arg1) {
				case 2:	// MSR data
					// arg2 of 0 means the card read failed. Otherwise obj holds three tracks, any
					// of which may be null.
					if (msg.arg2 == 0) {
						Toast.makeText(
							getApplicationContext(),
							"MSR reading failure",
							Toast.LENGTH_SHORT).show();
					} else {
						byte[][] track = (byte[][]) msg.obj;

						if (track[0] != null && mTrack1View != null) {
							String t1 = new String(track[0]);
							mTrack1View.setText(t1);
						}

						if (track[1] != null && mTrack2View != null) {
							String t2 = new String(track[1]);
							mTrack2View.setText(t2);
						}

						if (track[2] != null && mTrack3View != null) {
							String t3 = new String(track[2]);
							mTrack3View.setText(t3);
						}
					}

					break;
				}

				break;
			}; // switch
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		try
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.printer);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Common.SelectedCustomerIDForReminder = 0;
			Common.PauseSyncs = true;

			thisContext = this;
			thisActivity = this;
			printerText = (TextView) findViewById(R.id.printerText);

			// Invoice status is set to Attempted before printing starts. CallCloseForm later
			// replaces it with Success or Failure.
			if ("invoice".equals(Common.PrintItem)) Common.InvoicePrintStatus = Common.ProcessStatus.Attempted;
		}
		catch (Exception ex)
		{
			CallCloseForm(false, "Failed To Perform Printer Activity!", "Failed To Perform Printer Activity");
		}
    }

	@Override
	public void onDestroy()
	{

		// Stop the Bluetooth services
		if (mPrintService != null) mPrintService.stop();

		super.onDestroy();
	}

	/**
	 * onStart runs again whenever the activity returns from being stopped, but the print run is
	 * started only on the first call.
	 */
	protected void onStart()
	{
		super.onStart();
		if (!printStarted)
		{
			printStarted = true;
			StartPrinting();
		}
	}

	@Override
	public boolean onKeyDown(int c, KeyEvent e)
	{
		if (c == KeyEvent.KEYCODE_BACK)
		{
			if (mProgressDialog != null && mProgressDialog.isShowing())
			{
				mProgressDialog.cancel();
			}
		}
		return super.onKeyDown(c, e);
	}

	/**
	 * Closes the Mirivo connection and nulls every field that belongs to it, so any later connect
	 * has to start from scratch.
	 */
	protected void onStop() 
	{
		try {
			super.onStop();
			if (mBthConnector != null) 
			{
				try
				{
					mBthConnector.close();

					if (mProgressDialog != null) if (mProgressDialog.isShowing()) mProgressDialog.cancel();
				}
				catch (IOException ex)
				{
					CallCloseForm(false, "Failed To Close Bluetooth Connection", "Failed To Close Bluetooth Connection");
				}
			}
			}	catch (Exception ex) 	{	CallCloseForm(false, "", "");	}

		try	{
			// make sure ALL objects associated with the Bluetooth Printers are nulled out, otherwise they will just pile up
			mPrinter = null;
			mBthConnector = null;
			mPrinterInfo = null;
			mProgressDialog = null;
			} catch(Exception ex){}
	}
	
	private void StartPrinting() 
	{
		try
		{
			switch (Common.SelectedPrinter)
			{
				case DPP250:
					printoutWidth = 390;
					PrintSize = 2;
					break;
				case DPP350:
					printoutWidth = 570;
					PrintSize = 3;
					break;
				case DPP450:
					printoutWidth = 750;
					PrintSize = 4;
					break;
				case WPP250:
					printoutWidth = 390;
					PrintSize = 2;
					break;
				case WPP350:
					printoutWidth = 570;
					PrintSize = 3;
					break;
				case WPP450:
					printoutWidth = 750;
					PrintSize = 4;
					break;
				case WOOSIM:
					switch(Common.DevicePrinterWidth)
					{
						case 2:
							printoutWidth = 390;
							PrintSize = 2;
							break;
						case 3:
							printoutWidth = 570;
							PrintSize = 3;
							break;
						case 4:
							printoutWidth = 800;
							PrintSize = 4;
							break;
						default:
							printoutWidth = 570;
							PrintSize = 3;
							ErrorLog.LogError("Invalid PrinterWidthID assigned to DeviceID " + Common.DeviceID, "", true);

					}
					break;
				case AZT:
					printoutWidth = 528;
					PrintSize = 3;
					break;
				case STAR:
					printoutWidth = 576;
					PrintSize = 3;
					break;
				default:
					printoutWidth = 576;
					PrintSize = 3;
					break;
			}

			// Modify printoutWidth if the PrinterCustomPixelWidth value is set
			if (Common.PrinterCustomPixelWidth > 0)
			{
				try
				{
					// Example: a DPP350 gives 570 / 3 = 190 pixels per unit; a custom width of 760
					// then gives round(760 / 190) = 4. PrintSize always follows the custom width
					// in proportion, whatever the model.
					float ratio = (float) printoutWidth / PrintSize;	// pixels per print size unit
					printoutWidth = Common.PrinterCustomPixelWidth;
					PrintSize = Math.round((float)printoutWidth / ratio);
				}
				catch(Exception ex)
				{
					ErrorLog.LogError(ex,
							"PrinterActivity_ImagePrint.StartPrinting assign PrinterCustomerPixelWidth",
							Common.Debugging);
				}
			}

			// The report is sized from printoutWidth and PrintSize, so both must be final before
			// this line.
			printout = new Reports(thisContext, this, PrintSize, printoutWidth, Typeface.DEFAULT, Bitmap.Config.RGB_565, Common.RM_PrintQuality);

			printerText.setText("Connecting To Bluetooth Printer...");

			// With no printer selected, or Bluetooth off, a dialog is shown and the form closes
			// three seconds later with a failure result.
			if ("".equals(Common.SelectedPrinterMacAddress))
			{	Common.showDialog("The Printer Has Not Been Selected Yet", "No Printer Selected", thisContext);
				new Handler().postDelayed(new Runnable(){	public void run()	{	CloseForm(false);	}	},	3000);
				return;
			}
			else if (!Common.IsBluetoothAvailable(this))
			{	Common.showDialog("Bluetooth Is Disabled In The Device!", "Bluetooth Is Disabled", thisContext);
				new Handler().postDelayed(new Runnable(){	public void run()	{	CloseForm(false);	}	},	3000);
				return;
			}

			// Show the report display text, then produce and send the printout after short delays
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run() {
						
					String display = printout.GetDisplay();
					printerText.setText(display);
							
					new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run() {try 
							{
								// Produce Printout as a List<String> (GetPrintout)
								int x = printout.GetNumberOfCopies();
								@SuppressWarnings("unchecked")
								List<String>[] pages = new List[x];
								// One page list is built per copy, and each copy is rendered
								// separately so it can carry its own copy number and print status.
								for (int c = 0; c <= x - 1; c++)
								{
									// if current Item=Invoice and status is NOT already ***DRAFT*** then set to ***REPRINT***
									if(Common.CurrentInvoice != null)
									{
										if (!"***DRAFT***".equals(Common.CurrentInvoice.PrintStatusText))
										{
											// The first copy keeps its status only when the
											// invoice has never printed before. Every later copy,
											// and every copy of a repeat print, is marked REPRINT.
											// A DRAFT status is never overwritten.
											if (!Common.CurrentInvoice.IsFirstPrint || c>0) Common.CurrentInvoice.PrintStatusText = "***REPRINT***";
										}
									}

									printout.AssignCopyNumber(c + 1);	// copy numbers start at 1
									pages[c] = printout.GetPrintout();
									// A copy that fails to render stops the job before any printer
									// is contacted, so no partial set of copies is sent.
									if (pages[c] == null)
									{
										CallCloseForm(false, "Failed To Produce Print Images", "Failed To Print");
										return;
									}
								}

								printSuccess = false;

								switch (Common.SelectedPrinter)
								{
									case DPP250:
									case DPP350:
									case DPP450:
										printSuccess = Print_DPP(pages);
										if(!printSuccess)
										{
											CallCloseForm(false, "Failed To Send Print Images To DPP Printer", "Failed To Print");
											return;
										}
										break;
									case WPP250:
									case WPP350:
									case WPP450:
										printSuccess = Print_WPP(pages);
										if(!printSuccess)
										{
											CallCloseForm(false, "Failed To Send Print Images To WPP Printer", "Failed To Print");
											return;
										}
										break;
									case AZT:
										printSuccess = Print_AZT(pages);
										if(!printSuccess)
										{
											CallCloseForm(false, "Failed To Send Print Images To AZT Printer", "Failed To Print");
											return;
										}
										break;
									case WOOSIM:
										printSuccess = Print_Woosim(pages);
										if(!printSuccess)
										{
											CallCloseForm(false, "Failed To Send Print Images To Woosim Printer", "Failed To Print");
											return;
										}
										break;
									case STAR:
										printSuccess = false;
										break;
									default:
										Common.showDialog("RouteMobile could not locate a print routine that matches your currently selected printer.",
												"Failed To Print", thisContext);
										return;
								}

								// If an Invoice, flag the CurrentInvoice print as successful
								if ("invoice".equals(Common.PrintItem) && printSuccess)
								{
									if (Common.CurrentInvoice != null) Common.CurrentInvoice.PrintWasSuccessful = true;
									if (Common.CurrentInvoice != null)
										if (!"***DRAFT***".equals(Common.CurrentInvoice.PrintStatusText)) Common.CurrentInvoice.IsFirstPrint = false;
								}

								CallCloseForm(true, "", "");
								
							}
							catch (Exception ex) 
							{
								
								ErrorLog.LogError(ex,
										"PrinterActivity_ImagePrint: StartPrinting in Handler",
										Common.Debugging);
								CallCloseForm(false, "Failed To Print", "Failed To Print");
								
							}
						}
					},	300);
				}
			},	300);
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex,
					"PrinterActivity_ImagePrint: StartPrinting Main",
					Common.Debugging);
			CallCloseForm(false, "Failed To Start Printer Activity!", "Failed To Start Printer Activity!");
		}
	}

	/**
	 * Connects once, and after a 500 ms pause tries once more. Each copy is combined into a single
	 * bitmap of printoutWidth. There is a one-second pause between copies but none after the last.
	 * Any exception is logged and returns false.
	 */
	private boolean Print_WPP(List<String>[] Pages) throws InterruptedException, IOException
	{

		try
		{
			if (!connectBth(Common.SelectedPrinterMacAddress))
			{
				Thread.sleep(500);
				if (!connectBth(Common.SelectedPrinterMacAddress)) return false;
			}

			Bitmap b;
			for (int i = 0; i < Pages.length; i++)
			{
				// Create a Bitmap from the Printout Bitmaps as passed from the Host
				b = Common.CombineImages(Pages[i], printoutWidth, Common.PrintItem);
				if (b != null) PrintImage_WPP(b);
				b.recycle();

				// Pause to let the printer settle down before the next printout
				if (i + 1 < Pages.length) Thread.sleep(1000);
			}
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex,
					"PrinterActivity_ImagePrint: Print_DPP",
					Common.Debugging);
			return false;
		}
		return true;
	}


	/**
	 * The bitmap is recycled here as soon as its pixels are copied, so callers must not draw it
	 * afterwards. Resetting before and after keeps printer state from spilling between pages and
	 * jobs.
	 */
	public void PrintImage_WPP(Bitmap PrinterImage) throws FileNotFoundException, IOException
	{
		Bitmap b = PrinterImage;
		int w = b.getWidth();
		int h = b.getHeight();

		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		b.recycle();

		mPrinter.reset();

		mPrinter.printImage(pixels, w, h, 1, true);
		// The flush pushes the buffered image bytes out before the trailing reset.
		mPrinter.flush();

		mPrinter.reset();

	}

	/**
	 * Same flow as Print_WPP: one connect retry, one combined bitmap per copy, and one-second
	 * pauses between copies.
	 */
	private boolean Print_DPP(List<String>[] Pages) throws InterruptedException, IOException
	{

		try
		{
			if (!connectBth(Common.SelectedPrinterMacAddress))
			{
				Thread.sleep(500);
				if (!connectBth(Common.SelectedPrinterMacAddress)) return false;
			}

			Bitmap b;
			for (int i = 0; i < Pages.length; i++)
			{
				// Create a Bitmap from the Printout Bitmaps as passed from the Host
				b = Common.CombineImages(Pages[i], printoutWidth, Common.PrintItem);
				if (b != null) PrintImage_DPP(b);
				b.recycle();

				// Pause to let the printer settle down before the next printout
				if (i + 1 < Pages.length) Thread.sleep(1000);
			}

		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex,
				"PrinterActivity_ImagePrint: Print_DPP",
				Common.Debugging);
			return false;
		}
		return true;
	}

	/**
	 * Prints a single page list as one combined image, with no copy loop and no pause.
	 */
	private boolean Print_DPP(List<String> Images) throws InterruptedException, IOException
	{
		
		try 
		{
			if (!connectBth(Common.SelectedPrinterMacAddress))
			{
				Thread.sleep(500);
				if (!connectBth(Common.SelectedPrinterMacAddress)) return false;
			}
				
			Bitmap b;
			
			// Create a Bitmap from the Printout Bitmaps as passed from the Host
			b = Common.CombineImages(Images, printoutWidth, Common.PrintItem);
			if (b != null) PrintImage_DPP(b);

		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, 
				"PrinterActivity_ImagePrint: Print_DPP",
				Common.Debugging);
			return false;
		}
		return true;
	}

	public void PrintImage_DPP(String PrinterImageFilePath) throws FileNotFoundException, IOException	
	{
		Bitmap b = BitmapFactory.decodeStream(thisContext.openFileInput(PrinterImageFilePath));
		int w = b.getWidth();
		int h = b.getHeight();

		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);   
		b.recycle();
		
		mPrinter.reset();

		mPrinter.printImage(pixels, w, h, 1, true);
	}	

	public void PrintImage_DPP(Bitmap PrinterImage) throws FileNotFoundException, IOException
	{
		Bitmap b = PrinterImage;
		int w = b.getWidth();
		int h = b.getHeight();

		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);   
		b.recycle();
		
		mPrinter.reset();

		mPrinter.printImage(pixels, w, h, 1, true);
		mPrinter.flush();

		mPrinter.reset();
		
	}

	public void PrintImage_DPP(byte[] data) throws FileNotFoundException, IOException	
	{
		
		BitmapFactory.Options opts = new BitmapFactory.Options();   
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int w = b.getWidth();
		int h = b.getHeight();
		
		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);   
		b.recycle();
		
		mPrinter.reset();

		mPrinter.printImage(pixels, w, h, 1, true);
	}
	
	/**
	 * Opens a Mirivo connection to the given MAC address and reads the printer information. On an
	 * IOException it closes the half-open streams and connects once more, pausing 100 ms on each
	 * side. Returns false when no printer information could be read.
	 */
	public boolean connectBth(String device) 
	{
		boolean connected = true;

		try 
		{
			try
			{
				mBthConnector = BluetoothConnector.getConnector(this);
				mBthConnector.connect(device);
				mPrinter = getPrinter(mBthConnector.getInputStream(), mBthConnector.getOutputStream());
				mPrinterInfo = getPrinterInfo();
			}
			catch (IOException ex)
			{
				try 
				{
					// try to disconnect...
					try
					{
						Thread.sleep(100);
						mBthConnector.getInputStream().close();
						mBthConnector.getOutputStream().close();
						mBthConnector.close();

						mBthConnector = null;
						mPrinter = null;
						mPrinterInfo = null;
						
						Thread.sleep(100);
					}
					catch (Exception ex2){ ex2.getMessage();}
					
					// try to reconnect...
					mBthConnector = BluetoothConnector.getConnector(this);
					mBthConnector.connect(device);
					mPrinter = getPrinter(mBthConnector.getInputStream(), mBthConnector.getOutputStream());
					mPrinterInfo = getPrinterInfo();
					// On the retry path the result depends only on whether the printer information
					// came back. The model-name check below is skipped.
					return mPrinterInfo != null;
				}
				catch (IOException ex2)
				{
					Common.showDialog("Failed To Connect To Bluetooth", "Check Printer", thisContext);
					return false;
				}
			}
			if (mPrinterInfo == null) return false;

			// Obtain the Bluetooth Printer Model from the PrinterInformation object
			// NOTE: if you get an exception at the PrinterInformation.getName() level, kick out...
			try
			{
				String printerModelString = mPrinterInfo.getName();
				// The last three characters of the printer name pick the size, e.g. a name ending
				// in "350" gives 3. A name shorter than three characters throws, and the catch
				// falls back to 3. Other endings leave PrintSize unchanged.
				String modelNumber = printerModelString.substring(printerModelString.length()-3);

				if("250".equals(modelNumber)) PrintSize = 2;
				if("350".equals(modelNumber)) PrintSize = 3;
				if("450".equals(modelNumber)) PrintSize = 4;
			}
			catch (Exception ex)
			{
				PrintSize = 3;
			}
		}
		catch (Exception ex) 
		{
			Common.showDialog("Failed To Print", "Check Printer", thisContext);
			connected = false;
		}
		return connected;
	}

	/**
	 * When the device speaks the framed protocol, printer traffic goes over channel 1 of the
	 * adapter. Otherwise the raw Bluetooth streams are used directly.
	 */
	Printer getPrinter(InputStream in, OutputStream out)throws IOException
	{
		Printer printer = null;
		ProtocolAdapter adapter = new ProtocolAdapter(in, out);
		if (adapter.isProtocolEnabled())
		{
			ProtocolAdapter.Channel channel = adapter.getChannel(1);
			InputStream inputStream = channel.getInputStream();
			OutputStream outputStream = channel.getOutputStream();
			printer = new Printer(inputStream, outputStream);
		}
		else
			printer = new Printer(in, out);
		return printer;
	}

	PrinterInformation getPrinterInfo()
    {
		PrinterInformation info = null;
		try 
		{
			info = mPrinter.getInformation();
		} 
		catch (IOException ex) 
		{			
			Common.showDialog("Failed To Obtain Printer Info!", "Failed To Obtain Printer Info", thisContext);	
			new Handler().postDelayed(new Runnable(){	public void run()	{	CloseForm(false);	}	},	3000);
			return null;
		}
		return info;
	}

	//	This method supports all WOOSIM Printers with the exception of aztec printers which are handled by Print_AZT.
	private boolean Print_Woosim(List<String>[] Pages) throws InterruptedException, IOException
	{

		try {

			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// If BT is not on, request that it be enabled.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} 
			// otherwise set up the print session
			else
			{
				if (mPrintService == null) setupWoosimPrint();
			}

			// Initialize the BluetoothPrintService to perform bluetooth connections
			mPrintService = new BluetoothPrintService(thisContext, mHandler);
			mWoosim = new WoosimService(mHandler);
			mPrintService.start();
			connectDevice(true);

			// Make sure we're connected
			int timeOut = 0;
			// Polls up to 20 times at 250 ms, so it waits at most about 5 seconds for state 3, the
			// connected state.
			while (timeOut < 20 && mPrintService.getState() != 3)
			{
				Thread.sleep(250);
				timeOut +=1;
			}

			if (mPrintService.getState() != 3)
			{
				CallCloseForm(false, "Bluetooth Connection Failed", "Bluetooth Connection Failed");
			}

			// Print the Images
            for (List<String> pageSet : Pages)
            {
                PrintImage_WOOSIM_Images(pageSet);
            }

			try
			{
				// Stop the print service
				mPrintService.stop();
				mPrintService = null;
			}
			catch (Exception ex)
			{
				ex.getMessage();
			}

		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex,
				"PrinterActivity_ImagePrint: Print_Woosim",
				Common.Debugging);
			return false;
		}
		return true;
	}

	private boolean Print_Woosim(List<String> Images) throws InterruptedException, IOException
	{

		try {

			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// If BT is not on, request that it be enabled.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} 
			// otherwise set up the print session
			else
			{
				if (mPrintService == null) setupWoosimPrint();
			}

			// Initialize the BluetoothPrintService to perform bluetooth connections
			mPrintService = new BluetoothPrintService(thisContext, mHandler);
			mWoosim = new WoosimService(mHandler);
			mPrintService.start();
			connectDevice(true);

			// Make sure we're connected
			int timeOut = 0;
			while (timeOut < 20 && mPrintService.getState() != 3)
			{
				Thread.sleep(250);
				timeOut +=1;
			}

			if (mPrintService.getState() != 3)
			{
				CallCloseForm(false, "Bluetooth Connection Failed", "Bluetooth Connection Failed");
			}

			// Print the Images
			PrintImage_WOOSIM_Images(Images);

			try
			{
				// Stop the print service
				mPrintService.stop();
				mPrintService = null;
			}
			catch (Exception ex)
			{
				ex.getMessage();
			}

		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex,
				"PrinterActivity_ImagePrint: Print_Woosim",
				Common.Debugging);
			return false;
		}
		return true;
	}
	
	/**
	 * File names are opened with openFileInput, so they must be plain names in the app's private
	 * files directory, with no path separators. Each image is resized to printoutWidth, with the
	 * height following. The first image goes out as a colour bitmap using the dithering setting,
	 * and the rest go out as plain bitmaps.
	 */
	public void PrintImage_WOOSIM_Images(List<String> ImageFilePaths) throws FileNotFoundException, IOException	
	{
		Bitmap b;
		int w;
		int h = 0;
		FileInputStream f;
		int imagenumber = 0;

		sendData(WoosimCmd.initPrinter());
		sendData(WoosimCmd.setPageMode());
		
		for (String file : ImageFilePaths)
		{
			// The page buffer is cleared before each image so data from the previous image is not
			// printed again.
			sendData(WoosimCmd.PM_deleteData());

			f = thisContext.openFileInput(file);
			
			b = BitmapFactory.decodeStream(f);
			f.close();

			// Resize the width of the bitmap as needed
			w = b.getWidth();
			h = b.getHeight();

			// If the width of the current image does not match the printer class
			// resize the image height and width
			if(w!=printoutWidth)
			{
				b  = Common.ResizeBitmapWidth(b,printoutWidth);
				w = b.getWidth();
				h = b.getHeight();
			}

			if(imagenumber==0)
				sendData(WoosimImage.printColorBitmap(0, 0, 0, h, b,Common.RM_LogoDithering));
			else
				sendData(WoosimImage.printBitmap(0, 0, 0, h, b));

			imagenumber+=1;
			b.recycle();
		}
		sendData(WoosimCmd.PM_setStdMode());
		sendData(WoosimCmd.PM_deleteData());
		
	}
	
	/**
	 * All image bytes are held in memory and written as one block, so memory use grows with the
	 * total size of the images.
	 */
	public void PrintImage_WOOSIM_Images2(List<String> ImageFilePaths) throws FileNotFoundException, IOException
	{
		// Buffers all the images and sends them to the printer as a single block

		Bitmap b;
			int w;
			int h = 0;
		  FileInputStream f;
		  ByteArrayOutputStream os = new ByteArrayOutputStream();
		  int imagenumber = 0;
			
			sendData(WoosimCmd.initPrinter());      
			sendData(WoosimCmd.setPageMode());
			for (String file : ImageFilePaths)
			{
				f = thisContext.openFileInput(file);
				b = BitmapFactory.decodeStream(f);
				f.close();
				
				// Resize the width of the bitmap as needed
				w = b.getWidth();
				h = b.getHeight();
				
				// If the width of the current image does not match the printer class 
				// resize the image height and width
				if(w!=printoutWidth)
				{
					b  = Common.ResizeBitmapWidth(b,printoutWidth);
					w = b.getWidth();
					h = b.getHeight();
				}
				
				if(imagenumber==0)
				{
					byte[] myByte =	WoosimImage.printColorBitmap(0, 0, 0, h, b,Common.RM_LogoDithering);
					os.write(myByte);
				}
				else
				{
					byte[] myByte =	WoosimImage.printBitmap(0, 0, 0, h, b);
					os.write(myByte);
				}
				
				imagenumber+=1;
				b.recycle();
			}
			sendData(os.toByteArray());
			sendData(WoosimCmd.PM_setStdMode());
			sendData(WoosimCmd.PM_deleteData());
	}

	public void PrintImage_WOOSIM(Bitmap PrinterImage) throws FileNotFoundException, IOException
	{
		Bitmap b = PrinterImage;

		if(b==null)
		{
			CallCloseForm(false, "Failed To Create Report Image", "Print Failed");
			return;
		}

		int w = b.getWidth();
		int h = b.getHeight();

		// If the width of the current image does not match the printer class
		// resize the image height and width
		if(w>printoutWidth)
		{
			// Only the height argument is scaled; the bitmap itself keeps its width. Example:
			// width 800 against a printoutWidth of 570 gives a ratio of 0.7125, so a height of
			// 1000 becomes 712.
			float ratio = (float)printoutWidth / (float)w;
			int newHeight = (int)(h*ratio);
			h = newHeight;
		}

		sendData(WoosimCmd.initPrinter());
		sendData(WoosimCmd.setPageMode());

		// Pause before sending the image
		try {Thread.sleep(3000);} catch (Exception ex) {}
		sendData(WoosimImage.printBitmap(0, 0, 0, h, b));

		b.recycle();
		try {Thread.sleep(1000);} catch (Exception ex) {}
		sendData(WoosimCmd.PM_setStdMode());

	}

/**
 * Prints the same bitmap through each WoosimImage method, each labelled with a text line and each
 * in its own page-mode session, so the outputs can be compared on paper.
 */
public void PrintImage_WOOSIM_TEST(Bitmap PrinterImage) throws FileNotFoundException, IOException	
{
	Bitmap b = PrinterImage;
	
	int w = b.getWidth();
	int h = b.getHeight();
	
	// If the width of the current image does not match the printer class 
	// resize the image height and width
	if(w>printoutWidth)
	{
		float ratio = (float)printoutWidth / (float)w;
		int newHeight = (int)(h*ratio);
		h = newHeight;
	}
	
    sendData(WoosimCmd.initPrinter());
	sendData("printARGBbitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());					    
    sendData(WoosimImage.printARGBbitmap(0, 0, 0, h, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());

	sendData("printBitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());					    
    sendData(WoosimImage.printBitmap(0, 0, 0, h, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("printRGBbitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());					    
    sendData(WoosimImage.printRGBbitmap(0, 0, 0, h, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("printColorBitmap no dithering\n".getBytes());
    sendData(WoosimCmd.setPageMode());
    sendData(WoosimImage.printColorBitmap(0, 0, 0, h, b)); //No Dithering
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("printColorBitmap dithering 1\n".getBytes());
    sendData(WoosimCmd.setPageMode());
    sendData(WoosimImage.printColorBitmap(0, 0, 0, h, b, 1));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("printColorBitmap dithering 2\n".getBytes());
    sendData(WoosimCmd.setPageMode());
    sendData(WoosimImage.printColorBitmap(0, 0, 0, h, b, 2));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("fastPrintARGBbitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());					    
    sendData(WoosimImage.fastPrintARGBbitmap(0, 0, 0, h, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());	
	
	sendData("fastPrintBitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());					    
    sendData(WoosimImage.fastPrintBitmap(0, 0, 0, h, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("fastPrintRGBbitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());					    
    sendData(WoosimImage.fastPrintRGBbitmap(0, 0, 0, h, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("bmp2PrintableImage\n".getBytes());
    sendData(WoosimCmd.setPageMode());
    sendData(WoosimImage.bmp2PrintableImage(0, 0, 0, h, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("drawBitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());
    sendData(WoosimImage.drawBitmap(0, 0, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("drawColorBitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());
    sendData(WoosimImage.drawColorBitmap(0, 0, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("putARGBbitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());
    sendData(WoosimImage.putARGBbitmap(0, 0, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	sendData("putRGBbitmap\n".getBytes());
    sendData(WoosimCmd.setPageMode());					    
    sendData(WoosimImage.putRGBbitmap(0, 0, b));
    sendData(WoosimCmd.PM_deleteData());
    sendData(WoosimCmd.PM_setStdMode());
	
	b.recycle();
}

 	public void PrintImage_WOOSIM(String PrinterImageFilePath) throws FileNotFoundException, IOException	
	{
		Bitmap b = BitmapFactory.decodeStream(thisContext.openFileInput(PrinterImageFilePath));
		int w = b.getWidth();
		int h = b.getHeight();

		// If the width of the current image does not match the printer class
		// resize the image height and width
		if(w>printoutWidth)
		{
			float ratio = (float)printoutWidth / (float)w;
			int newHeight = (int)(h*ratio);
			h = newHeight;
		}

		byte[] byteArray = WoosimImage.printBitmap(0, 0, h, w, b);
		b.recycle();
		sendData(WoosimCmd.setPageMode());
    	sendData(byteArray);
    	sendData(WoosimCmd.PM_setStdMode());
	}

	public void PrintImage_WOOSIM2(String PrinterImageFilePath) throws FileNotFoundException, IOException	
	{
		Bitmap b = BitmapFactory.decodeStream(thisContext.openFileInput(PrinterImageFilePath));
		int w = b.getWidth();
		int h = b.getHeight();
		
		byte[] byteArray = WoosimImage.printBitmap(0, 0, w, h, b);
		b.recycle();
		
		mBthConnector.getOutputStream().write(byteArray);
		
	}
	
	/**
	 * Needs both mBluetoothAdapter and mPrintService to be set first. The secure flag is passed
	 * straight to the service.
	 */
	private void connectDevice(boolean secure) {
			// Get the BluetoothDevice object
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(Common.SelectedPrinterMacAddress);
			// Attempt to connect to the device
			mPrintService.connect(device, secure);
		}

	/**
	 * Writes only while the print service is in state 3. Otherwise it shows a toast and drops the
	 * bytes without throwing, so callers carry on with the next command. Empty arrays are never
	 * written.
	 */
	private void sendData(byte[] data) {
		if (mPrintService.getState() != 3) {	// not connected
			Toast.makeText(this, "Bluetooth is not connected.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (data.length > 0) {
			mPrintService.write(data);
		}
	}

	private void setupWoosimPrint() 
	{
		// Initialize the BluetoothPrintService to perform bluetooth connections
		mPrintService = new BluetoothPrintService(this, mHandler);
		// Initialize the WoosimService to perform printer
		mWoosim = new WoosimService(mHandler);
	}	

	/**
	 * rc 0 from Prn_Connect means the connection is open. Each copy is combined into one bitmap,
	 * printed, and recycled by PrintImage_AZT before the next one.
	 */
	private boolean Print_AZT(List<String>[] Pages) throws  IOException
	{

		try
		{
			prn = new ZQPrinterSDK();
			// Only this overload turns BLE off; the single-list overload leaves the SDK default.
			prn.EnableBLE(false);	// use classic Bluetooth rather than BLE
			prn.SetCharacterSet("WPC1252");

			String macAddress = Common.SelectedPrinterMacAddress;			
			
			int rc = prn.Prn_Connect(macAddress, thisContext);
			if (rc != 0)
			{
				Common.showDialog("Failed To Connect To Printer", "Failed To Connect", thisContext);
				return true;
			}

			for (int i = 0; i < Pages.length; i++)
			{
				// Create a Bitmap from the Printout Bitmaps as passed from the Host
				Bitmap b = Common.CombineImages(Pages[i], printoutWidth, Common.PrintItem);
				PrintImage_AZT(b);
			}

			prn.Prn_Disconnect();
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex,
					"PrinterActivity_ImagePrint: Print_AZT",
					Common.Debugging);
			return false;
		}
		return true;
	}
	private boolean Print_AZT(List<String> Images) throws  IOException
	{

		try
		{
			prn = new ZQPrinterSDK();
			prn.SetCharacterSet("WPC1252");

			String macAddress = Common.SelectedPrinterMacAddress;			

			int rc = prn.Prn_Connect(macAddress, thisContext);
			if (rc != 0)
			{
				Common.showDialog("Failed To Connect To Printer", "Failed To Connect", thisContext);
				return true;
			}

			// Create a Bitmap from the Printout Bitmaps as passed from the Host
			Bitmap b = Common.CombineImages(Images, printoutWidth, Common.PrintItem);
			PrintImage_AZT(b);

			prn.Prn_Disconnect();
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex,
					"PrinterActivity_ImagePrint: Print_AZT",
					Common.Debugging);
			return false;
		}
		return true;
	}

	public void PrintImage_AZT(String PrinterImageFilePath) throws FileNotFoundException, IOException	
	{		
		Bitmap b = BitmapFactory.decodeStream(thisContext.openFileInput(PrinterImageFilePath));
		prn.Prn_SetAlignment(1);        
		prn.Prn_PrintBitmap(b, 0);
		b.recycle();
	}

	public void PrintImage_AZT(Bitmap PrinterImage) throws FileNotFoundException, IOException	
	{
		Bitmap b = PrinterImage;
		prn.Prn_SetAlignment(1);
		prn.Prn_PrintBitmap(b, 0);
		b.recycle();
	}

	/**
	 * Releases the Mirivo connection, the progress dialog, the report and the Woosim service, then
	 * returns result 1 on success or 0 on failure. The second block nulls every connection field
	 * even when the first block threw.
	 */
	public void CloseForm(boolean Success)
	{	
		try
		{
			if (mBthConnector != null)
			{
				try
				{
					mBthConnector.close();
				}
				catch (IOException ex)
				{
					Common.showDialog(ex.getMessage(), "Error", thisContext);
				}
			}
			if (mProgressDialog != null)
			{
				if (mProgressDialog.isShowing()) 
				{
					mProgressDialog.cancel();
				}
				mProgressDialog.dismiss();
			}
			if (list != null) list.clear();
			if (printout != null) printout.Close();

			// Stop the Bluetooth services
			if (mPrintService != null) mPrintService.stop();

			Intent returnIntent = new Intent();
			if(Success)
				setResult(1,returnIntent);
			else
				setResult(0,returnIntent);     
			finish();
		}
		catch (Exception ex)
		{
			if (mProgressDialog != null)
			{
				if (mProgressDialog.isShowing()) mProgressDialog.cancel();
				mProgressDialog.dismiss();
			}
		}


		try	{
			// Try and prevent the recreation of services by nulling out the Bluetooth services
			mBthConnector = null;
			mProgressDialog = null;
			thisContext = null;
			printout = null;
			mPrinter = null;
			mPrinterInfo = null;
			mBluetoothAdapter = null;
			mPrintService = null;
			mWoosim = null;

			thisActivity.finish();
		} 	catch (Exception ex){}
	}

	// Records the invoice print status, shows any error to the operator, then closes the form after a delay
	private void CallCloseForm(boolean Success, String ErrorMessage, String ErrorTitle)
	{
		// For items other than invoices the printSuccess field keeps the value the print run gave it, and that
		// value is what CloseForm receives.
		if ("invoice".equals(Common.PrintItem))
		{
			printSuccess = Success;

			if (Success) 
				Common.InvoicePrintStatus = Common.ProcessStatus.Success;	
			else
				Common.InvoicePrintStatus = Common.ProcessStatus.Failure;
		}

		if (ErrorMessage.trim() != "" || ErrorTitle.trim() != "") Common.ShowDialogOnUI(thisActivity, ErrorMessage, ErrorTitle);

		// The three-second delay leaves any dialog on screen long enough to read before the
		// activity finishes.
		new Handler().postDelayed(new Runnable(){	public void run(){	CloseForm(printSuccess);	}	},	3000);
	}

	/**
	 * Back does nothing here, so the activity ends only through CloseForm. onKeyDown still cancels
	 * a showing progress dialog before this runs.
	 */
	@Override
	public void onBackPressed() 
	{
	    // Disable the Back button ...
	    return ;
	}
}
