package com.dorbefen.locationmanager.data.sqlite;

/**
 * The hook of this package's hidden strings: returns the text it is given.
 */
class a$b {
    static String s(String text) {
        return text;
    }
}
