package com.dorbefen.locationmanager;

class ToneStartRunnable implements Runnable {
    final BackgroundGeolocationService service;
    final String toneName;

    ToneStartRunnable(BackgroundGeolocationService service, String toneName) {
        this.service    = service;
        this.toneName   = toneName;
    }

    @Override
    public void run() {
        int toneId = 0;
        int duration = 1000;
        if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 24;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 35;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 43;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 41;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 97;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 86;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 93;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 23;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 30;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 25;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 33;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.t(""))) {
            toneId = 34;
        }

        service.getToneGenerator().startTone(toneId, duration);
    }
}
