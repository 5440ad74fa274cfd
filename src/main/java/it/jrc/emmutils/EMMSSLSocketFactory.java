package it.jrc.emmutils;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/**
 * The https socket factory of HTTPStreamConfig's pool, limited to the given protocols.
 */
public class EMMSSLSocketFactory extends SSLConnectionSocketFactory {

	public EMMSSLSocketFactory(SSLContext sslContext, String[] protocols) {
		super(sslContext, protocols, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
	}
}
