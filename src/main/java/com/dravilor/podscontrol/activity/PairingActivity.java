/*
 * Shows the static pairing layout; it has no behaviour beyond setting its content view.
 */
package com.dravilor.podscontrol.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dravilor.podscontrol.R;

public class PairingActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);
	}
}
