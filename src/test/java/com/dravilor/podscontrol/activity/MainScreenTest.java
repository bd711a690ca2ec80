/*
 * Drives SettingsActivity against the ConnectedAppTest fixture and checks what the screen, App and
 * Core do together. Tests choose the connection state by putting the saved device into connected
 * or by sending ACL broadcasts. They then read the title and status text, the service App started,
 * Core's foreground notification and Settings. Spinner choices are checked end to end with the
 * media-button helpers of TapActionsTest against the running Core. Button tests follow the
 * activities each click starts, read through the shadow's getNextStartedActivity.
 */
package com.dravilor.podscontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.core.Core;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.core.TapActionsTest;
import com.dravilor.podscontrol.struct.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen with App and the Core service: connection state, spinners, buttons, reset.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ConnectedAppTest {

    /**
     * Checks the status line by both its string and its color, so the right text in the wrong
     * color still fails.
     */
    private static void assertStatus(SettingsActivity main, int text, int color) {
        TextView subTitle = main.findViewById(R.id.generalSubTitle);
        assertEquals(main.getString(text), subTitle.getText().toString());
        assertEquals(main.getResources().getColor(color), subTitle.getCurrentTextColor());
    }

    @Test
    public void connectedDeviceShowsItsNameInGreenWithTheServiceStarted() {
        // Listing the device before the screen opens makes the A2DP proxy report it as already
        // connected, with no ACL broadcast needed.
        connected.add(adapter.getRemoteDevice(MAC));
        SettingsActivity main = mainScreen();
        assertEquals("My Pods", ((TextView) main.findViewById(R.id.generalTitle)).getText().toString());
        assertStatus(main, R.string.general_connected, R.color.textGreenColor);
        // The fixture started Core through buildService, so a started service recorded here comes
        // from the app asking the system for Core.
        assertEquals(Core.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onlyTheSavedDevicesBroadcastsChangeTheState() {
        SettingsActivity main = mainScreen();
        assertStatus(main, R.string.general_disconnected, R.color.textRedColor);
        assertNull(shadowOf(app).getNextStartedService());

        // An address other than MAC must leave the state alone in both directions. Only MAC's
        // connect and disconnect flip it, and MAC's disconnect also makes Core stop itself.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:FF");
        assertStatus(main, R.string.general_disconnected, R.color.textRedColor);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, MAC);
        assertStatus(main, R.string.general_connected, R.color.textGreenColor);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:FF");
        assertStatus(main, R.string.general_connected, R.color.textGreenColor);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, MAC);
        assertStatus(main, R.string.general_disconnected, R.color.textRedColor);
        assertTrue(shadowOf(core).isStoppedBySelf());
    }

    @Test
    public void spinnersStoreTheChoiceAndHandItToTheRunningService() {
        connected.add(adapter.getRemoteDevice(MAC));
        SettingsActivity main = mainScreen();
        Spinner quadTap = main.findViewById(R.id.spinner_quad_tap);
        // The spinner has one entry per Action, in ordinal order, which is why setSelection takes
        // VOLUME_UP's ordinal.
        assertEquals(Action.values().length, quadTap.getCount());

        quadTap.setSelection(Action.VOLUME_UP.ordinal());
        // Idling lets the spinner's selection listener run; it saves the choice under the false
        // key, which is the quad tap.
        ShadowLooper.idleMainLooper();
        assertEquals(Action.VOLUME_UP, Settings.getUserAction(false));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MediaSession.Callback buttons = TapActionsTest.mediaButtons(core);
        // Two taps make a quad tap, and the volume goes from 5 to 6. No looper idle follows the
        // taps, so the quad action has already run by the end of the second tap.
        TapActionsTest.tap(buttons);
        TapActionsTest.tap(buttons);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void serviceRunsInTheForegroundUntilStopped() {
        // setUp already started Core, so its foreground notification exists without the screen
        // being opened.
        Notification notification = shadowOf(core).getLastForegroundNotification();
        assertEquals(app.getString(R.string.core_airpods_connected), shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_status_bar_logo, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), tap.getComponent().getClassName());

        // stopService both stops the service itself and takes it out of the foreground.
        core.stopService();
        assertTrue(shadowOf(core).isStoppedBySelf());
        assertTrue(shadowOf(core).isForegroundStopped());
    }

    @Test
    public void resetClearsSettingsStopsTheServiceAndReturnsToSetup() {
        connected.add(adapter.getRemoteDevice(MAC));
        SettingsActivity main = mainScreen();
        main.findViewById(R.id.reset_button).performClick();
        assertFalse(Settings.isAppConfigured());
        assertNull(Settings.getMac());
        assertTrue(shadowOf(core).isStoppedBySelf());
        assertTrue(main.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void donateOpensDonatingAndExitOrBackCloseTheApp() {
        SettingsActivity main = mainScreen();
        main.findViewById(R.id.donating_btn).performClick();
        Intent donate = shadowOf(main).getNextStartedActivity();
        assertEquals(DonatingActivity.class.getName(), donate.getComponent().getClassName());
        // The real FirebaseAnalytics takes the event; without a Firebase project it sends nothing.
        Robolectric.buildActivity(DonatingActivity.class, donate).setup().get()
                .findViewById(R.id.donate_button).performClick();

        // Exit finishes the screen and shows a toast. Back is checked on a second, fresh screen
        // because the first one is already finishing.
        main.findViewById(R.id.exit_button).performClick();
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.general_toast_text), ShadowToast.getTextOfLatestToast());
        SettingsActivity other = mainScreen();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void autostartWarningShowsOnMakersThatNeedItAndOpensAppSettings() {
        // The default manufacturer hides the autostart warning. A new screen is opened after the
        // maker is set to Xiaomi, and there the warning shows.
        assertEquals(View.GONE, mainScreen().findViewById(R.id.warning_autostart).getVisibility());
        ShadowBuild.setManufacturer("Xiaomi");
        SettingsActivity main = mainScreen();
        View warning = main.findViewById(R.id.warning_autostart);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        // The warning's dialog, on its positive button, opens this app's details page in system
        // settings, addressed by a package URI.
        clickPositive();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /**
     * Presses the positive button of the most recent dialog, then idles so anything the click
     * posts has run.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationAccessAndPolicyPageWorkWhenCalled() {
        SettingsActivity main = mainScreen();
        // Both are called directly rather than through a view. The permission call shows a dialog
        // whose positive button opens notification-listener settings; the policy page opens with a
        // plain ACTION_VIEW intent.
        main.getNotificationPermission();
        clickPositive();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
        main.openPolicyPage();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }
}
