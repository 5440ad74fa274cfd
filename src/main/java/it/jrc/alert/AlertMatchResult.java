package it.jrc.alert;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The patterns that each alert found in one text. Positions are character offsets; the text is
 * scored in PARTS slices of NUMERATOR characters, the last slice taking the rest.
 */
public class AlertMatchResult {
    static final int PARTS = 10;
    static final int NUMERATOR = 100;
    private ArrayList<HashMap<String, PatternMatch>> profiles;

    AlertMatchResult(ArrayList<HashMap<String, PatternMatch>> profiles) {
        this.profiles = profiles;
    }

    /**
     * @return the patterns found for the alert at position nPos
     */
    public HashMap<String, PatternMatch> getProfile(int nPos) {
        return profiles.get(nPos);
    }

    public int getParts() {
        return PARTS;
    }

    public int getNumerator() {
        return NUMERATOR;
    }
}
