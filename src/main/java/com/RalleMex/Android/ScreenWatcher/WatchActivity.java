/*
 * Shows the latest screen snapshot of one saved PC and keeps refreshing it. onCreate loads the PC
 * by the id passed in the intent. onResume starts the refreshImage runnable, which loads the
 * snapshot URL and, once it arrives, posts itself on the handler again after the PC's refresh
 * interval. isActivityVisible, cleared by onPause and set by onResume, ends that chain while the
 * activity is hidden. The menu's refresh, settings and shutdown actions cancel the pending
 * runnable before running it again, so only one chain stays active.
 */
package com.RalleMex.Android.ScreenWatcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.RalleMex.Android.ScreenWatcher.Controls.TouchImageView;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettings;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;
import com.RalleMex.Android.ScreenWatcher.Entities.RefreshRate;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WatchActivity extends SherlockActivity {

	private static final String TAG = "WatchActivity";
	
	private TouchImageView imageView;
	private MonitoredPcSettings pc;
	private Handler handler;
	/**
	 * Checked by refreshImage before each load. Once onPause sets it false, the next run starts no
	 * load and schedules nothing, so the chain stops.
	 */
	private Boolean isActivityVisible;
	/**
	 * Kept so settingsModified can read the values the user chose.
	 */
	private RefreshSettingsDialog settingsDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme is in place when the window and content view are
		// created.
		setTheme(R.style.Theme_Sherlock_Light);
		
		// Enables the progress spinner shown in the action bar while a snapshot loads
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.snapshotview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		isActivityVisible = true;
		handler = new Handler();
		
		// Read arguments
		long pcId = this.getIntent().getLongExtra("pcId", 0);
		
		// 0 is the default when the extra is missing, so it means no PC was chosen. Calling
		// finish() inside onCreate ends the activity before onResume, which dereferences pc.
		if (pcId == 0)
		{
			// Execute invalid selection
			returnToMainActivity();
			finish();
			return;
		}
		
		// Load PC settings from database
		MonitoredPcSettingsRepository repo = new MonitoredPcSettingsRepository(this);
		pc = repo.GetById(pcId);
		
		// An id with no stored entry is handled the same way as a missing id.
		if (pc == null)
		{
			// Execute invalid selection
			returnToMainActivity();
			finish();
			return;
		}
		
		setTitle(pc.getName());
		
		// Prepare UI
		imageView = (TouchImageView) this.findViewById(R.id.ImageViewSnapshot);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isActivityVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActivityVisible = true;
		
		// Cancels any delayed run still queued from before the pause, so resuming does not start a
		// second refresh chain.
		handler.removeCallbacks(refreshImage);
		refreshImage.run();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	private void returnToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
	    startActivity(intent);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) 
        {
        // Up navigation just closes this activity, and the call still falls through to the
        // superclass.
        case android.R.id.home:
            finish();
        break;

        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Share")
			.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
	        
					public boolean onMenuItemClick(MenuItem item) {
						
						EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "Share", 0L);
						setShareIntent();
						
						// Returning false leaves the click unconsumed, so it is still passed on to
						// onOptionsItemSelected, which has no case for these items.
						return false;
					}
			})
			.setIcon(R.drawable.abs__ic_menu_share_holo_light)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(getString(R.string.menu_refresh))
			.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
		        
					public boolean onMenuItemClick(MenuItem item) {
						
						EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "RefreshSnapshot", 0L);
						// This is the same cancel-then-run pattern as onResume: a manual refresh
						// replaces the pending timer instead of adding a second one.
						handler.removeCallbacks(refreshImage);
						refreshImage.run();
						
						return false;
					}
			})
			.setIcon(R.drawable.ic_action_refresh)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(getString(R.string.menu_settings))
			.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
		        
					public boolean onMenuItemClick(MenuItem item) {
						
						EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "RefreshSettingsDialog", 0L);
						// The dialog starts from the PC's current refresh rate and scale factor.
						// settingsModified applies the result when the user saves.
						settingsDialog = new RefreshSettingsDialog(WatchActivity.this, settingsModified);
						settingsDialog.setRefreshRate(pc.getRefreshRate());
						settingsDialog.setScaleFactor(pc.getScaleFactor());
						
						return false;
					}
			})
			.setIcon(R.drawable.ic_action_edit)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);		
		
		menu.add(getString(R.string.menu_save))
		.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
	        
				public boolean onMenuItemClick(MenuItem item) {
					
					EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "SaveImage", 0L);
					saveCurrentImageToSDCard(true);
					
					return false;
				}
		})
		.setIcon(R.drawable.ic_content_save)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(getString(R.string.dialog_shutdown_title))
		.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
	        
				public boolean onMenuItemClick(MenuItem item) {
					
					EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "Shutdown", 0L);
					sendShutdownSignal();
					
					return false;
				}
		});
		
		return true;
	}
	
	/**
	 * Writes the displayed image as a PNG under ScreenWatcher/<PC address> on external storage and
	 * returns the full path. On any failure it returns an empty string, which setShareIntent
	 * treats as the failure signal.
	 */
	private String saveCurrentImageToSDCard(boolean informUser)
	{
		String pathString = "";
		try 
		{
			Bitmap image = drawableToBitmap(imageView.getDrawable());
			
			// File names are timestamps down to the second, so two saves within the same second
			// share a name and the second overwrites the first.
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
			String dateString = sdfDate.format(new Date());
			
			String fileName = dateString + ".png";
			File dir = new File(Environment.getExternalStorageDirectory() + "/ScreenWatcher/" + pc.getIpAddress());
			dir.mkdirs();
			String imagePath = dir.getPath() + "/" + fileName;
			try (FileOutputStream out = new FileOutputStream(imagePath))
			{
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}

			String toastText = this.getText(R.string.toast_image_saved_to).toString();
			// The string resource is a template whose {1} placeholder is replaced by the folder
			// path.
			toastText = toastText.replace("{1}", dir.getPath());
			
			if (informUser)
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();

			EasyTracker.getTracker().trackEvent("FileSystem", "FileExport", fileName, 0L);
			pathString = imagePath;
		} 
		catch (Exception ex)
		{
			Log.e(TAG, "Failed to save image on SD card", ex);
			Toast.makeText(this, R.string.toast_image_save_failure, Toast.LENGTH_SHORT).show();
		}
		
		return pathString;
	}

	/**
	 * Shows the spinner first, and starts an asynchronous load only while the activity is visible.
	 * The callback hides the spinner, displays the result if a bitmap arrived, and schedules the
	 * next run unless the rate is Manually. A failed load still schedules a retry at the same
	 * interval. Example: a rate whose getNumberOfSeconds() is 30 posts refreshImage again after 30
	 * * 1000 = 30000 ms.
	 */
	private Runnable refreshImage = new Runnable() {
		@Override
		public void run() {
			
			Log.d(TAG, "Loading snapshot " + pc.getUrl());
			setSupportProgressBarIndeterminateVisibility(true);
			
			if (isActivityVisible)
			{
				UrlImageViewHelper.loadUrlDrawable(WatchActivity.this, pc.getUrl(), new UrlImageViewCallback() {
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
						
						setSupportProgressBarIndeterminateVisibility(false);
						
						if (loadedBitmap != null)
						{
							// The loaded bitmap is not set directly. Instead the on-screen view is
							// given the same url through setUrlDrawable.
							UrlImageViewHelper.setUrlDrawable(WatchActivity.this.imageView, url);
						}
						
						if (pc.getRefreshRate() != RefreshRate.Manually)
							handler.postDelayed(refreshImage, pc.getRefreshRate().getNumberOfSeconds() * 1000);
					}
				});
			}
		}
	};
	
	//*************************************************************
	// Additional methods
	//*************************************************************

	private void sendShutdownSignal()
	{
		new AlertDialog.Builder(this)
		.setPositiveButton(R.string.dialog_shutdown_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After the request the snapshot is reloaded at once, replacing the pending timer,
				// instead of waiting for the next timed refresh.
				pc.requestShutdown();
				
				handler.removeCallbacks(refreshImage);
				refreshImage.run();
			}
		})
		.setNegativeButton(R.string.settings_cancel, null)
		.setTitle(R.string.dialog_shutdown_title)
		.setMessage(R.string.dialog_shutdown_content)
		.show();
	}
	
	/**
	 * A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn onto a new
	 * ARGB_8888 bitmap of its intrinsic size. A drawable with no intrinsic size reports -1, which
	 * createBitmap rejects with an exception, and saveCurrentImageToSDCard's catch handles that.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable)
	{
		Bitmap bitmap;
	
		if (drawable instanceof BitmapDrawable) 
		{
		    bitmap = ((BitmapDrawable) drawable).getBitmap();
		}
		else
		{
		    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
		}
		
		return bitmap;
	}

	public void setShareIntent() {
		
		// Saves without a toast, and the share intent is sent only if a file was actually written.
		String imagePath = saveCurrentImageToSDCard(false);
		
		if (imagePath.length() > 0)
		{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("image/png");
			
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Snapshot from " + pc.getName());
			shareIntent.putExtra(Intent.EXTRA_TEXT, "Taken on " + new Date().toLocaleString());
			// The stream extra is a file Uri pointing at the saved PNG.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
			
			this.startActivity(shareIntent);
		}
	}

	//*************************************************************
	// Event Handlers
	//*************************************************************
	
	private OnSaveClickedCallback settingsModified = new OnSaveClickedCallback() {
		
		@Override
		public void Saved() {
			
			MonitoredPcSettingsRepository repo = new MonitoredPcSettingsRepository(WatchActivity.this);

			// Copies the new settings into the shared pc object and the database. It then restarts
			// the refresh chain so the new rate and scale apply at once rather than after the old
			// delay.
			pc.setScaleFactor(settingsDialog.getScaleFactor());
			pc.setRefreshRate(settingsDialog.getRefreshRate());
			
			repo.Update(pc);

			handler.removeCallbacks(refreshImage);
			refreshImage.run();
		}
	};
}
