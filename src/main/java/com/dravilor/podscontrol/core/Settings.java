/*
 * Keeps the app's few settings in one private preferences file. Every read and write goes through
 * preferences(), which asks the App instance for the file on each call, so App.onCreate must have
 * run first. Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background.
 */
package com.dravilor.podscontrol.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.struct.Action;

/**
 * Настройки приложения в SharedPreferences.
 */
public final class Settings {

    /**
     * Keys in the preference file; renaming one leaves the value saved under the old key unread.
     */
    private static final String MAC = "mac";
    private static final String APP_CONFIGURED = "appConfigured";
    private static final String SHOW_BATTERY_CHARGE = "showBatteryCharge";
    private static final String DOUBLE_TAP_ACTION = "doubleTapAction";
    private static final String QUAD_TAP_ACTION = "quadTapAction";

    private static SharedPreferences preferences() {
        return App.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getMac() {
        // Null until a device is chosen.
        return preferences().getString(MAC, null);
    }

    public static void setMac(String mac) {
        preferences().edit().putString(MAC, mac).apply();
    }

    public static boolean isAppConfigured() {
        return preferences().getBoolean(APP_CONFIGURED, false);
    }

    public static void setAppConfigured(boolean configured) {
        preferences().edit().putBoolean(APP_CONFIGURED, configured).apply();
    }

    public static boolean needShowBatteryCharge() {
        return preferences().getBoolean(SHOW_BATTERY_CHARGE, false);
    }

    public static void setShowBatteryChargeState(boolean state) {
        preferences().edit().putBoolean(SHOW_BATTERY_CHARGE, state).apply();
    }

    /**
     * @param isDoubleTap true для двойного нажатия, false для четверного
     * @return выбранное действие; по умолчанию пауза и следующий трек
     */
    public static Action getUserAction(boolean isDoubleTap) {
        // Actions are stored by enum name, so renaming an Action constant makes valueOf throw
        // IllegalArgumentException for a value saved under the old name. Example: with nothing
        // stored and isDoubleTap false, the default name NEXT is returned.
        String name = preferences().getString(isDoubleTap ? DOUBLE_TAP_ACTION : QUAD_TAP_ACTION,
                (isDoubleTap ? Action.PLAY_PAUSE : Action.NEXT).name());
        return Action.valueOf(name);
    }

    public static void setUserAction(Action action, boolean isDoubleTap) {
        preferences().edit().putString(isDoubleTap ? DOUBLE_TAP_ACTION : QUAD_TAP_ACTION, action.name()).apply();
    }

    /**
     * Сброс всех настроек.
     */
    public static void reset() {
        // Clears every key, so the getters fall back to their defaults: no MAC, not configured,
        // charge hidden, PLAY_PAUSE and NEXT.
        preferences().edit().clear().apply();
    }
}
