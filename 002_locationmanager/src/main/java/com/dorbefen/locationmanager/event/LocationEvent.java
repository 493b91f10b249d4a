/*
 * Names an event and carries its values in a Bundle made for each event. Callers fill it through
 * getBundle, which hands out that same live Bundle, not a copy.
 */
package com.dorbefen.locationmanager.event;

import android.os.Bundle;

/**
 * An event of the given action with its Bundle of values.
 */
public class LocationEvent {
    public final String eventAction;
    private final Bundle bundle = new Bundle();

    public LocationEvent(String eventAction) {
        this.eventAction = eventAction;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
