package it.jrc.emmutils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTTPStream is an utility easy to use to manage HTTP connections and get
 * inputStream result in many formats.
 */
public class HTTPStream extends InputStream {
	private InputStream is;
	private HttpGet get;
	private HttpPost post;
	private HttpRequestBase method;
	private CloseableHttpResponse response;
	private BasicCredentialsProvider credentialsProvider;
	private HttpEntity entity;
	private String url, uri, encoding, type, fragment, host, lastModified, checkModified, redirectLocation;
	private boolean allowXhost;
	private boolean xhost;
	private Pattern xhostPattern;
	private int status;
	private HashMap<String, String> headers = new HashMap<String, String>();
	private String defaultEncoding = "utf-8";
	private Monitor monitor = null;

	/**
	 * Watchdog that closes the owning stream after timeOut milliseconds unless it is interrupted
	 * first.
	 */
	private class Monitor extends Thread {
		HTTPStream httpStream;
		long timeOut;
		Date checkPoint;

		Monitor(HTTPStream stream, long to) {
			httpStream = stream;
			timeOut = to;
		}

		public void run() {
			try {
				checkPoint = new Date();
				logger.debug("HTTPStream timeout monitor started for {}", url);
				synchronized (checkPoint) {
					checkPoint.wait(timeOut);
				}
				logger.warn("general HTTPStream connection time out!! {}", url);
				httpStream.close();
			} catch (InterruptedException e) {
				;
			}
		}
	}

	/**
	 * disables the proxy connection. Delegates to HTTPStreamConfig.
	 **/
	public static void disableProxy() {
		config.disableProxy();
	}

	/**
	 * @param proxyHost
	 * @param proxyPort
	 * @param noProxy
	 * @param username
	 * @param password
	 *            sets the proxy settings. If username and password are also
	 *            given then a password protected proxy connection is assumed;
	 *            if user and password are null, then a non authenticated proxy
	 *            connection is used. Delegates to HTTPStreamConfig.
	 **/
	public static void setProxy(String proxyHost, String proxyPort, String noProxy, String username, String password) {
		config.setProxy(proxyHost, proxyPort, noProxy, username, password);
	}

	/**
	 * constructor with null URL and without connecting. The user will manually
	 * feed the url parameter. USE WITH CAUTION.
	 */
	public HTTPStream() {
		this.url = null;
		this.uri = null;
		this.encoding = null;
		this.type = null;
		this.fragment = null;
		this.is = null;
		// -1 means no response yet.
		this.status = -1;
		this.checkModified = null;
		this.allowXhost = true;
		this.xhostPattern = null;
		this.xhost = false;
		credentialsProvider = null;
		headers.put("User-Agent", config.getUserAgent());
		// Paired with the gzip decoding in parseResult.
		headers.put("Accept-Encoding", "gzip");
		headers.put("Accept", "*/*");

		if (this.checkModified != null) {
			this.get.addHeader("If-Modified-Since", this.checkModified);
		}

	}

	/**
	 * constructor with URL to connect. Use this function
	 * 
	 * @param url
	 *            the URL to connect. connect to the URL and analyze result to
	 *            build properly the inputStream. Content Type and encoding are
	 *            built, they can be accessed by getter.
	 */
	public HTTPStream(String url) {
		this(url, 0L);
	}

	/**
	 * constructor with URL to connect. Use this function
	 * 
	 * @param url
	 *            the URL to connect. connect to the URL and analyze result to
	 *            build properly the inputStream. Content Type and encoding are
	 *            built, they can be accessed by getter.
	 */
	public HTTPStream(String url, long timeOut) {
		this();
		// url must not be null.
		this.url = url.trim();
		connect(timeOut);
		// A 304 with no stream is the expected answer to If-Modified-Since, so it is not logged as
		// a failure.
		if (is == null && status != 304) {
			logger.error(url + " did not connect??? no inputstream?? " + status);
		}
	}

	public HTTPStream(String url, String defaultEncoding) {
		this(url, defaultEncoding, 0L);
	}

	public HTTPStream(String url, String defaultEncoding, long timeOut) {
		this();
		this.url = url.trim();
		this.defaultEncoding = defaultEncoding;
		connect(timeOut);
		if (is == null && status != 304) {
			logger.error(url + " did not connect??? no inputstream?? " + status);
		}
	}

