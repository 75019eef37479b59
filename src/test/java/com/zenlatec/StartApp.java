/*
 * Starts the back-office server on a free port with a temporary data directory, then launches Main
 * in Robolectric. If Main starts another activity, that one is built and shown. The visible,
 * non-empty texts of the resulting screen's view tree are then printed to standard output. Nothing
 * is asserted.
 */
package com.zenlatec;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlatec.backoffice.BackOfficeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.file.Files;

/**
 * The start: the back-office stand-in on 127.0.0.1, then the launcher activity Main in
 * Robolectric, and the text of the first screen the user sees printed.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, and url() reports which one it took.
        BackOfficeServer server = BackOfficeServer.start(0, Files.createTempDirectory("backoffice").toFile());
        System.out.println("Back-office stand-in: " + server.url());
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        // Runs pending main-looper work so that Main gets to start its next activity.
        AppTest.idle();
        Activity shown = main;
        android.content.Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        if (next != null) {
            // Builds the started activity from the class named in the intent and passes it the
            // intent, so that its extras reach it.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            AppTest.idle();
        }
        System.out.println("First screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView(), "  ");
        server.stop();
    }

    /**
     * Walks the view tree depth first and prints each TextView, including subclasses such as
     * buttons, whose text is not empty. The indent is passed on unchanged, so the output stays
     * flat.
     */
    static void print(View view, String indent) {
        // Both INVISIBLE and GONE views return here, so a whole hidden subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
