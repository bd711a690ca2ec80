/*
 * Static helpers over the default BluetoothAdapter and the package manager, giving paired devices
 * as Device values, the adapter's on state and BLE support.
 */
package com.dravilor.podscontrol.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.struct.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Обёртка над системным блютуз адаптером.
 */
public final class BtAdapter {

    /**
     * @return сопряжённые устройства
     */
    public static List<Device> getPairedDevices() {
        List<Device> devices = new ArrayList<>();
        // Each bonded device becomes a Device of its name and address; no bonded devices gives an
        // empty list.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(new Device(device.getName(), device.getAddress()));
        }
        return devices;
    }

    public static boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * @return true, если телефон поддерживает Bluetooth LE
     */
    public static boolean isScannerExists() {
        return App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static String getDeviceName(String mac) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and getName may
        // return null.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).getName();
    }
}