	/**
	 * constructor with URL to connect. Use this function
	 * 
	 * @param url
	 *            the URL to connect. connect to the URL and analyze result to
	 *            build properly the inputStream. Content Type and encoding are
	 *            built, they can be accessed by getter.
	 */
	public HTTPStream(String url, String modified, Pattern p) {
		this(url, modified, p, 0L);
	}

	/**
	 * constructor with URL to connect. Use this function
	 * 
	 * @param url
	 *            the URL to connect. connect to the URL and analyze result to
	 *            build properly the inputStream. Content Type and encoding are
	 *            built, they can be accessed by getter.
	 */
	public HTTPStream(String url, String modified, Pattern p, long timeOut) {
		this();
		this.url = url.trim();
		// The header is kept in the map, so setHeaders repeats it on every redirect hop.
		if (modified != null) { // tell the connector to bring the content only
								// if modified since passed date
			headers.put("If-Modified-Since", modified);
		}
		xhostPattern = p;
		if (xhostPattern != null) {
			allowXhost = true;
		} else {
			allowXhost = false;
		}
		connect(timeOut);
		if (is == null && status != 304) {
			logger.error(url + " did not connect??? no inputstream?? " + status);
		}
	}

	/**
	 * constructor with URL to connect. Use this function
	 * 
	 * @param url
	 *            the URL to connect. connect to the URL and analyze result to
	 *            build properly the inputStream. Content Type and encoding are
	 *            built, they can be accessed by getter.
	 */
	public HTTPStream(String url, String username, String password) {
		this(url, username, password, 0L);
	}

	/**
	 * constructor with URL to connect. Use this function
	 * 
	 * @param url
	 *            the URL to connect. connect to the URL and analyze result to
	 *            build properly the inputStream. Content Type and encoding are
	 *            built, they can be accessed by getter.
	 */
	public HTTPStream(String url, String username, String password, long timeOut) {
		this();
		this.url = url.trim();
		credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		connect(timeOut);
		if (is == null && status != 304) {
			logger.error(url + " did not connect??? no inputstream?? " + status);
		}
	}

	/**
	 * constructor with URL to connect. Use this function
	 * 
	 * @param url
	 *            the URL to connect. connect to the URL and analyze result to
	 *            build properly the inputStream. Content Type and encoding are
	 *            built, they can be accessed by getter.
	 */
	public HTTPStream(String url, HTTPStreamParams params) {
		this();
		this.url = url.trim();
		long timeOut = params.getTimeOut();
		this.defaultEncoding = params.getDefaultEncoding();
		String username = params.getUsername();
		if (username != null) {
			String password = params.getPassword();
			credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		}
		xhostPattern = params.getXhostPattern();
		if (xhostPattern != null) {
			allowXhost = true;
		} else {
			allowXhost = false;
		}
		// Caller headers are added after the defaults and replace them on equal names, e.g.
		// User-Agent.
		headers.putAll(params.getHeaders());
		connect(timeOut);
		if (is == null && status != 304) {
			logger.error(url + " did not connect??? no inputstream?? " + status);
		}
	}

