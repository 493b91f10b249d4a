/*
 * Runnable that acts as a deadline: when run, it marks the collector for publishing and then stops
 * it.
 */
package com.dorbefen.locationmanager.location;

/**
 * Runs when no location reached a LocationCollector in time: publishes the collector
 * on the EventBus and stops it.
 */
class TimeoutTask implements Runnable {
    final LocationCollector collector;

    TimeoutTask(LocationCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        // The flag is set before stop(), so the collector is already marked when it stops.
        collector.publishToBus = true;
        collector.stop();
    }
}
