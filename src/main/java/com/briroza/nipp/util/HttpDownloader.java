/*
 * Downloads a URL into a file under a given directory, using an HTTP GET authenticated with NTLM
 * credentials and streaming the response body through FileUtils with a progress listener.
 * getInputStreamFromUrl opens the authenticated stream, which downFile consumes and closes. A
 * plain-connection stream opener and a network availability check sit alongside.
 */
package com.briroza.nipp.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briroza.nipp.NippActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloader {

	/**
	 * Seconds, multiplied by 1000 for the connect and read timeouts, so 6 gives 6000 ms each.
	 */
	public final static int TIMEOUT = 6 ;
	/**
	 * Any earlier file at the target path is deleted first. On failure the partial file is deleted
	 * too and onError(NippActivity.ERROR_DOWNLOAD_ATTACHMENT, 0) is reported.
	 */
	public static void downFile(String urls,final String SDpath,final String username,final String password,final NippActivity.UpdateBarListener listener) {
		InputStream input = null;
	    // The target path is a plain concatenation of SDpath and the file name taken from the URL,
	    // so SDpath needs its trailing separator.
	    String filename = FileUtils.getInstance().getFileName(urls);
	    if (FileUtils.getInstance().isFileExist(SDpath + filename)) {
	    	File f = new File(SDpath + filename);
	    	f.delete();
		}
	    try {
	    	// Returns null on a non-200 status or on any exception, and that null is passed on to
	    	// write2SDFromInput as is.
	    	input = getInputStreamFromUrl(urls, username, password);
	    	FileUtils.getInstance().write2SDFromInput(SDpath, filename, input,listener);
	    } catch (Exception e) {
	    	// drop the partially written file
	    	if (FileUtils.getInstance().isFileExist(SDpath + filename)) {
	    		File f = new File(SDpath + filename);
	    		f.delete();
			}
	    	listener.onError(NippActivity.ERROR_DOWNLOAD_ATTACHMENT, 0);
	    	e.printStackTrace();
	    } finally{
	    	// Runs on both the success and failure paths, so the response stream is released
	    	// either way.
	    	try {
				if (input!=null)
					input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	 public static InputStream getInputStreamFromUrl1(String urlStr)
		      throws MalformedURLException, IOException {
		 
		  URL url = new URL(urlStr);
		  HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		  
		  urlConn.setConnectTimeout(TIMEOUT*1000);
		  urlConn.setReadTimeout(TIMEOUT*1000);
		  
		  return urlConn.getInputStream();
	}
	 
	public static InputStream getInputStreamFromUrl(String webserviceUrl,String username, String password) {
		InputStream input = null;
		try {
			
			String domain = FileUtils.DOMAIN_NAME;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// Registering the scheme under "ntlm" lets the client answer an NTLM challenge with
			// the credentials set below.
			httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
			AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
			// Workstation is left empty, and the domain comes from FileUtils.DOMAIN_NAME. The
			// credentials apply to any host and port.
			NTCredentials ntCredentials = new NTCredentials(username, password,"", domain);
			httpclient.getCredentialsProvider().setCredentials(authScope, ntCredentials);
			HttpGet httpget = new HttpGet(webserviceUrl);
			// Turns off the Expect: 100-continue handshake so the GET is sent at once.
			httpget.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	
			HttpResponse httpResponse = httpclient.execute(httpget);
			// Only status 200 yields a stream. Any other status leaves input null.
			if (HttpStatus.SC_OK == httpResponse.getStatusLine()
					.getStatusCode()) {
				input = httpResponse.getEntity().getContent();
			}
		} catch (Exception e) {
			// Failures are only printed, and the caller receives null.
			e.printStackTrace();
		}
		return input;
	}

	public static boolean isNetAvailable(Activity context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// No active network (null info) counts as unavailable.
		return info != null ? info.isAvailable() : false;
	}
}
