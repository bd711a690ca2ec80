/*
 * Shows the phone's paired Bluetooth devices in a list and stores the tapped device's MAC address
 * through Settings before opening SuccessActivity. A button also opens the system Bluetooth
 * settings so the user can pair a new device.
 */
package com.dravilor.podscontrol.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.core.BtAdapter;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.struct.Device;

import java.util.List;

public class DevicesActivity extends AppCompatActivity {

	List<Device> devices;

	@SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devices);
		// The list is read once here, so devices paired later in system settings do not appear
		// until this activity is created again.
		this.devices = BtAdapter.getPairedDevices();
		ListView listView = findViewById(R.id.devicesList);
		// ArrayAdapter shows each Device through its toString().
		listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, this.devices));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Settings.setMac(((Device) parent.getItemAtPosition(position)).getMac());
				DevicesActivity.this.startActivity(new Intent(DevicesActivity.this, SuccessActivity.class));
			}
		});
	}

	/**
	 * Uses the View parameter form so a layout click handler can call it.
	 */
	@SuppressLint("WrongConstant")
	public void goToBluetoothSettings(View view) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
