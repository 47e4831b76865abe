package com.fihtdc.smartbracelet.util;

/**
 * Debug log helper: writes one line with the tag and the message to the console (standard error).
 */
public class LogApp {
	public static void Logd(String tag, String msg) {
		System.err.println(tag + ": " + msg);
	}
}
