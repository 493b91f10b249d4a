/*
 * Value holder for one stored location row. Only deleted can change after construction.
 */
package com.dorbefen.locationmanager.data;

/**
 * A stored location: its row id, label and location JSON.
 */
public class LocationRecord {
    public final LocationStore store;
    public final Integer id;
    public final String label;
    public final String json;
    public boolean deleted = false;

    public LocationRecord(LocationStore store, int id, String label, String json) {
        this.store = store;
        // The int argument is boxed into the Integer field, so id is never null here.
        this.id = id;
        this.label = label;
        this.json = json;
    }
}
