package it.jrc.alert;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What one pattern of an alert found in a text: each word as it stands there, with its positions.
 */
public class PatternMatch {
    private int weight;
    private HashMap<String, ArrayList<Integer>> words = new HashMap<String, ArrayList<Integer>>();

    PatternMatch(int weight) {
        this.weight = weight;
    }

    void add(String word, int position) {
        ArrayList<Integer> positions = words.get(word);
        if (positions == null) {
            positions = new ArrayList<Integer>();
            words.put(word, positions);
        }
        positions.add(position);
    }

    public int getWeight() {
        return weight;
    }

    public HashMap<String, ArrayList<Integer>> getWords() {
        return words;
    }
}
