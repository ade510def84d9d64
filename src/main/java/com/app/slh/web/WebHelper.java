/*
 * Blocking HTTP calls to a sync web service, plus the URL pieces they use. Each address is a base
 * URL followed by one of the relative path constants; the base is chosen by an https flag unless a
 * shared preference overrides it. loginUser posts a password grant form and returns the body, and
 * registerUser posts a form and returns the status code. readSetlistHelperService sends a GET with
 * a bearer token and returns the body or throws.
 */
package com.app.slh.web;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;

public class WebHelper {
    public static final String baseUrlHttps = "https://www.gigplanner.example/";
    public static final String baseUrlHttp = "http://www.gigplanner.example/";
    public static final String baseDebugUrl = "http://192.168.1.25/";

    /**
     * Paths are relative with no leading slash, since each base URL ends in "/". songsCountUrl
     * already carries its query string.
     */
    public static final String setlistUrl = "api/v2.0/setlist";
    public static final String setlistSongUrl = "api/v2.0/SetlistSong";
    public static final String songsUrl = "api/v2.0/song";
    public static final String artistUrl = "api/v2.0/Artist";
    public static final String genreUrl = "api/v2.0/Genre";
    public static final String tagUrl = "api/v2.0/Tag";
    public static final String deviceSettingsUrl = "api/v2.0/DeviceSettings";
    public static final String purchaseUrl = "api/v2.0/Purchase";
    public static final String accountUrl = "api/Account";
    public static final String registerUrl = "api/Register";
    public static final String songsCountUrl = "api/v2.0/song?action=count";
    public static final String tagSongUrl = "api/v2.0/TagSong";
    public static final String tokenUrl = "token";
    
    public static String decryptBaseUrl(Context context, Boolean https){
		String result="";
		// A null https argument throws NullPointerException here. If the preference is set, its
		// value is used whatever the flag says.
		if (https.equals(true))
        {
			result= baseUrlHttps;
        }
		else
		{
			result= baseUrlHttp;
		}
		// setting "sync_server_url" points the app at another server (e.g. http://127.0.0.1:8080/)
		return PreferenceManager.getDefaultSharedPreferences(context).getString("sync_server_url", result);
	}

	/**
	 * Returns its argument unchanged, so the path constants are used as written.
	 */
	public static String decryptUrl(Context context, String encryptedUrl){
		return encryptedUrl;
	}

    /**
     * Returns the body on HTTP 200, and "" on any other status or on any exception inside the try,
     * which is only printed. An IOException from building the URL or opening the connection still
     * reaches the caller.
     */
    public static String loginUser(Context context, String username, String password, String deviceId, String androidVersion, boolean isTablet, boolean useHttps) throws IOException
    {
    	// the last flag selects the https base url
    	String urlText=decryptBaseUrl(context, useHttps)+decryptUrl(context, tokenUrl);
        URL url = new URL(urlText);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        // Specify POST method
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        try{
            // URLEncoder uses form encoding, with spaces as "+", which matches the content type
            // set below.
            String body = "grant_type=password&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");

            // Specify header fields
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Disable caching
            conn.setUseCaches(false);
            // setDefaultUseCaches changes the default for URLConnection objects created later, not
            // only for this one.
            conn.setDefaultUseCaches(false);

            conn.setRequestProperty("Pragma","no-cache");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Expires", "-1");

            // Write out the bytes of the content string to the stream.
            OutputStream output = conn.getOutputStream();
            // The body must be fully written before getResponseCode, which completes the request
            // and reads the status.
            output.write(body.getBytes("UTF-8"));
            output.close();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
        }

       }catch (Exception ex){
        ex.printStackTrace();
        }

      return "";
  } 
    
    /**
     * Joins entries as name=value pairs separated by "&", with each side URL-encoded in UTF-8.
     * Order follows the HashMap's hash order, not insertion order, and an entry with a null key or
     * value writes no pair text.
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");
     
            if (entry.getKey() != null && entry.getValue() != null) {
    	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
    	        result.append("=");
    	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
     
        return result.toString();
    }    
    
    /**
     * Returns the response status as decimal text, e.g. "201" for created or "400". I/O failures
     * are not caught and reach the caller. Both timeouts are 15000 ms.
     */
    public static  String registerUser(Context context, String email, String userName, String password, String device, boolean useHTTPS) throws IOException {
    	String result;

    	String registerUrlText = decryptBaseUrl(context, useHTTPS);
		registerUrlText = registerUrlText + decryptUrl(context, registerUrl);

		URL url = new URL(registerUrlText);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setReadTimeout(15000);
		conn.setConnectTimeout(15000);

		HashMap<String,String> postParams = new HashMap<String,String>(7);

		postParams.put("email",email);
		postParams.put("userName",userName);
    	postParams.put("password",password);
    	postParams.put("confirmPassword",password);
		postParams.put("passwordQuestion",password);
		postParams.put("passwordAnswer",password);
		postParams.put("deviceId",device);

    	OutputStream os = conn.getOutputStream();
    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
    	writer.write(getPostDataString(postParams));
    	writer.flush();
    	writer.close();
    	os.close();	

   	    // The second getResponseCode call returns the status already read, without sending a new
   	    // request.
   	    result=String.format("%d",conn.getResponseCode());
   	    if (conn.getResponseCode() == HttpURLConnection.HTTP_CREATED)
   	    {
   	    	// the response body is read but not used
   	    	IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
    	}

    	return result;
	}
	
	/**
	 * Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
	 * becomes "a\nb\n". A read error is printed and the text read so far is returned. The stream
	 * is always closed, and only a failure to close is rethrown.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {  
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		return sb.toString();
	}    

    /**
     * Returns the body only on HTTP 200. Any other status throws an Exception naming the code, and
     * I/O errors are printed and rethrown.
     */
    public static String readSetlistHelperService(String urlString, String jwtToken) throws Exception {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            // The token is sent as given after "Bearer ", so it must not already carry that
            // prefix.
            String logintoken = "Bearer " + jwtToken;
            urlConnection.setRequestProperty("Authorization", logintoken);

            String result = null;

            // Disable getting data from the cache
            urlConnection.setUseCaches(false);

            // Check status
	        int status = urlConnection.getResponseCode();
	        if (status == HttpURLConnection.HTTP_OK) {	        
		            result= org.apache.commons.io.IOUtils.toString(new BufferedInputStream(urlConnection.getInputStream()), "UTF-8");
	        }
	        else{
	            throw new Exception("Bad status code. Status code:"+status);
	        }

            return result;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
