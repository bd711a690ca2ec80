package com.dravilor.podscontrol;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shown after "Yes" in the exit dialog: a goodbye text, then the task closes.
 */
public class exit extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView goodbye = new TextView(this);
        goodbye.setText(R.string.exit_goodbye);
        setContentView(goodbye);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishAndRemoveTask();
            }
        }, 1000);
    }
}
