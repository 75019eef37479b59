/*
 * Lets the user choose a route from Common.RoutesDisplay in a drop-down. On submit it saves the
 * route's ID and name in Common and in the default shared preferences, under "routeid" and
 * "routename". While the screen exists, it is registered in Common.RMV.RouteSelection and
 * Common.PauseSyncs is true, and onDestroy reverses both. The item-click listener fills the
 * selected fields that SubmitClicked later copies. The caller gets RESULT_FIRST_USER on submit and
 * RESULT_CANCELED on cancel.
 */
package com.zenlatec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;

public class RouteSelection extends Activity
{
	private TextView lblRoutes;
	private ItemDisplayComboBox ddlRouteSelection;
	/**
	 * Null until an item is clicked, and submitting earlier copies that null.
	 */
	private String SelectedRouteID;
	private String SelectedRouteName;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

    	Common.RMV.RouteSelection = this;
    	Common.PauseSyncs = true;
		
		switch (Common.ScreenSize)
		{
		case 0:
			setContentView(R.layout.select_route);
			break;

		case 10:
			setContentView(R.layout.select_route_large);
			break;

		case 20:
			setContentView(R.layout.select_route_xlarge);
			break;

		default:
			setContentView(R.layout.select_route);
			break;
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Clears any customer chosen for a reminder each time this screen is created.
		Common.SelectedCustomerIDForReminder = 0;
	
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		LoadControls();
		
	}
	
	@Override
	public void onDestroy()
	{
    	Common.RMV.RouteSelection = null;
    	Common.PauseSyncs = false;
		super.onDestroy();
	}

	public void LoadControls()
	{
		lblRoutes = (TextView) findViewById(R.id.lblRoutes);
		// A long press on the label opens the options menu on the UI thread. It returns false, so
		// the event is not consumed.
		lblRoutes.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				RouteSelection.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						RouteSelection.this.openOptionsMenu();
					}
				});
				return false;
			}
		});
		ddlRouteSelection = (ItemDisplayComboBox) findViewById(R.id.ddlRoutes);
		
		// The third argument is a dp figure times the screen density, truncated to an int. For
		// example, 350 at density 1.5 gives 525. Text sizes follow the same 14/24/28 mapping, with
		// 14 as the fallback.
		int NormalTextSize = 14;
		switch (Common.ScreenSize)
		{
		case 0:
            ddlRouteSelection.setSuggestionSource(Common.RoutesDisplay, "Display", (int) (240 * Common.getDensity()), 0);
		    NormalTextSize = 14;
			break;

		case 10:
            ddlRouteSelection.setSuggestionSource(Common.RoutesDisplay, "Display", (int) (350 * Common.getDensity()), 0);
		    NormalTextSize = 24;
			break;

		case 20:
            ddlRouteSelection.setSuggestionSource(Common.RoutesDisplay, "Display", (int) (600 * Common.getDensity()), 0);
		    NormalTextSize = 28;
			break;

		default:
            ddlRouteSelection.setSuggestionSource(Common.RoutesDisplay, "Display", (int) (240 * Common.getDensity()), 0);
		    NormalTextSize = 14;
			break;
		}

		ddlRouteSelection._text.setTextSize(NormalTextSize);
        ddlRouteSelection._text.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// The clicked ItemDisplay supplies the numeric ID, stored as a string, and its
				// display text.
				ItemDisplay dis = (ItemDisplay)adapterView.getItemAtPosition(position);
				SelectedRouteID = String.valueOf(dis.ID);
				SelectedRouteName = dis.Display;
			}
		});

		Button btnSubmitRoute = (Button) findViewById(R.id.btnSubmitRoute);		
		Button btnCancelRoute = (Button) findViewById(R.id.btnCancelRoute);

		//Setup Button Click Event
		btnSubmitRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { SubmitClicked(); }
		});

		//Setup Button Click Event
		btnCancelRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { CancelClicked(); }
		});

	}

	public void SubmitClicked()
    {
		Common.SelectedRouteID = this.SelectedRouteID;
		Common.SelectedRouteName = this.SelectedRouteName;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
        editor.putString("routeid", Common.SelectedRouteID);
        editor.putString("routename", Common.SelectedRouteName);
        // commit writes synchronously, so the values are stored before the activity finishes.
        editor.commit();
    	
    	Intent result = new Intent();
        setResult(RESULT_FIRST_USER, result);
		finish();
    }

	// The cancel button action
	public void CancelClicked()
	{
		Intent result = new Intent();
        setResult(RESULT_CANCELED, result);
		finish();
    }

    /**
     * Back presses are ignored, so the screen closes only through Submit or Cancel, and each of
     * these sets a result code.
     */
    @Override
    public void onBackPressed()
    { /* DO NOTHING */ }

}
