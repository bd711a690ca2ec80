/*
 * Static helpers for screens: a check of the phone's maker against a fixed list, and two ways to
 * send the user to system settings pages. Here the name Settings means android.provider.Settings,
 * not the app's own settings class.
 */
package com.dravilor.podscontrol.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.R;

import java.util.Arrays;
import java.util.List;

/**
 * Вспомогательные методы.
 */
public final class Util {

    /** Производители, чья прошивка не даёт автозапуск без разрешения пользователя */
    private static final List<String> MANUAL_AUTOSTART_MANUFACTURERS =
            Arrays.asList("xiaomi", "huawei", "honor", "oppo", "vivo", "letv", "asus");

    public static boolean manualAutostartExists() {
        // The maker string is lowercased and then matched exactly, so "Xiaomi" matches but a maker
        // string with extra words does not.
        return MANUAL_AUTOSTART_MANUFACTURERS.contains(Build.MANUFACTURER.toLowerCase());
    }

    /**
     * Открытие системной страницы настроек приложения.
     */
    public static void goToAppSettings() {
        App app = App.getInstance();
        // Started from the application context, which has no task of its own, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        app.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Диалог, после которого открываются настройки доступа к уведомлениям.
     */
    public static void showDialogForListenerSettings(final Activity activity) {
        // The dialog needs an Activity as its context; the negative button only dismisses it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.general_alert_notifications_title)
                .setMessage(R.string.general_alert_notifications_message)
                .setPositiveButton(R.string.general_alert_autostart_button_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                            }
                        })
                .setNegativeButton(R.string.general_alert_autostart_button_negative, null)
                .show();
    }
}
