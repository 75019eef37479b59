/*
 * Shows a scrollable text report of the RIC equipment readings for one customer, whose ID and
 * company name arrive as intent extras. onCreate picks the layout and stores this instance in
 * Common.RMV.RICValuesForm, so other code can reach it. onStart runs LoadControls, which sizes the
 * labels, shows a waiting message and asks Common.LoadRouteIceCustomerQuickValues for the data.
 * ShowRouteIceData and ShowObtainDataFailed are public and write into lblViewRICValues, so they
 * need LoadControls to have run first. Missing tags, nulls and unparsable dates or numbers become
 * empty text instead of errors.
 */
package com.zenlatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RICValues extends Activity
{
	Context thisContext;
	Activity thisActivity;
	Button btnExitRICValues;

	/**
	 * Stays 0 when the intent carries no extras.
	 */
	int CustomerID;

	TextView lblRICValueCompanyName;
	TextView lblViewRICValues;
	/**
	 * Stays null without extras, and the title then reads "RIC Values For null" through string
	 * concatenation.
	 */
	String CompanyName;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		thisContext = this;
		thisActivity = this;

		Common.RMV.RICValuesForm = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			CustomerID = extras.getInt("CustomerID");
			CompanyName = extras.getString("CompanyName");
		}

		// Every branch loads the same layout. Screen size only changes the text sizes chosen in
		// LoadControls.
		switch (Common.ScreenSize)
		{
		case 0:
			setContentView(R.layout.ric_values);
			break;

		case 10:
			setContentView(R.layout.ric_values);
			break;

		case 20:
			setContentView(R.layout.ric_values);
			break;

		default:
			setContentView(R.layout.ric_values);
			break;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/**
	 * Runs each time the activity becomes visible, so returning to this screen binds the views
	 * again and fetches the data again.
	 */
	public void onStart()
	{
		super.onStart();
		LoadControls();
	}

	public void onDestroy()
    {
		super.onDestroy();
    }

	public void LoadControls()
	{
    	lblRICValueCompanyName = (TextView) findViewById(R.id.lblRICValueCompanyName);
    	lblRICValueCompanyName.setText("RIC Values For " + CompanyName);
    	lblViewRICValues = (TextView) findViewById(R.id.lblViewRICValues);
    	btnExitRICValues = (Button) findViewById(R.id.btnExitRICValues);
    	btnExitRICValues.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { ExitRICValues(); }
		});
    	
		// Maps 0 to 14, 10 to 24 and 20 to 28, and any other value keeps 14. The title is set 2
		// larger, for example 26 when the screen size is 10.
		int NormalTextSize = 14;
    	switch (Common.ScreenSize)
    	{
	    	case 0:
	            NormalTextSize = 14;
	        	break;
	        	
	    	case 10:
	            NormalTextSize = 24;
	        	break;
	        	
	    	case 20:
	            NormalTextSize = 28;
	        	break;
    	}

    	lblRICValueCompanyName.setTextSize(NormalTextSize + 2);
    	lblViewRICValues.setTextSize(NormalTextSize);

    	// A large line count together with ScrollingMovementMethod lets the long report scroll
    	// inside the TextView.
    	lblViewRICValues.setLines(1000);
    	lblViewRICValues.setMovementMethod(new ScrollingMovementMethod());

    	lblViewRICValues.setText("Obtaining RouteIce Data...");
    	
    	GetRouteIceData();
	}

    private void GetRouteIceData()
    {
    	Common.LoadRouteIceCustomerQuickValues(thisContext, thisActivity, CustomerID);
    }
    
	/**
	 * Turns the XML reply into one text block per fnRICQuickViewByRMIDCustomerID element. A null
	 * document shows a failure message. Any exception goes to ErrorLog, and if it happens after
	 * the label was cleared, the label stays blank.
	 */
	public void ShowRouteIceData(String xml)
    {
    	try
    	{
    		Document doc = Common.XMLfromString(xml);

			if (doc == null)
			{
		    	lblViewRICValues.setText("Web Service Call Failed...\nNo Data Returned!");
		    	return;
			}
			
			lblViewRICValues.setText("");
			
			StringBuilder sb = new StringBuilder();
			
			String RICName = "";
			String LastRead = "";
			String EquipmentID = "";
			String RICID = "";
			String ProductLevel = "";
			String ProductSummary = "";
			String LastReadTemp = "";
			String ReadingCelsius = "";
			String ReadingFahrenheit = "";
			String LastReadPower = "";
			String ReadingPower = "";
			String PowerProblem = "";
			String ReadingThresholdHoursGood = "";
			String ReadingThresholdHoursWarning = "";
			String TempuratureColorGood = "";
			String TempuratureColorWarning = "";
			String TempuratureColorError = "";
			String UseMetric = "";
			String Location = "";
			String Active = "";
			String Latitude = "";
			String Longitude = "";
			String BatteryLevel = "";
			String BatteryAlarm = "";
			String SignalStrength = "";
			
			// Normalizing merges adjacent text nodes, so getTextContent returns each value whole.
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("fnRICQuickViewByRMIDCustomerID");

			Node nNode;
			Element eElement;
			
			// The blank-line gap is added after the element check, so a node that is not an
			// element still adds an empty gap.
			for (int temp = 0; temp < nList.getLength(); temp++)
			{
				nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					eElement = (Element) nNode;

					// Each value is looked up by tag name under the current element, and an absent
					// tag gives an empty string.
					RICName = GetNodeText(eElement, "EquipmentName");
					EquipmentID = GetNodeText(eElement, "EquipmentID");
					RICID = GetNodeText(eElement, "RICID");
					LastRead = GetNodeText(eElement, "LastRead");
					ProductLevel = GetNodeText(eElement, "RICProductLevel");
					LastReadTemp = GetNodeText(eElement, "LastReadTemp");
					ReadingCelsius = GetNodeText(eElement, "Celsius");
					ReadingFahrenheit = GetNodeText(eElement, "Fahrenheit");
					LastReadPower = GetNodeText(eElement, "LastReadPower");
					ReadingPower = GetNodeText(eElement, "ReadingPower");
					PowerProblem = GetNodeText(eElement, "PowerProblem");
					ReadingThresholdHoursGood = GetNodeText(eElement, "ReadingThresholdHoursGood");
					ReadingThresholdHoursWarning = GetNodeText(eElement, "ReadingThresholdHoursWarning");
					TempuratureColorGood = GetNodeText(eElement, "TempuratureColorGood");
					TempuratureColorWarning = GetNodeText(eElement, "TempuratureColorWarning");
					TempuratureColorError = GetNodeText(eElement, "TempuratureColorError");
					UseMetric = GetNodeText(eElement, "UseMetric");
					Location = GetNodeText(eElement, "Location");
					Active = GetNodeText(eElement, "Active");
					Latitude = GetNodeText(eElement, "Latitude");
					Longitude = GetNodeText(eElement, "Longitude");
					BatteryLevel = GetNodeText(eElement, "BatteryLevel");
					BatteryAlarm = GetNodeText(eElement, "BatteryAlarm");
					SignalStrength = GetNodeText(eElement, "SignalStrength");
					ProductSummary = GetNodeText(eElement, "ProductSummary");

					// The summary is pipe-separated. "A|B" prints as two indented lines, and an
					// empty summary still yields one blank indented line.
					String[] ProductSummaryReadings = ProductSummary.split("\\|");
					
					sb.append(HandleNull(RICName));
					// Any value other than a case-insensitive "true", including an empty value
					// from a missing tag, marks the unit as not active.
					if (!Active.toLowerCase(Locale.ROOT).equals("true"))
						sb.append(" [NOT ACTIVE]");
					sb.append("\n");

					sb.append("\t\tEquipmentID: ");
					sb.append(HandleNull(EquipmentID));
					sb.append("\n");
					
					sb.append("\t\tRICID: ");
					sb.append(HandleNull(RICID));
					sb.append("\n");
					
					sb.append("\t\tLast Read: ");
					sb.append(ReformatDateTime(LastRead));
					sb.append("\n");
					
					sb.append("\t\tProduct Level: ");
					sb.append(HandleNull(ProductLevel));
					sb.append("%");
					sb.append("\n");
					
					for (String pro :  ProductSummaryReadings)
					{
						sb.append("\t\t\t\t");
						sb.append(HandleNull(pro));
						sb.append("\n");
					}
					
					sb.append("\t\tLast Read Temp: ");
					sb.append(ReformatDateTime(LastReadTemp));
					sb.append("\n");
					
					sb.append("\t\tTemperature: ");
					String s = "";
					// "true" selects the Celsius reading and anything else selects Fahrenheit. The
					// degree sign is appended only when the number parsed, so an unparsable
					// reading leaves the label bare.
					if (UseMetric.toLowerCase(Locale.ROOT).equals("true"))
					{
						s = ReformatNumber(ReadingCelsius, 2);
						sb.append(s);
						if (s.length() > 0) { sb.append("\u00B0"); }
						sb.append("\n");
					}
					else
					{
						s = ReformatNumber(ReadingFahrenheit, 2);
						sb.append(s);
						if (s.length() > 0) { sb.append("\u00B0"); }
						sb.append("\n");
					}
					
					sb.append("\t\tLast Read Power: ");
					sb.append(ReformatDateTime(LastReadPower));
					sb.append("\n");
					
					sb.append("\t\tPower Problem: ");
					sb.append(HandleNull(PowerProblem));
					sb.append("\n");
					
					sb.append("\t\tLocation: ");
					sb.append(HandleNull(Location));
					sb.append("\n");
					
				}

				sb.append("\n\n");
			}
			
			lblViewRICValues.setText(sb.toString());
			
			
    	}
		catch (Exception e)
		{
    		ErrorLog.LogError(e, "", Common.Debugging, thisContext);
		}
    }

    /**
     * Returns the text of the first element with that tag name anywhere below eElement, or an
     * empty string when there is none.
     */
    private String GetNodeText(Element eElement, String column)
    {
    	if (eElement.getElementsByTagName(column) == null) { return ""; }
    	if (eElement.getElementsByTagName(column).item(0) == null) { return ""; }
		if (eElement.getElementsByTagName(column).item(0).getTextContent() == null) {return null; }
		return eElement.getElementsByTagName(column).item(0).getTextContent();
    }

    /**
     * Replaces "T" with a space and cuts the string to 23 characters, the length of the input
     * pattern. It then reprints the value as month/day/year with a 12-hour time and AM/PM. A value
     * without milliseconds does not match the pattern, so parsing throws and the result is an
     * empty string.
     */
    private String ReformatDateTime(String dateTime)
    {
    	if (dateTime == null) { return ""; }
    	
    	try
    	{
    		dateTime = dateTime.replace("T", " ");
    		if (dateTime.length() > 23)
    			dateTime = dateTime.substring(0, 23);
    		
    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    		Date newDate = format.parse(dateTime);
    		format = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
    		return format.format(newDate);
    	}
    	catch (Exception e) { return ""; }
    }

    /**
     * Parses the value as a double and rounds it with Common.round. Empty or non-numeric text
     * throws, and the result is an empty string.
     */
    private String ReformatNumber(String value, int decimals)
    {
    	if (value == null) { return ""; }
    	try
    	{
    		double orig = Double.parseDouble(value);
    		return String.valueOf(Common.round(orig, decimals));
    	}
    	catch (Exception e)
    	{
    		return "";
    	}
    }
    
    public void ShowObtainDataFailed()
    {
    	lblViewRICValues.setText("Failed to obtain RouteIce data.");
    }
	
	/**
	 * This is the only way to leave, because back is disabled. It returns RESULT_CANCELED with an
	 * empty intent.
	 */
	public void ExitRICValues()
	{
		Intent result = new Intent();
        setResult(RESULT_CANCELED, result);
		finish();
	}
    
    private String HandleNull(String input)
    {
    	if (input == null) { return ""; }
    	else { return input; }
    }
    
    /**
     * Back presses are ignored, so the user must leave through the exit button.
     */
    @Override
    public void onBackPressed()
    { /* DO NOTHING */ }

}
