/*
 * Decides whether a set of found categories satisfies an AND of OR-groups plus an optional
 * exclusion list, and returns the categories that made it match.
 */
package it.jrc.alertfilter;

import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryCombination {
	private ArrayList<ArrayList<String>> combinations;
	private ArrayList<String> not;

	public CategoryCombination ()	{
		combinations = new ArrayList<ArrayList<String>>();
		not=null;
	}
	
	public void addCombination (ArrayList<String> patterns)	{
		combinations.add(patterns);
	}
	
	public void addNot (ArrayList<String> patterns) {
		not=patterns;
	}

	/**
	 * Each group needs one key present in categoriesFound, and the first present key of each group
	 * is collected. A group whose first entry is "*" passes whenever anything was found, but adds
	 * nothing. Any key from not voids the match, and a failed match returns null. With groups
	 * [[a,b],[c]] and found {b,c}, it returns [b,c]; with no groups it returns an empty list.
	 */
	public ArrayList<SimpleElement>  matches (HashMap<String, SimpleElement> categoriesFound)	{
		ArrayList<SimpleElement> categories = new ArrayList<SimpleElement> ();
		boolean bMatch=true;
		for (int nCombi=0; bMatch && nCombi < combinations.size(); )	{
			ArrayList<String> or = combinations.get(nCombi++);
			// at least one should be contained
			boolean bOr;
			if ((or.size() > 0 ) && or.get(0).equals("*") && (categoriesFound.size() > 0)) bOr=true;
			else bOr=false;
			for (int nOr=0 ; !bOr && nOr < or.size() ; ) {
				String cat = or.get(nOr++);
				SimpleElement category = categoriesFound.get(cat);
				bOr = (category != null);
				if (bOr) categories.add(category);
			}
			bMatch= bMatch && bOr;
		}
		
		// now checking the not list
		if (bMatch && (null !=not) ) 	{
			boolean bNot=false;
			for (int nNot=0 ; !bNot && nNot < not.size() ; ) {
				String cat = not.get(nNot++);
				SimpleElement category = categoriesFound.get(cat);
				bNot = (category != null);
			}
			bMatch = ! bNot;
		}
		
		if(! bMatch) {
			categories.clear();
			categories=null;
		}
		return (categories);
	}
}
