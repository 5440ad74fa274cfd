/*
 * Compiles an alert's patterns into case-insensitive regular expressions that match whole words,
 * and finds them in a text, recording each pattern's weight and the text and start offset of every
 * hit. The constructor walks the alert element's direct pattern and combination children. A
 * pattern named only inside a combination is added with weight 0, but a later top-level pattern
 * with the same text overwrites that weight. The weights and regex maps always share their keys,
 * which is why match can look up a compiled regex for every weight entry.
 */
package it.jrc.alert;

import it.jrc.emmutils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One keyword alert read from an &lt;alert id="ID" threshold="N"&gt; element: weighted patterns,
 * and combinations of &lt;or&gt; groups with an optional &lt;not&gt; group. Matching ignores case
 * and keeps to word boundaries; a trailing '*' matches any ending of the last word.
 */
public class Alert {
    /**
     * An alert without a threshold attribute keeps this value, so exceedsThreshold only fires on a
     * score of at least Integer.MAX_VALUE, and info leaves the attribute out.
     */
    private static final int NO_THRESHOLD = Integer.MAX_VALUE;
    private String id;
    private int threshold = NO_THRESHOLD;
    private String definitionFile;
    /**
     * The key is the trimmed pattern text, including any trailing '*'; insertion order is the
     * order in which match tries the patterns.
     */
    private LinkedHashMap<String, Integer> weights = new LinkedHashMap<String, Integer>();
    private HashMap<String, Pattern> regex = new HashMap<String, Pattern>();
    private ArrayList<Combination> combinations = new ArrayList<Combination>();

    /**
     * A combination is complete when every or-group has at least one of its patterns found and no
     * pattern of the not-group is found.
     */
    private static class Combination {
        ArrayList<ArrayList<String>> ors = new ArrayList<ArrayList<String>>();
        ArrayList<String> not = new ArrayList<String>();

        /**
         * @return the slice at which every or-group has one of its patterns, or -1
         */
        int rank(HashMap<String, ArrayList<Integer>> patterns, int numerator) {
            // A single not-pattern present anywhere in the text rules the combination out,
            // whatever slice it falls in.
            for (String p : not) {
                if (patterns.containsKey(p)) {
                    return -1;
                }
            }
            // The combination completes only when its last group first appears, so the result is
            // the largest of the groups' earliest slices.
            int rank = -1;
            for (ArrayList<String> or : ors) {
                int first = -1;
                for (String p : or) {
                    ArrayList<Integer> positions = patterns.get(p);
                    if (positions != null) {
                        for (int position : positions) {
                            if (first < 0 || position < first) {
                                first = position;
                            }
                        }
                    }
                }
                // A group with no hit at all leaves the combination incomplete.
                if (first < 0) {
                    return -1;
                }
                // With numerator 100, an earliest hit at offset 250 gives slice 2, and one at 1500
                // gives 15, capped to PARTS - 1 = 9; numerator must be above 0.
                rank = Math.max(rank, Math.min(first / numerator, AlertMatchResult.PARTS - 1));
            }
            return rank;
        }
    }

