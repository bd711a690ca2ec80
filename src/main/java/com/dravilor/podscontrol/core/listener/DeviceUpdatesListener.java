package com.dravilor.podscontrol.core.listener;

import com.dravilor.podscontrol.struct.DeviceInfo;

/**
 * Слушатель получения данных об устройствах от сканера.
 */
public interface DeviceUpdatesListener {

    /**
     * @param data заряды устройства из одного пакета
     */
    void onChargeChanged(DeviceInfo data);
}
