/*
 * Immutable pair of a bonded device's name and address. toString gives the name, so a list showing
 * Device objects shows names, and a null name is possible.
 */
package com.dravilor.podscontrol.struct;

/**
 * Сопряжённое устройство.
 */
public class Device {

    private final String name;
    private final String mac;

    public Device(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Имя устройства, которое показывает список.
     */
    @Override
    public String toString() {
        return name;
    }
}
