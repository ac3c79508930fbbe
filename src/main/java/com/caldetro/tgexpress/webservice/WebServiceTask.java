/*
 * Base Runnable for the web service calls. A subclass supplies one JSON string per input name
 * through getJSON. perform encrypts each string with MainUtils, posts them as URL-encoded form
 * fields, decrypts the reply and returns either a JSONObject or the raw string, depending on
 * isResultJSON. Subclasses call perform from run and interpret the result, while any exception
 * inside perform is reported through the subclass's handleError. directPerform instead posts an
 * empty request and parses the plain UTF-8 reply as JSON.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.util.MainUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceTask implements Runnable {
	protected String wsUrl;
	protected String[] wsInputNames;
	/**
	 * This chooses between returning a JSONObject or the decrypted String from perform. The
	 * two-argument constructor sets it to true.
	 */
	protected boolean isResultJSON;
	public WebServiceTask(String wsUrl, String[] wsInputNames, boolean isResultJSON) {
		this.wsUrl = wsUrl;
		this.wsInputNames = wsInputNames;
		this.isResultJSON = isResultJSON;
	}

	public WebServiceTask(String wsUrl, String[] wsInputNames) {
		this(wsUrl, wsInputNames, true);
	}

	/*
	 * Posts the encrypted JSON inputs and decrypts the response. Returns null
	 * when the thread was interrupted, the request failed or the response was empty.
	 */
	protected Object perform() {
		boolean disconnect = false;
		HttpURLConnection con = null;
		Object result = null;
		try {
			// Checking before any network work lets a cancelled thread skip the request; the throw
			// lands in the catch, which calls handleError and leaves result null.
			if (Thread.interrupted())
				throw new InterruptedException();

			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(this.wsUrl);

			// The capacity is only a hint, and the list grows if there are more than two input
			// names.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Field i is named wsInputNames[i] and filled from getJSON(i), so getJSON must handle
			// every index up to length minus one.
			for (int i = 0; i < this.wsInputNames.length; i++) {
				String json = this.getJSON(i);
				String msg = MainUtils.encrypt(json);
				nameValuePairs.add(new BasicNameValuePair(this.wsInputNames[i], msg));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			String ret = EntityUtils.toString(response.getEntity());
			String dec = MainUtils.decrypt(ret);
			// An empty decryption returns null without calling handleError, unlike a thrown
			// failure.
			if (dec == null || dec.length() == 0) {
				result = null;
			} else {
				if (this.isResultJSON) {
					// Text that is not a JSON object throws JSONException, which is caught below,
					// so the caller gets null after handleError.
					result = new JSONObject(dec);
				}else{
					result = dec;
				}
			}
		} catch (Exception e) {
			this.handleError();
			Log.d("TGExpress", "Exception", e);
		} finally {
			if (disconnect)
				con.disconnect();
		}
		return result;
	}

	protected Object directPerform() {
		boolean disconnect = false;
		HttpURLConnection con = null;
		JSONObject jsonObject= null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			if (Thread.interrupted())
				throw new InterruptedException();

			// Only spaces are escaped. For example, "a b" becomes "a%20b", while other characters
			// pass unchanged.
			String address = wsUrl.replaceAll(" ", "%20");
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(address);
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
			int value=0;
			while ((value=stream.read()) != -1) 
			{
				stringBuilder.append((char) value);
			}
			stream.close();
		} catch (Exception e) {
			this.handleError();
			Log.d("TGExpress", "Exception", e);
		} finally {
			if (disconnect)
				con.disconnect();
		}
		
		// The parse runs even after a failed request. An empty builder makes JSONObject throw, so
		// null is returned.
		try {
			jsonObject= new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * This can run on the task's thread from perform, from directPerform, or from a subclass's
	 * run.
	 */
	public abstract void handleError();

	/**
	 * forItemIndex ranges from 0 to wsInputNames.length minus one. The returned text is encrypted
	 * before it is sent.
	 */
	public abstract String getJSON(int forItemIndex) throws JSONException,
			UnsupportedEncodingException;
}
