/*
 * Shared fixture for the activity tests. Before each test, setUp enables the shadow Bluetooth
 * adapter, names the device at MAC and installs an A2DP profile proxy backed by the connected
 * list. It then saves MAC as the configured device and starts Core; tearDown calls App.stopService
 * afterwards. Subclasses fill connected before calling mainScreen, and use acl to deliver ACL
 * broadcasts for any address.
 */
package com.dravilor.podscontrol.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.core.Core;
import com.dravilor.podscontrol.core.Settings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A set-up app whose saved device the A2DP profile lists when it is in {@link #connected}, with a
 * started Core that App binds to.
 */
abstract class ConnectedAppTest {

    static final String MAC = "00:11:22:33:44:55";

    /** What the A2DP profile lists as connected. */
    final List<BluetoothDevice> connected = new ArrayList<>();
    App app;
    BluetoothAdapter adapter;
    Core core;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(MAC)).setName("My Pods");
        // Every call on the proxy except equals returns the connected list, so profile queries
        // such as getConnectedDevices see whatever a test has added. equals is answered by
        // identity because a list cannot stand in for its boolean result.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, (BluetoothProfile) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BluetoothProfile.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : connected));
        Settings.setMac(MAC);
        Settings.setAppConfigured(true);
        startCore();
    }

    /** Starts Core as the system would and lets App's bindService reach it. */
    void startCore() {
        // Runs create and then onStartCommand, as a real start would. It then maps Core's
        // component to this instance's binder, so App's bindService connects to the same Core the
        // tests inspect.
        core = Robolectric.buildService(Core.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Core.class), core.onBind(null));
    }

    @After
    public void tearDown() {
        App.stopService();
    }

    SettingsActivity mainScreen() {
        SettingsActivity main = Robolectric.setupActivity(SettingsActivity.class);
        // Drains work queued on the main looper during setup, so the screen's state has settled
        // before a test reads it.
        ShadowLooper.idleMainLooper();
        return main;
    }

    void acl(String action, String mac) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac)));
        ShadowLooper.idleMainLooper();
    }
}
