/*
 * Holds the switch that enables debug logging during network discovery.
 */
package com.RalleMex.Android.ScreenWatcher;

public class Global {
	public final static boolean IS_DEBUG = true;
}