	/**
	 * connect with POST. A post will be made to the URL with the given params.
	 * 
	 * @param url
	 *            the URL to connect with POST. connect to the URL and analyze
	 *            result to build properly the inputStream. Content Type and
	 *            encoding are built, they can be accessed by getter.
	 * @param params
	 *            the POST parameter names mapped to their values. A value is
	 *            either a String or an ArrayList of Strings; other values are
	 *            ignored.
	 */
	@SuppressWarnings("unchecked")
	public HTTPStream(String url, HashMap<String, Object> params) {
		this();
		this.url = url.trim();
		String uri = null;

		logger.info("connect called with " + url);
		HTTPUrl httpUrl = new HTTPUrl(url);
		uri = httpUrl.getUrl();
		host = httpUrl.getHost();
		post = new HttpPost(uri);
		method = post;

		// The POST sets its own headers; the headers map and any credentials are not applied to
		// it.
		post.setHeader("User-Agent", config.getUserAgent());
		post.setHeader("Accept-Encoding", "gzip");
		post.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

		List<NameValuePair> postparams = new ArrayList<NameValuePair>();
		for (String name : params.keySet()) {
			Object obj = params.get(name);
			if (obj != null) {
				// The class test is exact, so subclasses of ArrayList and other List types are
				// ignored like any other value.
				if (obj.getClass() == String.class) {
					String value = (String) obj;
					postparams.add(new BasicNameValuePair(name, value));
				} else if (obj.getClass() == ArrayList.class) {
					ArrayList<String> values = ((ArrayList<String>) obj);
					for (int i = 0; i < values.size(); i++) {
						postparams.add(new BasicNameValuePair(name, values.get(i)));
					}

				} else {
					logger.error("{} is not a String or a ArrayList. Ignored", name);
				}
			} else {
				logger.warn("{} is null. Ignored", name);
			}
		}

		// Execute and get the response.
		try {
			CloseableHttpClient httpClient = config.getClientForHost(httpUrl.getHost());
			HttpClientContext context = HttpClientContext.create();
			// The form is encoded in UTF-8 to match the charset declared in the Content-type
			// header.
			UrlEncodedFormEntity form = new UrlEncodedFormEntity(postparams, "utf-8");
			post.setEntity(form);
			if (logger.isDebugEnabled()) {
				logger.debug("executing post to: {}", uri);
				logger.debug("with {} parameters", postparams.size());
				for (NameValuePair p : postparams) {
					logger.debug("{} = {}", p.getName(), p.getValue());
				}
			}
			response = httpClient.execute(post, context);

			StatusLine statusLine = response.getStatusLine();

			// extract status code
			status = statusLine.getStatusCode();
			logger.info(url + " http status =" + status);

			// read the result
			parseResult(uri);

		} catch (Exception e) {
			logger.error("could not connect to " + url + " reason: " + e.getMessage());
			logger.debug("Exception", e);
			this.close();
		}
	}

	/**
	 * tests if the HTTP status allows further redirection
	 * 
	 * @param status:
	 *            the status code
	 **/
	private boolean isStatusRedirect(int status) {
		// Only these codes are followed; 304 is not treated as a redirect.
		if (status == 301) {
			return true;
		}
		if (status == 302) {
			return true;
		}
		if (status == 303) {
			return true;
		}
		if (status == 307) {
			return true;
		}
		if (status == 308) {
			return true;
		}
		return false;
	}

	/**
	 * sets headers on a get request
	 * 
	 * @param get
	 *            the get request to set headers onto
	 */
	private void setHeaders(HttpGet get) {
		// setHeader replaces any value of the same name already on the request.
		for (String key : headers.keySet()) {
			String value = headers.get(key);
			get.setHeader(key, value);
		}
	}

