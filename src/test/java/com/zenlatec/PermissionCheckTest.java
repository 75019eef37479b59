/*
 * Tests the permission flow that Common.PerformPermissionCheck starts. Main opens PermissionCheck
 * for a result, and that screen asks for the two storage permissions. The screen reports a denial
 * in its own dialog and returns a result code, which is passed back to Main by hand; Main then
 * shows the outcome. Four cases are covered: a partial denial, a full grant, a full denial, and a
 * check where both permissions are already held and the screen finishes at once.
 */
package com.zenlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenlatec.classes.Common;
import com.zenlatec.services.RouteMobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest extends AppTest {

    @Test
    public void permissionCheckAsksForTheStoragePermissionsAndReportsTheAnswer() throws Exception {
        ActivityController<Main> main = loggedInMain();
        // The route service is run from its queued intent and the login's activity starts are
        // cleared, so the next lookup returns the PermissionCheck start.
        Robolectric.buildService(RouteMobileService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(main.get()).clearNextStartedActivities();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        Common.PerformPermissionCheck(main.get());
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // Request code 28 tells Main which screen the result comes from when it is passed back.
        assertEquals(28, started.requestCode);
        PermissionCheck check = Robolectric.buildActivity(PermissionCheck.class, started.intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(check).getLastRequestedPermission();
        assertArrayEquals(storage, asked.requestedPermissions);
        // The answer goes straight to the callback: read storage granted, write storage denied.
        check.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        // The denial dialog is shown by the check itself, and the denied write permission comes
        // right after its heading.
        assertTrue(lastDialogMessage(), lastDialogMessage().startsWith("These Permissions Were DENIED:\n" + Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(check.isFinishing());
        // A denial finishes the screen with result code 0.
        assertEquals(0, shadowOf(check).getResultCode());

        Common.PerformPermissionCheck(main.get());
        started = shadowOf(main.get()).getNextStartedActivityForResult();
        check = Robolectric.buildActivity(PermissionCheck.class, started.intent).setup().get();
        asked = shadowOf(check).getLastRequestedPermission();
        // The permissions are also granted on the application shadow, so the app's own permission
        // checks agree with the answer passed to the callback.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(storage);
        check.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(check).getResultCode());
        // Main is given result 1 with the original intent and shows the all-granted message.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(check).getResultCode(), new Intent());
        idle();
        assertEquals("All Requested Permissions Have Been Granted.", lastDialogMessage());
    }

    @Test
    public void mainReportsARefusalAndACheckWithEveryPermissionHeldReturnsAtOnce() throws Exception {
        ActivityController<Main> main = loggedInMain();
        Robolectric.buildService(RouteMobileService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(main.get()).clearNextStartedActivities();

        Common.PerformPermissionCheck(main.get());
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        PermissionCheck check = Robolectric.buildActivity(PermissionCheck.class, started.intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(check).getLastRequestedPermission();
        check.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With both permissions denied, the relayed result makes Main report that not all were
        // granted.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(check).getResultCode(), new Intent());
        idle();
        assertEquals("Not All Requested Permissions Have Been Granted.", lastDialogMessage());

        // With both permissions already held, the check finishes during setup with result 1 and no
        // request is shown.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Common.PerformPermissionCheck(main.get());
        started = shadowOf(main.get()).getNextStartedActivityForResult();
        check = Robolectric.buildActivity(PermissionCheck.class, started.intent).setup().get();
        assertTrue(check.isFinishing());
        assertEquals(1, shadowOf(check).getResultCode());
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(check).getResultCode(), new Intent());
        idle();
        assertEquals("All Requested Permissions Have Been Granted.", lastDialogMessage());
    }
}
