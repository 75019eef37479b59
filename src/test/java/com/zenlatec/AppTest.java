package com.zenlatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.zenlatec.backoffice.BackOfficeServer;
import com.zenlatec.classes.TestCommon;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the job tests share: the back-office stand-in, a device registration put in place, waiting for the app's work. */
public abstract class AppTest {

    protected BackOfficeServer server;
    protected Context context;

    @Before
    public void startBackOffice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        if (System.getProperty("showlog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = BackOfficeServer.start(0, Files.createTempDirectory("backoffice").toFile());
        TestCommon.uncaught = null;
    }

    @After
    public void stopBackOffice() throws Exception {
        awaitAppThreads();
        TabHostShadow.destroyTabActivities();
        server.stop();
        if (TestCommon.uncaught != null) throw new AssertionError("uncaught in the app", TestCommon.uncaught);
    }

    /** Stores what a registration stores (the registration itself is a licence check that stays in force). */
    protected void register() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "TESTDEVICE");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("deviceid", 7).putString("url", server.url())
                .putString("rmid", "4321").putString("rmcompanyname", "Polar Ice").commit();
    }

    /** Main as a registered device starts it with no database: its full sync run, and Login next. */
    protected ActivityController<Main> syncedMain() throws Exception {
        register();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        runFullSync(main.get());
        return main;
    }

    /** Runs the full sync this activity started last, and hands its result back to it. */
    protected static void runFullSync(android.app.Activity caller) throws InterruptedException {
        Intent sync = shadowOf(caller).getNextStartedActivity();
        PerformFullSync fullSync = Robolectric.buildActivity(PerformFullSync.class, sync).setup().get();
        waitUntil(fullSync::isFinishing);
        shadowOf(caller).receiveResult(sync, shadowOf(fullSync).getResultCode(), new Intent());
        idle();
    }

    /** The Login screen Main asks for, with driver, password and start mileage typed in. */
    protected Login loginScreen(ActivityController<Main> main, String driver, String password, String mileage) {
        Intent login = shadowOf(main.get()).getNextStartedActivity();
        Login screen = Robolectric.buildActivity(Login.class, login).setup().get();
        idle();
        ShadowDialog.reset();
        ((EditText) screen.findViewById(R.id.txtDriver)).setText(driver);
        ((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.txtStartMileage)).setText(mileage);
        return screen;
    }

    /** Main after a full sync and the driver's login, back with its customers. */
    protected ActivityController<Main> loggedInMain() throws Exception {
        return loggedIn(syncedMain());
    }

    /** The driver's login on the Login screen this Main asked for, its result handed back to Main. */
    protected ActivityController<Main> loggedIn(ActivityController<Main> main) throws Exception {
        Intent login = shadowOf(main.get()).peekNextStartedActivity();
        Login screen = loginScreen(main, "JSMITH", "1234", "1000");
        screen.findViewById(R.id.btnSubmitLogin).performClick();
        idle();
        // login's partial sync ends before Main, handed the result, reads the database that the sync closes;
        // what the sync leaves for the main thread runs after the result, as on a device
        for (int i = 0; i < 2000 && appThreadRunning(); i++)
            Thread.sleep(10);
        shadowOf(main.get()).receiveResult(login, shadowOf(screen).getResultCode(), new Intent());
        idle();
        return main;
    }

    /** Rows of the back-office stand-in's database. */
    protected java.util.List<java.util.Map<String, Object>> serverRows(String sql, Object... params) {
        try {
            return server.query(sql, params);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message of the dialog last shown. */
    static String lastDialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /**
     * Waits (at most 20 s) for the app's background threads to end, so that none outlives its test
     * and meets the next test's Main (Common's state is static).
     */
    static void awaitAppThreads() throws InterruptedException {
        for (int i = 0; i < 2000 && appThreadRunning(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Whether another thread runs the app's own code: classes of the main build, not the tests' (a printer test's reader, the back-office stand-in). */
    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().startsWith("com.zenlatec.") && appClasses.computeIfAbsent(frame.getClassName(), AppTest::ofTheApp))
                        return true;
        return false;
    }

    private static final java.util.Map<String, Boolean> appClasses = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean ofTheApp(String className) {
        java.net.URL file = AppTest.class.getClassLoader().getResource(className.replace('.', '/') + ".class");
        return file != null && !file.getPath().contains("/test-classes/");
    }

    /**
     * Asks Main for a partial sync until the condition holds: a sync asked for while another is under
     * way is skipped, as the driver sees; he asks again once its work has ended.
     */
    static void syncUntil(ActivityController<Main> main, BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 5 && !condition.getAsBoolean(); tries++) {
            awaitAppThreads();
            shadowOf(main.get()).clickMenuItem(R.id.sync_menu);
            for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
                idle();
                Thread.sleep(10);
            }
        }
        waitUntil(condition);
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
