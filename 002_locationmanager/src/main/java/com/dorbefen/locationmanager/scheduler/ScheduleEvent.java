/*
 * Immutable carrier of one enable flag. The Boolean can be null, since nothing here checks it.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Asks ScheduleService to enable or disable tracking.
 */
public class ScheduleEvent {
    private final Boolean enabled;

    public ScheduleEvent(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}
