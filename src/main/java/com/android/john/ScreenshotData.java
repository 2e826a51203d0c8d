/*
 * Process-wide mutable statics that the settings screen and the service read and write directly;
 * ScreenshotServiceTest resets three of them before every case.
 */
package com.android.john;

/**
 * State shared by the service and the settings: shake mode, its change, the shake threshold and
 * the JPEG quality.
 */
public class ScreenshotData {
	public static boolean IS_OPEN = false;
	public static boolean CHANGE = false;
	// a shake is a speed over 100 * SENSITIVITY
	public static int SENSITIVITY = 20;
	public static int QUALTILY = 100;
}
