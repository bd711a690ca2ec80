/*
 * Walks the setup screens. IntroActivity asks for fine location and routes its two buttons,
 * BluetoothActivity turns the adapter on and then opens a named activity, DevicesActivity saves
 * the tapped bonded device, and SuccessActivity marks the app configured. The Intro buttons share
 * static ad pacing in main_splesh_screen. setUp resets that pacing before each test, along with a
 * fresh interstitial that reports loaded only after loadAd. Tests read where a screen went with
 * nextScreen, which removes the intent it returns, so repeated calls step through the started
 * activities in order.
 */
package com.dravilor.podscontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.main_splesh_screen;
import com.facebook.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Setup: Intro's permission and buttons with the ad pacing, BluetoothActivity, DevicesActivity and
 * SuccessActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // Ads are on, with counter 3 and increment 1. As the tests below show, a tap made while
        // increment equals counter waits for the interstitial, other taps go straight on, and the
        // waiting tap brings increment back to 1.
        main_splesh_screen.ads = true;
        main_splesh_screen.adtype = "facebook";
        main_splesh_screen.counter = 3;
        main_splesh_screen.increment = 1;
        main_splesh_screen.interstitialAd = new InterstitialAd(RuntimeEnvironment.getApplication(), "test");
        shadowOf(adapter).setEnabled(true);
    }

    private IntroActivity grantedIntro() {
        // Granting before the activity is set up lets the buttons go on to the next screen instead
        // of explaining the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.setupActivity(IntroActivity.class);
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Explicit intents are named by their target class, and implicit ones, such as system
        // settings pages, by their action. Null means nothing more was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void introAsksForLocationAndShowsTheResult() {
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission GRANTED", ShadowToast.getTextOfLatestToast());
        // An empty result array, as Android passes when the request is interrupted, counts as not
        // granted.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals("Permission Needed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWithoutPermissionExplainsAndAsksAgain() {
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        ShadowActivity.PermissionsRequest atLaunch = shadowOf(intro).getLastRequestedPermission();
        // Drops whatever the launch started, so the check below sees only the tap's effect.
        shadowOf(intro).getNextStartedActivity();
        // With the rationale flag set, the tap shows an explanation dialog instead of opening a
        // screen. The dialog's positive button makes a new request, a different object from the
        // one made at launch.
        shadowOf(intro.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);

        intro.findViewById(R.id.check_connection_button_paired).performClick();
        assertNull(nextScreen(intro));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission needed", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotSame(atLaunch, shadowOf(intro).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pairedOpensDevicesAndEveryThirdTapWaitsForTheAd() {
        IntroActivity intro = grantedIntro();
        intro.findViewById(R.id.check_connection_button_paired).performClick();
        // First tap: increment is 1 and Bluetooth is on, so Devices opens at once.
        assertEquals(DevicesActivity.class.getName(), nextScreen(intro));

        // Second tap, with Bluetooth off, goes through BluetoothActivity, which gets Devices'
        // class name in the class extra.
        shadowOf(adapter).setEnabled(false);
        intro.findViewById(R.id.check_connection_button_paired).performClick();
        Intent viaBluetooth = shadowOf(intro).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), viaBluetooth.getComponent().getClassName());
        assertEquals(DevicesActivity.class.getName(), viaBluetooth.getStringExtra("class"));

        // Third tap: increment has reached 3, so a progress HUD shows and nothing opens while the
        // ad is unloaded. Once loadAd marks the ad loaded, the next second of idling hides the HUD
        // and opens the screen, and increment is back to 1.
        intro.findViewById(R.id.check_connection_button_paired).performClick();
        assertTrue(intro.hud.isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(nextScreen(intro));
        main_splesh_screen.interstitialAd.loadAd();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(intro.hud.isShowing());
        assertEquals(BluetoothActivity.class.getName(), nextScreen(intro));
        assertEquals(1, main_splesh_screen.increment);
    }

    @Test
    public void notPairedStacksBluetoothSettingsOverDevicesWithTheSamePacing() {
        // Starting at 2, the first tap goes straight through and the second is the pacing tap.
        // With the ad loaded beforehand, that second tap opens at once with no wait.
        main_splesh_screen.increment = 2;
        IntroActivity intro = grantedIntro();
        intro.findViewById(R.id.check_connection_button_not_paired).performClick();
        // The not-paired button starts Bluetooth settings first and Devices second, the same pair
        // on every tap.
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, nextScreen(intro));
        assertEquals(DevicesActivity.class.getName(), nextScreen(intro));

        main_splesh_screen.interstitialAd.loadAd();
        intro.findViewById(R.id.check_connection_button_not_paired).performClick();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, nextScreen(intro));
        assertEquals(DevicesActivity.class.getName(), nextScreen(intro));
        assertEquals(1, main_splesh_screen.increment);
    }

    @Test
    public void anAdThatNeverLoadsIsSkippedAfterTheWait() {
        main_splesh_screen.increment = 3;
        IntroActivity intro = grantedIntro();
        intro.findViewById(R.id.check_connection_button_paired).performClick();
        // The HUD is still up after 4 seconds and gone by 5, after which the screen opens without
        // an ad. The same limit holds for the not-paired button.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(intro.hud.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(intro.hud.isShowing());
        assertEquals(DevicesActivity.class.getName(), nextScreen(intro));

        main_splesh_screen.increment = 3;
        intro.findViewById(R.id.check_connection_button_not_paired).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(intro.hud.isShowing());
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, nextScreen(intro));
    }

    private static BluetoothActivity bluetoothActivity(String classExtra) {
        // The class extra is the full class name of the activity to open once Bluetooth is on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothActivity.class)
                .putExtra("class", classExtra);
        return Robolectric.buildActivity(BluetoothActivity.class, intent).setup().get();
    }

    @Test
    public void bluetoothActivityOpensTheClassOnlyWhenBluetoothWasTurnedOn() {
        BluetoothActivity activity = bluetoothActivity(DevicesActivity.class.getName());
        activity.findViewById(R.id.bluetooth_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // A cancelled enable request keeps the screen open; only RESULT_OK finishes it and opens
        // the named class.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(DevicesActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void bluetoothActivityWithAMissingOrWrongClassOnlyFinishes() {
        // A missing extra and a name with no such class end the same way after RESULT_OK: the
        // screen finishes and starts nothing.
        for (String extra : new String[]{null, "com.dravilor.podscontrol.activity.Missing"}) {
            BluetoothActivity activity = bluetoothActivity(extra);
            activity.findViewById(R.id.bluetooth_button).performClick();
            Intent request = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
            assertTrue(activity.isFinishing());
            assertNull(nextScreen(activity));
        }
    }

    @Test
    public void devicesListSavesTheTappedDeviceAndSuccessFinishesSetup() {
        BluetoothDevice pods = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pods).setName("My Pods");
        // The list is filled from the adapter's bonded devices and shows each by its name.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pods));
        DevicesActivity devices = Robolectric.setupActivity(DevicesActivity.class);
        ListView list = devices.findViewById(R.id.devicesList);
        assertEquals("My Pods", list.getAdapter().getItem(0).toString());

        // Tapping position 0 saves that device's address as the MAC. The devices button,
        // separately, opens Bluetooth settings.
        list.performItemClick(null, 0, 0);
        assertEquals("00:11:22:33:44:55", Settings.getMac());
        assertEquals(SuccessActivity.class.getName(), nextScreen(devices));
        devices.findViewById(R.id.devices_button).performClick();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, nextScreen(devices));

        SuccessActivity success = Robolectric.setupActivity(SuccessActivity.class);
        // Success is the step that sets the configured flag, and it then moves on to the settings
        // screen.
        success.findViewById(R.id.success_button).performClick();
        assertTrue(Settings.isAppConfigured());
        assertEquals(SettingsActivity.class.getName(), nextScreen(success));
    }
}
