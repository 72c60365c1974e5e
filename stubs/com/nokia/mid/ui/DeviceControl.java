// Stand-in for the Nokia UI API's vibrator, which no registry serves and this machine does not
// have: each request is printed as one line.
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra: start " + frequency + " for " + duration + " ms");
    }

    public static void stopVibra() {
        System.out.println("vibra: stop");
    }
}
