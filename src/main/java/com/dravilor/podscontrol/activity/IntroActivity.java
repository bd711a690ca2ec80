/*
 * Start screen that, once fine location permission is granted, sends the user either to the
 * paired-device list, going through BluetoothActivity when Bluetooth is off, or to the system
 * Bluetooth settings stacked on top of that list. Both buttons share the static counter and
 * increment from main_splesh_screen; when these match, increment resets to 1 and a progress HUD
 * stays up while an interstitial ad is awaited in loadads or checkads. adWaits counts those
 * one-second retries and is shared with the exit dialog. Without the permission, each button asks
 * for it again instead of navigating.
 */
package com.dravilor.podscontrol.activity;

import static com.dravilor.podscontrol.main_splesh_screen.adtype;
import static com.dravilor.podscontrol.main_splesh_screen.ads;
import static com.dravilor.podscontrol.main_splesh_screen.counter;
import static com.dravilor.podscontrol.main_splesh_screen.increment;
import static com.dravilor.podscontrol.main_splesh_screen.interstitialAd;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.activity.support.Slide;
import com.dravilor.podscontrol.core.BtAdapter;
import com.dravilor.podscontrol.exit;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.github.paolorotolo.appintro.AppIntroViewPager;
import com.kaopiz.kprogresshud.KProgressHUD;

public class IntroActivity extends AppCompatActivity {
    private final int REQUEST_PERMISSIONS = 1;
    /**
     * Request code used by every permission request here and checked in
     * onRequestPermissionsResult.
     */
    int bluethooth_permission_code = 1;
    ImageView imgurl;
    private final String TAG = IntroActivity.class.getSimpleName();

    private LinearLayout adView;

