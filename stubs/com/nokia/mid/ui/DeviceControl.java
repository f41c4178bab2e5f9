// Stand-in for Nokia's UI API DeviceControl, which MicroEmulator lacks: the emulated phone has no
// backlight to set.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
