/*
 * Holds the connection settings for one monitored PC and builds HTTP URLs from them, each carrying
 * host, port and the URL-encoded password. validatePassword and requestShutdown send a GET through
 * HttpUtils and read or drop the reply. getUrl only builds the screenshot address and leaves the
 * fetching to its caller. The repository fills and saves these fields, and it alone sets the id.
 */
package com.RalleMex.Android.ScreenWatcher.Entities;

import android.net.Uri;
import android.util.Log;

import com.RalleMex.Android.ScreenWatcher.HttpUtils;

import java.util.Date;

public class MonitoredPcSettings
{
    private static final String TAG = "MonitoredPcSettings";

    private long id;
    private String name;

    private String ipAddress;
    /**
     * Default port, kept until a stored or user-set value replaces it.
     */
    private int port = 54321;
    //Specifies in percent how much the image will be scaled (e.g. 70 means the image will be scaled to 70% of its original size, 20 means 20%, etc)
    private int scaleFactor = 50;
    private RefreshRate refreshRate = RefreshRate.Manually;
    private String password;

    public long getId()
    { return id; }

    /**
     * Protected so that only classes in this package, such as the repository, assign the database
     * id.
     */
    protected void setId(long id)
    { this.id = id; }

    public String getIpAddress()
    { return ipAddress; }

    public void setIpAddress(String ipAddress)
    { this.ipAddress = ipAddress; }

    public int getPort()
    { return port; }

    public void setPort(int port)
    { this.port = port; }

    public int getScaleFactor()
    { return scaleFactor; }

    public void setScaleFactor(int scaleFactor)
    { this.scaleFactor = scaleFactor; }

    public RefreshRate getRefreshRate()
    { return refreshRate; }

    public void setRefreshRate(RefreshRate refreshRate)
    { this.refreshRate = refreshRate; }

    public String getName()
    { return name; }

    public void setName(String name)
    { this.name = name; }

    public String getPassword()
    { return password; }

    public void setPassword(String password)
    { this.password = password; }

    public ConnectionStatus validatePassword()
    {
        String url = "http://" + ipAddress + ":" + port + "/?ValidatePassword=1&Password=" + Uri.encode(password);
        String response = HttpUtils.Get(url);
        // Trimmed so that a reply such as "1" followed by a newline still matches below.
        response = response.trim();
        Log.d(TAG, "validatePassword request: [" + response + "]");
        // Only a body of exactly "1" means valid and exactly "0" means invalid; any other body,
        // including an empty one, counts as no connection.
        return response.equalsIgnoreCase("1")
                ? ConnectionStatus.ValidPassword
                : response.equalsIgnoreCase("0")
                    ? ConnectionStatus.InvalidPassword
                    : ConnectionStatus.NoConnection;
    }

    public void requestShutdown()
    {
        String url = "http://" + ipAddress + ":" + port + "/?Shutdown=1&Password=" + Uri.encode(password);
        // The reply is ignored, so the caller gets no sign of whether the shutdown was accepted.
        HttpUtils.Get(url);
    }

    /**
     * Returns the URL for accessing this PC's screenshot
     */
    public String getUrl()
    {
        return getUrl(scaleFactor);
    }

    /**
     * Returns the URL for accessing this PC's screenshot
     * @param scaleFactor the scale to request instead of the stored one
     */
    public String getUrl(int scaleFactor)
    {
        //The timestamp in d makes each URL unique
        return "http://" + ipAddress + ":" + port + "/?Scale=" + scaleFactor + "&Password=" + Uri.encode(password) + "&d=" + new Date().getTime();
    }
}
