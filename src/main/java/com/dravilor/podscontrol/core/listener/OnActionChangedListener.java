package com.dravilor.podscontrol.core.listener;

import com.dravilor.podscontrol.struct.Action;

/**
 * Слушатель изменения настроек действий.
 */
public interface OnActionChangedListener {

    /**
     * @param a           выбранное действие
     * @param isDoubleTap true для двойного нажатия, false для четверного
     */
    void onChanged(Action a, boolean isDoubleTap);
}
