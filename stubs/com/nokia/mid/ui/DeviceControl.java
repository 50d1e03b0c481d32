// Stands in for com.nokia.mid.ui.DeviceControl of the Nokia UI API, which MicroEmulator 2.0.4 does not ship.
// An emulator has no backlight to set, so setLights does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
