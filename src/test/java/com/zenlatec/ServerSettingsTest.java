/*
 * Checks, through Robolectric, that Main's menu refreshes the list of sync server URLs from the
 * back-office Configuration table, offers the extra server as a menu item titled with its host and
 * port, and moves syncing to the server the user picks. A second test checks that the dashboard
 * and reports menu items start browser intents on the sync host. Both tests use the server and
 * helpers inherited from AppTest and drive Main only through menu clicks. They read results back
 * from Common, the default shared preferences and the started intents.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import com.zenlatec.classes.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest extends AppTest {

    @Test
    public void refreshedServersAreOfferedAndTheChosenOneIsUsedAndKept() throws Exception {
        // The backup URL differs from the first one only by an extra "/backup" path segment, so it
        // reaches the same local server and port; for example ".../ZenlaTecDataService.asmx"
        // becomes ".../backup/ZenlaTecDataService.asmx".
        String backup = server.url().replace("/ZenlaTecDataService.asmx", "/backup/ZenlaTecDataService.asmx");
        server.execute("update Configuration set URL2=?", backup);
        ActivityController<Main> main = loggedInMain();
        // The login starts a sync of its own, which must end before the refresh is clicked.
        waitUntil(() -> !Common.SyncInProcess);

        shadowOf(main.get()).clickMenuItem(R.id.refresh_configuration_menu);
        // The refresh runs asynchronously, and its dialog text is the signal that it has ended.
        waitUntil(() -> "Sync Server URLs Have Been Refreshed.".equals(lastDialogMessage()));
        assertEquals(backup, PreferenceManager.getDefaultSharedPreferences(context).getString("url2", ""));

        Menu menu = optionsMenu(main.get());
        String host = "127.0.0.1:" + server.url().split("[:/]")[4];
        assertEquals(host, menu.findItem(R.id.server2_menu).getTitle().toString());
        assertTrue(menu.findItem(R.id.server2_menu).isVisible());
        // Only two URLs are configured, so the third server item stays hidden.
        assertFalse(menu.findItem(R.id.server3_menu).isVisible());

        shadowOf(main.get()).clickMenuItem(R.id.server2_menu);
        assertTrue(menu.findItem(R.id.server2_menu).isChecked());
        // The URL in use is the chosen one with the service name suffixed as shown.
        String versioned = backup.replace("ZenlaTecDataService", "ZenlaTecDataService5010F");
        assertEquals(versioned, Common.WebserviceURL);
        // This is cleared so that the wait below can tell when the new sync has finished.
        Common.LastSuccessfulSync = "";
        shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
        waitUntil(() -> !Common.SyncInProcess && !"".equals(Common.LastSuccessfulSync));

        // After a sync through the chosen server, its versioned URL is kept in the
        // "currentWebServiceURL" preference.
        assertEquals(versioned, PreferenceManager.getDefaultSharedPreferences(context).getString("currentWebServiceURL", ""));
    }

    @Test
    public void dashboardAndReportsOpenInTheBrowserOnTheSyncHost() throws Exception {
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values ('RM_ShowZenlaTecReports', '1')");
        ActivityController<Main> main = loggedInMain();
        String host = "127.0.0.1:" + server.url().split("[:/]")[4];
        // This discards the activity started at login, so the next intent read is the dashboard's.
        shadowOf(main.get()).getNextStartedActivity();

        assertTrue(optionsMenu(main.get()).findItem(R.id.zenlaTecReports_menu).isVisible());
        shadowOf(main.get()).clickMenuItem(R.id.dashboard_menu);
        Intent dashboard = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dashboard.getAction());
        assertEquals("https://" + host, dashboard.getDataString());

        shadowOf(main.get()).clickMenuItem(R.id.zenlaTecReports_menu);
        // The reports item adds "/routemanreports" to the same https host.
        assertEquals("https://" + host + "/routemanreports", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }

    /**
     * Builds an options menu without the action bar. PopupMenu supplies an empty Menu, and Main's
     * own create and prepare callbacks fill it and set titles and visibility. A fresh menu is
     * built on each call, so it reflects the state at that moment.
     */
    private static Menu optionsMenu(Main main) {
        Menu menu = new PopupMenu(main, main.imgSyncStatus).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }
}
