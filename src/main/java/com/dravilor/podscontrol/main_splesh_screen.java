package com.dravilor.podscontrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dravilor.podscontrol.activity.SettingsActivity;
import com.facebook.ads.InterstitialAd;

/**
 * Launcher: sets the ad pacing shared with IntroActivity, loads the interstitial and opens the main
 * screen, which sends an app that is not set up yet to IntroActivity.
 */
public class main_splesh_screen extends AppCompatActivity {

    public static boolean ads;
    public static String adtype;
    /** Every counter-th tap on an intro button waits for the interstitial */
    public static int counter;
    public static int increment;
    public static InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ads = true;
        adtype = "facebook";
        counter = 3;
        increment = 1;
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_placement_id));
        interstitialAd.loadAd();
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }
}
