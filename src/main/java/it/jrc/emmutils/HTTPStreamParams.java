package it.jrc.emmutils;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Class used to control fetch of content. allowed parameters are  headers (Map of String key value pairs, optional): and any headers that might be set eg, "If-None-Match"  tag
 * timeOut = optional: by default, no timeout is set.
 * defaultEncoding = optional: default = "utf-8"
 * 
 *
 */
public class HTTPStreamParams {
	
	private HashMap<String, String> headers = new HashMap<String, String>();
	private String username;
	private String password;
	private long timeOut = 0;
	private String defaultEncoding = "utf-8";
	private Pattern xhostPattern;

	public void addHeader(String name, String value){
		headers.put(name, value);
	}
	
	public void setCredentials(String user, String pwd){
		this.username = user;
		this.password = pwd;
	}
	
	public void setDefaultEncoding(String encoding){
		this.defaultEncoding = encoding;
	}
	
	public void setTimeout(long t){
		this.timeOut = t;
	}
	
	public void setModifiedSince(String modified){
		headers.put("If-Modified-Since",modified);
	}
	
	public void setXhostPattern(Pattern p){
		this.xhostPattern = p;
	}
	
	public HashMap<String, String>  getHeaders(){
		return headers;
	}
	
	public String getUsername(){
		return this.username;
	}
	
	public String getPassword(){
		return this.password;
	}
	
	public String getDefaultEncoding(){
		return this.defaultEncoding;
	}
	
	public long getTimeOut(){
		return this.timeOut;
	}
	
	public Pattern getXhostPattern(){
		return this.xhostPattern;
	}
	
}
