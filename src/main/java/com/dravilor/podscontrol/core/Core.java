package com.dravilor.podscontrol.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.activity.SettingsActivity;
import com.dravilor.podscontrol.core.key.event.KeyEventManager;
import com.dravilor.podscontrol.core.listener.DeviceUpdatesListener;
import com.dravilor.podscontrol.core.listener.OnActionChangedListener;
import com.dravilor.podscontrol.core.scanner.Scanner;
import com.dravilor.podscontrol.core.util.Logger;
import com.dravilor.podscontrol.struct.Action;

public class Core extends Service {

    /** Binder обмена данными между Core и Activity */
    private final IBinder binder = new CoreBinder();

    /** Менеджер обработки событий от наушников */
    private KeyEventManager keyManager;

    /** Сканер BLE */
    private Scanner scanner;

    /** Слушатель изменения настроек действий */
    private OnActionChangedListener listener;

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.
     * @param intent The Intent supplied to {@link Context#startService},
     * as given.  This may be null if the service is being restarted after
     * its process has gone away
     * @param flags Additional data about this start request
     * @param startId A unique integer representing this specific request to
     * start.
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.  It may be one of the
     * constants associated with the {@link #START_CONTINUATION_MASK} bits.
     */
    @Override
    @SuppressLint({"WrongConstant", "NewApi"})
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the running manager and scanner with their listeners; a first
        // start, or a sticky restart with a null intent, finds them null and builds them.
        if (keyManager == null)
            keyManager = new KeyEventManager();
        if (scanner == null)
            scanner = new Scanner();
        listener = new OnActionChangedListenerImpl();
        // The id 10 is what stopForeground(true) later removes; startForeground must come soon
        // after a foreground start on newer Android or the system stops the service.
        startForeground(10, getNotification());

        if (Settings.needShowBatteryCharge())
            startScan();

        // START_STICKY asks the system to recreate the service after its process is killed, which
        // runs this method again with a null intent.
        return START_STICKY;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        stopService();
    }

    /**
     * Return the communication channel to the service.  May return null if
     * clients can not bind to the service.
     * @param intent The Intent that was used to bind to this service
     * @return Return an IBinder through which clients can call on to the
     * service
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Запуск сканирования BLE
     * @return true если сканирование запущено удачно
     */
    public boolean startScan() {
        // Returns false instead of starting when the scanner reports it cannot be used, so callers
        // must check the result.
        if (scanner.isCanBeUsed()) {
            scanner.start();
            return true;
        } else
            return false;
    }

    /**
     * Остановка сканирования BLE
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan() {
        scanner.stop();
    }

    /**
     * Остановка сервиса
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopService() {
        // The null checks let stopService run twice, once when called directly and again from
        // onDestroy after stopSelf, without closing anything a second time.
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }

        if (keyManager != null) {
            keyManager.close();
            keyManager = null;
        }

        Logger.log("Сервис останавливается");
        stopForeground(true);
        // After stopSelf, scanner is null, so startScan, stopScan and the listener methods throw
        // until onStartCommand runs again.
        stopSelf();
    }

    /**
     * Добавление слушателя получения данных об устройствах
     * @param c тип устройства
     * @param l слушатель
     */
    public void addDeviceUpdatesListener(Class c, DeviceUpdatesListener l) {
        // Valid only between onStartCommand and stopService, while scanner is non-null.
        scanner.addDeviceUpdatesListener(c, l);
    }

    /**
     * Удаление слушателя получения данных об устройствах
     * @param c тип устройства
     */
    public void removeDeviceUpdatesListener(Class c) {
        scanner.removeDeviceUpdatesListener(c);
    }

    /**
     * Возвращает слушатель изменения настроек действий
     */
    public OnActionChangedListener getOnActionChangedListener() {
        return listener;
    }

    /**
     * Класс обмена данными между Core и Activity
     */
    public class CoreBinder extends Binder {

        /**
         * Возвращает сервис
         */
        public Core getService() {
            // Gives bound clients the running instance, so they call its methods directly in the
            // same process.
            return Core.this;
        }
    }

    /**
     * @return оповещение для запуска переднего плана
     */
    @SuppressLint("WrongConstant")
    private Notification getNotification() {
        // The package name serves as the channel id, giving one fixed channel per app; creating a
        // channel that already exists is accepted by the system, so this can run on every start.
        String NOTIFICATION_CHANNEL_ID = getPackageName();
        String channelName = String.valueOf(getText(R.string.app_name));

        // Channels exist only from Android O; older versions ignore the channel id passed to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setShowWhen(false)
                .setOngoing(true)
                .setContentText(getResources().getText(R.string.core_airpods_connected))
                .setSmallIcon(R.drawable.ic_status_bar_logo)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(PendingIntent
                        .getActivity(App.getInstance(), 0,
                                new Intent(App.getInstance(), SettingsActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                0))
                .build();
    }

    /**
     * Класс для обработки изменений действий
     */
    class OnActionChangedListenerImpl implements OnActionChangedListener {

        /**
         * Уведомляет об изменении действия
         * @param a изменённое действие
         * @param isDoubleTap true для двойного нажатия, false для четверного
         */
        @Override
        public void onChanged(Action a, boolean isDoubleTap) {
            // Calls after stopService find keyManager null and throw.
            keyManager.setUserAction(a, isDoubleTap);
        }
    }
}
