/*
 * Immutable pair of a setting's name and an int type code.
 */
package com.dorbefen.locationmanager.settings;

/**
 * A setting's name and type (see Settings.initDefaults).
 */
public class SettingEntry {
    public final String name;
    public final int type;

    public SettingEntry(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
