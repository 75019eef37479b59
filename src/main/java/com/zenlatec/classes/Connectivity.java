package com.zenlatec.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether a web address answers on the network the device is connected to.
 */
public class Connectivity {

	private static final int TIMEOUT = 3000;	// ms, for connecting and for the answer

	/**
	 * True when the device is connected and the server at urlString answers an HTTP request with
	 * any status. The request runs on its own thread, because Android refuses network use on the
	 * main thread, and this is also called from there; the caller waits at most a few seconds.
	 */
	public boolean isURLReachable(Context context, final String urlString) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return false;
		}

		final boolean[] reachable = { false };
		Thread request = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(urlString).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					connection.setUseCaches(false);
					reachable[0] = connection.getResponseCode() > 0;
				} catch (Exception ex) {
					reachable[0] = false;
				} finally {
					if (connection != null) connection.disconnect();
				}
			}
		});
		request.start();
		try {
			request.join(2 * TIMEOUT + 1000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
		return reachable[0];
	}
}
