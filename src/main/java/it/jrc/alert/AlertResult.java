/*
 * Turns one alert's pattern matches in a text into a score. Each hit is weighted by its order
 * within its pattern and summed into its part of the text, and the parts are then accumulated. It
 * also keeps per-word counts, per-pattern positions and a reject flag.
 */
package it.jrc.alert;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertResult {
    private int score = 0;
    private double[] accum;
    private int nNumerator;
    private boolean reject = false;
    private HashMap<String, Integer> matchWords;
    private HashMap<String, ArrayList<Integer>> matchPatterns;
    private HashMap<String, PatternMatch> profile;
    /**
     * A pattern whose weight equals this value rejects the whole result.
     */
    private static final short rejectWeight = -27683;
    /**
     * The i-th position of a pattern is weighted by multiplier[i], so from the ninth position on a
     * pattern adds nothing.
     */
    private static double[] multiplier = {1.0, 1.0, 0.6, 0.4, 0.4, 0.2, 0.2, 0.2};
    private static double log2 = Math.log(2.0);
    private Logger logger = LogManager.getLogger("it.jrc.alert.AlertResult");
    
    public AlertResult(AlertMatchResult matchResult, int nPos) {
        profile = matchResult.getProfile(nPos);
        int nSteps = matchResult.getParts();
        nNumerator = matchResult.getNumerator();
        accum = new double[nSteps];
        for (int i = 0; i < accum.length; i++)
            accum[i] = 0.0;
        matchWords = new HashMap<String, Integer>();
        matchPatterns = new HashMap<String, ArrayList<Integer>>();
        for (String pattern:profile.keySet()) {
            PatternMatch match = profile.get(pattern);
            int weight = match.getWeight();
            reject = reject || weight == rejectWeight;
            //concatenate all indices for pattern for adding score... but only add to the map for WORDS
            ArrayList<Integer> pIndexVector = new ArrayList<Integer>();
            HashMap<String, ArrayList<Integer>> words = match.getWords();
            for (String theWord:words.keySet()) {
                ArrayList<Integer> indices = words.get(theWord);
                // Positions are gathered word by word in HashMap order, not text order, so which
                // hits get the higher multipliers follows that order.
                pIndexVector.addAll(indices);
                matchWords.put(theWord, indices.size());
            }
            //pIndexVector size is limited to min of size and multiplier size
            matchPatterns.put(pattern, pIndexVector);
      		for (int i=0; i < pIndexVector.size() && i < multiplier.length; i++) {
                int ind = pIndexVector.get(i);
                // A position falls in part ind / nNumerator, clamped to the last part: with
                // nNumerator 100 and 3 parts, both 250 and 420 go to part 2.
                int accumIndex = ind / nNumerator;
                if (accumIndex > accum.length - 1) accumIndex = accum.length - 1;
                accum[accumIndex] += weight * multiplier[i];
            }
        }
              
        // Running sum: weight 10 with hits at 5, 130 and 140 gives [10, 16, 0] before and [10, 26,
        // 26] after, and the last entry, truncated, is the simple score.
        for (int i = 1; i < accum.length; i++)
           	accum[i] += accum[i-1];
        score = (int)accum[accum.length - 1];
    }

    public boolean isRejected() {
    
        return reject;
    }
    
    public double[] getScore() {
        
        return accum;
    }
    
    public int getSimpleScore() {
        
        return score;
    }
    
    public int getNumerator() {
        
        return nNumerator;
    }
       
    public HashMap<String, Integer> getWords() {
       
        return matchWords;
    }
    
    public HashMap<String, ArrayList<Integer>> getPatterns() {
       
        return matchPatterns;
    }
    
    public HashMap<String, PatternMatch> getProfile() {
       
        return profile;
    }
}
