/*
 * Main settings screen shown once setup is done; otherwise it sends the user to the intro and
 * finishes. On create it binds the double-tap and quad-tap spinners to the stored actions and,
 * only when a scanner exists, shows the battery block with its on/off switch. Each resume
 * registers a connection listener keyed by this class and asks App for the current state, and the
 * answer arrives in setConnectionState. When battery display is on, a connected state also
 * subscribes to charge updates, which feed the three ChargeLayout fields. onPause removes both
 * listeners under the same class key.
 */
package com.dravilor.podscontrol.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.activity.support.ChargeLayout;
import com.dravilor.podscontrol.core.BtAdapter;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.core.listener.ConnectionRequestListener;
import com.dravilor.podscontrol.core.listener.DeviceUpdatesListener;
import com.dravilor.podscontrol.core.listener.OnActionChangedListener;
import com.dravilor.podscontrol.core.util.Logger;
import com.dravilor.podscontrol.core.util.Util;
import com.dravilor.podscontrol.struct.Action;
import com.dravilor.podscontrol.struct.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Стартовая активити на главном экране.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate leaves early for setup, so the spinner callback checks it before
     * logging.
     */
    private FirebaseAnalytics analytics;
    /**
     * The three charge layouts are assigned only when a scanner exists and stay null otherwise.
     */
    private ChargeLayout leftAirpodLayout;
    private ChargeLayout rightAirpodLayout;
    private ChargeLayout caseLayout;
    /**
     * Created lazily on the first resume and reused afterwards, so the same instance is added and
     * removed under this class key.
     */
    private ConnectionRequestListener CRListener;
    /**
     * Created on the first connected state while battery display is on, then reused; onPause
     * removes it by class key.
     */
    private DeviceUpdatesListener DUListener;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The redirect comes before setContentView, and the return keeps the code below from
        // looking up views in a layout that was never inflated.
        if (!Settings.isAppConfigured()) {
            goToSetup();
            return;
        }

        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_general);

        // One setup method serves both spinners: true selects the double-tap spinner, false the
        // quad-tap one.
        setTapSpinner(true);
        setTapSpinner(false);

        // подписываемся на нажатие на кнопку "доанат"
        findViewById(R.id.donating_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SettingsActivity.this, DonatingActivity.class));
                    }
                });

        // Without a scanner the charge block stays hidden and its layouts and switch are never
        // bound.
        if (BtAdapter.isScannerExists()) {
            findViewById(R.id.battery_charge_layout).setVisibility(View.VISIBLE);
            leftAirpodLayout = findViewById(R.id.charge_ll_left);
            rightAirpodLayout = findViewById(R.id.charge_ll_right);
            caseLayout = findViewById(R.id.charge_ll_case);

            // присвоение состояния
            Switch switchCharge = findViewById(R.id.charge_switcher);
            // The saved state is applied before the listener is attached, so restoring it does not
            // call setShowBatteryChargeState here; onResume applies it instead.
            switchCharge.setChecked(Settings.needShowBatteryCharge());
            switchCharge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setShowBatteryChargeState(isChecked);
                }
            });
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onResume() {
        super.onResume();

        // The visibility check means the click listener is attached only the first time the
        // warning is shown, not again on every resume.
        if (Util.manualAutostartExists()) {
            final LinearLayout li = findViewById(R.id.warning_autostart);
            if (li.getVisibility() != View.VISIBLE) {
                li.setVisibility(View.VISIBLE);
                li.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(R.string.general_alert_autostart_title)
                                .setMessage(R.string.general_alert_autostart_message)
                                .setPositiveButton(R.string.general_alert_autostart_button_positive,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Util.goToAppSettings();
                                            }
                                        })
                                .setNegativeButton(R.string.general_alert_autostart_button_negative,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();
                    }
                });
            }
        }
        ((TextView) findViewById(R.id.generalTitle)).setText(BtAdapter.getDeviceName(Settings.getMac()));
        // The request sent here prompts a state report that reaches setConnectionState, so the
        // subtitle is refreshed on every resume.
        subscribeOnAirpodsConnection();
        // Runs on every resume to re-apply the saved flag, which also tries to start the scan
        // again or stops it; without a scanner there are no charge layouts to update.
        if (BtAdapter.isScannerExists())
            setShowBatteryChargeState(Settings.needShowBatteryCharge());
    }

    @Override
    protected void onPause() {
        // Removal uses getClass() as the key, matching the key used when the listeners were added;
        // the null checks skip listeners never created.
        if (CRListener != null)
            App.removeRequestListener(getClass());
        if (DUListener != null)
            App.removeDeviceUpdatesListener(getClass());
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and those below it in the task, so Back leaves the
        // app instead of returning to earlier setup screens.
        super.finishAffinity();
    }

    /**
     * метод, который закрывает приложение
     *
     * @param view view
     */
    public void exit(View view) {
        // Closes the whole task the same way as Back, then shows a short toast.
        super.finishAffinity();
        Toast.makeText(this, R.string.general_toast_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * метод, который опрашивает юзера и запрашивает необходимые разрешения
     */
    public void getNotificationPermission() {
        // The dialog and permission flow are handled entirely by Util.
        Util.showDialogForListenerSettings(this);
    }

    /**
     * метод, который сбрасывает настройки и запускает туториал
     *
     * @param view view
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void resetBtSettings(View view) {
        // Settings are cleared and the service stopped before the intro opens, so setup starts
        // from a blank configuration.
        Settings.reset();
        App.stopService();
        goToSetup();
    }

    /**
     * метод, который переход к опросу
     */
    @SuppressLint("WrongConstant")
    public void goToSetup() {
        // The start goes through the application instance, which needs FLAG_ACTIVITY_NEW_TASK;
        // CLEAR_TOP drops activities above an existing IntroActivity, and finish removes this
        // screen.
        App.getInstance().startActivity(
                new Intent(SettingsActivity.this, IntroActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );
        finish();
    }

    // =============================================================================================

    /**
     * Стартовая настройка спинера.
     *
     * @param isDoubleTap флаг, что это спинер для дабл тапа
     */
    @SuppressLint("ResourceType")
    private void setTapSpinner(final boolean isDoubleTap) {
        // находим нужный спинер
        final Spinner spinner = findViewById(isDoubleTap ? R.id.spinner_double_tap : R.id.spinner_quad_tap);

        // создаем адаптер
        final ArrayAdapter<Action> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, Action.values());
        // The closed spinner uses the app's spinner_item layout, while the open list uses the
        // platform dropdown layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Adapter positions follow Action.values(), so the ordinal of the saved action selects the
        // matching item.
        spinner.setAdapter(adapter);

        // присваиваем выбранный элемент
        spinner.setSelection(Settings.getUserAction(isDoubleTap).ordinal());

        // подписываемся на слушаетль
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is cast straight to Action because the adapter holds only
                // Action.values().
                Action selectedAction = (Action) adapterView.getItemAtPosition(i);

                // записываем в настройки
                Settings.setUserAction(selectedAction, isDoubleTap);

                // вызываем, если надо, коллбек
                OnActionChangedListener listener = App.getOnActionChangedListener();
                // The setting is saved in every case, but the App callback is invoked only when a
                // view is passed.
                if (view != null) {
                    listener.onChanged(selectedAction, isDoubleTap);
                }
                // The property key is "double_action" or "quad_action", and the value is the
                // action's toString().
                if (analytics != null)
                    analytics.setUserProperty((isDoubleTap ? "double" : "quad") + "_action", selectedAction.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // не придумали пока ничего
            }
        });
    }

    /**
     * Установление кнопки для показа юзеру диалогово окна для получения разрешение на слушатель
     * нотификаций.
     *
     * @param invisible скрыть кнопку или нет
     */
    @SuppressLint("WrongConstant")
    private void setNotificationPermissionButtonInvisible(boolean invisible) {
        // INVISIBLE hides the button but keeps its space in the layout, and a fresh click listener
        // is set on each call.
        final LinearLayout notificationButton = findViewById(R.id.warning_notifications);
        notificationButton.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
        notificationButton.refreshDrawableState();
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNotificationPermission();
            }
        });
    }

    /**
     * Коллбек на подключена ли основная пара в системе.
     *
     * @param airpodsConnected подключена или нет
     */
    public void setConnectionState(final boolean airpodsConnected) {
        // The callback may arrive on another thread, so all view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView subTitle = findViewById(R.id.generalSubTitle);
                subTitle.setText(getString(airpodsConnected ? R.string.general_connected : R.string.general_disconnected));
                subTitle.setTextColor(getResources().getColor(airpodsConnected ? R.color.textGreenColor : R.color.textRedColor));

                // The subtitle is always updated, but the charge block changes only while battery
                // display is enabled.
                if (!Settings.needShowBatteryCharge())
                    return;

                // When connected, it subscribes to charge updates and shows preloaders until
                // onChargeChanged delivers values; when disconnected, it resets the three layouts.
                if (airpodsConnected) {
                    // подписываемся на event записи системы при подключении аирподов и после этого достаем из системы заряды
                    subscribeOnAirpodsBatteryCharge();
                    leftAirpodLayout.showPreloader();
                    rightAirpodLayout.showPreloader();
                    caseLayout.showPreloader();
                } else {
                    leftAirpodLayout.reset();
                    rightAirpodLayout.reset();
                    caseLayout.reset();
                }
            }
        });
    }

    /**
     * Установка зарядов для аирподсов в блоке интерфейса.
     *
     * @param deviceInfo инфо о девайсе
     */
    public void setBatteryCharge(DeviceInfo deviceInfo) {
        // Logs the three values that are then passed unchanged to the left, right and case
        // layouts.
        Logger.log("Левый: "+deviceInfo.getChargeOfLeft()
                + ", правый: " + deviceInfo.getChargeOfRight()
                + ", футляр: " + deviceInfo.getChargeOfCase());

        this.leftAirpodLayout.update(deviceInfo.getChargeOfLeft());
        this.rightAirpodLayout.update(deviceInfo.getChargeOfRight());
        this.caseLayout.update(deviceInfo.getChargeOfCase());
    }

    /**
     * Открытие страницы с политикой.
     */
    @SuppressLint("WrongConstant")
    public void openPolicyPage() {
        // Opens the policy document in whatever app handles ACTION_VIEW for that URI, in a new
        // task.
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/privacy-policy.pdf"))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );
    }

    /**
     * Подписки на event подключения аирподса.
     */
    private void subscribeOnAirpodsConnection() {
        // The listener forwards each state change to setConnectionState.
        if (CRListener == null)
            CRListener = new ConnectionRequestListener() {
                @Override
                public void onUserAirpodsStateChanged(final boolean userAirpodsState) {
                    setConnectionState(userAirpodsState);
                }
            };
        // It must be registered before the request so the resulting state report is received.
        App.addRequestListener(getClass(), CRListener);
        App.requestAirpodsConnected();
    }

    /**
     * Подписка клиента на event записи зарядов аирподов.
     */
    private void subscribeOnAirpodsBatteryCharge() {
        if (DUListener == null)
            DUListener = new DeviceUpdatesListener() {
                @Override
                public void onChargeChanged(final DeviceInfo data) {
                    setBatteryCharge(data);

                }
            };
        // Charge data from App reaches setBatteryCharge through this listener until onPause
        // removes it.
        App.addDeviceUpdatesListener(getClass(), DUListener);
    }


    /**
     * Метод для обновления состояния показа заряда, выполняет обновление состояния в сервисе по
     * блютуз сканеру.
     *
     * @param state флаг решения юзера
     */
    public void setShowBatteryChargeState(boolean state) {
        // The flag is saved first, so the value restored on the next resume matches the user's
        // last choice.
        Settings.setShowBatteryChargeState(state);
        if (state) {
            // The result of the scan start is passed to each layout, so they can show whether the
            // scan actually started.
            boolean scanStarted = App.tryStartScan();
            leftAirpodLayout.activate(scanStarted);
            rightAirpodLayout.activate(scanStarted);
            caseLayout.activate(scanStarted);
        } else {
            // Turning display off stops the scan and deactivates all three layouts.
            App.stopScan();
            leftAirpodLayout.deactivate();
            rightAirpodLayout.deactivate();
            caseLayout.deactivate();
        }
    }
}
