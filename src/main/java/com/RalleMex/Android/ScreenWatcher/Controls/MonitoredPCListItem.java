/*
 * Shows one saved PC as a list row with its name, address and a thumbnail, and lets the user open,
 * edit or delete it. setPc fills the labels and starts a LoadPCThumbnail task, which checks the
 * password and fetches an image in the background and then writes the outcome into the message
 * label and background image. The message label also acts as state: the open handler starts
 * WatchActivity only while that label is empty, and it is empty only after a thumbnail was
 * decoded.
 */
package com.RalleMex.Android.ScreenWatcher.Controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RalleMex.Android.ScreenWatcher.Entities.ConnectionStatus;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettings;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;
import com.RalleMex.Android.ScreenWatcher.HttpUtils;
import com.RalleMex.Android.ScreenWatcher.MonitoredPCSettingsDialog;
import com.RalleMex.Android.ScreenWatcher.OnSaveClickedCallback;
import com.RalleMex.Android.ScreenWatcher.R;
import com.RalleMex.Android.ScreenWatcher.WatchActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;

public class MonitoredPCListItem extends RelativeLayout
{
	private static final String TAG = "MonitoredPCListItem";
	private Context context;
	/**
	 * The row's current PC. setPc replaces it and the edit callback changes it in place, so the
	 * handlers and the thumbnail task read whatever it holds when they run.
	 */
	private MonitoredPcSettings monitoredPC;
	private TextView textViewName;
	private TextView textViewAddress;
	private TextView message;
	private Button imageButtonThumbnail;
	private ImageButton imageButtonEdit;
	private ImageButton imageButtonDelete;
	private ImageView background;
	
	public MonitoredPCListItem(Context context, MonitoredPcSettings monitoredPC) {
		
		super(context);
		
		this.context = context;
		this.monitoredPC = monitoredPC;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pc_settings_list_item, this, true);

		textViewName = (TextView)findViewById(R.id.TextViewName);
		textViewAddress = (TextView)findViewById(R.id.TextViewAddress);
		imageButtonThumbnail = (Button) findViewById(R.id.ImageButtonPCThumbnail);
		imageButtonEdit = (ImageButton) findViewById(R.id.ImageButtonEdit);
		imageButtonDelete = (ImageButton) findViewById(R.id.ImageButtonDelete);
		background = (ImageView) findViewById(R.id.background);
		message = (TextView) findViewById(R.id.message);
		
		imageButtonThumbnail.setOnClickListener(onOpenPCButtonClicked);
		imageButtonDelete.setOnClickListener(onDeleteButtonClicked);
		imageButtonEdit.setOnClickListener(onEditButtonClicked);

