package it.jrc.emmutils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A URL as HTTPStream uses it: its host, its fragment and the URL to request, which is the URL
 * without its fragment. A redirect location is resolved against the URL it came from.
 */
public class HTTPUrl {
	private URL url;

	public HTTPUrl(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("not a URL: " + url, e);
		}
	}

	public HTTPUrl(HTTPUrl base, String location) {
		try {
			this.url = new URL(base.url, location.trim());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("not a URL: " + location, e);
		}
	}

	public String getUrl() {
		String s = url.toString();
		int ind = s.indexOf('#');
		return ind < 0 ? s : s.substring(0, ind);
	}

	public String getHost() {
		return url.getHost();
	}

	public String getFragment() {
		return url.getRef();
	}
}
