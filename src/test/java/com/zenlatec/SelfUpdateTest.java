package com.zenlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest extends AppTest {

    @Test
    public void aNewerVersionOnTheServerIsDownloadedAndHandedToTheInstaller() throws Exception {
        settled(syncedMain().get());

        // nothing newer: the start-up check reports the app up to date
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitUntil(() -> ShadowToast.showedToast("RouteMobile Is Up To Date..."));
        settled(main.get());

        byte[] apk = "newer RouteMobile package".getBytes("UTF-8");
        File version = new File(workDir(server), "files/RouteMobile/5011A");
        version.mkdirs();
        Files.write(new File(version, "routemobile.apk").toPath(), apk);

        main = Robolectric.buildActivity(Main.class).setup();
        ActivityController<Main> started = main;
        waitUntil(() -> installIntent(started.get()) != null);
        Intent install = installIntent(started.get());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // from Android 7 the installer is handed the package through the app's FileProvider, as a file URI throws
        assertEquals("content://com.zenlatec.fileprovider/download/RouteMobile.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, context.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    /** Waits until a Main's start-up work (status upload, network icons) is done and its threads have ended, before the next Main replaces it. */
    private static void settled(Main main) throws InterruptedException {
        waitUntil(() -> main.getTitle().toString().startsWith("RouteMobile - ") && SyncTest.iconOf(main.imgNetworkConnection) == R.drawable.bullet_green_thin);
        awaitAppThreads();
    }

    /** The package installer's intent, once the activity has started it. */
    static Intent installIntent(android.app.Activity activity) {
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity())
            if (Intent.ACTION_VIEW.equals(next.getAction()) && "application/vnd.android.package-archive".equals(next.getType()))
                installs.put(activity, next);
        return installs.get(activity);
    }

    private static final java.util.Map<android.app.Activity, Intent> installs = new java.util.WeakHashMap<android.app.Activity, Intent>();

    /** The stand-in's work directory, where its database file lives and whose files/ folder it serves. */
    static File workDir(com.zenlatec.backoffice.BackOfficeServer server) throws Exception {
        return new File(server.connection().getMetaData().getURL().substring("jdbc:sqlite:".length())).getParentFile();
    }
}
