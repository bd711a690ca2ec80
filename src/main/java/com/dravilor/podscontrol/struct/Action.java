package com.dravilor.podscontrol.struct;

/**
 * Действие по нажатию на наушник; порядок совпадает с порядком в спинерах.
 */
public enum Action {
    NOTHING("Nothing"),
    PLAY_PAUSE("Play / Pause"),
    NEXT("Next track"),
    PREVIOUS("Previous track"),
    VOLUME_UP("Volume up"),
    VOLUME_DOWN("Volume down");

    private final String label;

    Action(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
