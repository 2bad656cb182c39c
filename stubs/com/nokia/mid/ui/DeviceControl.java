package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves. There is no
 * vibrator or light to drive here: each call only says on standard output
 * what the phone would do.
 */
public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl: vibra " + frequency + "% for " + duration + " ms");
    }

    public static void stopVibra() {
        System.out.println("DeviceControl: vibra off");
    }

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: lights " + num + " at " + level + "%");
    }
}