	/**
	 * performs the GET request on the current url, following HTTP redirects.
	 * 
	 * @return the URL finally requested
	 * @throws Exception
	 */
	private String doHTTPConnect() throws Exception {
		String uri = null;

		logger.debug("connect called with " + url);
		HTTPUrl httpUrl = new HTTPUrl(url);
		uri = httpUrl.getUrl();
		String host = httpUrl.getHost();
		get = new HttpGet(uri);
		method = get;

		setHeaders(get);

		CloseableHttpClient httpClient = config.getClientForHost(httpUrl.getHost());
		HttpClientContext context = HttpClientContext.create();
		if (credentialsProvider != null) {
			context.setCredentialsProvider(credentialsProvider);
		}
		response = httpClient.execute(get, context);
		StatusLine statusLine = response.getStatusLine();

		// extract status code
		status = statusLine.getStatusCode();
		logger.debug(url + " http status =" + status);

		if (status != 200) {
			if (isStatusRedirect(status)) {
				boolean bRedirectAllowed = true;
				int nRedirect = 0;
				ArrayList<String> redirectUrls = new ArrayList<String>();
				while (status != 200 && bRedirectAllowed && isStatusRedirect(status)) {
					++nRedirect;
					// Cleared on each pass and set again only by a followed hop, so every failure
					// branch below ends the loop with the last redirect status still in place.
					bRedirectAllowed = false;
					// With MAXREDIRECT at 50, at most 49 hops are followed before giving up.
					if (nRedirect < MAXREDIRECT) {
						Header locationHeader = response.getFirstHeader("location");
						if (locationHeader != null) {
							redirectLocation = locationHeader.getValue();
							if (redirectLocation != null) {
								HTTPUrl redirectUrl = new HTTPUrl(httpUrl, redirectLocation);
								// The list holds only targets already followed, not the starting
								// URL, so one hop back to the start is still followed before a
								// repeat is caught.
								if (!redirectUrls.contains(redirectUrl.getUrl())) {
									httpUrl = redirectUrl;
									String targetHost = redirectUrl.getHost();
									if (!host.equals(targetHost)) {
										xhost = true;
									}
									// A hop to another host is refused when cross-host redirects
									// are off, or when a pattern is set and the target host does
									// not match it. Constructors that take a pattern turn
									// cross-host off when it is null, while the no-argument
									// defaults allow every host. A refused hop leaves the status
									// as a redirect code (301) and ends the loop.
									if (!host.equals(targetHost) && (!allowXhost || (xhostPattern != null && !xhostPattern.matcher(targetHost).matches()))) {
										logger.info("xHost redirect not allowed from {} to {}", url, redirectLocation);
										status = 301;
									} else {
										// The previous response is released before the field is
										// replaced, so its connection is not left leased.
										HttpClientUtils.closeQuietly(response);
										bRedirectAllowed = true;
										httpUrl = redirectUrl;
										uri = redirectUrl.getUrl();

										redirectUrls.add(uri);
										logger.info("redirecting to {}", uri);

										get = new HttpGet(uri);
										method = get;
										setHeaders(get);
										response = httpClient.execute(get, context);
										statusLine = response.getStatusLine();
										status = statusLine.getStatusCode();
									}
								} else {
									logger.error("circular redirect detected to {}", redirectUrl.getUrl());
								}
							} else {
								logger.error("{} returns {} but provides no redirect location in header", uri, status);
							}
						} else {
							logger.error("{} returns {} but provides no location header", uri, status);
						}
					} else {
						logger.error("max redirect {} exceeded for {}", MAXREDIRECT, uri);
					}
				} // end while
			} // end if redirect
		}

		return uri;
	}

	/**
	 * gets the character set from a Content-Type header
	 * 
	 * @param contentType:
	 *            the Content-Type header
	 **/
	private String getCharset(Header contentType) {
		String charset = null;
		if (contentType != null) {
			String type = contentType.getValue();
			int ind = type.indexOf("charset");
			// A match at index 0 is not taken. Example: "text/html; charset=ISO-8859-1" gives
			// "ISO-8859-1". Quotes around the value are kept, and no '=' after "charset" gives
			// null.
			if (ind > 0) {
				// Skips the 7 letters of "charset" before looking for '='.
				ind += 7;
				while (ind < type.length() && type.charAt(ind) != '=') {
					++ind;
				}
				if (ind < type.length()) {
					charset = type.substring(ind + 1).trim();
				}
			}
		}
		return charset;
	}

	/**
	 * gets the type from a Content-Type header
	 * 
	 * @param contentType:
	 *            the Content-Type header
	 **/
	private String getType(Header contentType) {
		String type = null;
		if (contentType != null) {
			String header = contentType.getValue();
			// Example: "text/html; charset=utf-8" gives "text/html", untrimmed. An empty header or
			// one starting with ';' gives null.
			int ind = header.indexOf(";");
			if (ind < 0) {
				ind = header.length();
			}
			if (ind > 0) {
				type = header.substring(0, ind);
			}
		}
		return type;
	}

