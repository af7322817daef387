/*
 * Shows the list of stored PCs and rebuilds it whenever the screen resumes or the data changes.
 * Action bar items reload the list, open the add-PC dialog, offer the desktop server by mail, or
 * start discovery. Discovery broadcasts a UDP message on the Wi-Fi subnet and collects replies for
 * five seconds. It stores each new responder under the name its HTTP endpoint reports, then
 * reloads the list. The add-PC path saves the dialog's fields through the repository when Save is
 * pressed.
 */
package com.RalleMex.Android.ScreenWatcher;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettings;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;
import com.RalleMex.Android.ScreenWatcher.adapters.MonitoredPCsAdapter;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class MainActivity extends SherlockActivity {
	private final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Progress dialog shown during discovery; the add-PC listener below has its own separate field
	 * of the same name.
	 */
	private ProgressDialog dialog;
	private ListView listview;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        
        listview = (ListView)findViewById(R.id.listview);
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
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the adapter on each resume keeps the list in step with the database after
        // returning from other screens.
        loadPCsFromDB();
    }
    
    /**
     * Every call installs a new adapter built from the application context; this is the single
     * refresh point used after adds, updates and discovery.
     */
    private void loadPCsFromDB() {
    	listview.setAdapter(new MonitoredPCsAdapter(this.getApplicationContext()));
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(getString(R.string.menu_refresh)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					loadPCsFromDB();
					EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "Refresh", 0L);
					return false;
				}
			})
		.setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    	menu.add(getString(R.string.menu_new_pc)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Reuses the add-PC click listener; its view argument is never read, so null
					// is passed.
					onAddNewPCButtonClicked.onClick(null);
					EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "AddPC", 0L);
					return false;
				}
			})
		.setIcon(R.drawable.ic_content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	
    	menu.add(getString(R.string.menu_send_windows_app)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					new SendApplicationByMailDialog(MainActivity.this);
					EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "SendServerApplication", 0L);
					return false;
				}
			})
		.setIcon(R.drawable.ic_content_attachment).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	
		menu.add(getString(R.string.menu_discover)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					discover();
					EasyTracker.getTracker().trackEvent("ActionBar", "ButtonPress", "Discover", 0L);
					return false;
				}
			})
		.setIcon(R.drawable.ic_action_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}
    
    /**
     * Opens a fresh settings dialog on each click and keeps a reference to it, so the save
     * callback can read back the fields the user entered.
     */
    private View.OnClickListener onAddNewPCButtonClicked = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		dialog = new MonitoredPCSettingsDialog(MainActivity.this, onSaveClicked);
    	}

    	private MonitoredPCSettingsDialog dialog;
    	private OnSaveClickedCallback onSaveClicked = new OnSaveClickedCallback() {
			public void Saved() {
				MonitoredPcSettingsRepository repo = new MonitoredPcSettingsRepository(MainActivity.this);
				// An id of 0 means the dialog is not tied to a stored record, so a new one is
				// created; otherwise the stored record is loaded and its fields overwritten.
				if (dialog.getId() == 0)
				{
					MonitoredPcSettings pc = new MonitoredPcSettings();
					pc.setName(dialog.getName());
					pc.setPassword(dialog.getPassword());
					pc.setIpAddress(dialog.getIP());
					
					repo.Create(pc);
					// An id still 0 after Create is treated as a failed insert, and the list is
					// left as it was.
					if (pc.getId() == 0)
					{
						Toast.makeText(MainActivity.this, MainActivity.this.getText(R.string.toast_failedtoadd), Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(MainActivity.this, MainActivity.this.getText(R.string.toast_pcaddedsuccessfully), Toast.LENGTH_LONG).show();
						loadPCsFromDB();
					}
				}
				else
				{
					MonitoredPcSettings pc = repo.GetById(dialog.getId());
					pc.setName(dialog.getName());
					pc.setPassword(dialog.getPassword());
					pc.setIpAddress(dialog.getIP());
					
					Boolean success = repo.Update(pc);
					if (!success)
					{
						Toast.makeText(MainActivity.this, MainActivity.this.getText(R.string.toast_failedtoupdate), Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(MainActivity.this, MainActivity.this.getText(R.string.toast_pcupdatedsuccessfully), Toast.LENGTH_LONG).show();
						loadPCsFromDB();
					}
				}
			}
    	};
    };
    
    private void discover()
    {
        try {
        	
    		// Runs discovery off the UI thread; the progress dialog and the final toast are
    		// handled in the task's pre and post hooks.
    		new DiscoverInBackground().execute();
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Each instance runs once: it owns the socket and a single receive buffer, and counts how many
     * new PCs it stored for the summary toast.
     */
    private class DiscoverInBackground extends AsyncTask<Void, Void, Void> {
    	int counter = 0;
    	DatagramSocket socket;
        byte[] buf = new byte[1024];
        /**
         * The one packet object is reused for every receive, so its data array can still hold
         * bytes from earlier, longer replies beyond the current length.
         */
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        
        @Override
        protected void onPreExecute() {
        	dialog = new ProgressDialog(MainActivity.this);
    		dialog.setTitle(getText(R.string.dialog_discover_title));
    		dialog.setMessage(getText(R.string.dialog_discover_content));
    		dialog.setIndeterminate(true);
    		dialog.setCancelable(false);
        	dialog.show();
        }
    	
    	@Override
    	protected Void doInBackground(Void... params) {
	        try {
		        // Listens on the same port number the broadcast is sent to and that the HTTP name
		        // query uses.
		        socket = new DatagramSocket(54321);
		        socket.setBroadcast(true);
		        socket.setReuseAddress(true);
		        // With a 500 ms timeout each receive either returns a packet or throws, so the
		        // loop below can keep checking its deadline.
		        socket.setSoTimeout(500);
		        
		        String data = "ScreenWatcher Discovary";
		        DatagramPacket broadcastPacket = new DatagramPacket(data.getBytes(), data.length(), getBroadcastAddress(), 54321);
		        socket.send(broadcastPacket);
		        // This first receive consumes one packet without processing it; if nothing arrives
		        // within 500 ms it throws to the outer catch and the loop never runs.
		        socket.receive(packet);
		        
		        if (socket != null){
		        	MonitoredPcSettingsRepository repo = new MonitoredPcSettingsRepository(MainActivity.this);
			        // Replies are collected for five seconds from now; the deadline is only
			        // checked after each pass, so the last pass, including any HTTP name query,
			        // can run past it.
			        long stopTime = new Date().getTime() + 5000;
			        do {
				        try {
			        	    //Wait for a response
				        	socket.receive(packet);
			        	    // Trimming to getLength drops stale bytes left in the shared buffer by
			        	    // earlier packets.
			        	    if (Global.IS_DEBUG) {Log.d(TAG, new String(packet.getData()).substring(0, packet.getLength()));};
			        	    if (Global.IS_DEBUG) {Log.d(TAG, "Broadcast Response from: " + packet.getAddress().getHostName());};
			        	    
			        	    String ipAddress = packet.getAddress().getHostName();
			        	    // A responder already stored under this address is skipped, so
			        	    // repeated replies and known PCs create no duplicates.
			        	    if (repo.GetByIpAddress(ipAddress) == null) {
				        	    MonitoredPcSettings settings = new MonitoredPcSettings();
				        	    settings.setIpAddress(ipAddress);
				        	    //Get the pc name
				        	    String url = "http://" + ipAddress + ":54321/?GetPCName=1";
				        	    String pcName = HttpUtils.Get(url);
				        	    if (pcName.length() > 0) {
				        	    	pcName = pcName.trim();
				        	    } else {
				        	    	pcName = ipAddress;
				        	    }
				        	    settings.setName(pcName);
				        	    settings.setPassword("");
				        	    repo.Create(settings);
				        	    counter++;
			        	    }
				        } catch (Exception ex) {
				        	if (Global.IS_DEBUG) {Log.d(TAG, "failed to listen to broadcast responses", ex);};
				        }
			        } while (new Date().getTime() < stopTime);
		        }
	        } catch (Exception e) {
	            if (Global.IS_DEBUG) {Log.e(TAG, "Failed", e);}
	        }
	        return null;
    	}
    	
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the background work; the socket is null only if its
            // creation failed.
            if (socket != null) {
            	socket.disconnect();
            	socket.close();
            }
            
    	    if (Global.IS_DEBUG) {Log.d(TAG, "Finished the broadcast listening");};
            
    	    if (dialog != null)  {
    	    	dialog.dismiss();
    	    }
    	    
    	    // Picks the toast text by count: 1 uses the single-computer string, 3 replaces {X} in
    	    // the plural string with 3, and 0 shows no toast.
    	    if (counter > 0) {
    	    	String message = (String) MainActivity.this.getText(R.string.toast_discovary_found_one_computer);
    	    	if (counter > 1){
    	    		message = MainActivity.this.getText(R.string.toast_discovary_found_x_computer).toString().replace("{X}", Integer.toString(counter));
    	    	}
    	    	Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
    	    }
    	    
    	    // The list is reloaded even when nothing new was found.
    	    loadPCsFromDB();
        }
    }
    
    /**
     * Derives the subnet broadcast address from the Wi-Fi DHCP lease; DhcpInfo packs each IPv4
     * address into an int with the first octet in the lowest byte.
     */
    InetAddress getBroadcastAddress() throws IOException {
	    WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k = 0; k < 4; k++)
	      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
	    return InetAddress.getByAddress(quads);
	}
}