		// This call must come after the views are looked up, since it writes to them and starts
		// the thumbnail task.
		setPc(monitoredPC);
	}

	public void setPc(MonitoredPcSettings monitoredPC)
	{
		this.monitoredPC = monitoredPC;
		background.setImageBitmap(null);
		textViewName.setText(this.monitoredPC.getName());
		textViewAddress.setText(this.monitoredPC.getIpAddress());
		
		// Each call starts its own task, and the task reads the monitoredPC field when
		// doInBackground runs rather than a copy taken here.
		new LoadPCThumbnail().execute();
	}
	
	//**************************************************************
	// Event Handlers
	//**************************************************************
	
	private View.OnClickListener onOpenPCButtonClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// An empty message means the last thumbnail load succeeded. While loading, after an
			// invalid password or after a failed connection, the click does nothing.
			if (message.getText().length() == 0)
			{
				Intent intent = new Intent(context, WatchActivity.class);
				intent.putExtra("pcId", monitoredPC.getId());
				context.startActivity(intent);
			}
		}
	};
	
	private View.OnClickListener onDeleteButtonClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			AlertDialog alert = new AlertDialog.Builder(context)
			.setIcon(R.drawable.ic_action_delete)
			.setTitle(R.string.setting_delete)
			.setPositiveButton(R.string.setting_delete, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					MonitoredPcSettingsRepository repo = new MonitoredPcSettingsRepository(context);
					repo.Delete(monitoredPC.getId());
					
					EasyTracker.getTracker().trackEvent("ListItem", "ButtonPress", "Delete", 0L);
					
					// The row is hidden rather than removed from its parent. With GONE it also
					// takes no space in the layout.
					MonitoredPCListItem.this.setVisibility(View.GONE);
				}
			}).setNegativeButton(context.getText(R.string.settings_cancel), null)
			.setMessage(context.getText(R.string.dialog_delete_description) + " " + monitoredPC.getName() + "?")
			.create();
			
			alert.show();
		}
	};
	
	private View.OnClickListener onEditButtonClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			EasyTracker.getTracker().trackEvent("ListItem", "ButtonPress", "Edit", 0L);
			
			dialog = new MonitoredPCSettingsDialog(context, onSaveClicked);
			dialog.setId(monitoredPC.getId());
			dialog.setIP(monitoredPC.getIpAddress());
			dialog.setName(monitoredPC.getName());
			dialog.setPassword(monitoredPC.getPassword());
		}
		
		// Kept so the save callback can read the edited values
		private MonitoredPCSettingsDialog dialog;
		
		private OnSaveClickedCallback onSaveClicked = new OnSaveClickedCallback() {
			
			@Override
			public void Saved() {
				
				MonitoredPcSettingsRepository repo = new MonitoredPcSettingsRepository(context);

				// Only an entry with a nonzero id is applied. With id 0 the callback does nothing.
				if (dialog.getId() != 0)
				{
					// The object and the labels change before Update runs, so if Update returns
					// false the row still shows the edited values.
					monitoredPC.setName(dialog.getName());
					monitoredPC.setPassword(dialog.getPassword());
					monitoredPC.setIpAddress(dialog.getIP());
					
					textViewName.setText(monitoredPC.getName());
					textViewAddress.setText(monitoredPC.getIpAddress());
					
					Boolean success = repo.Update(monitoredPC);

					if (!success)
					{
						Toast.makeText(context, context.getText(R.string.toast_failedtoupdate), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(context, context.getText(R.string.toast_pcupdatedsuccessfully), Toast.LENGTH_SHORT).show();
						// The thumbnail is reloaded only after a successful save, so a changed
						// address or password is checked again.
						new LoadPCThumbnail().execute();
					}
				}
			}
		};
	};
	
	/**
	 * onPreExecute shows a loading state on the UI thread and doInBackground does the password
	 * check and fetch off it. onPostExecute then turns status and image into one of three
	 * messages.
	 */
	private class LoadPCThumbnail extends AsyncTask<Void, Void, Void>
	{
		Bitmap image = null;
		ConnectionStatus status;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			status = monitoredPC.validatePassword();
			if (status == ConnectionStatus.ValidPassword)
			{
				// The image is fetched only when the password is valid. try-with-resources closes
				// the stream. An IOException or a null stream leaves image null, which
				// onPostExecute reports as a failed connection.
				try (InputStream is = HttpUtils.getStreamFromUrl(monitoredPC.getUrl(10)))
				{
					if (is != null)
					{
						image = BitmapFactory.decodeStream(is);
					}
				}
				catch (IOException e)
				{
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			background.setImageBitmap(null);
			message.setText("Loading...");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			Log.d(TAG, status.toString());
			// Order matters: an invalid password is reported first. Otherwise any decoded image
			// counts as success, and every other case shows the failure text. That includes a
			// valid password whose fetch failed.
			if (status == ConnectionStatus.InvalidPassword)
			{
				background.setImageBitmap(null);
				message.setText("Invalid Password");	
			}
			else if (image != null)
			{
				background.setImageBitmap(image);
				message.setText("");
			}
			else
			{
				// The background was already cleared in onPreExecute, so no earlier image stays
				// visible.
				message.setText("Failed to connect");
			}
		}
	}
}
