/*
 * Builds, once at class load, a shared pool of HTTP connections and the HTTP clients drawn from
 * it, configured from an optional properties or XML file, and hands out clients and user-agent
 * strings to callers. The static initializer first reads settings into static fields, then builds
 * the connection manager, the request config and the direct client, and finally one proxy client
 * per proxy read; that order matters because pool limits and timeouts are copied into those
 * objects only when they are built. The direct client and every proxy client share one connection
 * manager and one request config. getClientForHost picks the direct client or a proxy client by
 * host prefix, and setProxy or disableProxy replace the proxy clients at run time.
 */
package it.jrc.emmutils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionOperator;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to serve up apache HTTP Client clients for query and retrieve. Clients use pooled connections.
 *
 */

public class HTTPStreamConfig {

	/**
	 * Holds one proxy's settings as raw strings; port stays text until makeProxyClient parses it,
	 * and any field may be null when its property or attribute is absent.
	 */
	private static class ProxyInfo {
		String username;
		String password;
		String host;
		String port;
	}

	/**
	 * Single pool shared by the direct client and every proxy client, so maxTotalConnections caps
	 * all of them together.
	 */
	private static PoolingHttpClientConnectionManager connectionManager;
	private static RequestConfig requestConfig;
	private static CloseableHttpClient httpClient;
	/**
	 * Clients that getClientForHost picks among at random; an empty list means every host goes
	 * direct.
	 */
	private static  ArrayList<CloseableHttpClient> proxyClients = new ArrayList<CloseableHttpClient>();
	/**
	 * Proxy settings gathered while parsing configuration; they become clients only at the end of
	 * the static initializer, and setProxy does not touch this list.
	 */
	private static ArrayList<ProxyInfo> proxyInfo = new ArrayList<ProxyInfo>();
	/**
	 * Host prefixes that bypass the proxy; null means no exclusions, and only the last value
	 * parsed or set survives.
	 */
	private static String[] excludeFromProxy;
	/**
	 * Candidate User-Agent strings; the static initializer ensures at least one entry, which
	 * getUserAgent relies on.
	 */
	private static ArrayList<String> UserAgents = new ArrayList<String>();

