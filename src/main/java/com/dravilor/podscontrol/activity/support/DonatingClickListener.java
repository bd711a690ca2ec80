package com.dravilor.podscontrol.activity.support;

import android.view.View;

import com.dravilor.podscontrol.activity.DonatingActivity;

/**
 * Слушатель нажатия на кнопку доната на странице {@link com.dravilor.podscontrol.activity.DonatingActivity}.
 */
public final class DonatingClickListener implements View.OnClickListener {

    /**
     * Held for the listener's whole life, so the listener must not outlive the activity.
     */
    private final DonatingActivity activity;

    /**
     * Конструктор.
     *
     * @param activity активити
     */
    public DonatingClickListener(DonatingActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void onClick(View view) {
        // The click is only forwarded; the activity decides what page opens.
        activity.openDonatingPage();
    }

}