	private String checkHTMLRedirect(String url) {
		// if redirectUrl is quoted remove the quotes
		if (url != null) {
			// Expects a non-empty value. A leading quote drops the first and last characters, e.g.
			// 'a.html' becomes a.html.
			if (url.charAt(0) == '\'' || url.charAt(0) == '"') {
				url = url.substring(1, url.length() - 1);
			}
			// a relative target is resolved against the page it came from
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = new HTTPUrl(new HTTPUrl(this.uri), url).getUrl();
			}
		}
		return url;
	}

	/**
	 * parse a stream with:
	 * 
	 * @param contentType:
	 *            the contentType
	 * @param contentLength:
	 *            the content length
	 * @param raw:
	 *            the raw stream
	 */
	private ParsedInputStream parseStream(Header contentType, long contentLength, InputStream raw) throws Exception {
		String httpEncoding = null;
		String httpType = null;

		if (contentType == null) {
			logger.error(url + " returns null contentType: auto detect content type and encoding");
		}

		// parse the stream
		if (contentType != null) {
			httpEncoding = getCharset(contentType);
		}
		if (contentType != null) {
			httpType = getType(contentType);
		}

		// A type detected in the document wins over the Content-Type header.
		ParsedInputStream parsed = new ParsedInputStream(raw, httpEncoding);

		this.type = parsed.getDocType();
		if (this.type == null) {
			this.type = httpType;
		}

		// Only a known length of 0 is rejected; an unknown length (-1) goes on.
		if (this.type == null && contentLength == 0L) {
			logger.error(this.uri + " returns no content type from document and no content");
			this.close();
			throw new Exception(this.uri + " returns no content type from document and no content");
		}
		// set encoding
		if (this.type != null && (this.type.indexOf("html") >= 0)) { // content
																		// from
																		// parsed
																		// stream
			this.encoding = parsed.getEncoding();
			// HTML takes the document's own declaration, then defaultEncoding. XML falls back to
			// utf-8, and text/plain keeps only the header charset, which may be null.
			if (this.encoding == null) {
				this.encoding = this.defaultEncoding;
				logger.warn("using defaultEncoding for contentType = {}, url = {}", this.type, url);
			}
		} else if (this.type != null && (this.type.equals("xml"))) {
			this.encoding = parsed.getEncoding();
			if (this.encoding == null) {
				this.encoding = "utf-8"; // xml default encoding
			}
		} else if (this.type != null && (this.type.equals("text/plain"))) {
			this.encoding = httpEncoding;
		} else { // NON HTML
			if (httpEncoding != null) { // reset default if Content-Type gives
										// encoding
				this.encoding = httpEncoding;
			}

			if (this.type != null && (this.type.indexOf("xml") >= 0)) { // content
																		// from
																		// parsed
																		// stream
																		// without
																		// content
																		// type
				logger.error(this.uri + " returns no content type from document. set to XML");
				// Any other type containing "xml" is set to "xml", with the document's encoding
				// preferred over the header's.
				this.type = "xml";
				if (parsed.getEncoding() != null) {
					this.encoding = parsed.getEncoding();
				}
			} else if (this.type == null) { // content from parsed stream
											// without content type
				logger.error(this.uri + " returns no content type. set to HTML");
				this.type = "html";
			}
		}
		return parsed;
	}

	/**
	 * parse the result of an HTTP connection with HttpClient commons
	 * 
	 * @param uri:
	 *            the URI where the connection was made
	 */
	private String parseResult(String uri) throws Exception {
		InputStream raw = null;
		ParsedInputStream parsed;
		String htmlRedirectUrl = null;
		Header contentType = null;
		Header hContentLength = null;
		long contentLength = -1;

		// Bodies are opened for these statuses, but only 200, and a 500 with an HTML type, are
		// read further. The rest are closed below.
		if (status == 200 || status == 202 || status == 207 || status == 500 || status == 403) {
			Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
			this.lastModified = null;
			if (lastModifiedHeader != null) { // not provided by the server
				this.lastModified = lastModifiedHeader.getValue();
			}

			this.encoding = null;

			contentType = response.getFirstHeader("content-type"); // get
																	// contentType
			hContentLength = response.getFirstHeader("content-length"); // get
																		// contentLength

			try {
				// Stays -1 when the header is missing or not a number, which parseStream treats as
				// unknown length, not as empty.
				contentLength = Long.parseLong(hContentLength.getValue()); // get
																			// contentLength
			} catch (Exception e) {
				// could not parse content length
			}

			this.uri = uri;
			HTTPUrl httpUrl = new HTTPUrl(this.uri);
			this.fragment = httpUrl.getFragment();
			// The final URI is set here, because checkHTMLRedirect resolves relative targets
			// against it.
			this.host = httpUrl.getHost();

			// handle gzip content encoding
			Header enc = response.getFirstHeader("Content-Encoding");
			HttpEntity entity = response.getEntity();

			// Only gzip is decoded. Any other Content-Encoding leaves raw null, and the exception
			// below aborts the connect.
			if (enc != null) {
				if (enc.getValue().toLowerCase().equals("gzip")) {
					raw = new GZIPInputStream(entity.getContent());
				} else {
					StringBuilder headerDump = new StringBuilder();
					Header[] headers = response.getAllHeaders();
					for (int h = 0; h < headers.length; h++) {
						headerDump.append(headers[h]);
					}
					logger.error("HTTPStream does not know about this Content Encoding: " + headerDump.toString());
				}

			} else {
				raw = entity.getContent();
			}

			if (raw == null) {
				throw new Exception("get returns no inputstream??");
			}
			this.is = raw;
		} else {
			logger.warn(uri + " returns " + status + ". Not processed");
		}

		// begin read the stream
		if (status == 200) {
			// Types other than HTML, XML or plain text skip parsing, so no HTML redirect is looked
			// for. A PDF is recognised by its content type or by a ".pdf" ending of the URI.
			if (contentType != null && contentType.getValue().indexOf("html") < 0 && contentType.getValue().indexOf("xml") < 0 && contentType.getValue().indexOf("text/plain") < 0) {
				// DIFFERENT FROM TEXT/HTML OR TEXT/XML (OR TEXT/PLAIN)
				// set encoding
				this.encoding = getCharset(contentType);
				if (contentType.getValue().indexOf("pdf") >= 0 || uri.toLowerCase().endsWith(".pdf")) {
					this.type = "pdf";
				} else {
					if (contentType.getValue().indexOf("text") >= 0) {
						this.type = "text";
						if (this.encoding == null) {
							this.encoding = this.defaultEncoding;
							logger.warn("using defaultEncoding for contentType = {}, url = {}", contentType, url);
						}
					} else {
						this.type = contentType.getValue();
					}
				}
			} else {
				// always parse (also when content length is zero, b/c we want
				// to check for HTML redirects)
				parsed = parseStream(contentType, contentLength, raw);
				htmlRedirectUrl = checkHTMLRedirect(parsed.getRedirectUrl());
				this.is = parsed;
			}
		} else {
			// a status 500 with an html content type is still processed
			if (status == 500 && contentType != null && (contentType.getValue().indexOf("html") >= 0)) {

				// The status is rewritten to 200 so callers treat the parsed error page as normal
				// content.
				logger.warn("received a status=500 for " + uri + " but contentType valid. Will try to process anyway (and reset to 200)");
				parsed = parseStream(contentType, contentLength, raw);
				htmlRedirectUrl = checkHTMLRedirect(parsed.getRedirectUrl());
				this.is = parsed;
				this.status = 200;

			} else {
				// bad status for the stream
				this.close();
			}
		}
		return htmlRedirectUrl;
	}

	/**
	 * cleanup after error on connect
	 */
	private void cleanUp(int retStatus) {
		if (entity != null) {
			EntityUtils.consumeQuietly(entity);
		}
		if (response != null) {
			try {
				response.close();
			} catch (Exception e) {
				;
			}
		}

		// Status and stream are reset only when a GET exists, so a failure before the first
		// request leaves the initial status of -1. Callers see -2 for a pool timeout and -1 for
		// any other failure.
		if (get != null) {
			get.abort();
			get.reset();
			get = null;
			is = null;
			status = retStatus;
		}

	}

	/**
	 * performs the connection of the URL with the given timeOut. Should be
	 * called only by constructors.
	 */
	private void connect(long timeOut) {
		String uri = null;
		if (timeOut > 0) {
			// The watchdog starts only for a positive timeout. When it expires it closes this
			// stream from its own thread, which aborts the running request.
			monitor = new Monitor(this, timeOut);
			monitor.start();
		}
		try {
			uri = doHTTPConnect();
			String htmlRedirectUrl = parseResult(uri);
			int htmlRedirectCount = 0;
			if (htmlRedirectUrl != null) {
				ArrayList<String> traceRedirect = new ArrayList<String>();
				// The post-increment lets at most 10 HTML redirects be followed; a URL already
				// seen also stops the loop.
				while (htmlRedirectUrl != null && !traceRedirect.contains(htmlRedirectUrl) && htmlRedirectCount++ < 10) {
					traceRedirect.add(htmlRedirectUrl);
					url = htmlRedirectUrl;
					logger.info("following HTML redirect to " + url);
					// Releases the previous response and GET before the next connection. The
					// status passed in is overwritten by the next request.
					cleanUp(200);
					uri = doHTTPConnect();
					htmlRedirectUrl = parseResult(uri);
				}
				if (traceRedirect.contains(htmlRedirectUrl)) {
					logger.warn("avoided circular HTML Redirect on {}", htmlRedirectUrl);
				}
			}
		} catch (ConnectionPoolTimeoutException e) {
			logger.error("Connection Pool Timeout Exception for {} at request {}", url, config.getRequestCount());
			cleanUp(-2);
			logger.debug("Exception", e);
		} catch (Exception e) {
			cleanUp(-1);
			logger.error("could not connect to {} reason: {}", url, e.getMessage());
			logger.debug("Exception", e);
		}
		// Interrupting ends the watchdog's wait, so a connect that finishes in time is not closed
		// afterwards.
		// The watchdog's close may null the field meanwhile, so it is read once.
		Monitor m = monitor;
		if (m != null) {
			m.interrupt();
			monitor = null;
		}
	}

	/**
	 * gets the encoding of the input stream. Could be null and in this case the
	 * inputstream contains bytes or errors (such as redirects) or the content
	 * type of the stream is not text.
	 */
	public String getEncoding() {
		return this.encoding;
	}

	/**
	 * gets the document/content type of the text stream (such as html or xml or
	 * rss or others). Could be null and in this case either the inputstream
	 * contains bytes or errors (such as redirects) or the content type of the
	 * stream cannot be identified.
	 */
	public String getType() {
		return type;
	}

	/**
	 * gets the fragment. Could be null
	 */
	public String getFragment() {
		return fragment;
	}

	/**
	 * gets the final URL (after eventual redirects). Returns the spidered URL.
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * gets the Host contained in this HTTP stream. Returns the Host Name of the
	 * Spidered URL.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * gets the status code resulting from the connection. Interesting status
	 * codes are 200, 301, 302, 404, mailto etc.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * gets the Last-Modified header (or null if not given).
	 */
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * gets the redirection location. Valid only if status is 301 or 302. Could
	 * be different from the final uri if another redirect occurs.
	 */
	public String getRedirectLocation() {
		return redirectLocation;
	}

	/**
	 * gets the xhost boolean. if true, it means the redirection was cross host.
	 * Valid only if status is 301 or 302.
	 */
	public boolean getXhost() {
		return xhost;
	}

	/**
	 * gets the final input stream resulting from the HTTP connection.
	 */
	public InputStream getInputStream() {
		return is;
	}

	/**
	 * override of the close method
	 */
	public void close() {
		// May run on the watchdog thread while connect is still in progress. Errors are logged,
		// not thrown.
		try {

			if (entity != null) {
				EntityUtils.consumeQuietly(entity);
			}

			// Aborting the current request releases its connection, and it stays aborted so that
			// it is not retried. The stream is closed but the field keeps it, so later reads hit a
			// closed stream.
			if (method != null) {
				method.abort();
				method = null;
			}

			Monitor m = monitor;
			if (m != null) {
				m.interrupt();
				monitor = null;
			}

			if (is != null) {
				is.close();
			}

			super.close();
		} catch (Exception e) {
			logger.error("could not close HTTPStream :", e);
		}
	}

	/**
	 * Override of the read method
	 */
	public int read() throws IOException {
		// is is null after a failed connect, so check getInputStream or getStatus before reading.
		return is.read();
	}

	/**
	 * Override of the read method
	 */
	public int read(byte[] b) throws IOException {
		return is.read(b);
	}

	/**
	 * Override of the read method
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		return is.read(b, off, len);
	}

	/**
	 * main to test HTTPStream
	 */
	public static void main(String[] args) {
		HTTPStream test = new HTTPStream(args.length > 0 ? args[0] : "https://www.americanprogress.org/");

		System.out.println("debug debug debug");
		System.out.println("url :" + test.getURI());
		System.out.println("status :" + test.getStatus());
		System.out.println("type :" + test.getType());
		System.out.println("encoding :" + test.getEncoding());
		System.out.println("fragment :" + test.getFragment());
	}

	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.HTTPStream");
	private static HTTPStreamConfig config = new HTTPStreamConfig();

	private static final int MAXREDIRECT = 50;
	private static final boolean DEBUG = false;
}
