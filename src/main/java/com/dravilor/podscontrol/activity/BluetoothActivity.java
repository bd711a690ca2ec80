/*
 * Screen that asks the system to turn Bluetooth on and, once the user accepts, opens the activity
 * named by the "class" extra of the starting intent. onCreate resolves that name before the layout
 * is set. onActivityResult only acts on an accepted request, then finishes this screen.
 */
package com.dravilor.podscontrol.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dravilor.podscontrol.R;

public class BluetoothActivity extends AppCompatActivity {

	private static int REQUEST_ENABLE_BT = 1;

	/**
	 * Activity to open after Bluetooth is enabled; null when the extra is absent or names no
	 * loadable class.
	 */
	private Class classActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classActivity = getClassActivity();
		setContentView(R.layout.activity_bluetooth);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			if (classActivity != null) {
				this.startActivity(new Intent(this, classActivity));
			}
			// Finishing is skipped when the request is refused or cancelled, so the user stays
			// here and can ask again.
			finish();
		}
	}

	public void requestEnableBluetooth(View view) {
		this.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	/**
	 * Class.forName needs a fully qualified name, as callers pass with getName(); an unknown name
	 * is only logged and yields null.
	 */
	private Class getClassActivity() {
		String classAndroid = getIntent().getStringExtra("class");
		Class classActivity = null;
		if (classAndroid != null) {
			try {
				classActivity = Class.forName(classAndroid);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return classActivity;
	}
}
