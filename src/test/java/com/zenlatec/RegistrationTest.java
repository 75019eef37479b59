/*
 * Tests a device whose ANDROID_ID the app does not know. Main then opens Configuration with
 * request code 4, and that screen shows the ID and asks PermissionsActivity for the camera
 * permission. Submitting either a password or an empty field reports an UnknownHostException,
 * keeps the screen open and saves no "deviceid" preference.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTest {

    @Test
    public void unregisteredDeviceOpensConfigurationAndTheHostRefusesThePassword() throws Exception {
        // The unknown ID is set before Main is built, and the configuration label must show it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "NEWDEVICE");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals("com.zenlatec.Configuration", intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);

        Configuration config = Robolectric.buildActivity(Configuration.class, intent).setup().get();
        assertTrue(((TextView) config.findViewById(R.id.lblConfiguration)).getText().toString().contains("NEWDEVICE"));
        Intent ask = shadowOf(config).getNextStartedActivity();
        assertEquals("com.zenlatec.permissions.PermissionsActivity", ask.getComponent().getClassName());
        assertTrue(ask.getStringArrayListExtra("permissions").contains(Manifest.permission.CAMERA));

        for (String password : new String[]{"secret", ""}) {
            ((EditText) config.findViewById(R.id.txtConfigurationPassword)).setText(password);
            // Dialogs are reset before each submit so that waitUntil waits for this attempt's
            // message.
            org.robolectric.shadows.ShadowDialog.reset();
            config.findViewById(R.id.btnSubmitConfiguration).performClick();
            waitUntil(() -> lastDialogMessage() != null);
            assertTrue(lastDialogMessage(), lastDialogMessage().contains("UnknownHostException"));
            assertTrue(!config.isFinishing());
        }
        // The default 0 comes back, so no device id was saved by either attempt.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("deviceid", 0));
    }
}