    // An object of Slide
    private Slide currentSlide;
    private NativeAd nativeAd;
    private NativeAdLayout nativeAdLayout;
    /**
     * Blocking spinner that is not cancellable, shown only while an ad is awaited and dismissed
     * before any navigation.
     */
    KProgressHUD hud;
    /** Seconds to wait for an unloaded interstitial before going on without it */
    private final int AD_WAIT_SECONDS = 5;
    /** Seconds waited so far for the interstitial */
    private int adWaits;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use a 32-bit pixel format for the window
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.activity_check_connection);

        getSupportActionBar().hide();

        Button button = findViewById(R.id.check_connection_button_paired);
        hud = KProgressHUD.create(IntroActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // The permission is requested at start-up, but both buttons check it again, because the
        // user may deny it here.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            requestpermission();
        }
        button.setOnClickListener(view -> goToDevicesChoosing());
        findViewById(R.id.check_connection_button_not_paired).setOnClickListener(view -> goToSettings());




    }
    /**
     * When the system says a rationale is due, usually after an earlier denial, a dialog explains
     * first and only its "Ok" button sends the request; "Cancle" just closes it.
     */
    private void requestpermission() {
        if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)){
            new AlertDialog.Builder(this)
                    .setTitle("Permission needed")
                    .setMessage ("This permission is needed because of this and that ")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(IntroActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},bluethooth_permission_code);
                        }
                    })
                    .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        }
        else
        {
            //Direct request for permission
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},bluethooth_permission_code);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestsCode, @NonNull String[] permissions, @NonNull int[] grantResult){
        // Only announces the outcome; the user must tap a button again to go on.
        if (requestsCode == bluethooth_permission_code)
        {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResult.length>0 && grantResult[0]==PackageManager.PERMISSION_GRANTED){
                Toast.makeText(IntroActivity.this, "Permission GRANTED", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(IntroActivity.this, "Permission Needed", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Opens the device list, or BluetoothActivity with DevicesActivity's class name when Bluetooth
     * is off, so that the list opens once Bluetooth is enabled.
     */
    public void goToDevicesChoosing() {
    if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
        // For example, with counter 3 and increment 1: the first tap makes increment 2, the second
        // makes it 3, and the third finds them equal, resets increment to 1 and goes through the
        // ad path.
        if (counter == increment) {
            increment = 1;
                hud.show();
            loadads();
        } else {
            // increment is static and shared with goToSettings, so taps on both buttons count
            // toward the same ad.
            increment++;
            if (hud.isShowing()) {
                hud.dismiss();
            }
            if(BtAdapter.isBluetoothEnabled()) {
                startActivity(new Intent(this, DevicesActivity.class));
            } else {
                this.startActivity(new Intent(this,
                        BluetoothActivity.class).putExtra("class", DevicesActivity.class.getName()));
            }
        }
    } else {
        requestpermission();
    }
    }

    /**
     * Keeps the HUD up until the interstitial loads, at most AD_WAIT_SECONDS, then navigates
     * without it; with ads off or no ad object it navigates at once.
     */
    private void loadads() {
        if (ads && interstitialAd!= null )
        {
            if (interstitialAd.isAdLoaded())
            {
                adWaits = 0;
                if (hud.isShowing()) {
                    hud.dismiss();
                }
                if(BtAdapter.isBluetoothEnabled()) {
                    startActivity(new Intent(this, DevicesActivity.class));
                } else {
                    this.startActivity(new Intent(this,
                            BluetoothActivity.class).putExtra("class", DevicesActivity.class.getName()));
                }
                // The ad is shown only after the next screen has been launched.
                interstitialAd.show();
            }
            else
            {
                // adWaits goes from 0 to 5 across five delayed retries; the sixth check fails the
                // test and navigates without the ad.
                if (ads && adWaits++ < AD_WAIT_SECONDS){
                    // Retries once a second while the ad stays unloaded, up to AD_WAIT_SECONDS.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadads();

                        }
                    },1000);}
                else {
                        // Resetting here lets the next ad wait start with a full five-second
                        // allowance.
                        adWaits = 0;
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                        if(BtAdapter.isBluetoothEnabled()) {
                            startActivity(new Intent(this, DevicesActivity.class));
                        } else {
                            this.startActivity(new Intent(this,
                                    BluetoothActivity.class).putExtra("class", DevicesActivity.class.getName()));
                        }
                    }
            }
        }else
        {
                // With ads switched off or no interstitial object, navigation happens at once.
                if (hud.isShowing()) {
                    hud.dismiss();
                }
                if(BtAdapter.isBluetoothEnabled()) {
                    startActivity(new Intent(this, DevicesActivity.class));
                } else {
                    this.startActivity(new Intent(this,
                            BluetoothActivity.class).putExtra("class", DevicesActivity.class.getName()));
                }

        }
    }

    /**
     * Same counter and permission checks as goToDevicesChoosing, but the target is the system
     * Bluetooth settings.
     */
    public void goToSettings() {
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            if(counter==increment) {
                increment=1;

                hud.show();

                checkads();

            }
            else {
                increment++;
                Intent intent = new Intent().setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                // Launched as a pair so that the settings screen sits on top of DevicesActivity,
                // and going back from settings lands on the device list.
                startActivities(new Intent[]{
                        new Intent(this, DevicesActivity.class),
                        intent
                });
            }
        } else {
            requestpermission();
        }
    }
    /**
     * Mirrors loadads step for step, with the same five one-second retries on the shared adWaits,
     * but ends in the settings and device-list pair.
     */
    private void checkads() {
        if (ads && interstitialAd!= null )
        {
            if (interstitialAd.isAdLoaded())
            {
                adWaits = 0;
                if (hud.isShowing()) {
                    hud.dismiss();
                }
                Intent intent = new Intent().setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                startActivities(new Intent[]{
                        new Intent(this, DevicesActivity.class),
                        intent
                });
                // As in loadads, the ad is shown after the screens have been launched.
                interstitialAd.show();
            }
            else
            {
                if (ads && adWaits++ < AD_WAIT_SECONDS){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkads();

                        }
                    },1000);}
                else {
                    adWaits = 0;
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                    Intent intent = new Intent().setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                    startActivities(new Intent[]{
                            new Intent(this, DevicesActivity.class),
                            intent
                    });
                }
            }
        }else
        {
                if (hud.isShowing()) {
                    hud.dismiss();
                }
                Intent intent = new Intent().setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                startActivities(new Intent[]{
                        new Intent(this, DevicesActivity.class),
                        intent
                });

        }
    }
    /**
     * Confirms before leaving; on "Yes" it waits for the interstitial as loadads does, then opens
     * exit, finishes and shows any ad.
     */
    @Override
    public void onBackPressed() {
        // Not cancellable, so only "Yes" or "No" closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?")
                .setTitle("Exit App")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every "Yes" path sits inside this check, so exit opens only when adtype
                        // is "facebook".
                        if(adtype.equals("facebook")) {
                            if (ads && interstitialAd!= null )
                            {
                                if (interstitialAd.isAdLoaded())
                                {
                                    Intent intent = new Intent(IntroActivity.this, exit.class);
                                    startActivity(intent);
                                    finish();
                                    interstitialAd.show();
                                }
                                else
                                {
                                    // Shares adWaits with loadads and checkads; each retry
                                    // re-enters this onClick after one second.
                                    if (ads && adWaits++ < AD_WAIT_SECONDS){
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Calls the enclosing onClick again with the
                                                // original dialog and button values.
                                                onClick(dialog, which);

                                            }
                                        },1000);}
                                    else {
                                        // After the waits run out, exit opens without an ad.
                                        Intent intent = new Intent(IntroActivity.this, exit.class);
                                        startActivity(intent);
                                        finish();

                                    }
                                }
                            }else
                            {
                                Intent intent = new Intent(IntroActivity.this, exit.class);
                                startActivity(intent);
                                finish();
                            }
                        }


                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();



    }


        /**
         * Returns null for every caller.
         */
        public AppIntroViewPager getPager(){
        return null;
    }



}
