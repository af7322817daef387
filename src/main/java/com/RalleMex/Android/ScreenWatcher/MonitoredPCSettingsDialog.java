/*
 * Builds and immediately shows an alert dialog for a PC's address, name and password, and hands
 * the Save press to the caller's callback, which reads the values back through the getters. When
 * the address field changes focus while the name is still empty, a background task asks that
 * address over HTTP for its computer name. The name field is then filled with the answer, or with
 * the address if none comes back.
 */
package com.RalleMex.Android.ScreenWatcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;

public class MonitoredPCSettingsDialog {
	private Context context;
	private OnSaveClickedCallback callback;
	private AlertDialog settingsDialog;
	private View settingsView;
	private EditText editTextIP;
	private EditText editTextName;
	private EditText editTextPassword;
	/**
	 * Stays 0 unless setId is called; callers treat 0 as a new PC rather than an edit.
	 */
	private long id;
	
	/**
	 * The dialog is already visible when the constructor returns, so setters called afterwards
	 * update fields on screen.
	 */
	public MonitoredPCSettingsDialog(Context context, OnSaveClickedCallback callback) {
		this.context = context;
		this.callback = callback;
    	settingsView = LayoutInflater.from(this.context).inflate(R.layout.monitoredpcsettings, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
        		.setPositiveButton(context.getText(R.string.settings_save), this.onSaveClicked)
        		.setNegativeButton(context.getText(R.string.settings_cancel), null)
        		.setView(settingsView);

        editTextIP = (EditText)settingsView.findViewById(R.id.EditTextIPAddress);
    	editTextName = (EditText)settingsView.findViewById(R.id.EditTextComputerName);
    	editTextPassword = (EditText)settingsView.findViewById(R.id.EditTextPassword);
    	
    	id = 0;
    	
    	editTextIP.setOnFocusChangeListener(onIPAddressSet);
        
        settingsDialog = dialogBuilder.create();
        settingsDialog.show();
	}
	
	/**
	 * Fires on both gaining and losing focus, so the lookup may run more than once until the name
	 * field holds text.
	 */
	private View.OnFocusChangeListener onIPAddressSet = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (editTextName.getText().length() == 0)
			{
				new GetComputerName().execute();
			}
		}
	};
	
	private DialogInterface.OnClickListener onSaveClicked = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// With no callback, Save just closes the dialog and nothing is tracked.
			if (MonitoredPCSettingsDialog.this.callback != null)
			{
				EasyTracker.getTracker().trackEvent("MonitoredPCSettingsDialog", "ButtonPress", "Save", 0L);
				MonitoredPCSettingsDialog.this.callback.Saved();
			}
		}
	};
	
	class GetComputerName extends AsyncTask<Void, Void, Void> {
		String pcName;
		
		@Override
		protected Void doInBackground(Void... params) {
			// The address is used as typed to build the name query URL on port 54321.
			String url = "http://" + editTextIP.getText() + ":54321/?GetPCName=1";
			pcName = HttpUtils.Get(url);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The reply is trimmed to drop the line separator HttpUtils appends; an empty reply
			// falls back to the address text.
			if (pcName.length() > 0) {
				pcName = pcName.trim();
				editTextName.setText(pcName);
			} else {
				editTextName.setText(editTextIP.getText());
			}
		}
    }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIP() {
		return editTextIP.getText().toString();
	}
	
	public void setIP(String ipAddress) {
		editTextIP.setText(ipAddress);
	}

	public String getName() {
		return editTextName.getText().toString();
	}
	
	public void setName(String name) {
		editTextName.setText(name);
	}

	public String getPassword() {
		return editTextPassword.getText().toString();
	}
	
	public void setPassword(String password) {
		editTextPassword.setText(password);
	}
}
