/*
 * Static helpers that send HTTP GET and POST requests with the Apache HttpClient and return the
 * response body, either raw or parsed as a JSON object. Each call builds its own DefaultHttpClient
 * with a 3000 ms connect timeout and a 5000 ms read timeout. Only a 200 response is read. Its
 * lines are joined without separators and the connection manager is shut down in finally. Non-200
 * responses, I/O failures and, where parsing is done, JSON errors all end in a null return rather
 * than an exception.
 */
package com.raltevik.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Network {

	/**
	 * Returns the body parsed as a JSONObject. Returns null if the status is not 200, the request
	 * fails or the body is not a JSON object.
	 */
	public static JSONObject get(String url) {
	
		BufferedReader reader = null;
		StringBuffer sb = null;
		JSONObject obj = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);		
		try {
			// The timeouts are set on the client's params before execute so that they apply to
			// this request: 3000 ms to connect and 5000 ms between reads.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
			HttpResponse response = client.execute(request);

			// Any status other than 200, even another 2xx, leaves sb null, so the caller gets
			// null.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// InputStreamReader is built without a charset, so the body is decoded with the
				// platform default charset.
				reader = new BufferedReader
						(new InputStreamReader(response.getEntity().getContent()));
				sb = new StringBuffer();
				String line = "";
					// readLine drops line terminators, so a body of "{", "\"a\":1", "}" on three
					// lines becomes "{\"a\":1}".
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				
				}
			} catch (ClientProtocolException e) {
			// Exceptions are printed and swallowed. If reading fails midway, sb keeps the lines
			// read so far.
			e.printStackTrace();  
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}			
			// The client is created per call, so shutting down its connection manager here
			// releases its connections after every request.
			client.getConnectionManager().shutdown();
		}
		
		// sb is null only when no 200 body was reached.
		if(sb != null){
			JSONTokener json = new JSONTokener(sb.toString());
			try {
				// The top-level value must be a JSON object. A parse error or another value leaves
				// obj null.
				obj = (JSONObject) json.nextValue();
			} catch (JSONException | ClassCastException e) {
			}
		}
		return obj;
	}
	
	/**
	 * Same request flow as get, but returns the joined body text without parsing, or null when sb
	 * was never created.
	 */
	public static String getJsonString(String url) {
		
		BufferedReader reader = null;
		StringBuffer sb = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);		
		try {
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
			HttpResponse response = client.execute(request);

			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				reader = new BufferedReader
						(new InputStreamReader(response.getEntity().getContent()));
				sb = new StringBuffer();
				String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				}
			} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}			
			client.getConnectionManager().shutdown();
		}
		
		return sb != null?sb.toString():null;
	}
	
	public static JSONObject post(String url) {
		// With null params no entity is set, so the POST is sent with an empty body.
		return post(url, null, null);
	}
	
	public static JSONObject post(String url, Context context) {
		return post(url, null, context);
	}

	/**
	 * POSTs params as a form and parses the reply as a JSONObject. Any failure is logged and the
	 * method returns null.
	 */
	public static JSONObject post(String url, List<NameValuePair> params, Context context) {
		 
		BufferedReader reader = null;
		StringBuffer sb = null;
		JSONObject obj = null;
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);		
		try {
			Log.d("post",url);
			
			
			if(params != null) {
				// Pairs are URL-encoded as application/x-www-form-urlencoded in UTF-8. A name "a"
				// with value "b c" is sent as "a=b+c".
				HttpEntity httpentity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				request.setEntity(httpentity);
			}
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
			HttpResponse response = client.execute(request);
			
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				reader = new BufferedReader
						(new InputStreamReader(response.getEntity().getContent()));
				sb = new StringBuffer();
				String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				
				}else{
					// The status code is only logged on this path, and the method returns null.
					Log.d("rcode",String.valueOf(response.getStatusLine().getStatusCode()));
				}
			} catch (ClientProtocolException e) {
				Log.e("hpost",url,e);
		} catch (IOException e) {
			Log.e("hpost",url,e);
		} finally{
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					Log.e("hpost","close read",e);
				}
			client.getConnectionManager().shutdown();
		}
		
		if(sb != null){
			JSONTokener json = new JSONTokener(sb.toString());
			try {
				// As in get, a top-level value that is not a JSON object throws
				// ClassCastException, which is logged and leaves obj null.
				obj = (JSONObject) json.nextValue();
			} catch (JSONException | ClassCastException e) {				
				Log.e("hpost","parsjson",e);
			}
		}else{
			Log.d("sb null","");
		}
		return obj;
	}

	/**
	 * POSTs params as multipart/form-data and returns the raw body text, or null on any non-200
	 * status or failure.
	 */
	public static String postWithMP(String url, List<NameValuePair> params, Context context) {
		 
		BufferedReader reader = null;
		StringBuffer sb = null;
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);		
		try {
			Log.d("post",url);
			
			
			if(params != null) {
				
				// BROWSER_COMPATIBLE mode writes part headers the way browsers do for form
				// uploads.
				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  
				
				for(int index=0; index < params.size(); index++) {  
				    // The name test ignores case, so "USERHEADFILE" also matches. Every matching
				    // pair becomes a file part.
				    if(params.get(index).getName().equalsIgnoreCase("userHeadFile") ){  
				        Log.d("httpServerAccess", "nameValuePair:name" + params.get(index).getName() + params.get(index).getValue() ); 
				        // The pair's value is read as a local file path, and that file's contents
				        // are uploaded.
				        FileBody uploadFilePart = new FileBody(new File(params.get(index).getValue()));  
				        mpEntity.addPart(params.get(index).getName(), uploadFilePart);  
				          
				    }else{  
				        // All other pairs are sent as UTF-8 text parts under their own names.
				        StringBody textPart = new StringBody(params.get(index).getValue(), Charset.forName(HTTP.UTF_8));  
				        mpEntity.addPart(params.get(index).getName(), textPart);  
				    }  
				}  
				request.setEntity(mpEntity);
			}
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
			HttpResponse response = client.execute(request);
			
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				reader = new BufferedReader
						(new InputStreamReader(response.getEntity().getContent()));
				sb = new StringBuffer();
				String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				
				}else{
					Log.d("rcode",String.valueOf(response.getStatusLine().getStatusCode()));
				}
			} catch (ClientProtocolException e) {
				Log.e("hpost",url,e);
		} catch (IOException e) {
			Log.e("hpost",url,e);
		} finally{
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					Log.e("hpost","close read",e);
				}
			client.getConnectionManager().shutdown();
		}
		
		if(sb != null){
			return sb.toString();
		}else{
			Log.d("sb null","");
		}
		return null;
	}	
}
