/*
 * Downloads the text at one URL on a background thread and hands a status-and-text pair to its
 * OnTaskCompleted listener on the main thread. doInBackground returns ('OK', body) for HTTP 200,
 * ('ERRORHTTP', message) for other response codes and ('ERROR', description) after a caught
 * exception. The type and tournament id set at construction let the listener tell requests apart.
 * A static helper checks whether a URL answers 200 on a connected network.
 */
package com.mimenix.tournamental.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Map;

import org.apache.http.NoHttpResponseException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

public class XmlDownloaderTask extends AsyncTask<String, Integer, Map.Entry> {
	String mStrUrl;
	OnTaskCompleted mListener;
	/**
	 * Holds the last body or error text, which is also the value of the final ERROR entry.
	 */
	String mStrRead = "";
	/**
	 * Caller-chosen label, returned by getType and used to choose the log message for an
	 * unexpected exception.
	 */
	String mStrType;
	String mIdTournament;
	public Element mTournaments;
	public DocumentType mDoctype;
	private static final boolean FAKE_INTERNET = false;
	
	public XmlDownloaderTask(String strUrl, String strType, String idTournament, OnTaskCompleted aListener) {
		mStrUrl = strUrl;
		mStrType = strType;
		mIdTournament = idTournament;
		mListener = aListener;
	}

	public String getType() {
		return mStrType;
	}

	public String getIdTournament() {
		return mIdTournament;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Map.Entry doInBackground(String... notUsed) {
		try {
			URL url = new URL(mStrUrl);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			// The 5-second limit covers connecting only; reading the body uses the platform's
			// default timeout.
			httpCon.setConnectTimeout(5000);
			if (httpCon != null) {
				if (httpCon.getResponseCode() == 200) {
					InputStream is = httpCon.getInputStream();
					mStrRead = convertStreamToString(is);
					return new AbstractMap.SimpleEntry<String, String>("OK", mStrRead);
				} else {
					mStrRead = "HTTP Response:" + httpCon.getResponseMessage();
					Log.e("XmlDownloaderTask Error", mStrRead);
					return new AbstractMap.SimpleEntry<String, String>("ERRORHTTP", mStrRead);
				}
			} else {
				mStrRead = "No connection";
				Log.e("XmlDownloaderTask Error", mStrRead);
				return new AbstractMap.SimpleEntry<String, String>("ERRORCON", mStrRead);
			}

		} catch (ConnectException e) {
			// Each handler stores a description in mStrRead and then falls through to the ERROR
			// entry at the end.
			mStrRead = "Connection Exception" + e.getMessage();
			Log.e("XmlDownloaderTask Error", mStrRead);
		} catch (NoHttpResponseException e) {
			mStrRead = "No Http Response Exception" + e.getMessage();
			Log.e("XmlDownloaderTask Error", mStrRead);
		} catch (SocketTimeoutException ste) {
			mStrRead = "Caught SocketTimeoutException Exception" + ste.getMessage();
			Log.e("XmlDownloaderTask Error", mStrRead);
		} catch (IOException e) {
			mStrRead = "Caught IOException Exception" + e.getMessage();
			Log.e("XmlDownloaderTask Error", mStrRead);
		}  catch (Exception e) {
			// These type labels change only the log text; the result is ERROR in every case.
			if (mStrType.equals("Tournaments List")) {
				Log.e("XmlDownloaderTask Error", "Unknown exception - Failed to load tournaments list file ", e);
			}
			else if (mStrType.equals("Single Tournaments")) {
				Log.e("XmlDownloaderTask Error", "Unknown exception - Failed to load tournament details ", e);
			}
			else if (mStrType.equals("All Updates")) {
				Log.e("XmlDownloaderTask Error", "Unknown exception - Failed to load updates ", e);
			}
			else if (mStrType.equals("Single Update")) {
				Log.e("XmlDownloaderTask Error", "Unknown exception - Failed to load single update ", e);
			} else {
				Log.e("XmlDownloaderTask Error", "Unknown exception - Download failed ", e);
			}
		} 
		// Reached only after a caught exception; the value is the text stored by that handler,
		// while the generic handler leaves mStrRead as it was.
		return new AbstractMap.SimpleEntry<String, String>("ERROR", mStrRead);
	}

	/**
	 * True only when a network is connected and the URL answers 200; any IO failure gives false.
	 * It blocks on the network, so it must not run on the main thread.
	 */
	public static boolean isURLReachable(URL aUrl, Context context) {
		boolean exists = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			try {
				HttpURLConnection urlc = (HttpURLConnection) aUrl.openConnection();
				urlc.setConnectTimeout(10000);
				urlc.connect();
				if (urlc.getResponseCode() == 200) {
					Log.wtf("Connection", "Connected - HTTP Response 200 !");
					exists = true;
				}
			} catch (MalformedURLException e1) {
			} catch (IOException e) {
			}
		}
		return (exists);
	}

	private static String convertStreamToString(java.io.InputStream is) {
		// The \A delimiter matches only at the start of input, so the whole stream forms one
		// token; an empty stream gives an empty string.
		java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Map.Entry entry) {
		// Runs on the main thread after doInBackground, so listeners may touch the UI and app
		// state.
		mListener.onTaskCompleted(this,	entry);
	}

	@Override
    protected void onCancelled() {    
		// A cancelled task reports a null entry instead of a status pair.
		mListener.onTaskCompleted(this, null);
    }
}
