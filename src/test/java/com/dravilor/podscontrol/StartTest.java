/*
 * Robolectric tests of the start from the launcher intent, of leaving IntroActivity through its
 * back dialog, and of the pairing screen's text. open turns each started intent into a class and
 * drives its lifecycle. So every step follows the intent the previous screen actually sent, not a
 * class the test picks.
 */
package com.dravilor.podscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravilor.podscontrol.activity.IntroActivity;
import com.dravilor.podscontrol.activity.PairingActivity;
import com.dravilor.podscontrol.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start as the host runs it, Intro's exit and the pairing screen. Run alone, it prints each
 * screen the launcher intent reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the activity that the intent names, as the host would, and prints it. */
    static Activity open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so an intent without one throws a
        // NullPointerException here.
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("screen: " + screen.getSimpleName());
        // As on a device, an activity that finishes in onCreate goes no further.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        // A screen that finished in onCreate is returned as it is, so callers can assert
        // isFinishing on it.
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    @Test
    public void launcherReachesIntroWhileNotSetUp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // The launcher finishes itself right after starting the main screen.
        Activity splash = open(launcher);
        assertTrue(splash.isFinishing());
        // The interstitial the launcher began loading must report loaded by now.
        assertTrue(main_splesh_screen.interstitialAd.isAdLoaded());
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        assertTrue(main instanceof SettingsActivity);
        // The main screen also finishes in onCreate because the app is not set up.
        assertTrue(main.isFinishing());
        // The intro intent is read from the application's shadow, not the main screen's.
        Activity intro = open(shadowOf(app).getNextStartedActivity());
        assertTrue(intro instanceof IntroActivity);
    }

    @Test
    public void introBackExitsThroughGoodbyeScreen() throws Exception {
        // These static ad fields are normally set by the launcher's onCreate; this test skips the
        // launcher, so it sets them itself.
        main_splesh_screen.adtype = "facebook";
        main_splesh_screen.ads = false;
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);

        intro.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit App", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted after the click, so the intro can finish and start the next screen.
        ShadowLooper.idleMainLooper();
        assertTrue(intro.isFinishing());

        Activity exit = open(shadowOf(intro).getNextStartedActivity());
        ViewGroup content = exit.findViewById(android.R.id.content);
        // The goodbye TextView is the first child of the content view.
        assertEquals("Goodbye!", ((TextView) content.getChildAt(0)).getText().toString());
        // Advancing one second reaches the 1000 ms delay that exit posts before
        // finishAndRemoveTask.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(exit.isFinishing());
    }

    @Test
    public void pairingShowsItsLayout() {
        PairingActivity pairing = Robolectric.setupActivity(PairingActivity.class);
        assertEquals(pairing.getString(R.string.pairing_message),
                ((TextView) pairing.findViewById(R.id.pairing_message)).getText().toString());
    }
}
