/*
 * Answers an ad hoc analysis request by taking the given text, or fetching and cleaning the page
 * at a URL. It filters that text through the AlertManager and writes one XML document listing each
 * alert with its trigger state, score, rank and matched profile, followed by the text itself.
 * parseTime is shared between run and fetchText, so the fetch time ends up as an attribute of the
 * text element.
 */
package it.jrc.alert;

import it.jrc.emmutils.HTTPReader;
import it.jrc.emmutils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Analyser {
    private static Logger logger = LogManager.getLogger("it.jrc.alert.Analyser");
    private AlertManager alertManager;
    /**
     * Reset at the start of each run and set only by fetchText, so it stays 0 for given text and
     * the parseTime attribute is then left out.
     */
    private long parseTime = 0;
    
    public Analyser(AlertManager manager) {
        alertManager = manager;
    }
 
    /**
     * @return false when the analysis failed, and pw holds no complete result
     */
    public boolean run(PrintWriter pw, String sURL, String sText) {
        long filterTime = 0;
        parseTime = 0;
        pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        try {
            // Given text wins over the URL; its characters are turned back into ISO-8859-1 bytes
            // and decoded as UTF-8.
            String sToFilter = (sText != null) ? new String(sText.getBytes("iso-8859-1"),"UTF-8") : fetchText(sURL);
            // A page that cannot be read gives a noResult element and still a true return.
            if (sToFilter == null)
                pw.print("<noResult>" + sURL + "</noResult>");
            else {
                Date start = new Date();
                HashMap<Alert, AlertResult> score =  alertManager.filter(sToFilter);
                Date end = new Date();
                filterTime = end.getTime() - start.getTime();
                pw.print("<alertResult filterTime=\"" + filterTime + "\" >");
                for (Alert a:score.keySet()) {
                    AlertResult result = score.get(a);
                    int value = result.getSimpleScore();
                    double accum[] = result.getScore(); 
                    HashMap<String, ArrayList<Integer>> patterns = result.getPatterns();
                    // Rank is the smaller of the two when both are non-negative, else whichever
                    // is, else -1: score rank 2 and combination rank 0 give 0.
                    int nScoreRank = a.exceedsThreshold(accum);
                    int nComboRank = a.containsCombi(patterns, result.getNumerator());
                    int nRank = -1;
                    if ((nScoreRank >= 0) || (nComboRank >= 0)) {
                        if ((nScoreRank >= 0) && (nComboRank >= 0))
                            nRank = Math.min(nScoreRank, nComboRank);
                        else if (nScoreRank >= 0)
                            nRank = nScoreRank;
                        else
                            nRank = nComboRank;          
                    }
                    pw.print("<alert id=\"" + a.getID() + "\" ");
                    // Untriggered alerts are still listed with their profile, just without the
                    // triggered attribute, score and rank.
                    if (nRank >= 0) {
                        pw.print(" triggered=\"true\">");
                        pw.print("<score");
                        // Value and threshold appear only when the score passed; a combination
                        // alone is marked with combination="true".
                        if (nScoreRank >= 0) 
                            pw.print(" value=\"" + value + "\" threshold=\"" + a.getThreshold() + "\"");
                        if (nComboRank >= 0)
                            pw.print(" combination=\"true\"");
                        pw.print(" />");
                        pw.print("<accum>");
                        pw.print(accum[0]);
                        for(int i = 1; i < accum.length; i++)
                            pw.print("," + accum[i]);
                        pw.print("</accum>");
                        pw.print("<rank>" + nRank + "</rank>");
                    }
                    else
                        pw.print(" >");

                    HashMap<String, PatternMatch> profile = score.get(a).getProfile();
                    pw.print("<profile>");
                    for (String sKey:profile.keySet()) {
                        PatternMatch match = profile.get(sKey);
                        pw.print("<pattern value=\"" + Utils.encodeXML(sKey) + "\" weight=\"" + match.getWeight() + "\">");
                        HashMap<String, ArrayList<Integer>> wordsMatched = match.getWords();
                        for(String matchWord:wordsMatched.keySet()) {
                            ArrayList<Integer> indices = wordsMatched.get(matchWord);
                            pw.print("<word value=\"" + Utils.encodeXML(matchWord) + "\">");
                            // Each word's positions are printed comma separated, e.g. 3,17,40.
                            pw.print(indices.get(0));
                            for (int i = 1; i < indices.size(); i++)
                                pw.print("," + indices.get(i));
                            pw.print("</word>");
                        }
                        pw.print("</pattern>");
                    }
                    pw.print("</profile>");
                    pw.print("</alert>");
                }
                pw.print("<text characters=\"" + sToFilter.length() + "\"");
                if (parseTime > 0L)
                    pw.print(" parseTime=\"" + parseTime + "\"");
                pw.print(">");
                pw.print(Utils.encodeXML(sToFilter));
                pw.print("</text>");
                pw.print("</alertResult>");
            }
            pw.flush();
            // Closing pw closes the response stream, so nothing can be written to it after a
            // successful run.
            pw.close();
            return true;
        }
        catch (Exception e) {
            logger.error("could not get result ", e);
            return false;
        }
    }

    /**
     * reads the page at sURL as plain text and keeps the time taken in parseTime
     * 
     * @return the text, or null when the page can't be had
     */
    private String fetchText(String sURL) {
        Date start = new Date();
        HTTPReader reader = new HTTPReader(sURL);
        try {
            if (reader.getReader() == null)
                return null;
            StringWriter sw = new StringWriter();
            // The whole page is copied before cleaning, and parseTime covers the fetch plus
            // Utils.cleanText.
            Utils.copy(reader, sw);
            String sPlain = Utils.cleanText(sw.toString());
            parseTime = new Date().getTime() - start.getTime();
            return sPlain;
        }
        catch (Exception e) {
            logger.warn("could not read " + sURL, e);
            return null;
        }
        finally {
            // Closes the reader on every path, including the early null return.
            reader.closeQuietly();
        }
    }
}
