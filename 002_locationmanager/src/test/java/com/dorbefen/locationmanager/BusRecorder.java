/*
 * Test helper that subscribes to the default EventBus when built, keeps every event in posting
 * order, and unsubscribes on close. Use it in try-with-resources so it always leaves the bus.
 */
package com.dorbefen.locationmanager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

/** Records what is posted on the default EventBus while it is registered. */
public class BusRecorder implements AutoCloseable {
    private final List<Object> events = new ArrayList<>();

    public BusRecorder() {
        EventBus.getDefault().register(this);
    }

    /**
     * A parameter of type Object receives every posted type. Synchronized so that a post from
     * another thread and a read through of() never interleave.
     */
    @Subscribe
    public synchronized void onEvent(Object event) {
        events.add(event);
    }

    /**
     * Returns a new list, in posting order, holding the events that are instances of the type,
     * subclasses included.
     */
    public synchronized <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    @Override
    public void close() {
        EventBus.getDefault().unregister(this);
    }
}
