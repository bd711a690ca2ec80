package com.dravilor.podscontrol.core.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.dravilor.podscontrol.core.listener.DeviceUpdatesListener;
import com.dravilor.podscontrol.struct.DeviceInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Сканер BLE пакетов наушников Apple (proximity pairing).
 */
public class Scanner {

    /** Идентификатор производителя Apple */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private final Map<Class, DeviceUpdatesListener> listeners = new HashMap<>();

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            DeviceInfo info = record == null ? null : decode(record.getManufacturerSpecificData(APPLE_COMPANY_ID));
            if (info != null) {
                for (DeviceUpdatesListener l : listeners.values()) {
                    l.onChargeChanged(info);
                }
            }
        }
    };

    /**
     * @return true, если блютуз включен и есть BLE сканер
     */
    public boolean isCanBeUsed() {
        return adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null;
    }

    public void start() {
        ScanFilter filter = new ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, new byte[0]).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        adapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter), settings, callback);
    }

    public void stop() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(callback);
    }

    /**
     * Остановка сканирования и отписка всех слушателей.
     */
    public void close() {
        stop();
        listeners.clear();
    }

    public void addDeviceUpdatesListener(Class c, DeviceUpdatesListener l) {
        listeners.put(c, l);
    }

    public void removeDeviceUpdatesListener(Class c) {
        listeners.remove(c);
    }

    /**
     * Разбор данных производителя: 0x07 0x19 и 25 байт; в байте 6 два уровня наушников (бит 0x20
     * байта 5 говорит, какой полубайт левый), в младшем полубайте байта 7 уровень футляра.
     *
     * @return заряды или null, если это не пакет наушников
     */
    private static DeviceInfo decode(byte[] data) {
        if (data == null || data.length != 27 || data[0] != 0x07 || data[1] != 0x19)
            return null;
        int first = (data[6] >> 4) & 0x0F;
        int second = data[6] & 0x0F;
        boolean flipped = (data[5] & 0x20) != 0;
        return new DeviceInfo(percent(flipped ? second : first), percent(flipped ? first : second),
                percent(data[7] & 0x0F));
    }

    /** 0-10 это 0-100 %, остальное (15) неизвестно */
    private static int percent(int level) {
        return level <= 10 ? level * 10 : -1;
    }
}
