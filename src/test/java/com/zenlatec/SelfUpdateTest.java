package com.zenlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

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
        syncedMain();

        // nothing newer: the start-up check reports the app up to date
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitUntil(() -> ShadowToast.showedToast("RouteMobile Is Up To Date..."));

        byte[] apk = "newer RouteMobile package".getBytes("UTF-8");
        File version = new File(serverWorkDir(), "files/RouteMobile/5011A");
        version.mkdirs();
        Files.write(new File(version, "routemobile.apk").toPath(), apk);

        main = Robolectric.buildActivity(Main.class).setup();
        ActivityController<Main> started = main;
        waitUntil(() -> installIntent(started) != null);
        Intent install = installIntent(started);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(Uri.parse(install.getDataString()).getPath()).toPath()));
    }

    private static Intent install;

    /** The package installer's intent, once Main has started it. */
    private static Intent installIntent(ActivityController<Main> main) {
        for (Intent next = shadowOf(main.get()).getNextStartedActivity(); next != null; next = shadowOf(main.get()).getNextStartedActivity())
            if (Intent.ACTION_VIEW.equals(next.getAction()))
                install = next;
        return install;
    }

    /** The stand-in's work directory, where its database file lives. */
    private File serverWorkDir() throws Exception {
        return new File(server.connection().getMetaData().getURL().substring("jdbc:sqlite:".length())).getParentFile();
    }
}
