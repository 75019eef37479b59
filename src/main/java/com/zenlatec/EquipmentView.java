/*
 * Shows one piece of equipment in a two-tab screen, details and specs, with each tab hosting its
 * own activity. onCreate pauses syncs through Common.PauseSyncs and publishes this activity as
 * Common.RMV.EquipmentForm, and onDestroy undoes both, so other code can reach the form only while
 * it is alive. When the screen starts or the user switches tabs, LoadControls asks the object held
 * in Common.RMV for the current tab to reload its controls. The two exit methods clear shared
 * selection state in Common and finish with a result code for the caller.
 */
package com.zenlatec;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.equipmenttabs.EquipmentDetailTab;
import com.zenlatec.equipmenttabs.EquipmentSpecsTab;

public class EquipmentView extends TabActivity {

    public EquipmentView() {}

    /**
     * Set by CreateFormControls. CreateTabs and LoadControls both dereference it, so it must be
     * assigned before either runs.
     */
    private TabHost equipmentTabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Common.SelectedCustomerIDForReminder = 0;

        // Don't allow syncs to occur
        Common.PauseSyncs = true;

        try {

            // Sets the current activity
            Common.RMV.EquipmentForm = this;

            // Order matters: CreateTabs uses equipmentTabHost, which CreateFormControls assigns. A
            // failure in either is logged, and the activity stays open with whatever tabs were
            // already built.
            CreateFormControls();
            CreateTabs();

        } catch (Exception e) {
            ErrorLog.LogError(e, "EquipmentView: OnCreate", true);
        }

    }

    /**
     * Runs after onCreate and again each time the activity comes back to the foreground, so the
     * visible tab is refreshed on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Loads the controls as the activity starts
        EquipmentView.this.LoadControls();
    }

    /**
     * Clears the shared form reference and lifts the sync pause before the framework tears the
     * activity down, mirroring what onCreate set.
     */
    @Override
    public void onDestroy() {

        // Release display reference
        Common.RMV.EquipmentForm = null;

        // Reallow syncs to occur
        Common.PauseSyncs = false;

        super.onDestroy();

    }

    private void CreateFormControls() {

        // Get this tabHost
        equipmentTabHost = getTabHost(); // The activity TabHost

    }

    private void CreateTabs() {

        // Get the resources from this object
        Resources res = getResources(); // Resource object to get Drawables

        // The listener is attached before any tab exists. Adding the first tab makes it current,
        // which fires this listener, so LoadControls can run before the tab's object in Common.RMV
        // is set; the null checks there cover that case.
        equipmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                TabChanged(tabId);
            }
        });

        // Create the intent for this tab
        Intent intent;
        intent = new Intent().setClass(this, EquipmentDetailTab.class);
        // Tab index follows add order: detail is index 0 and specs is index 1, which are the
        // values LoadControls switches on.
        TabSpec detailTabSpec = equipmentTabHost
                .newTabSpec("equipmentdetail")
                .setIndicator("Equipment Details", res.getDrawable(R.drawable.equipment_detail_tab_xml))
                .setContent(intent);
        equipmentTabHost.addTab(detailTabSpec);

        // Create the intent for the Specs tab
        intent = new Intent().setClass(this, EquipmentSpecsTab.class);
        TabSpec addressTabSpec = equipmentTabHost
                .newTabSpec("equipmentspecs")
                .setIndicator("Equipment Specs", res.getDrawable(R.drawable.equipment_spec_tab_xml))
                .setContent(intent);
        equipmentTabHost.addTab(addressTabSpec);

        // Reset the tabs text size
        TabWidget tabs = (TabWidget) equipmentTabHost
                .findViewById(android.R.id.tabs);

        // Title size follows Common.ScreenSize: 0 gives 12, 10 gives 18, 20 gives 20, and any
        // other value gives 12. Only indexes 0 and 1 hold tabs here.
        for (int i = 0; i <= 5; i++) {
            try {
                TextView textWidget = (TextView) tabs.getChildTabViewAt(i)
                        .findViewById(android.R.id.title);
                switch (Common.ScreenSize) {

                    case 0:
                        textWidget.setTextSize(12);
                        break;

                    case 10:
                        textWidget.setTextSize(18);
                        break;

                    case 20:
                        textWidget.setTextSize(20);
                        break;

                    default:
                        textWidget.setTextSize(12);
                        break;

                }

            }

            catch (Exception e) {
                // Indexes past the last tab have no view; skip them
            }

        }

    }

    /**
     * The tab id is not used; the current index read inside LoadControls decides which tab
     * reloads.
     */
    private void TabChanged(String tabId) {
        EquipmentView.this.LoadControls();
    }

    /**
     * Any index other than 0 or 1 does nothing.
     */
    public void LoadControls() {

        int tab = equipmentTabHost.getCurrentTab();

        switch (tab) {

            case 0:
                if (Common.RMV.EquipmentDetail != null) {
                    Common.RMV.EquipmentDetail.LoadControls();
                }
                break;


            case 1:
                if (Common.RMV.EquipmentSpecs != null) {
                    Common.RMV.EquipmentSpecs.LoadControls();
                }
                break;

        }


    }

    /**
     * Clears only the current equipment, leaving the selected ID, number and specs key in Common
     * unchanged, and returns RESULT_CANCELED (0).
     */
    public void ExitEquipmentWithFailure() {

        // Clear the current equipment due to a failure
        Common.CurrentEquipment = null;
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void ExitEquipmentWithSuccess() {

        // Set the selected equipment id back to null after leaving
        Common.SelectedEquipmentID = null;
        Common.SelectedEquipmentNo = null;
        Common.SelectedEquipmentSpecsKey = null;
        Common.CurrentEquipment = null;

        // 1 is Activity.RESULT_FIRST_USER, distinct from RESULT_CANCELED (0) and RESULT_OK (-1),
        // so the caller must check for 1 to detect success.
        setResult(1, new Intent());
        finish();

    }


}
