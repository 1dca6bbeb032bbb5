/*
 * Runs one HTTP request off the UI thread and passes the outcome to a handler on the UI thread.
 * doInBackground connects the first given connection, reads the body as text, optionally rewrites
 * it through the decorator and stores a LoadedInfo in a field. onPostExecute then hands that field
 * to the handler and drops all its references, so an instance delivers one result.
 */
package com.lantatra.f4.ange.an.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class BackgroundLoader extends AsyncTask<HttpURLConnection, Void, Void> {
	public static class LoadedInfo {
		public final String data;
		public final URL url;
		public final int statusCode;

		public LoadedInfo(String data, URL url, int statusCode) {
			this.data = data;
			this.url = url;
			this.statusCode = statusCode;
		}

		@Override
		public String toString() {
			return "{ statusCode: " + statusCode + ", data: \"" + data + "\", url: \"" + url + "\" }";
		}
	}

	public static interface Handler {
		void handle(LoadedInfo loadedInfo);
	}

	public static interface Decorator {

		String decorate(String data);

	}

	private LoadedInfo _info = null;
	private Handler handler;
	private Decorator decorator;

	public BackgroundLoader(Handler handler) {
		this(handler, null);
	}

	public BackgroundLoader(Handler handler, Decorator decorator) {
		this.handler = handler;
		this.decorator = decorator;
	}

	@Override
	protected Void doInBackground(HttpURLConnection... param) {
		HttpURLConnection con = null;
		BufferedReader reader = null;
		try {
			// An empty argument array throws here and ends in the general catch, so the handler
			// gets null.
			con = param[0];
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);

			con.connect();
			// Reading the body of a 400-or-above answer throws, so such a status is handed on with no data.
			int status = con.getResponseCode();
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				_info = new LoadedInfo(null, con.getURL(), status);
				return null;
			}
			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last one too, ends in "\n"; readLine drops "\r\n" and "\r"
				// endings.
				text.append(line).append("\n");

			}
			String data = text.toString();
			if (decorator != null)
				data = decorator.decorate(data);

			_info = new LoadedInfo(data, con.getURL(), status);
		} catch (SocketTimeoutException e) {
			// Status 408 with null data marks a connect or read that ran past 30 seconds.
			_info = new LoadedInfo(null, con.getURL(), HttpURLConnection.HTTP_CLIENT_TIMEOUT);
		} catch (Exception e) {
			// Any other failure reaches the handler as null, so a handler must accept a null
			// argument.
			_info = null;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				// ignored
			}
			if (con != null)
				con.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		handler.handle(_info);
		_info = null;
		decorator = null;
		handler = null;
	}
}
