package com.zenlatec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.zenlatec.backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the job tests share: the back-office stand-in, a device registration put in place, waiting for the app's work. */
public abstract class AppTest {

    protected BackOfficeServer server;
    protected Context context;

    @Before
    public void startBackOffice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = BackOfficeServer.start(0, Files.createTempDirectory("backoffice").toFile());
    }

    @After
    public void stopBackOffice() throws Exception {
        server.stop();
    }

    /** Stores what a registration stores (the registration itself is a licence check that stays in force). */
    protected void register() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "TESTDEVICE");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("deviceid", 7).putString("url", server.url())
                .putString("rmid", "4321").putString("rmcompanyname", "Polar Ice").commit();
    }

    /** Runs the main looper until nothing is left on it. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's background threads finish meanwhile). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
