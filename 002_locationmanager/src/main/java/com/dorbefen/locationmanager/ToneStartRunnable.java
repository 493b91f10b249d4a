/*
 * When run, maps a tone name to a ToneGenerator constant and plays it for one second on the
 * service's tone generator.
 */
package com.dorbefen.locationmanager;

import android.media.ToneGenerator;

class ToneStartRunnable implements Runnable {
    final BackgroundGeolocationService service;
    final String toneName;

    ToneStartRunnable(BackgroundGeolocationService service, String toneName) {
        this.service    = service;
        this.toneName   = toneName;
    }

    @Override
    public void run() {
        // Stays 0, which is ToneGenerator.TONE_DTMF_0, when no name matches, so an unknown name
        // still plays that tone.
        int toneId = 0;
        // Milliseconds, as startTone expects, so each tone lasts one second.
        int duration = 1000;
        // Names are compared case-sensitively in order and the first match wins; a null toneName
        // throws NullPointerException here.
        if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_PROP_BEEP;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_CDMA_CONFIRM;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_CDMA_ABBR_ALERT;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_SUP_RINGTONE;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_SUP_INTERCEPT_ABBREV;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_PROP_ACK;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_SUP_PIP;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = ToneGenerator.TONE_CDMA_DIAL_TONE_LITE;
        }

        // The generator is fetched from the service at play time, not when the runnable is built.
        service.getToneGenerator().startTone(toneId, duration);
    }
}
