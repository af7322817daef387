/*
 * Offers the bundled desktop server archive for sending. It copies a raw resource to
 * ScreenWatcher/ScreenWatcher.zip on external storage. When Send is pressed it copies the archive
 * again and opens a share chooser with the file attached as a zip. Any failure to write the file
 * or to start the chooser ends silently without sending.
 */
package com.RalleMex.Android.ScreenWatcher;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SendApplicationByMailDialog {
	private Context context;
	private AlertDialog settingsDialog;
	private View settingsView;
	
	public SendApplicationByMailDialog(Context context) {
		this.context = context;
    	settingsView = LayoutInflater.from(this.context).inflate(R.layout.send_application_by_mail, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
        		.setPositiveButton(context.getText(R.string.settings_send), this.onSendClicked)
        		.setNegativeButton(context.getText(R.string.settings_cancel), null)
        		.setView(settingsView);

        // The copy is made once as the dialog opens and its result is not used; the Send handler
        // writes it again.
        saveWindowsAppToSDCard();
        
        settingsDialog = dialogBuilder.create();
        settingsDialog.show();
	}
	
	private DialogInterface.OnClickListener onSendClicked = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.setType("application/zip");
				i.putExtra(Intent.EXTRA_SUBJECT, "ScreenWatcher Desktop Server");
				i.putExtra(Intent.EXTRA_TEXT, "Download and extract the attched file anywhere on your computer.");
				try {
					// A null path means the copy failed, and then no chooser is shown.
					String filePath = saveWindowsAppToSDCard();
					if (filePath != null)
					{
						i.putExtra(Intent.EXTRA_STREAM , Uri.fromFile(new File(filePath)));
						context.startActivity(Intent.createChooser(i, context.getText(R.string.settings_send)));
					}
				} catch (ActivityNotFoundException ex) {
				} catch (Exception ex) {
				}
		}
	};
	
	private String saveWindowsAppToSDCard() {
		// Opening the resource in try-with-resources closes it on every path, including the null
		// return after a failure.
		try (InputStream inputStream = context.getResources().openRawResource(R.raw.windowsapplication)) {
			String applicationZipFileName = "ScreenWatcher.zip";
			File screenWatcherDirectory = new File(Environment.getExternalStorageDirectory()
					+ "/ScreenWatcher");
			// Creates the folder if needed; its result is not checked, so a failure only shows up
			// when the file is opened.
			screenWatcherDirectory.mkdirs();
			
			String srcFile = screenWatcherDirectory.getPath() + "/" + applicationZipFileName;
			// An existing file at this path is overwritten each time.
			try (FileOutputStream fileOutputStream = new FileOutputStream(srcFile)) {
				byte[] rawData = convertInputStreamToByteArray(inputStream);
				fileOutputStream.write(rawData);
				fileOutputStream.flush();
			}
			return srcFile;
		} catch (Exception e) {
			return null;
		}
	}
	
	private byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException
	{
	    // Reads one byte per call until read returns -1 at end of stream, holding the whole
	    // resource in memory.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	    int next = inputStream.read();
	    while (next > -1) {
	        baos.write(next);
	        next = inputStream.read();
	    }
	    baos.flush();
	    return baos.toByteArray();
	}
}
