package it.jrc.emmutils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the start of a document to find its type, its declared encoding and an HTML meta
 * refresh, then yields every byte of the document unchanged.
 */
public class ParsedInputStream extends FilterInputStream {
	private static final int HEAD_SIZE = 16384;
	private static final Pattern FIRST_ELEMENT = Pattern.compile("<([a-z][\\w:.-]*)");
	private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern REFRESH_URL = Pattern.compile("url\\s*=\\s*(.*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern XML_DECLARATION = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	private String docType = null;
	private String encoding = null;
	private String redirectUrl = null;

	public ParsedInputStream(InputStream raw, String httpEncoding) throws IOException {
		this(raw, readHead(raw), httpEncoding);
	}

	private ParsedInputStream(InputStream raw, byte[] head, String httpEncoding) {
		super(new SequenceInputStream(new ByteArrayInputStream(head), raw));
		Charset cs = Charset.forName("iso-8859-1");
		try {
			if (httpEncoding != null) {
				cs = Charset.forName(httpEncoding);
			}
		} catch (Exception e) {
			// an unknown charset in the header: the markup is read as latin-1
		}
		parse(new String(head, cs));
	}

	private static byte[] readHead(InputStream raw) throws IOException {
		byte[] head = new byte[HEAD_SIZE];
		int n = 0;
		int read = 0;
		while (n < HEAD_SIZE && (read = raw.read(head, n, HEAD_SIZE - n)) >= 0) {
			n += read;
		}
		return Arrays.copyOf(head, n);
	}

	private void parse(String head) {
		if (head.startsWith("\uFEFF")) {
			head = head.substring(1);
		}
		// the first element decides; a document without a telling one is html if it holds an
		// html tag at all
		String lower = head.toLowerCase();
		Matcher first = FIRST_ELEMENT.matcher(lower);
		String firstElement = first.find() ? first.group(1) : "";
		if (lower.contains("<!doctype html") || firstElement.equals("html")) {
			docType = "html";
		} else if (lower.trim().startsWith("<?xml")) {
			docType = "xml";
		} else if (lower.contains("<html")) {
			docType = "html";
		}
		Matcher declaration = XML_DECLARATION.matcher(head);
		if (declaration.find()) {
			encoding = declaration.group(1);
		}
		Matcher meta = META.matcher(head);
		while (meta.find()) {
			String httpEquiv = null;
			String content = null;
			String charset = null;
			Matcher attribute = ATTRIBUTE.matcher(meta.group());
			while (attribute.find()) {
				String name = attribute.group(1).toLowerCase();
				String value = attribute.group(2);
				if (value.startsWith("\"") || value.startsWith("'")) {
					value = value.substring(1, value.length() - 1);
				}
				if (name.equals("http-equiv")) {
					httpEquiv = value.trim().toLowerCase();
				} else if (name.equals("content")) {
					content = value;
				} else if (name.equals("charset")) {
					charset = value.trim();
				}
			}
			if (encoding == null && charset != null && !charset.isEmpty()) {
				encoding = charset;
			}
			if (content != null && "content-type".equals(httpEquiv) && encoding == null) {
				Matcher m = CHARSET.matcher(content);
				if (m.find()) {
					encoding = m.group(1);
				}
			}
			if (content != null && "refresh".equals(httpEquiv) && redirectUrl == null) {
				Matcher m = REFRESH_URL.matcher(content);
				if (m.find() && !m.group(1).trim().isEmpty()) {
					redirectUrl = m.group(1).trim();
				}
			}
		}
	}

	/**
	 * @return "html", "xml" or null when the start of the document tells neither
	 */
	public String getDocType() {
		return docType;
	}

	/**
	 * @return the encoding declared in the document, or null
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @return the URL of an HTML meta refresh as written there, or null
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}
}
