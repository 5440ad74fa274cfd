package it.jrc.emmutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A collection of static methods for various and sundry needs
 * 
 * 
 */
public class Utils {
    private static Logger logger = LogManager.getLogger(Utils.class.getName());

    private static final double log2 = Math.log(2);

    private final static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();
    /**
     * The table only reverses ASCII. decodeBase64 throws ArrayIndexOutOfBoundsException on a char
     * at 128 or above, and any other char outside the alphabet, '=' included, decodes as 0.
     */
    private static int[] toInt = new int[128];
    /**
     * Keys are supplementary code points as returned by codePointAt in encodeXML. Values are the
     * single chars written in place of the whole pair.
     */
    private static HashMap<Integer, Character> surrogateMap = new HashMap<Integer, Character>();

    static {
        logger.info("running static initializer for Utils stuff");
        for (int i = 0; i < ALPHABET.length; i++) {
            toInt[ALPHABET[i]] = i;
        }
        // some common/known surrogate pairs

        surrogateMap.put(129304, (char) 0x0b6a);

        // smiles
        surrogateMap.put(128578, (char) 0x263A);
        surrogateMap.put(128522, (char) 0x263A);
        surrogateMap.put(128512, (char) 0x263A);

        // frowns
        surrogateMap.put(128577, (char) 0x2639);
        surrogateMap.put(128550, (char) 0x2639);
        surrogateMap.put(128543, (char) 0x2639);
        surrogateMap.put(128546, (char) 0x2639);
    }

    /**
     * This is one static slot shared by all callers in the JVM, with no synchronization.
     */
    private static Object info;

    /**
     * set the info object to anything of interest
     * 
     * @param o the object of interest
     */
    public static void setInfo(Object o) {
        info = o;
    }

    /**
     * get the info object
     * 
     * @return the info object
     */
    public static Object getInfo() {
        return info;
    }

