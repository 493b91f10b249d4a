package com.dorbefen.locationmanager;

import java.util.Comparator;

/**
 * Orders the accuracy history of a BackgroundGeolocationService, smallest first.
 */
class AccuracyComparator implements Comparator {
    final BackgroundGeolocationService service;

    AccuracyComparator(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public int compare(Object a, Object b) {
        return ((Float) a).compareTo((Float) b);
    }
}
