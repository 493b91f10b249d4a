/*
 * Contract for a buffer of locations. Records can be listed, counted, taken one at a time or in
 * batches, released, deleted, inserted under a row limit, and pruned by age.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

import java.util.List;

/**
 * Where BackgroundGeolocationService keeps its locations until they are synced.
 */
public interface LocationStore {
    /**
     * The raw List types leave the element type to each implementation.
     */
    List getAll();
    List takeBatch(Integer limit);
    LocationRecord takeFirst();
    boolean release(LocationRecord record);
    boolean releaseBatch(List records);
    boolean releaseAll();
    boolean insert(JSONObject json, int maxRows);
    void deleteById(int id);
    boolean delete(LocationRecord record);
    void deleteBatch(List records);
    boolean deleteAll();
    int count();
    void close();
    /** Deletes the records older than the given number of days. */
    void prune(int days);
}
