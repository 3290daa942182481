/*
 * Downloads the body of one URL as text on a background thread and hands it, with the request
 * count given at construction, to an OnTaskCompletedString listener. doInBackground stores either
 * the whole response body or a string starting with "ERROR:" in mStrRead, and onPostExecute or
 * onCancelled pass that field to the listener, so callers tell failure from success by that
 * prefix. The type string only chooses the log text for unexpected exceptions. isURLReachable is a
 * separate static check that needs a Context to read the network state.
 */
package com.mimenix.tournamental.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

public class XmlDownloaderTaskString extends AsyncTask<String, Integer, String> {
	private static final boolean FAKE_INTERNET = false;
	
	String mStrRead;
	public Element mTournaments;
	public DocumentType mDoctype;
	/**
	 * Passed back unchanged to the listener so a caller running several downloads can match each
	 * result to its request.
	 */
	int mCountRequest = 0;

	String mStrUrl;
	String mStrType;

    OnTaskCompletedString mListener;
    
    public XmlDownloaderTaskString(String aStrUrl, String aStrType, int aCountRequest, OnTaskCompletedString aListener){
    	mStrUrl = aStrUrl;
    	mStrType = aStrType;
    	mCountRequest = aCountRequest;
    	mListener = aListener;
    }
    
    public String getType(){
    	return mStrType;
    }
    
	@Override
    protected void onPreExecute(){
		// Clears any earlier result; every path through doInBackground then assigns mStrRead
		// again.
		mStrRead = "";
    }

	@Override
    protected String doInBackground(String... unused){
        try {
        	URL url = new URL(mStrUrl);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            //Check http response code to make sure you have good connection
            //call set Timeout always right before executing a call.
            httpCon.setConnectTimeout(5000);

	        if (httpCon != null) {

	        	httpCon.getExpiration();
	            
	            // Reading the response code sends the request, so connect timeouts and I/O
	            // failures surface here and fall into the catch blocks below.
	            if (httpCon.getResponseCode() == 200) {
	            	InputStream is = httpCon.getInputStream();
	            	mStrRead = convertStreamToString(is);
	            } else {
	            	Log.e("XmlDownloaderTask Error", "HTTP Response:" + String.valueOf(httpCon.getResponseMessage() ));
        			mStrRead = "ERROR:" + String.valueOf(httpCon.getResponseMessage() );

	            }
	        }
	        else {

	        	Log.e("XmlDownloaderTask Error", "No connection");
	        	mStrRead = "ERROR:No Connection";
	        }
        } catch(SocketTimeoutException ste){
        	
            // This catch must stay before the IOException one, since SocketTimeoutException is a
            // subclass of it.
            Log.e("XmlDownloaderTask Error", "Caught SocketTimeoutException Exception", ste);
            mStrRead = "ERROR:Timeout";

        } catch (IOException e) {
        	
            Log.e("XmlDownloaderTask Error", "Caught IOException Exception", e);
        	mStrRead = "ERROR:Caught IOException Exception";
        	
        } catch (Exception e) {

        	// Only the log message depends on mStrType; the stored result is the same for every
        	// type.
        	if(mStrType.equals("Tournaments List")){
        		Log.e("XmlDownloaderTask Error", "Caught Unknown exception - Failed to load tournaments list file ", e);
            }
        	else if(mStrType.equals("Single Tournaments")){
        		Log.e("XmlDownloaderTask Error", "Caught Unknown exception - Failed to load tournament details ", e);
            }
        	else if(mStrType.equals("All Updates")){
        		Log.e("XmlDownloaderTask Error", "Caught Unknown exception - Failed to load updates ", e);
            }
        	else if(mStrType.equals("Single Update")){
        		Log.e("XmlDownloaderTask Error", "Caught Unknown exception - Failed to load single update ", e);
            } else {

            	Log.e("XmlDownloaderTask Error", "Caught Unknown exception - Download failed ", e);

            }
        	mStrRead = "ERROR:Unknown Exception: " + e.getMessage();
        }
        
        return mStrRead;
    }
        
    // Returns true only if there is an active network and the URL answers with HTTP 200.
    public static boolean isURLReachable(URL aUrl, Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no connected active network, no request is made and false is returned.
        if (netInfo != null && netInfo.isConnected()) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) aUrl.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.connect();
                if (urlConnection.getResponseCode() == 200) {
                	Log.wtf("Connection", "Connected - HTTP Response 200 !");
                    result = true;
                }
            } catch (MalformedURLException e1) {
            } catch (IOException e) {
            }
        }
        // Both exceptions are swallowed, so a malformed URL or a failed connection also gives
        // false.
        return result;
    } 
    
	private static String convertStreamToString(java.io.InputStream is) {
		//Reads the whole stream as a single token using the built-in scanner
		Scanner s = new Scanner(is).useDelimiter("\\A");
		// An empty stream has no token, so hasNext is false and an empty string is returned
		// instead of next throwing.
		return s.hasNext() ? s.next() : "";
	}

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String strRead) {
        
    	// Runs on the main thread. The field is sent rather than the parameter; both hold the same
    	// value because doInBackground returns mStrRead.
    	mListener.onTaskCompleted(this, mStrRead, mCountRequest);
	}
    
    @Override
    protected void onCancelled() {
      
        // AsyncTask calls this instead of onPostExecute after cancellation, so the listener still
        // gets one callback, carrying an ERROR result.
        mStrRead = "ERROR:Cancelled";
        mListener.onTaskCompleted(this, mStrRead, mCountRequest);
    }
}
