/*
 * Small blocking helpers that fetch a URL's body as text, as a raw stream, or as a drawable image.
 * Each one swallows every failure and signals it through its result: an empty or partial string,
 * or null.
 */
package com.RalleMex.Android.ScreenWatcher;

import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {
	private static final String TAG = HttpUtils.class.getSimpleName();

	/**
	 * Reads the response line by line as UTF-8 and rejoins the lines with the platform separator,
	 * so a non-empty result ends with a separator; a failure at any point returns whatever was
	 * read before it.
	 */
	public static String Get(String strUrl)
	{
		StringBuilder responseContent = new StringBuilder();
		try 
		{
			URL url = new URL(strUrl);
			 
	        URLConnection conn = url.openConnection(); 
	        try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8")))
	        {
	            String line;

	            while ((line = rd.readLine()) != null) 
	            { 
	                responseContent.append(line);
	                responseContent.append(System.getProperty("line.separator"));
	            } 
	        }
		} 
		catch (Exception e)
		{
		}
		return responseContent.toString();
	}

	/**
	 * Returns the URL's content as an open stream that the caller must close; null if the URL is
	 * malformed, the fetch fails or the content is not a stream.
	 */
	public static InputStream getStreamFromUrl(String address)
	{
		InputStream stream = null;
    	try
    	{
	        URL url = new URL(address);
	        stream = (InputStream)url.getContent();
    	}
    	catch (Exception e) {
		}
    	return stream;
	}
	
	public static Drawable getImageFromUrl(String address)
	{
		Drawable drawable = null;
    	try
    	{
	        URL url = new URL(address);
	        // The stream is closed once the drawable has been decoded from it, whether decoding
	        // succeeds or not.
	        try (InputStream is = (InputStream)url.getContent())
	        {
	            drawable = Drawable.createFromStream(is, "src"); 
	        }
    	}
    	catch (Exception e) {
		}
    	return drawable;
	}
}
