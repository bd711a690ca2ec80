/*
 * Tracks whether the device whose address Settings.getMac holds is connected, and keeps the Core
 * service started and bound only while it is. Connection news arrives two ways: the ACL receiver
 * registered in onCreate, and requestAirpodsConnected, which asks the A2DP profile proxy. Both
 * paths end in setAirpodsConnected. Screens register ConnectionRequestListener objects by class.
 * They receive true only once core is non-null, either at once or from onServiceConnected, and
 * false on disconnect. All state is static, so onCreate must have run before any static method
 * touches instance.
 */
package com.dravilor.podscontrol;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dravilor.podscontrol.core.Core;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.core.listener.ConnectionRequestListener;
import com.dravilor.podscontrol.core.listener.DeviceUpdatesListener;
import com.dravilor.podscontrol.core.listener.OnActionChangedListener;
import com.dravilor.podscontrol.struct.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Приложение: следит за подключением основной пары, запускает {@link Core}, пока она подключена,
 * и передаёт ему запросы экранов.
 */
public class App extends Application {

    private static App instance;

    /**
     * Keyed by class, so a screen holds at most one listener, and a second add from the same class
     * replaces the first.
     */
    private static final Map<Class, ConnectionRequestListener> requestListeners = new HashMap<>();

    /** Запущенный сервис, null пока он не привязан */
    private static Core core;

    /** Запрошена ли привязка к сервису */
    private static boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Delivers the true answer that setAirpodsConnected holds back while the bind is
            // pending.
            core = ((Core.CoreBinder) service).getService();
            notifyRequestListeners(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            core = null;
        }
    };

    /** Подключение и отключение основной пары */
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // getAddress().equals(null) is false, so with no stored MAC no broadcast ever matches.
            if (device != null && device.getAddress().equals(Settings.getMac()))
                setAirpodsConnected(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Both ACL actions share one receiver, which tells them apart by intent action; any action
        // other than connected reports false.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(aclReceiver, filter);
    }

    public static App getInstance() {
        return instance;
    }

    public static void addRequestListener(Class c, ConnectionRequestListener l) {
        requestListeners.put(c, l);
    }

    public static void removeRequestListener(Class c) {
        requestListeners.remove(c);
    }

    /**
     * Спрашивает у профиля A2DP, подключена ли основная пара, и сообщает слушателям.
     */
    public static void requestAirpodsConnected() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The answer comes asynchronously and only through onServiceConnected; if the proxy never
        // connects, listeners hear nothing.
        adapter.getProfileProxy(instance, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                boolean connected = false;
                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                    // An empty device list leaves connected false, which stops the service.
                    connected |= device.getAddress().equals(Settings.getMac());
                }
                // The proxy is closed before reporting, so it is not held while the service is
                // started or stopped.
                adapter.closeProfileProxy(profile, proxy);
                setAirpodsConnected(connected);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Пока пара подключена, сервис запущен; "подключена" сообщается, когда сервис привязан.
     */
    private static void setAirpodsConnected(boolean connected) {
        // On disconnect the service is stopped and unbound first, so listeners hear false after
        // core is already null.
        if (!connected) {
            stopService();
            notifyRequestListeners(false);
        } else if (core != null) {
            // Already bound: answer at once.
            notifyRequestListeners(true);
        } else if (!bound) {
            // Not bound yet: start and bind, and let onServiceConnected give the true answer.
            // While a bind is pending (bound true, core null), repeated connect reports do
            // nothing.
            Intent intent = new Intent(instance, Core.class);
            // Starting as well as binding keeps the service alive apart from the binding, so
            // stopService must also call core.stopService.
            instance.startService(intent);
            bound = instance.bindService(intent, instance.connection, Context.BIND_AUTO_CREATE);
        }
    }

    private static void notifyRequestListeners(boolean connected) {
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (ConnectionRequestListener l : new ArrayList<>(requestListeners.values())) {
            l.onUserAirpodsStateChanged(connected);
        }
    }

    public static void addDeviceUpdatesListener(Class c, DeviceUpdatesListener l) {
        // Ignored while core is null.
        if (core != null)
            core.addDeviceUpdatesListener(c, l);
    }

    public static void removeDeviceUpdatesListener(Class c) {
        if (core != null)
            core.removeDeviceUpdatesListener(c);
    }

    /**
     * @return true, если сервис привязан и сканирование запущено
     */
    public static boolean tryStartScan() {
        // Short-circuits to false with no service, without touching the scanner.
        return core != null && core.startScan();
    }

    public static void stopScan() {
        if (core != null)
            core.stopScan();
    }

    /**
     * Остановка сервиса и отвязка от него.
     */
    public static void stopService() {
        // core stops itself before the unbind. bound and core are reset even when nothing was
        // bound, so a second call does nothing.
        if (core != null)
            core.stopService();
        if (bound)
            instance.unbindService(instance.connection);
        bound = false;
        core = null;
    }

    /**
     * @return слушатель сервиса или пустой, если сервис не привязан
     */
    public static OnActionChangedListener getOnActionChangedListener() {
        if (core != null)
            return core.getOnActionChangedListener();
        // A no-op listener lets callers call onChanged without null checks while the service is
        // down; the choice is simply dropped.
        return new OnActionChangedListener() {
            @Override
            public void onChanged(Action a, boolean isDoubleTap) {
            }
        };
    }
}
