/*
 * Robolectric tests of the charge display from switch to text. They build raw BLE adverts, pass
 * them straight to the scan callbacks registered with the shadow LE scanner, and read what each
 * ChargeLayout then shows. advert encodes one manufacturer-data structure, and pods fills in the
 * 27-byte payload that Scanner.decode accepts, so tests vary only the status, pod and case bytes.
 * Because receive calls the callbacks directly, the scan filter is bypassed, and decode's own
 * checks decide which adverts are dropped.
 */
package com.dravilor.podscontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.activity.support.ChargeLayout;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.struct.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The charge display: the switch, the BLE scan in Core and the decoding of the earbuds' adverts.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryChargeTest extends ConnectedAppTest {

    /** A raw advert: one manufacturer-data structure of the given company. */
    static ScanResult advert(int company, int... data) {
        // Four header bytes come before the payload: length, AD type, and the company ID with its
        // low byte first.
        byte[] bytes = new byte[data.length + 4];
        // The length counts the type byte, the two company bytes and the payload. For the 27-byte
        // earbud payload that is 30, in a 31-byte record.
        bytes[0] = (byte) (data.length + 3);
        // 0xFF is the manufacturer-specific-data AD type that
        // ScanRecord.getManufacturerSpecificData looks up by company.
        bytes[1] = (byte) 0xFF;
        bytes[2] = (byte) company;
        bytes[3] = (byte) (company >> 8);
        for (int i = 0; i < data.length; i++) bytes[i + 4] = (byte) data[i];
        // No device, an RSSI of -50 and timestamp 0; Scanner reads only the scan record.
        return new ScanResult(null, ScanRecord.parseFromBytes(bytes), -50, 0);
    }

    /** A proximity-pairing advert of the earbuds with the given status, pod and case bytes. */
    static ScanResult pods(int status, int podLevels, int caseLevel) {
        // Bytes not set stay 0. decode reads only bytes 0, 1, 5, 6 and 7.
        int[] data = new int[27];
        data[0] = 0x07;
        data[1] = 0x19;
        data[5] = status;
        data[6] = podLevels;
        data[7] = caseLevel;
        return advert(0x004C, data);
    }

    private void receive(ScanResult result) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Lets any work posted by the listeners reach the views before the asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String shown(SettingsActivity main, int id) {
        ChargeLayout layout = main.findViewById(id);
        // Child 2 is the preloader and child 1 the charge text, because onFinishInflate appends
        // both after the child inflated from the layout.
        return layout.getChildAt(2).getVisibility() == View.VISIBLE ? "preloader"
                : ((TextView) layout.getChildAt(1)).getText().toString();
    }

    private static void assertShown(SettingsActivity main, String left, String right, String caseCharge) {
        assertEquals(List.of(left, right, caseCharge), List.of(shown(main, R.id.charge_ll_left),
                shown(main, R.id.charge_ll_right), shown(main, R.id.charge_ll_case)));
    }

    private SettingsActivity bleMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return mainScreen();
    }

    @Test
    public void advertsOfTheConnectedEarbudsShowTheirCharges() {
        Settings.setShowBatteryChargeState(true);
        startCore();
        connected.add(adapter.getRemoteDevice(MAC));
        SettingsActivity main = bleMainScreen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.battery_charge_layout).getVisibility());
        assertShown(main, "preloader", "preloader", "preloader");

        // 0xA9 splits into 10 and 9. Status bit 0x20 is set, so left takes the low nibble: 90%
        // left and 100% right. Case 0x0F gives 15, which is above 10 and so unknown.
        receive(pods(0x20, 0xA9, 0x0F));
        assertShown(main, "90%", "100%", "unknown");
        // After the disconnect broadcast for the stored address, the layouts fall back to the
        // dash.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, MAC);
        assertShown(main, "—", "—", "—");
    }

    @Test
    public void switchStartsAndStopsTheScan() {
        connected.add(adapter.getRemoteDevice(MAC));
        SettingsActivity main = bleMainScreen();
        assertShown(main, "off", "off", "off");
        Switch charge = main.findViewById(R.id.charge_switcher);

        // Checking the switch saves the setting and registers exactly one scan callback. Before
        // any advert, the layouts show the dash that ChargeLayout.reset sets.
        charge.setChecked(true);
        assertTrue(Settings.needShowBatteryCharge());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertShown(main, "—", "—", "—");
        // Unchecking removes the callback and returns the layouts to the off text.
        charge.setChecked(false);
        assertFalse(Settings.needShowBatteryCharge());
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertShown(main, "off", "off", "off");
    }

    @Test
    public void withoutARunningServiceTheSwitchShowsThatItCannotScan() {
        SettingsActivity main = bleMainScreen();
        ((Switch) main.findViewById(R.id.charge_switcher)).setChecked(true);
        // No core was started here, so App.tryStartScan returns false, which matches the
        // can't-scan text of ChargeLayout.activate(false).
        assertShown(main, "can't scan", "can't scan", "can't scan");
    }

    @Test
    public void advertsAreDecodedByTheirStatusBitAndOthersIgnored() {
        List<DeviceInfo> infos = new ArrayList<>();
        // The listener collects every decoded DeviceInfo, so the list size counts accepted
        // adverts.
        core.addDeviceUpdatesListener(getClass(), infos::add);
        assertTrue(core.startScan());

        // 0x37 splits into 3 and 7. With the status bit set, left takes the low nibble: 70 and 30.
        // The case byte 0xF5 is masked to 5, giving 50.
        receive(pods(0x20, 0x37, 0xF5));
        // With the status bit clear, left takes the high nibble: 30 and 70, and case 0.
        receive(pods(0x00, 0x37, 0x00));
        // 0xFB gives 15 and 11, both above 10, so both pods read -1, while case 10 gives 100.
        receive(pods(0x00, 0xFB, 0x0A));
        // Right company but a 7-byte payload, so decode's length check rejects it.
        receive(advert(0x004C, 0x10, 0x05, 0x01, 0x18, 0x44, 0x00, 0x00));
        // Another company's data: the lookup by the earbuds' company ID returns null, even though
        // these bytes begin 0x07 0x19.
        receive(advert(0x0006, 0x07, 0x19, 0x01, 0x0E, 0x20, 0x00, 0x37, 0x05));
        assertEquals(3, infos.size());
        assertEquals(List.of(70, 30, 50), charges(infos.get(0)));
        assertEquals(List.of(30, 70, 0), charges(infos.get(1)));
        assertEquals(List.of(-1, -1, 100), charges(infos.get(2)));
    }

    @Test
    public void aRepeatedStartKeepsTheOneScanAndItsListeners() {
        List<DeviceInfo> infos = new ArrayList<>();
        Settings.setShowBatteryChargeState(true);
        core.addDeviceUpdatesListener(getClass(), infos::add);
        // Two start commands with a null intent and different start IDs while the charge setting
        // is on.
        core.onStartCommand(null, 0, 2);
        core.onStartCommand(null, 0, 3);
        // One callback after both starts, and one advert gives one info, so the listener added
        // before the restarts survives them.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        receive(pods(0x20, 0xA9, 0x0F));
        assertEquals(1, infos.size());
    }

    private static List<Integer> charges(DeviceInfo info) {
        // Order is left, right, case, as in the expected lists.
        return List.of(info.getChargeOfLeft(), info.getChargeOfRight(), info.getChargeOfCase());
    }
}
