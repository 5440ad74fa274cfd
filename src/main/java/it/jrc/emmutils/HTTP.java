/*
 * Sends HTTP GET and POST requests through one pooled Apache HttpClient shared by every instance,
 * and returns only the status code. The pool, timeouts and client are built once in the static
 * block, while each instance adds its own headers from setHeader to its requests. Call issues a
 * GET, and the Post variants send either multipart data with a file or a URL-encoded form. All of
 * them return -1 for a null URL or any exception. destroy shuts down the shared pool for all
 * instances.
 */
package it.jrc.emmutils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTP {

	/**
	 * Static, so the pool, settings and client are shared by every HTTP instance.
	 */
	private static PoolingHttpClientConnectionManager connectionManager;
	private static RequestConfig requestConfig;
	private static CloseableHttpClient httpClient;

	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.HTTP");
	/**
	 * Per-instance extra headers, added after User-Agent on each request.
	 */
	private HashMap<String,String> headers;
	
	static {
		connectionManager = new PoolingHttpClientConnectionManager();
		
		// Up to 100 connections overall and per route by default.
		connectionManager.setMaxTotal(100);
		connectionManager.setDefaultMaxPerRoute(100);
		
		HttpHost localhost = new HttpHost("localhost", 80);
		// Requests to localhost on port 80 may use up to 200 connections, though the overall limit
		// of 100 still applies.
		connectionManager.setMaxPerRoute(new HttpRoute(localhost), 200);						

		// Waits up to 60 s for a pooled connection, 10 s to connect and 10 s for socket data; a
		// timeout raises an exception, so the calls return -1.
		requestConfig = RequestConfig.custom()
				.setCookieSpec(CookieSpecs.STANDARD)   
				.setConnectionRequestTimeout(60000)
				.setConnectTimeout(10000)
				.setSocketTimeout(10000)
				.build();

		HttpClientBuilder cb = HttpClients.custom();
		cb.setConnectionManager(connectionManager);
		cb.setDefaultRequestConfig(requestConfig);
		httpClient = cb.build();
		
	}
	
	public HTTP() {
		headers = new HashMap<String, String>();
	}
	
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
	
	public int Call(String url) {
		return Call(url, null);
	}

	public int Call(String url, String id) {
		int status = -1;

		if (url == null)
			return status;

		HttpGet get = null;
		CloseableHttpResponse response = null;

		try {
			get = new HttpGet(url);
			if (id==null) {
				// A given id is appended to the User-Agent, e.g. id 42 gives "Utils HTTP Call 42".
				get.addHeader("User-Agent", "Utils HTTP Call");
			} else {
				get.addHeader("User-Agent", "Utils HTTP Call " + id);
			}
			
			// add more headers to the request
			for(String header : headers.keySet()){
				get.addHeader(header,headers.get(header));
			}			
			
			response = httpClient.execute(get);
			StatusLine statusLine = response.getStatusLine();
			status = statusLine.getStatusCode();			
		} catch (Exception e) {
			logger.error("HTTP Call failed for " + url, e);
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The body is drained and the request aborted in finally, whether the call
					// succeeded or threw.
					EntityUtils.consumeQuietly(entity);
				}	
			}
			if (get != null) {
				get.abort();
			}
		}

		return status;
	}

	public int Post(String url, File file, HashMap params) {
		return Post( url,file,params,null);
	}

	@SuppressWarnings("deprecation")
	public int Post(String url, File file, HashMap params, String id) {
		int status = -1;
		Charset cs = Charset.forName("UTF-8");
		
		if (url == null)
			return status;

		HttpPost post = null;
		CloseableHttpResponse response = null;

		try {
			post = new HttpPost(url);
			if (id==null) {
				post.addHeader("User-Agent", "Utils HTTP Post");
			} else {
				post.addHeader("User-Agent", "Utils HTTP Post " + id);
			}

			// add more headers to the request
			for(String header : headers.keySet()){
				post.addHeader(header,headers.get(header));
			}			
			
			MultipartEntity multiPartEntity = new MultipartEntity();

			// add params 
			Iterator<String> paramsIterator = params.keySet().iterator();
			while (paramsIterator.hasNext()) {
				String param = paramsIterator.next();
				Object obj = params.get(param);
				if (obj != null) {
					// Classes are compared exactly, so only String, ArrayList and Vector are
					// accepted; any other type, including subclasses of those lists, is logged and
					// skipped.
					if (obj.getClass()==String.class) {
						String value = (String) obj;
						multiPartEntity.addPart(param, new StringBody(value,cs));
					} 
					else if (obj.getClass()==ArrayList.class) {
						ArrayList<String> values = (ArrayList<String>)obj;
						for (int i=0;i<values.size();i++) {
							multiPartEntity.addPart(param, new StringBody(values.get(i),cs));
						}
					}
					else if (obj.getClass()==Vector.class) {
						@SuppressWarnings("unchecked")
						Vector<String> values = (Vector<String>)obj;
						for (int i=0;i<values.size();i++) {
							multiPartEntity.addPart(param, new StringBody(values.get(i),cs));
						}
					}
					else {
						logger.error(param + " is not a String or a ArrayList. Ignored");
					}
				} else {
					logger.warn(param + " is null. Ignored");
				}
			}

			// Create file body part and add it
			FileBody fileBody = new FileBody(file, "application/octet-stream");			
			// The file's name serves as both the part name and, through FileBody, its file name.
			multiPartEntity.addPart(file.getName(), fileBody);

			post.setEntity(multiPartEntity);
			response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			status = statusLine.getStatusCode();
		} catch (Exception e) {
			logger.error("HTTP POST failed for " + url + " reason: "+e.getMessage());
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					EntityUtils.consumeQuietly(entity);
				}
			}
			if (post != null) {
				post.abort();
			}
		}

		return status;
	}
	
	public int Post(String url, HashMap params) {
		return Post( url, params, null);
	}

	/**
	 * URL-encoded form POST with the same parameter rules as the multipart version but no file.
	 */
	public int Post(String url, HashMap params, String id) {
		int status = -1;

		if (url == null)
			return status;

		HttpPost post = null;
		CloseableHttpResponse response = null;


		try {
			post = new HttpPost(url);
			if (id==null) {
				post.addHeader("User-Agent", "Utils HTTP Post");
			} else {
				post.addHeader("User-Agent", "Utils HTTP Post " + id);
			}
			// setHeader replaces any earlier Content-type; the extra headers below are still
			// appended.
			post.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			// add more headers to the request
			for(String header : headers.keySet()){
				post.addHeader(header,headers.get(header));
			}
			
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();

			// add params 
			Iterator<String> paramsIterator = params.keySet().iterator();
			while (paramsIterator.hasNext()) {
				String param = paramsIterator.next();
				Object obj = params.get(param);
				if (obj != null) {
					if (obj.getClass()==String.class) {
						String value = (String) obj;
						NameValuePair keyvalue = new BasicNameValuePair(param,value);
						postparams.add(keyvalue);
					} 
					else if (obj.getClass()==ArrayList.class) {
						ArrayList<String> values = (ArrayList<String>)obj;
						for (int i=0;i<values.size();i++) {
							// List values repeat the name, e.g. ids=[1,2] encodes as ids=1&ids=2.
							NameValuePair keyvalue = new BasicNameValuePair(param,values.get(i));
							postparams.add(keyvalue);
						}
					}
					else if (obj.getClass()==Vector.class) {
						@SuppressWarnings("unchecked")
						Vector<String> values = (Vector<String>)obj;
						for (int i=0;i<values.size();i++) {
							NameValuePair keyvalue = new BasicNameValuePair(param,values.get(i));
							postparams.add(keyvalue);
						}
					}
					else {
						logger.error(param + " is not a String or a ArrayList. Ignored");
					}
				} else {
					logger.warn(param + " is null. Ignored");
				}
			}
			
			// Names and values are percent-encoded as UTF-8.
			UrlEncodedFormEntity form = new UrlEncodedFormEntity(postparams, "utf-8");
			
			post.setEntity(form);
			
			response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			status = statusLine.getStatusCode();
		} catch (Exception e) {
			logger.error("HTTP POST failed for " + url + " reason: "+e.getMessage());
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					EntityUtils.consumeQuietly(entity);
				}
			}
			if (post != null) {
				post.abort();
			}
		}

		return status;
	}
	
	public void destroy() {

		// Closes the static pool, which ends connections for every HTTP instance, not just this
		// one.
		connectionManager.shutdown();
		
	}
	
	public static void main (String args[]) {
		HTTP http = new HTTP();
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("name","testFile.bin");
		params.put("path","c:/temp");
		
		File file = new File("c:/temp/reallBinary.hex");
		
		// Sends a GET to the first argument or the built-in address and prints the status, -1 on
		// failure.
		int retCode = http.Call(args.length > 0 ? args[0] : "https://203.0.113.10/rss");
		
		System.out.println(retCode);
	}

}
