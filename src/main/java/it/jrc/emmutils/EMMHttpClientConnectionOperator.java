package it.jrc.emmutils;

import org.apache.http.config.Registry;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.DefaultHttpClientConnectionOperator;

/**
 * Opens the connections of HTTPStreamConfig's pool with the socket factories of its registry.
 */
public class EMMHttpClientConnectionOperator extends DefaultHttpClientConnectionOperator {

	public EMMHttpClientConnectionOperator(Registry<ConnectionSocketFactory> socketFactoryRegistry) {
		super(socketFactoryRegistry, null, null);
	}
}