	/**
	 * Timeouts in milliseconds; configuration may override these defaults, but they are read only
	 * when requestConfig is built.
	 */
	private static int socketTimeOut = 30000;
	private static int connectionTimeOut = 40000;
	private static int connectionManagerTimeOut = 10000;
	private static int maxTotalConnections = 1000;
	private static int maxRouteConnections = 50;
	/**
	 * Request count at which getClientForHost sweeps idle connections: 80% of the pool size, so
	 * 800 with the default of 1000, recomputed whenever maxTotalConnections is parsed.
	 */
	private static int totalConnectionsHWM =  (int) (maxTotalConnections * 0.8);
	/**
	 * Calls to getClientForHost since the last idle sweep; reset to zero at each sweep.
	 */
	private static int requestCount = 0;

	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:51.0) Gecko/20100101 Firefox/51.0";
	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.HTTPStreamConfig");
	private static final boolean DEBUG = false;

	static {

		logger.info("HTTPStreamConfig static initializer started");
		Properties properties = new Properties();
		// Looks for the properties file in three places in order: conf under the working
		// directory, the working directory itself, then conf under the catalina.base system
		// property; the first that exists wins. If that property is unset, string concatenation
		// makes the path start with "null".
		File propertiesFile = new File("conf/httpclient.properties");
		logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
		if (!propertiesFile.exists()){
			propertiesFile = new File("httpclient.properties");
			logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
		}
		if (!propertiesFile.exists()){
			propertiesFile = new File(System.getProperty("catalina.base") + "/conf/httpclient.properties");
			logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
		}
		// A properties file takes precedence: the XML file is searched for, in the same three
		// places, only when no properties file exists.
		if (propertiesFile.exists()) {
			// we have a properties file
			HTTPStreamConfig.initFromProperties(propertiesFile);
		} else {
			// no properties file, look for xml
			propertiesFile = new File("conf/httpclient.xml");
			logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
			if (!propertiesFile.exists()){
				propertiesFile = new File("httpclient.xml");
				logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
			}
			if (!propertiesFile.exists()){
				propertiesFile = new File(System.getProperty("catalina.base") + "/conf/httpclient.xml");
				logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
			}
			if (propertiesFile.exists()) {
				HTTPStreamConfig.initFromXML(propertiesFile);
			} else {
				// With no file at all, the field defaults stand.
				logger.info("no properties file found");
			}
		}

		// Fallback for the XML and no-file paths; initFromProperties applies the same default
		// itself.
		if(UserAgents.size() == 0){
			UserAgents.add(USER_AGENT);
		}
		try{
			// now build the connection manager
			Registry<ConnectionSocketFactory> socketFactoryRegistry;
			SSLContext sslContext = SSLContexts.createDefault();
			// SSL socket factory limited to the listed protocol names; it serves the https scheme
			// while plain sockets serve http.
			SSLConnectionSocketFactory sslsf = new EMMSSLSocketFactory(sslContext, new String[] { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"});
			ConnectionSocketFactory sf = new PlainConnectionSocketFactory(); 
			socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create().register("https", sslsf).register("http", sf).build();

			HttpClientConnectionOperator hcco = new EMMHttpClientConnectionOperator(socketFactoryRegistry); 
			// Null selects the default connection factory and a negative time to live leaves
			// pooled connections without an age limit.
			connectionManager = new PoolingHttpClientConnectionManager(hcco,null,-1, TimeUnit.MILLISECONDS);
			
		}catch(Exception ex){
			logger.error("could not build socketFactoryRegistry, defaulting to standard connection manager.",ex);
			// Any failure building the custom operator falls back to the library's default pool,
			// so the class still loads.
			connectionManager = new PoolingHttpClientConnectionManager();
		}
		// Limits are applied after configuration was parsed, so file values take effect; later
		// changes to the fields do not reach the pool.
		connectionManager.setMaxTotal(maxTotalConnections);
		connectionManager.setDefaultMaxPerRoute(maxRouteConnections);

		HttpHost localhost = new HttpHost("localhost", 80);
		// The route to localhost on port 80 gets 200 connections, above the per-route default of
		// 50.
		connectionManager.setMaxPerRoute(new HttpRoute(localhost), 200);
		// The connection request timeout bounds the wait for a pooled connection; the connect and
		// socket timeouts bound opening the connection and waiting for data.
		requestConfig = RequestConfig.custom().setCookieSpec("compatibility").setConnectionRequestTimeout(connectionManagerTimeOut).setConnectTimeout(connectionTimeOut).setSocketTimeout(socketTimeOut).build();

		// default is no proxy
		HttpClientBuilder cb = HttpClients.custom();
		cb.setConnectionManager(connectionManager);
		cb.setDefaultRequestConfig(requestConfig);
		// Clients do not follow redirects, so callers receive 3xx responses themselves.
		cb.disableRedirectHandling();
		httpClient = cb.build();

		// now build any proxy clients
		for(ProxyInfo proxy: proxyInfo){
			// One client per configured proxy, all on the shared pool.
			CloseableHttpClient proxyClient = makeProxyClient(proxy);
			proxyClients.add(proxyClient);
		}
		logger.info("HTTPStreamConfig static initializer finalised");
	}

	/**
	 * replaces any proxy clients with a single client for the given proxy
	 * 
	 */
	public static synchronized void setProxy(String proxyHost,String proxyPort,String noProxy,String username,String password){

		// Exclusions are replaced even when noProxy is null, which clears them.
		excludeFromProxy = getProxyExclude(noProxy);

		ProxyInfo proxy = new ProxyInfo();
		proxy.host = proxyHost;
		proxy.port = proxyPort;
		proxy.username = username;
		proxy.password = password;

		// remove any previous proxies
		proxyClients.clear();

		// make the new client
		proxyClients.add(makeProxyClient(proxy));
	}

	/**
	 * make a proxy client
	 * 
	 */
	private static CloseableHttpClient makeProxyClient(ProxyInfo proxy) {
		logger.info("making proxy client for  to {}, {}, username={}", proxy.host, proxy.port,proxy.username);
		int port = 80;
		// A null or unparsable port falls back to 80: "8080" gives 8080, while "" or null gives
		// 80.
		try{ port = new Integer(proxy.port); }catch(Exception e){}

		HttpClientBuilder proxycb = HttpClients.custom();
		HttpHost pHost  = new HttpHost(proxy.host,port);
		logger.info("set proxyhost to " + proxy.host + ":" + port);
		// Shares the direct client's pool and request config, so proxy traffic counts against the
		// same limits.
		proxycb.setConnectionManager(connectionManager);
		proxycb.setDefaultRequestConfig(requestConfig);

		proxycb.disableRedirectHandling();
		proxycb.setProxy(pHost);

		// Credentials are set only with a non-empty username and a non-null password; an empty
		// password is still accepted.
		if(proxy.username != null && !proxy.username.equals("") && proxy.password != null){
			logger.info("creating credentials ..... ");
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// Scoped to the proxy host and port, so these credentials answer only that proxy's
			// challenges.
			credsProvider.setCredentials(new AuthScope(proxy.host, port),new UsernamePasswordCredentials(proxy.username, proxy.password));
			proxycb.  setDefaultCredentialsProvider(credsProvider);
			logger.info("set username to " + proxy.username);
		}
		CloseableHttpClient proxyClient = proxycb.build();
		logger.info("proxy client built");
		return proxyClient;
	}


	/**
	 * extract set of proxy exclusion hosts
	 * 
	 */
	private static String[] getProxyExclude(String noProxy) {

		// Splits on commas and trims each token, so "localhost, intranet" gives ["localhost",
		// "intranet"]; the tokenizer skips empty tokens between adjacent commas, and null input
		// yields null rather than an empty array.
		String[] excludeFromProxy = null;
		if(noProxy != null){
			StringTokenizer st = new StringTokenizer(noProxy,",");
			int nTokens = st.countTokens();
			excludeFromProxy = new String[nTokens];
			int n = 0;
			while(st.hasMoreTokens()){
				excludeFromProxy[n++] = st.nextToken().trim();
				logger.info("exclude:" + excludeFromProxy[n-1]);
			}
		}
		return excludeFromProxy;
	}


	/**
	 * parse optional properties file
	 * 
	 */
	private static void initFromProperties(File propertiesFile) {
		logger.info("parsing properties from {}", propertiesFile.getAbsolutePath());
		Properties properties = new Properties();
		try{
			// A load failure is logged and parsing continues with whatever was loaded, leaving the
			// other defaults in place.
			FileInputStream fis = new FileInputStream(propertiesFile);
			properties.load(fis);
			fis.close();
		}catch(Exception e){
			logger.error("could not load properties from {}", propertiesFile.getAbsolutePath(), e);
		}
		// Key order from the enumeration is not fixed, so each key is handled on its own;
		// proxyHost reads its companions proxyPort, username, password and noproxy directly
		// instead of waiting for them.
		Enumeration propertyEnum = properties.propertyNames();
		while(propertyEnum.hasMoreElements()){
			String property = (String) propertyEnum.nextElement();
			String value = properties.getProperty(property);
			if(property.equals("connectionManagerTimeOut")){
				try{
					// A bad number keeps the previous value and only logs a warning; each numeric
					// key below behaves the same way.
					connectionManagerTimeOut = Integer.parseInt(value);
					logger.info("connectionManagerTimeOut = {}", connectionManagerTimeOut);
				}catch(Exception e){
					logger.warn("could not read value for connectionManagerTimeOut ? {}", value);
				}
			}else if(property.equals("connectionTimeOut")){
				try{
					connectionTimeOut = Integer.parseInt(value);
					logger.info("connectionTimeOut = {}", connectionTimeOut);
				}catch(Exception e){
					logger.warn("could not read value for connectionTimeOut ? {}", value);
				}
			}else if(property.equals("socketTimeOut")){
				try{
					socketTimeOut = Integer.parseInt(value);
					logger.info("socketTimeOut = {}", socketTimeOut);
				}catch(Exception e){
					logger.warn("could not read value for socketTimeOut ? {}", value);
				}
			}else if(property.equals("maxTotalConnections")){
				try{
					maxTotalConnections = Integer.parseInt(value);
					totalConnectionsHWM = (int) (maxTotalConnections * 0.8);
					logger.info("maxTotalConnections = {}", maxTotalConnections);
				}catch(Exception e){
					logger.warn("could not read value for maxTotalConnections ? {}", value);
				}
			}else if(property.equals("maxRouteConnections")){
				try{
					maxRouteConnections = Integer.parseInt(value);
					logger.info("maxRouteConnections = {}", maxRouteConnections);
				}catch(Exception e){
					logger.warn("could not read value for maxTotalConnections ? {}", value);
				}
			}else if(property.equals("UserAgent")){
				// Blank or empty agents are skipped.
				if( ! Utils.isNullorWSorEmpty(value)){
					UserAgents.add(value);
				}
				logger.info("UserAgent = {}", value);
				
			}else if(property.equals("proxyHost")){

				// Keys in a properties file are unique, so this format yields at most one proxy.
				ProxyInfo proxy = new ProxyInfo();
				proxy.host = value;
				proxy.port = properties.getProperty("proxyPort");
				proxy.username = properties.getProperty("username");
				proxy.password = properties.getProperty("password");
				proxyInfo.add(proxy);

				String noProxy = properties.getProperty("noproxy");
				excludeFromProxy = getProxyExclude(noProxy);
			}
		}
		if(UserAgents.size() == 0){
			UserAgents.add(USER_AGENT);
		}
	}

	/**
	 * parse optional xml file
	 * 
	 */
	private static void initFromXML(File propertiesFile) {

		// is an xml file, so process that
		logger.info("parsing properties from {}", propertiesFile.getAbsolutePath());
		try{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setIgnoringElementContentWhitespace(true);
			docBuilderFactory.setNamespaceAware(true);
			// do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder =docBuilderFactory.newDocumentBuilder();
			Document propertiesDoc = docBuilder.parse(propertiesFile);

			// Only the first HTTPStreamConfig element is read; if none exists, config is null and
			// the outer catch logs the failure, so no value is applied.
			Element config = (Element) propertiesDoc.getElementsByTagName("HTTPStreamConfig").item(0);
			NodeList propertyNodes = config.getChildNodes();
			for(int i=0; i<propertyNodes.getLength();i++){
				Node node = propertyNodes.item(i);
				String sNodeName = node.getNodeName();
				String sValue = null;
				// An element's first child is taken as its value, so its text must come first;
				// empty elements leave sValue null, and text nodes between elements match no name
				// below.
				if(node.hasChildNodes() && node.getNodeType()==Node.ELEMENT_NODE){
					sValue = node.getFirstChild().getNodeValue();
					logger.debug("property: name={} value={}", sNodeName, sValue);
				}
				// Each node has its own try, so one bad value is logged and the remaining nodes
				// are still read; a null value fails Integer.parseInt for the numeric keys.
				try{
					if(sNodeName.equals("connectionManagerTimeOut")){
						connectionManagerTimeOut = Integer.parseInt(sValue);
						logger.info("connectionManagerTimeOut = {}", connectionManagerTimeOut);
					}else if(sNodeName.equals("connectionTimeOut")){
						connectionTimeOut = Integer.parseInt(sValue);
						logger.info("connectionTimeOut = {}", connectionTimeOut);
					}else if(sNodeName.equals("socketTimeOut")){
						socketTimeOut = Integer.parseInt(sValue);
						logger.info("socketTimeOut = {}", socketTimeOut);
					}else if(sNodeName.equals("maxTotalConnections")){
						maxTotalConnections = Integer.parseInt(sValue);
						totalConnectionsHWM = (int) (maxTotalConnections * 0.8);
						logger.info("maxTotalConnections = {}", maxTotalConnections);
					}else if(sNodeName.equals("maxRouteConnections")){
						maxRouteConnections = Integer.parseInt(sValue);
						logger.info("maxRouteConnections = {}", maxRouteConnections);
					}else if(sNodeName.equals("noProxy")){
						logger.info("noProxy = {}", sValue);
						// Unlike the properties format, here noProxy is its own element and may
						// appear in any position.
						excludeFromProxy = getProxyExclude(sValue);
					}else if(sNodeName.equals("UserAgent")){
						logger.info("UserAgent = {}", sValue);
						UserAgents.add(sValue);
					}else if(sNodeName.equals("proxy")){

						// Several proxy elements may be given; the host is the element text, while
						// port, username and password come from attributes, and other attributes
						// are ignored.
						ProxyInfo proxy = new ProxyInfo();
						proxy.host = sValue;
						NamedNodeMap atts = ((Element)node).getAttributes();
						for(int j=0;j<atts.getLength();j++){
							Node att = atts.item(j);
							if(att.getNodeName().equals("port")){
								proxy.port = att.getNodeValue();
							}else if(att.getNodeName().equals("username")){
								proxy.username = att.getNodeValue();
							}else if(att.getNodeName().equals("password")){
								proxy.password =att.getNodeValue();
							}
						}
						proxyInfo.add(proxy);
					}
				}catch(Exception ex){
					logger.error("could not parse value for {}", sNodeName, ex);
				}
			}

		}catch(Exception e){
			logger.error("could not load properties from {}", propertiesFile.getAbsolutePath(), e);
		}
	}

	/**
	 * clear any proxy clients
	 * 
	 */
	public static synchronized void disableProxy(){
		// Exclusions and the gathered proxy settings stay as they are; with no proxy clients every
		// host gets the direct client.
		proxyClients.clear();
	}

	public int getRequestCount(){
		return requestCount;
	}

	public static synchronized CloseableHttpClient getClientForHost(String  host){

		// Each call counts as a request; on the call that passes totalConnectionsHWM (the 801st
		// with the default 1000), connections idle for over 30 seconds are closed and the count
		// restarts.
		requestCount++;
		if(requestCount > totalConnectionsHWM){
			requestCount = 0;
			connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);
		}

		if(proxyClients.size() == 0) return httpClient;

		// some hosts do not need proxied ?
		boolean useProxy = true;
		// A host goes direct when it starts with any exclusion prefix; with ["localhost"],
		// "localhost:8080" bypasses the proxy. The loop stops at the first match, so n reaches the
		// array length only when no prefix matched.
		if(excludeFromProxy != null){
			int n = 0;
			while(n<excludeFromProxy.length && !host.startsWith(excludeFromProxy[n])) n++; 
			useProxy = (n == excludeFromProxy.length);
		}

		if(!useProxy) return httpClient;

		// randomly choose a proxy
		if(proxyClients.size() == 1) return proxyClients.get(0);	
		
		// Math.random is below 1, so the index stays within 0 to size-1; with 3 proxies, 0.7 gives
		// index 2.
		int randomIndex = (int) (Math.random() * proxyClients.size());
		return proxyClients.get(randomIndex);

	}

	/**
	 * get a user agent from the available list.
	 * 
	 * randomly select one from the list
	 * 
	 */
	public static String getUserAgent(){
		// The list holds at least one entry after class loading, so the index is in range; with 2
		// agents, 0.4 gives index 0.
		if(UserAgents.size() == 1) return UserAgents.get(0);
		int randomIndex = (int) (Math.random() * UserAgents.size());
		return UserAgents.get(randomIndex);
	}

	public static void main(String args[]){
	}
}
