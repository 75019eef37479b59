/*
 * Robolectric tests of the app's three exit paths: Main's exit menu, the login screen's exit menu,
 * and closing configuration on a new device. The two exit tests share assertExitEndsTheProcess. It
 * waits for the back office to record the shutdown, checks the toast, and advances the main looper
 * by 3 s. It then creates the ExitActivity that Main started and checks that the process was
 * killed. Each test clears ShadowProcess's kill record first, so the final wasKilled check can
 * only see this test's exit.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.zenlatec.classes.Common;
import com.zenlatec.services.RouteMobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExitTest extends AppTest {

    @Test
    public void exitMenuLogsTheShutDownStopsTheServiceAndEndsTheProcess() throws Exception {
        ShadowProcess.clearKilledProcesses();
        ActivityController<Main> main = loggedInMain();
        // The service is built from the intent Main started and given one start command, so the
        // isStoppedBySelf check at the end has a live instance to inspect.
        ServiceController<RouteMobileService> service = Robolectric.buildService(RouteMobileService.class,
                shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        // Dropping earlier started activities makes getNextStartedActivity in
        // assertExitEndsTheProcess return the ExitActivity intent.
        shadowOf(main.get()).clearNextStartedActivities();
        // The menu is not built until the sync flag clears.
        waitUntil(() -> !Common.SyncInProcess);

        // Main started with no database: its menu, not built then, is built once the full sync has loaded the settings
        android.view.Menu menu = new android.widget.PopupMenu(main.get(), main.get().getWindow().getDecorView()).getMenu();
        assertTrue(main.get().onCreateOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.exit_menu).isVisible());
        shadowOf(main.get()).clickMenuItem(R.id.exit_menu);
        assertExitEndsTheProcess(main);
        // Only this test builds the service, so only this test can check that it stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void exitFromLoginBeforeAnyDriverLoggedInEndsTheProcessWithoutTheService() throws Exception {
        ShadowProcess.clearKilledProcesses();
        ActivityController<Main> main = syncedMain();
        // The intent is peeked rather than taken, so it can be handed back to Main with the login
        // screen's result below.
        Intent login = shadowOf(main.get()).peekNextStartedActivity();
        Login screen = loginScreen(main, "", "", "");
        shadowOf(screen).clickMenuItem(R.id.exit_menu_login);
        // Main receives the login screen's result code, and that is what sets off its exit path.
        shadowOf(main.get()).receiveResult(login, shadowOf(screen).getResultCode(), new Intent());
        assertExitEndsTheProcess(main);
    }

    /** Main's exit: the shutdown reaches the back office, the driver is told, and ExitActivity ends the process 3 s later. */
    private void assertExitEndsTheProcess(ActivityController<Main> main) throws Exception {
        // The server row's LastShutDown becomes non-null only once the shutdown report has reached
        // the back office.
        waitUntil(() -> !serverRows("select LastShutDown from DeviceStatus where DeviceID=7 and LastShutDown is not null").isEmpty());
        assertEquals("RouteMobile Is Shutting Down...", ShadowToast.getTextOfLatestToast());

        // The 3 s idle runs Main's delayed start of ExitActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent exit = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.zenlatec.ExitActivity", exit.getComponent().getClassName());
        // Creating ExitActivity is the step that kills the process checked on the next line.
        Robolectric.buildActivity(ExitActivity.class, exit).create();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void closingConfigurationRestartsTheAppThroughAnAlarm() throws Exception {
        ShadowProcess.clearKilledProcesses();
        // With a fresh ANDROID_ID, Main opens the configuration activity first, which the next
        // line takes as its next started activity.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "NEWDEVICE");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        Intent configuration = shadowOf(main.get()).getNextStartedActivity();
        // Result code 0 is Activity.RESULT_CANCELED, so configuration is closed without
        // completing.
        shadowOf(main.get()).receiveResult(configuration, 0, new Intent());
        idle();
        assertEquals("Please Restart RouteMobile", lastDialogMessage());

        // After 3 s, the restart alarm must be scheduled with a PendingIntent for Main, the
        // restart toast shown, and the process killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals("com.zenlatec.Main", shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("RouteMobile Is Restarting...", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
