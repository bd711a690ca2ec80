/*
 * Immutable value that Scanner fills from one advert. Each of left, right and case is a multiple
 * of 10 from 0 to 100, or -1 when the advert's level is above 10.
 */
package com.dravilor.podscontrol.struct;

/**
 * Заряды наушников и футляра в процентах, -1 если неизвестен.
 */
public class DeviceInfo {

    private final int chargeOfLeft;
    private final int chargeOfRight;
    private final int chargeOfCase;

    public DeviceInfo(int chargeOfLeft, int chargeOfRight, int chargeOfCase) {
        this.chargeOfLeft = chargeOfLeft;
        this.chargeOfRight = chargeOfRight;
        this.chargeOfCase = chargeOfCase;
    }

    public int getChargeOfLeft() {
        return chargeOfLeft;
    }

    public int getChargeOfRight() {
        return chargeOfRight;
    }

    public int getChargeOfCase() {
        return chargeOfCase;
    }
}
