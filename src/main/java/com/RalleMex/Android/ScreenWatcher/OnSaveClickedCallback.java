/*
 * Lets a settings dialog tell its owner that Save was pressed.
 */
package com.RalleMex.Android.ScreenWatcher;

public interface OnSaveClickedCallback {
	public void Saved();
}
