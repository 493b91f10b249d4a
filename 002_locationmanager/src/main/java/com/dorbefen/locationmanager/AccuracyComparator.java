/*
 * Orders Float accuracy values ascending through Float.compareTo, so NaN sorts after every number
 * and a null argument throws.
 */
package com.dorbefen.locationmanager;

import java.util.Comparator;

/**
 * Orders the accuracy history of a BackgroundGeolocationService, smallest first.
 */
class AccuracyComparator implements Comparator<Float> {
    final BackgroundGeolocationService service;

    AccuracyComparator(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public int compare(Float a, Float b) {
        return a.compareTo(b);
    }
}