    /**
     * a simple base64 encoder
     * 
     * @param tobase64 the String to encode
     * @return the base64 encoded String
     */
    public static String encodeBase64(String tobase64) {
        // getBytes() uses the platform default charset, so non-ASCII text can encode differently
        // from one platform to another.
        byte[] buf = tobase64.getBytes();

        int size = buf.length;
        // The output has four chars per started group of three bytes, so 5 bytes give 8 chars.
        char[] ar = new char[((size + 2) / 3) * 4];

        int outIndex = 0;

        int i = 0;
        while (i < size) {
            byte b0 = buf[i++];
            // Missing bytes count as 0, and the chars they produce are overwritten with '=' below.
            byte b1 = (i < size) ? buf[i++] : 0;
            byte b2 = (i < size) ? buf[i++] : 0;

            int mask = 0x3F;
            ar[outIndex++] = ALPHABET[(b0 >> 2) & mask];
            // b1 and b2 are masked with 0xFF before the right shift so that a negative byte's sign
            // bits do not reach the index.
            ar[outIndex++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
            ar[outIndex++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
            ar[outIndex++] = ALPHABET[b2 & mask];
        }

        // Case 1 falls through: one leftover byte gives "==" and two give "=", e.g. "M" -> "TQ=="
        // and "Ma" -> "TWE=".
        switch (size % 3) {
            case 1:
                ar[--outIndex] = '=';
            case 2:
                ar[--outIndex] = '=';
        }

        return new String(ar);
    }

    /**
     * a simple base64 decoder
     * 
     * @param s the base64 String
     * @return the decoded bytes
     */
    public static byte[] decodeBase64(String s) {
        // Gives the output length, e.g. "TWE=" yields 4*3/4-1 = 2 bytes. The input must be padded
        // to a multiple of four chars and contain no whitespace.
        int delta = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
        byte[] buffer = new byte[s.length() * 3 / 4 - delta];
        int mask = 0xFF;
        int index = 0;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i += 4) {
            int c0 = toInt[chars[i]];
            int c1 = toInt[chars[i + 1]];
            buffer[index++] = (byte) (((c0 << 2) | (c1 >> 4)) & mask);
            // These early returns stop inside the padded group, so the '=' chars never become
            // bytes.
            if (index >= buffer.length) {
                return buffer;
            }
            int c2 = toInt[chars[i + 2]];
            buffer[index++] = (byte) (((c1 << 4) | (c2 >> 2)) & mask);
            if (index >= buffer.length) {
                return buffer;
            }
            int c3 = toInt[chars[i + 3]];
            buffer[index++] = (byte) (((c2 << 6) | c3) & mask);
        }
        return buffer;
    }

    /**
     * calculate a buffer size (always a power of 2 (min 16))
     * 
     * @param size hint
     * @return calculated size
     */
    public static int calcBufSize(int size) {
        // For example, 17 -> 32 and 1000 -> 1024. Anything up to 16, zero and negatives included,
        // gives 16.
        if (size <= 16) {
            return 16;
        }
        int power = (int) Math.ceil(Math.log(size) / Utils.log2);
        return 1 << power;
    }

    /**
     * utility function to check and fix bad case.
     * 
     * @param s String to check
     * @return s if it looks good or lowercase(s) if it was all uppercase
     */
    public static String checkCase(String s) {
        // Any string without a lowercase letter is lowered, including digit-only and empty ones:
        // "NASA" -> "nasa", while "NaSA" is unchanged. toLowerCase uses the default locale.
        String sResult = s;
        if (s != null) {
            int i = 0;
            while (i < s.length() && !Character.isLowerCase(s.charAt(i))) {
                i++;
            }
            if (i == s.length()) {
                sResult = s.toLowerCase();
            }
        }
        return sResult;
    }

    /**
     * encode String for xml output
     * 
     * does <,>,",',& ; drops control chars other than tab, newline and carriage return as well as
     * \uffff; replaces known surrogate pairs by a similar char and unknown ones by \u2bd1.
     * 
     * @return encoded String; null if s is null
     */
    public static String encodeXML(String s) {
        String sXML = s;

        if (s != null) {
            StringBuilder xml = new StringBuilder(Utils.calcBufSize(s.length()));

            char c;
            char[] raw = s.toCharArray();
            for (int i = 0; i < raw.length; i++) {
                c = raw[i];
                switch (c) {
                    case '&':
                        xml.append("&amp;");
                        break;
                    case '<':
                        xml.append("&lt;");
                        break;
                    case '>':
                        xml.append("&gt;");
                        break;
                    case '"':
                        xml.append("&quot;");
                        break;
                    case '\'':
                        xml.append("&#39;");
                        break;
                    // U+FFFF is not an XML character; it is logged and dropped.
                    case (char) 0xffff:
                        logger.error("attempt to write 0xffff in xml output for: " + s);
                        break;
                    default:
                        // Tab, LF and CR are kept and the other C0 controls are dropped, since XML
                        // 1.0 does not allow them. isISOControl also covers 0x7F to 0x9F, which
                        // are dropped too.
                        if (Character.isISOControl(c)) {
                            if (c == '\t' || c == '\n' || c == '\r')
                                xml.append(c);
                            break;
                        }
                        // The whole pair becomes one char: the high half is replaced here and the
                        // low half is skipped below. A lone high surrogate is returned by
                        // codePointAt as itself, is not in the map and gets 0x2BD1. A lone low
                        // surrogate is dropped.
                        if (Character.isHighSurrogate(c)) {
                            int codePoint = s.codePointAt(i);
                            Character replace = surrogateMap.get(codePoint);
                            if (replace != null)
                                xml.append(replace);
                            else
                                xml.append((char) 0x2BD1); // if it
                            // gets
                            // here
                            // its
                            // seriously
                            // bad
                            // :)
                        } else if (Character.isLowSurrogate(c)) {
                            // ignore
                        } else {
                            xml.append(c); // this includes space
                        }
                        break;
                }
            }
            sXML = xml.toString();
        }
        return sXML;
    }

    /**
     * compress white space into a single space
     * 
     * @param s the String to clean
     * @return cleaned String; empty (not null) if s is null or is the empty String
     */
    public static String compressWhiteSpace(String s) {
        if (s != null && s.length() > 0) {
            StringBuilder clean = new StringBuilder(Utils.calcBufSize(s.length()));

            char c;
            // trim removes only chars up to U+0020, so a no-break space at either end survives as
            // one ' '. For example, " a \t\n b " -> "a b".
            char[] raw = s.trim().toCharArray();
            int state = 0;
            for (int i = 0; i < raw.length; i++) {
                c = raw[i];
                switch (state) {
                    case 0:
                        if (Character.isSpaceChar(c) || Character.isWhitespace(c)) {
                            clean.append(' ');
                            state = 1;
                        } else {
                            clean.append(c);
                        }
                        break;
                    case 1:
                        if (!(Character.isSpaceChar(c) || Character.isWhitespace(c))) {
                            clean.append(c);
                            state = 0;
                        }
                        break;
                }
            }
            return clean.toString();
        } else
            return "";
    }

    /**
     * finds plain text inside of some html/xml
     * 
     * @param s the String to parse
     * @return plain text; null if s is null
     */
    public static String cleanText(String s) {
        String sClean = s;

        if (s != null) {
            StringBuilder clean = new StringBuilder(Utils.calcBufSize(s.length()));

            char c;
            char[] raw = s.trim().toCharArray();
            // The states are 0 in text, 1 in a tag after text, 2 after a space or a tag, and 3 in
            // a tag after a space. A tag counts as one space and merges with whitespace beside it,
            // e.g. "a<b>c" -> "a c" and "a <br> c" -> "a c". An unclosed '<' drops the rest of the
            // text, and a trailing tag leaves a trailing space.
            int state = 0;
            for (int i = 0; i < raw.length; i++) {
                c = raw[i];
                switch (state) {
                    case 0:
                        if (c == '<') {
                            state = 1;
                        } else {
                            if (Character.isSpaceChar(c) || Character.isWhitespace(c)) {
                                clean.append(' ');
                                state = 2;
                            } else {
                                clean.append(c);
                            }
                        }
                        break;
                    case 1:
                        if (c == '>') {
                            clean.append(' ');
                            state = 2;
                        }
                        break;
                    case 2:
                        if (c == '<') {
                            state = 3;
                        } else {
                            if (!(Character.isSpaceChar(c) || Character.isWhitespace(c))) {
                                clean.append(c);
                                state = 0;
                            }
                        }
                        break;
                    case 3:
                        if (c == '>') {
                            state = 2;
                        }
                        break;
                }
            }
            sClean = clean.toString();
        }
        return sClean;
    }

    /**
     * turn and md5 byte array into it's String representation
     * 
     * @param bytes
     * @return the String
     */
    public static String hexDigest(byte[] bytes) {
        char[] format = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f' };

        char[] chars = new char[bytes.length * 2];
        byte b;
        int nc = 0;

        for (int i = 0; i < bytes.length; i++) {
            b = bytes[i];
            // Masking with 0xF0 before the shift keeps a negative byte's index in 0..15, e.g. byte
            // -1 -> "ff". Output is lowercase, two chars per byte.
            chars[nc++] = format[(b & 0xF0) >> 4];
            chars[nc++] = format[b & 0x0F];
        }
        return new String(chars);
    }

    /**
     * url encode the string
     * 
     * @param url the String to encode
     * @return Url encoded String
     */
    public static String urlEncode(String url) {
        char[] format = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f' };

        StringBuilder sb = new StringBuilder();

        try {
            byte[] bytes = url.getBytes("utf-8");
            byte b;
            for (int i = 0; i < bytes.length; i++) {
                b = bytes[i];
                // A Java byte is at most 127, so every ASCII byte passes unchanged, including
                // space, '&' and '/'. Only non-ASCII bytes are percent-encoded in lowercase hex,
                // e.g. 'é' -> "%c3%a9".
                if (b >= 0 && b <= 127)
                    sb.append((char) b);
                else {
                    sb.append("%").append(format[(b & 0xF0) >> 4]).append(format[b & 0x0F]);
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return sb.toString();
    }

    /**
     * a quick (and poor) method to form a guid by md5 encoding of text
     * 
     * @param someText the String to encode
     * @return the md5 encoded String
     * @throws Exception
     */
    public static String createGuid(String someText) throws Exception {
        String guid = null;
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(someText.getBytes("utf-8"));
        // MD5 gives 16 bytes, so the guid has 32 hex chars.
        guid = hexDigest(digest.digest());
        return guid;
    }

    /**
     * a quick (and poor) method to form a guid by md5 encoding of the leading letters of the text
     * (up to the first non-letter)
     * 
     * @param someText the String to encode
     * @return the md5 encoded String
     * @throws Exception
     */
    public static String createAlphaGuid(String someText) throws Exception {
        String guid = null;
        MessageDigest digest = MessageDigest.getInstance("MD5");

        StringBuffer alphaOnly = new StringBuffer(Utils.calcBufSize(someText.length()));
        char[] chars = someText.toCharArray();
        int i = 0;
        // Only the leading run of letters is hashed. "abc123" and "abc" therefore share a guid,
        // and all texts that start with a non-letter share one.
        while (i < chars.length && Character.isLetter(chars[i])) {
            alphaOnly.append(chars[i]);
            i++;
        }
        digest.update(alphaOnly.toString().getBytes("utf-8"));
        guid = hexDigest(digest.digest());
        return guid;
    }

    /**
     * check if a String is null, has length of 0 or is all whitespace
     * 
     * @param s String to check
     * @returns true if one of the 3 conditions is true
     */
    public static boolean isNullorWSorEmpty(String s) {
        if (s == null) {
            return true;
        }
        char[] chars = s.toCharArray();
        if (chars.length == 0) {
            return true;
        }

        int i = 0;
        // isWhitespace is false for no-break spaces, so a string of them does not count as empty.
        while (i < chars.length && Character.isWhitespace(chars[i])) {
            i++;
        }

        return (i == chars.length);

    }

    /**
     * gets text inside an xml node
     * 
     * @param node the xml node
     * @return text or null
     */

    public static String getNodeValue(Node node) {
        String sNodeValue = null;
        NodeList tagContent = node.getChildNodes();
        // With one child its node value is returned as is, which is null for an element child.
        // With no children the result is null.
        if (tagContent.getLength() == 1) {
            Node textNode = node.getFirstChild();
            sNodeValue = textNode.getNodeValue();
        } else if (tagContent.getLength() > 1) {
            logger.warn("item child tag has more than 1 child???");
            StringBuilder s = new StringBuilder();
            Node junk;

            for (int k = 0; k < tagContent.getLength(); k++) {
                junk = tagContent.item(k);
                logger.info(node.getNodeName() + ":" + junk.getNodeName() + ":"
                        + junk.getNodeValue());
                // Only text and CDATA children are kept, each followed by a space, so the result
                // ends in a space. It stays null if there are none.
                if (junk.getNodeName().equals("#text")
                        || junk.getNodeName().equals("#cdata-section")) {
                    s.append(junk.getNodeValue());
                    s.append(" ");
                }
            }
            if (s.length() > 0)
                sNodeValue = s.toString();
        }
        return sNodeValue;
    }

    /**
     * copies binary stream till EOF and closes both streams
     * 
     * @param in InputStream
     * @param out OutputStream
     * @throws IOException
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        int chunkSize = 16384; // 16K
        int bytesRead;
        byte[] ba = new byte[chunkSize];

        // read may return 0 before the end; only -1 stops the loop. Both streams are closed here,
        // also when the copy fails, so the caller must not use them afterwards.
        try {
            bytesRead = in.read(ba, 0, chunkSize);
            while (bytesRead >= 0) {
                out.write(ba, 0, bytesRead);
                bytesRead = in.read(ba, 0, chunkSize);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * copies text stream till EOF and closes both streams
     * 
     * @param in Reader
     * @param out Writer
     * @throws IOException
     */
    public static void copy(Reader in, Writer out) throws IOException {
        int chunkSize = 16384; // 16K
        int charsRead;
        char[] ca = new char[chunkSize];

        try {
            charsRead = in.read(ca, 0, chunkSize);
            while (charsRead >= 0) {
                out.write(ca, 0, charsRead);
                charsRead = in.read(ca, 0, chunkSize);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * appends binary stream till EOF, closes the input stream and does NOT close the output stream
     * 
     * @param in InputStream
     * @param out OutputStream
     * @throws IOException
     */
    public static void append(InputStream in, OutputStream out) throws IOException {
        int chunkSize = 16384; // 16K
        int bytesRead;
        byte[] ba = new byte[chunkSize];

        // The output stays open so that more streams can be appended after this one.
        try {
            bytesRead = in.read(ba, 0, chunkSize);
            while (bytesRead >= 0) {
                out.write(ba, 0, bytesRead);
                bytesRead = in.read(ba, 0, chunkSize);
            }
        } finally {
            in.close();
        }
        out.flush();
    }

    /**
     * appends text stream till EOF, closes the input stream and does NOT close the output stream
     * 
     * @param in Reader
     * @param out Writer
     * @throws IOException
     */
    public static void append(Reader in, Writer out) throws IOException {
        int chunkSize = 16384; // 16K
        int charsRead;
        char[] ca = new char[chunkSize];

        try {
            charsRead = in.read(ca, 0, chunkSize);
            while (charsRead >= 0) {
                out.write(ca, 0, charsRead);
                charsRead = in.read(ca, 0, chunkSize);
            }
        } finally {
            in.close();
        }
        out.flush();
    }

    /**
     * attempts to extract a short description of a max size 300
     * 
     * @param theText the content
     * @return the description
     */
    public static String getDescription(String theText) {
        return getDescription(theText, 300);
    }

    /**
     * attempts to extract a short description of a max size as specified
     * 
     * @param theText the content
     * @param maxlen the maximum size
     * @return the description
     */
    public static String getDescription(String theText, int maxlen) {
        int bDescDone, dStop;

        if (theText == null) {
            return null;
        } else if (theText.length() == 0) {
            return "";
        } else if (theText.length() <= maxlen) {
            // nothing needs cutting
            return theText;
        } else {
            String theDescription = null;

            // len is the last index considered and is capped at maxlen.
            int len = theText.length() - 1;

            if (len > maxlen) {
                len = maxlen;
            }
            // first try forwards (up to 50 chars) for an EOS
            bDescDone = 0;
            // This searches forward over up to 50 chars from len, and the result keeps the '.'.
            // The result may exceed maxlen: with maxlen 300 and a '.' at index 320 it has 321
            // chars.
            dStop = len;
            while (bDescDone == 0 && dStop < theText.length() && dStop < len + 50) {
                bDescDone = (theText.charAt(dStop) == '.') ? 1 : 0;
                dStop++;
            }
            if (bDescDone == 1) {
                theDescription = theText.substring(0, dStop);
                return theDescription;
            }
            // not found so lets try backwords for a EOS
            bDescDone = 0;
            dStop = len;

            // This searches backward over up to 50 chars. The loop leaves dStop one before the
            // '.', so +2 keeps the period.
            while (bDescDone == 0 && dStop >= 0 && dStop > len - 50) {
                bDescDone = (theText.charAt(dStop) == '.') ? 1 : 0;
                dStop--;
            }
            if (bDescDone == 1) {
                theDescription = theText.substring(0, dStop + 2);
                return theDescription;
            }
            // still not found so lets try backwords for a white space
            bDescDone = 0;
            dStop = len;
            // As a last resort, a whitespace is sought in the 30 chars back, and the cut is made
            // before it. Without one the text is cut after index len, giving up to maxlen+1 chars,
            // and "...." is appended.
            while (bDescDone == 0 && dStop >= 0 && dStop > len - 30) {
                bDescDone = (Character.isWhitespace(theText.charAt(dStop)) == true) ? 1 : 0;
                dStop--;
            }
            if (bDescDone == 0) {
                dStop = len + 1;
            } else {
                dStop++;
            }
            theDescription = theText.substring(0, dStop) + "....";
            return theDescription;
        }
    }

    /**
     * returns the content of a text file. utf-8 assumed. fails silent
     * 
     * @param fileName the file to read
     * @return the content
     */
    public static String textFile(String fileName) {
        return textFile(fileName, "utf-8");
    }

    /**
     * returns the content of a text file. fails silent
     * 
     * @param fileName the file to read
     * @param encoding the expected encoding
     * @return the content
     */
    public static String textFile(String fileName, String encoding) {
        StringBuilder sText = new StringBuilder(1024);

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    fileName), encoding));
            String line = br.readLine();
            while (line != null) {
                // Every line, the last one included, ends in '\n', and CR LF line ends become
                // '\n'.
                sText.append(line + "\n");
                line = br.readLine();
            }
            br.close();
        } catch (IOException ioe) {
            logger.error("could not read text file " + fileName);
        }
        return sText.toString();
    }

    /**
     * remove the [']" from start and end of the String if there is one.
     * 
     * @param s
     * @return
     */
    public static String unquote(String s) {
        int start = 0;
        int end = s.length();
        // Each end is checked on its own, so the quotes need not match: 'abc" -> abc. A lone quote
        // char gives start 1 > end 0 and is returned unchanged. An empty string throws
        // StringIndexOutOfBoundsException.
        if (s.charAt(0) == '\'' || s.charAt(0) == '"')
            start = 1;
        if (s.charAt(end - 1) == '\'' || s.charAt(end - 1) == '"')
            end = end - 1;
        if (start <= end)
            return s.substring(start, end);
        else
            return s;
    }

    /**
     * caches a file for reading later
     * 
     * @param f the File object to write
     * @param url URL to get (and cache) the file content from
     * @param minSize the minimum size the first read should have to accept the file; if <= 0 all
     *        files not throwing an error will be accepted leaving checks for html etc to the
     *        caller
     * @return 0 - if the file has not changed since the last retrieval; -1 - if less than minSize
     *         bytes were read; -2 - if an error occurred; the negated http status code for any
     *         other status than 200 or 304; n>0 - the no. of bytes loaded (and cached).
     */
    public static long cacheFilefromURL(File f, String url, int minSize) {
        HTTPStream in = null;
        long bResult = -2; // unknown problem
        try {
            if (f.exists()) {
                // The file's modification time is sent in RFC 822 form; the English locale keeps
                // day and month names in English.
                SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                        new Locale("en"));
                String lastModified = rfc822.format(new Date(f.lastModified()));
                Pattern p = null;
                in = new HTTPStream(url, lastModified, p);
            } else {
                in = new HTTPStream(url);
            }

            if (in != null) {
                if (in.getStatus() == 200) {
                    int chunkSize = 16384; // 16K
                    // The first read uses a buffer of minSize so that one read can be checked
                    // against it. The file is only opened after that check, so an existing copy is
                    // kept on a short read, on 304 and on any other status.
                    if (minSize > 0)
                        chunkSize = minSize;
                    int bytesRead;
                    byte[] ba = new byte[chunkSize];

                    bytesRead = in.read(ba, 0, chunkSize);
                    if (minSize <= 0 || bytesRead >= minSize) {
                        OutputStream out = new FileOutputStream(f);

                        try {
                            bResult = 0;
                            while (bytesRead >= 0) {
                                bResult += bytesRead;
                                out.write(ba, 0, bytesRead);
                                bytesRead = in.read(ba, 0, chunkSize);
                            }
                            out.flush();
                        } finally {
                            out.close();
                            // Only the end of the stream (-1) ends the loop. A download broken off
                            // keeps no partial copy, whose date would answer the next call with 304.
                            if (bytesRead >= 0) {
                                bResult = -2;
                                f.delete();
                            }
                        }
                    } else {
                        bResult = -1;
                    }
                } else if (in.getStatus() == 304) {
                    // Not modified, so the cached file stays as it is. A 200 with an empty body
                    // and minSize <= 0 also returns 0.
                    bResult = 0;
                } else {
                    // For example, a status of 404 returns -404.
                    bResult = -1 * in.getStatus();
                }
            }
        } catch (Exception e) {
            // The result stays -2 on any exception.
            logger.error("could not cache file " + f.getAbsolutePath() + " from " + url, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return bResult;
    }
}
