/*
 * Donation screen whose button only logs a "donate_open_url" analytics event through Firebase
 * Analytics. The analytics instance is created in onCreate, before the button can call
 * openDonatingPage.
 */
package com.dravilor.podscontrol.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.dravilor.podscontrol.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class DonatingActivity extends AppCompatActivity {

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donating);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		final Button donateButton = findViewById(R.id.donate_button);
		donateButton.setOnClickListener(view -> openDonatingPage());
	}

	@SuppressLint("WrongConstant")
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public void openDonatingPage() {
		// Logs the event with no parameters; the null bundle is accepted by logEvent.
		mFirebaseAnalytics.logEvent("donate_open_url", null);
	}
}
