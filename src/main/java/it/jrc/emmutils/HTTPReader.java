/*
 * Exposes an HTTP response body as a character Reader by opening an HTTPStream and wrapping it in
 * an InputStreamReader with the chosen encoding. When the status is not accepted or the reader
 * can't be built, isr stays null: getReader then returns null and read and ready throw
 * NullPointerException, so getStatus tells callers which case they have.
 */
package it.jrc.emmutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPReader extends Reader {
	
	private InputStreamReader isr;
	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.HTTPReader");
	
	private String encoding = null;
	private HTTPStream httpStream = null;
	private static final boolean DEBUG = false;

	public HTTPReader(String url, HashMap<String,Object> params) {
		
		isr=null;		
		httpStream = new HTTPStream(url, params);
		// This form accepts 200, 202 and 207 and always decodes with the stream's own encoding.
		if (httpStream.getStatus()!=200 && httpStream.getStatus()!=202 && httpStream.getStatus()!=207) return;
		
		try {
			this.encoding = httpStream.getEncoding();			
			isr = new InputStreamReader(httpStream, encoding);
		} catch (Exception e){
			logger.error("Error getting http reader for {}, reason: {}", url, e.getMessage());
		}				
		
	}
	
	public HTTPReader(String url, String enc){
		
		isr=null;
		httpStream = new HTTPStream(url);
		// This form accepts only 200.
		if (httpStream.getStatus()!=200) return;
		String httpEncoding = httpStream.getEncoding();
		
		if(enc != null) {
			// A given encoding takes priority over the one the server reports; a mismatch,
			// compared case-insensitively, is only logged.
			encoding = enc.toLowerCase();
			if(httpEncoding == null || !httpEncoding.toLowerCase().equals(encoding)) {
				logger.warn("ENCODING WARNING: " + url + " returned " + httpEncoding + " but is set as " + encoding);
			}
		} else {
			encoding = httpEncoding;
		}
		
		try {	
			// A null encoding makes InputStreamReader throw, which is caught and leaves isr null.
			isr = new InputStreamReader(httpStream, encoding);
		} catch (Exception e){
			logger.error("Error getting http reader for "  + url +" reason: "+ e.getMessage());
		}							
	}
	
	public HTTPReader(String url){
		this(url,(String)null);
	}
				
	public Reader getReader(){
		return isr;
	}
	
	public String getEncoding(){
		return encoding;
	}

	public int getStatus() {
		return httpStream.getStatus();
	}

	public InputStream getStream() {
		return httpStream;
	}
	
	@Override
	public int read() throws IOException {		
		return isr.read();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {		
		return isr.read(cbuf, off, len);
	}	

	@Override
	public void close() throws IOException {		
		if (isr != null) isr.close();
		// The stream is closed even when no reader was built.
		httpStream.close();
	}
	
	/**
	 * Does the same as close but swallows any failure.
	 */
	public void closeQuietly() {
		
		try {		
			if (isr != null) isr.close();
			httpStream.close();
		} catch (Exception e) {}
	}

	@Override
	public boolean ready() throws IOException {		
		return isr.ready();
	}
		
}
