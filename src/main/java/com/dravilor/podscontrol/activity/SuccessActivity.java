/*
 * Last setup screen. Its button sets the configured flag and opens SettingsActivity on a cleared,
 * new task.
 */
package com.dravilor.podscontrol.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.core.Settings;

/**
 * Успешно подключено.
 */
public class SuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
    }

    @SuppressLint("WrongConstant")
    public void goToSettings(View v) {
        // The flag is set before the start, so the configured check in SettingsActivity.onCreate
        // passes and does not redirect to setup again.
        Settings.setAppConfigured(true);
        startActivity(
                new Intent(this, SettingsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );
    }
}
