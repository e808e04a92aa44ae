package com.quavavio.app;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity in Robolectric as a new user would, walks the onboarding to the
 * Tasks page and prints what each screen shows, with screenshots under target/.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws Exception {
        xnotes.stubs.AndroidKeyStoreStandIn.install();
        new xnotes.stubs.DriveStandInServer(0).start().useForDriveBackup();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int step = 1; step <= 3; step++) {
            View dialog = Ui.dialogView();
            System.out.println("== Onboarding step " + step + ": " + Ui.texts(dialog));
            Ui.screenshot(dialog, "target/start-onboarding-" + step + ".png");
            if (step == 3) { Ui.tap(dialog, "I agree to the Terms of Use and Privacy Policy"); Ui.tap(dialog, "Start using xNotes"); }
            else Ui.tap(dialog, "Continue");
        }
        if (Ui.dialogView() != null) throw new AssertionError("Onboarding still showing: " + Ui.texts(Ui.dialogView()));
        View root = a.getWindow().getDecorView();
        System.out.println("== Main screen: " + Ui.texts(root));
        Ui.screenshot(root, "target/start-tasks.png");
        System.out.println("Screenshots written to target/start-*.png");
    }
}
