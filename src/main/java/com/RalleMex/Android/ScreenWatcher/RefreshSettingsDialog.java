/*
 * Shows a dialog for choosing a refresh rate and a scale percentage, and calls the owner's
 * callback on Save so it can read them through the getters. The seek bar runs inverted: its
 * progress is 100 minus the scale. A label shows the current percentage as the bar moves.
 */
package com.RalleMex.Android.ScreenWatcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.RalleMex.Android.ScreenWatcher.Entities.RefreshRate;
import com.google.analytics.tracking.android.EasyTracker;

public class RefreshSettingsDialog {
	private Context context;
	private OnSaveClickedCallback callback;
	private AlertDialog settingsDialog;
	private View settingsView;
	private Spinner refreshRate;
	private SeekBar scaleFactor;
	private TextView scaleFactorValue;
	
	public RefreshSettingsDialog(Context context, OnSaveClickedCallback callback) {
		this.context = context;
		this.callback = callback;
    	settingsView = LayoutInflater.from(this.context).inflate(R.layout.watchersettings, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
        		.setPositiveButton(context.getText(R.string.settings_save), this.onSaveClicked)
        		.setNegativeButton(context.getText(R.string.settings_cancel), null)
        		.setView(settingsView);

        refreshRate = (Spinner)settingsView.findViewById(R.id.SpinnerRefreshRate);
    	scaleFactor = (SeekBar)settingsView.findViewById(R.id.SeekBarScaleFactor);
    	scaleFactorValue = (TextView)settingsView.findViewById(R.id.TextViewScaleValue);
    	
    	scaleFactor.setOnSeekBarChangeListener(onScaleFactorChanged);
        
        settingsDialog = dialogBuilder.create();
        settingsDialog.show();
	}
	
	private SeekBar.OnSeekBarChangeListener onScaleFactorChanged = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Shows the inverted value: progress 30 displays 70%.
			scaleFactorValue.setText((100 - progress) + "%");
		}
	};
	
	private DialogInterface.OnClickListener onSaveClicked = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (callback != null)
			{
				EasyTracker.getTracker().trackEvent("RefreshSettingsDialog", "ButtonPress", "Save", 0L);
				callback.Saved();
			}
		}
	};
	
	public void setScaleFactor(int value)
	{
		// Inverse of getScaleFactor: a scale of 80 sets progress 20, and the change also fires the
		// listener, which updates the label.
		scaleFactor.setProgress(100-value);
	}
	
	public int getScaleFactor()
	{
		return 100 - scaleFactor.getProgress();
	}
	
	public RefreshRate getRefreshRate()
	{
		// Maps the spinner position straight to the enum ordinal, so the spinner entries must be
		// listed in RefreshRate's declaration order.
		return RefreshRate.values()[refreshRate.getSelectedItemPosition()];
	}
	
	public void setRefreshRate(RefreshRate value)
	{
		// Uses the same ordinal mapping as getRefreshRate, so a value set here reads back
		// unchanged.
		refreshRate.setSelection(value.ordinal());
	}
}
