package com.dravilor.podscontrol.core.listener;

/**
 * Слушатель ответа на запрос, подключена ли основная пара.
 */
public interface ConnectionRequestListener {

    /**
     * @param userAirpodsState подключена или нет
     */
    void onUserAirpodsStateChanged(boolean userAirpodsState);
}