    Alert(Element element, String definitionFile) {
        this.definitionFile = definitionFile;
        id = element.getAttribute("id");
        // Without the attribute the threshold stays NO_THRESHOLD; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        String sThreshold = element.getAttribute("threshold").trim();
        if (!sThreshold.equals("")) {
            threshold = Integer.parseInt(sThreshold);
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("pattern")) {
                String sWeight = ((Element) node).getAttribute("weight").trim();
                // A pattern without a weight attribute counts 0.
                addPattern(node.getTextContent(), sWeight.equals("") ? 0 : Integer.parseInt(sWeight));
            } else if (node.getNodeName().equals("combination")) {
                Combination combination = new Combination();
                // getElementsByTagName searches all descendants, so each or element at any depth
                // becomes one group.
                NodeList ors = ((Element) node).getElementsByTagName("or");
                for (int i = 0; i < ors.getLength(); i++) {
                    combination.ors.add(patterns((Element) ors.item(i)));
                }
                // Only the first not element is used.
                NodeList not = ((Element) node).getElementsByTagName("not");
                if (not.getLength() > 0) {
                    combination.not = patterns((Element) not.item(0));
                }
                combinations.add(combination);
            }
        }
    }

    private ArrayList<String> patterns(Element group) {
        ArrayList<String> patterns = new ArrayList<String>();
        NodeList nodes = group.getElementsByTagName("pattern");
        for (int i = 0; i < nodes.getLength(); i++) {
            String pattern = nodes.item(i).getTextContent().trim();
            patterns.add(pattern);
            // An existing pattern keeps its weight; a new one enters with weight 0.
            if (!weights.containsKey(pattern)) {
                addPattern(pattern, 0);
            }
        }
        return patterns;
    }

    /**
     * For "climate chang*" the regex is roughly: no letter or digit before, quoted "climate",
     * whitespace, quoted "chang", any letters or digits, and no letter or digit after, so it
     * matches "Climate  changes".
     */
    private void addPattern(String pattern, int weight) {
        pattern = pattern.trim();
        String text = pattern;
        boolean wildcard = text.endsWith("*");
        if (wildcard) {
            text = text.substring(0, text.length() - 1).trim();
        }
        // Word edges are defined by Unicode letters and digits, so "un" does not match inside
        // "fun" in any script.
        StringBuilder re = new StringBuilder("(?<![\\p{L}\\p{N}])");
        // Splitting on whitespace lets one space in the pattern match any run of whitespace in the
        // text.
        String[] words = text.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                re.append("\\s+");
            }
            re.append(Pattern.quote(words[i]));
        }
        if (wildcard) {
            re.append("[\\p{L}\\p{N}]*");
        }
        re.append("(?![\\p{L}\\p{N}])");
        weights.put(pattern, weight);
        // UNICODE_CASE extends case folding beyond ASCII.
        regex.put(pattern, Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
    }

    /**
     * @return each pattern found in the text, with the words and positions where it stands
     */
    HashMap<String, PatternMatch> match(String text) {
        // Only patterns with at least one hit get an entry, so an empty map means nothing matched.
        HashMap<String, PatternMatch> profile = new HashMap<String, PatternMatch>();
        for (Map.Entry<String, Integer> pattern : weights.entrySet()) {
            Matcher m = regex.get(pattern.getKey()).matcher(text);
            PatternMatch match = null;
            while (m.find()) {
                if (match == null) {
                    // The PatternMatch is created on the first hit only, so patterns without hits
                    // leave no entry.
                    match = new PatternMatch(pattern.getValue());
                    profile.put(pattern.getKey(), match);
                }
                // The matched text keeps its case and spacing, so one pattern can record several
                // word keys, e.g. "Flood" and "flood".
                match.add(m.group(), m.start());
            }
        }
        return profile;
    }

    public String getID() {
        return id;
    }

    public int getThreshold() {
        return threshold;
    }

    String getDefinitionFile() {
        return definitionFile;
    }

    /**
     * @return the first slice whose accumulated score reaches the threshold, or -1
     */
    public int exceedsThreshold(double[] accum) {
        // With threshold 10 and accum {3, 8, 12} this returns 2; an empty array returns -1.
        for (int i = 0; i < accum.length; i++) {
            if (accum[i] >= threshold) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the smallest slice at which one of the combinations is complete, or -1
     */
    public int containsCombi(HashMap<String, ArrayList<Integer>> patterns, int numerator) {
        // The earliest slice over all complete combinations wins; with no combinations the result
        // is -1.
        int best = -1;
        for (Combination combination : combinations) {
            int rank = combination.rank(patterns, numerator);
            if (rank >= 0 && (best < 0 || rank < best)) {
                best = rank;
            }
        }
        return best;
    }

    String info() {
        // The alert's id and file name pass through Utils.encodeXML.
        return "<alert id=\"" + Utils.encodeXML(id) + "\""
                + (threshold == NO_THRESHOLD ? "" : " threshold=\"" + threshold + "\"")
                + " file=\"" + Utils.encodeXML(definitionFile) + "\" />";
    }
}
