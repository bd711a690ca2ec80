package com.dravilor.podscontrol.activity.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravilor.podscontrol.R;

/**
 * Блок заряда одного наушника или футляра: подпись из разметки, затем заряд или прелоадер.
 */
public class ChargeLayout extends LinearLayout {

    private final TextView chargeView;
    private final ProgressBar preloader;

    /** Включён ли показ и запущено ли сканирование */
    private boolean active;

    public ChargeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        chargeView = new TextView(context);
        preloader = new ProgressBar(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(chargeView);
        addView(preloader);
        deactivate();
    }

    /**
     * @param charge заряд в процентах, -1 если неизвестен
     */
    public void update(int charge) {
        showText(charge < 0 ? getContext().getString(R.string.charge_unknown) : charge + "%");
    }

    public void showPreloader() {
        chargeView.setVisibility(View.GONE);
        preloader.setVisibility(View.VISIBLE);
    }

    /**
     * Заряд пока не получен.
     */
    public void reset() {
        showText(getContext().getString(R.string.charge_none));
    }

    /**
     * @param scanStarted удалось ли запустить сканирование
     */
    public void activate(boolean scanStarted) {
        if (!scanStarted)
            showText(getContext().getString(R.string.charge_cant_scan));
        else if (!active)
            reset();
        active = scanStarted;
    }

    /**
     * Показ заряда выключен.
     */
    public void deactivate() {
        active = false;
        showText(getContext().getString(R.string.charge_off));
    }

    private void showText(String text) {
        preloader.setVisibility(View.GONE);
        chargeView.setVisibility(View.VISIBLE);
        chargeView.setText(text);
    }
}
