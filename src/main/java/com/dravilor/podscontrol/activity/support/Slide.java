package com.dravilor.podscontrol.activity.support;

/**
 * Слайд вводного экрана.
 */
public class Slide {
}
