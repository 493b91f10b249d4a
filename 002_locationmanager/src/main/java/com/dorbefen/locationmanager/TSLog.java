/*
 * Static logging helpers that write to Android's log under one tag, each adding fixed text from
 * ActivityRecognitionService.TSLog.t around the caller's text. Most log at info level; logDebug,
 * logWarning and logError use debug, warning and error, and logRaw passes the text through
 * unchanged.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

public class TSLog {
    public static final String startupMessage               = ActivityRecognitionService.TSLog.t("");
    public static final String stopMessage                  = ActivityRecognitionService.TSLog.t("");
    public static final String motionMessage                = ActivityRecognitionService.TSLog.t("");
    public static final String geofenceMessage              = ActivityRecognitionService.TSLog.t("");
    public static final String syncMessage                  = ActivityRecognitionService.TSLog.t("");
    public static final String providerMessage              = ActivityRecognitionService.TSLog.t("");
    public static final String tripMessage                  = ActivityRecognitionService.TSLog.t("");
    public static final String stateMessage                 = ActivityRecognitionService.TSLog.t("");
    public static final String rawMessage                   = ActivityRecognitionService.TSLog.t("");

    public static final String errorPrefix = ActivityRecognitionService.TSLog.t("");
    public static final String debugPrefix = ActivityRecognitionService.TSLog.t("");
    public static final String infoPrefix = ActivityRecognitionService.TSLog.t("");
    public static final String warningPrefix = ActivityRecognitionService.TSLog.t("");
    /**
     * Not final, but read by every method here as the single tag for all output.
     */
    private static String logTag = ActivityRecognitionService.TSLog.t("");

    /**
     * Puts text between one leading and two trailing fixed strings; LocationService calls it
     * before reading a location batch.
     */
    public static void logWrapped(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.t("") + text + ActivityRecognitionService.TSLog.t("") + ActivityRecognitionService.TSLog.t(""));
    }
    public static void logPrefixed(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.t("") + text);
    }
    /**
     * LocationService logs each enriched location through this.
     */
    public static void logTagged(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.t("") + text);
    }
    /**
     * Writes only the fixed string, with no caller text.
     */
    public static void logEmpty() {
        Log.i(logTag, ActivityRecognitionService.TSLog.t(""));
    }
    /**
     * Same leading-plus-two-trailing shape as logWrapped.
     */
    public static void logBracketed(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.t("") + text + ActivityRecognitionService.TSLog.t("") + ActivityRecognitionService.TSLog.t(""));
    }
    public static void logDebug(String text) {
        Log.d(logTag, ActivityRecognitionService.TSLog.t("") +  text);
    }
    public static void logInfo(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.t("") + text);
    }
    public static void logWarning(String text) {
        Log.w(logTag, ActivityRecognitionService.TSLog.t("") + text);
    }
    public static void logError(String text) {
        Log.e(logTag, ActivityRecognitionService.TSLog.t("") + text);
    }
    /**
     * No prefix is added, so the text appears exactly as given.
     */
    public static void logRaw(String text) {
        Log.i(logTag, text);
    }
    /**
     * LocationService uses this to log each incoming action; a null text appears as "null" through
     * string concatenation.
     */
    public static void logMessage(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.t("") + text);
    }
}
