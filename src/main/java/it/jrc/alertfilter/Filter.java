/*
 * Builds one alert profile from a profile XML element and applies it to RSS items. The constructor
 * turns the element's child tags into source, country, language, rank and category-combination
 * criteria, plus a readable definition text. process then tests an item against these criteria in
 * order. On success it tags the item with a category named after the profile and records which
 * categories triggered it. toString renders the profile summary that the manager collects into its
 * info document.
 */
package it.jrc.alertfilter;

import it.jrc.emmutils.Utils;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Filter {
	private static Logger logger=null;

	private String name;
	private String description;
	private String definition;
	private String definitionFile;
	private String contact;
	private String filterClass;
	private ArrayList<String> includeText;
	private ArrayList<CategoryCombination> combinations;
	private ArrayList<String> sources;
	private ArrayList<String> NOTsources;
	private ArrayList<String> sourceStartsWith;
	private ArrayList<String> sourceDoesNOTStartWith;
	private ArrayList<String> sourceCountries;
	private ArrayList<String> languages;
	/**
	 * Defaults are 100 items, age 0 and rank 5; span is maxArticleAge in milliseconds, and 0 means
	 * no age was given.
	 */
	private int maxItems;
	private int maxArticleAge;
	private int maxRank;
	private long span;
	/**
	 * Reused buffer for the trigger text that process builds for each accepted item.
	 */
	private StringBuilder triggers;
	public Filter (Element element) throws Exception	{
		super();
		if (logger == null) logger = LogManager
				.getLogger("it.jrc.alertfilter.Filter");
		maxItems = 100;
		maxArticleAge=0;
		maxRank=5;
		triggers = new StringBuilder(64);
		span=0;
		combinations = new ArrayList<CategoryCombination>();
		sources=new ArrayList<String>();
		NOTsources=new ArrayList<String>();
		sourceStartsWith=new ArrayList<String>();
		sourceDoesNOTStartWith=new ArrayList<String>();
		sourceCountries=new ArrayList<String>();
		languages=new ArrayList<String>();
		includeText=new ArrayList<String>();
		// Collects the readable definition. It is cleared at each combination tag, so the stored
		// text holds the last combination followed by the source, country and language lists.
		StringBuilder sb=new StringBuilder(256);
		description=null;
		name=element.getAttribute("name");
		logger.info("processing profile "+name);
		NodeList nodes=element.getChildNodes();
		for (int c=0; c < nodes.getLength(); c++)	{
			Node node=nodes.item(c);
			String sNodeName=node.getNodeName();
			// Only child nodes with content are read, and value is the node value of their first
			// child, e.g. the text of <maxItems>50</maxItems>.
			if (node.hasChildNodes())	{
				String value=node.getFirstChild().getNodeValue();
				if (sNodeName.equals("source")) {
					logger.info("source " + value);
					// Prefixes pick the list: "!@x" excludes sources starting with x, "!x"
					// excludes source x, "@x" requires prefix x, and anything else is an exact
					// source. "!@" is tested before "!" because it also starts with "!".
					if (value.startsWith("!@"))	sourceDoesNOTStartWith.add(value.substring(2));
					else if (value.startsWith("!")) NOTsources.add(value.substring(1));
					else if (value.startsWith("@")) sourceStartsWith.add(value.substring(1));
					else sources.add(value);
				}
				if (sNodeName.equals("body")) {
					logger.info("will include text for " + value);
					includeText.add (value);
				}
				else if (sNodeName.equals("maxItems"))	{
					// A non-numeric value makes the constructor throw, so the manager skips the
					// rest of that definition file.
					maxItems= (new Integer(value)).intValue();
					logger.info("maxItems=" + maxItems);
				}
				else if (sNodeName.equals("maxArticleAge"))	{
					maxArticleAge= (new Integer(value)).intValue();
					// Converts days to milliseconds: 7 days gives 7 * 86400000 = 604800000.
					span= maxArticleAge * 24 * 60 * 60 * 1000L;
					logger.info("maxArticleAge=" + maxArticleAge);
				}	
				else if (sNodeName.equals("rank"))	{
					maxRank= (new Integer(value)).intValue();
					logger.info("maxRank=" + maxRank);
				}	
				else if (sNodeName.equals("contact"))	{
					contact=value;
				}
				else if (sNodeName.equals("class"))	{
					filterClass=value;
				}
				else if (sNodeName.equals("languages")) {
					// Comma-separated with whitespace trimmed, so "en, fr" yields "en" and "fr".
					String lan[]=value.split(",");
					for(int i=0; i< lan.length; i++ ) languages.add(lan[i].trim());
				}
				else if (sNodeName.equals("sourceCountries")) {
					String countries[]=value.split(",");
					for(int i=0; i< countries.length; i++ ) sourceCountries.add(countries[i].trim());
				}
				else if (sNodeName.equals("description")) {
					description=value;
					logger.info("description= " + description);
				}
				
				else if (sNodeName.equals("combination"))	{
					sb.setLength(0);
					sb.append("combination:");
					Element combination= (Element) node;
					CategoryCombination combi=new CategoryCombination();
					NodeList orLists=combination.getElementsByTagName("or");
					for (int nL=0; nL< orLists.getLength(); nL++) {
						if (nL==0) sb.append("\nat least one of:");
						else sb.append("\nand at least one of:");
						ArrayList<String> elements=new ArrayList<String>();
						Element or=(Element) orLists.item(nL);
						NodeList orPatterns=or.getElementsByTagName("category");
						for (int nP=0; nP < orPatterns.getLength(); nP++)	{
							// Expects each category element to have a text child; an empty one
							// leaves getFirstChild null and the profile fails to load.
							String sPattern=orPatterns.item(nP).getFirstChild().getNodeValue();
							sb.append(sPattern+";");
							elements.add(sPattern);
						}
						combi.addCombination(elements);
					}
					NodeList notList=combination.getElementsByTagName("not");
					if (notList != null && notList.getLength() > 0) {
						sb.append("\nbut none of:");
						ArrayList<String> elements=new ArrayList<String> ();
						Element not=(Element) notList.item(0);
						NodeList notPatterns=not.getElementsByTagName("category");
						for (int nP=0; nP < notPatterns.getLength(); nP++)	{
							String sPattern=notPatterns.item(nP).getFirstChild().getNodeValue();
							sb.append(sPattern+";");
							elements.add(sPattern);
						}
						combi.addNot(elements);
					}
					// A profile may hold several combinations, and process accepts an item if any
					// one of them matches.
					combinations.add(combi);
				}	
			}
		}
		// The listed values are XML-encoded in the definition text.
		if (sources.size() > 0 ) 	{
			sb.append(" from the following sources: ");
			for (int i=0; i< sources.size(); i++)
				sb.append(Utils.encodeXML(sources.get(i)+";"));
		}
		if (NOTsources.size() > 0 ) 	{
			sb.append(" NOT if from the following sources: ");
			for (int i=0; i< NOTsources.size(); i++)
				sb.append(Utils.encodeXML(NOTsources.get(i)+";"));
		}
		if (sourceStartsWith.size() > 0 ) 		{
			sb.append(" from sources starting with: ");
			for (int i=0; i< sourceStartsWith.size(); i++)
				sb.append(Utils.encodeXML(sourceStartsWith.get(i)+";"));
		}
		if (sourceDoesNOTStartWith.size() > 0 ) 	{
			sb.append(" NOT from sources starting with: ");
			for (int i=0; i< sourceDoesNOTStartWith.size(); i++)
				sb.append(Utils.encodeXML(sourceDoesNOTStartWith.get(i)+";"));
		}
		if (sourceCountries.size() > 0 ) 	{
			sb.append(" for sources from the following countries: ");
			for (int i=0; i< sourceCountries.size(); i++)
				sb.append(Utils.encodeXML(sourceCountries.get(i)+";"));
		}
		if (languages.size() > 0 ) 	{
			sb.append(" for items in the following languages: ");
			for (int i=0; i< languages.size(); i++)
				sb.append(Utils.encodeXML(languages.get(i)+";"));
		}
			
		definition =sb.toString();
		logger.info(definition);
	}
	
	public void setDefinitionFile (String fileName) {
		definitionFile=fileName;
	}
	
	public String getName ()	{
		return (name);
	}
	
	/**
	 * Tries the combinations in order and returns the first non-null match list, or null if none
	 * match.
	 */
	private ArrayList<SimpleElement> containsCombi (HashMap<String, SimpleElement> categoriesFound)	{
		ArrayList<SimpleElement> matched = null;
		for (int nCombi=0; (null== matched) && nCombi < combinations.size(); )
			matched = combinations.get(nCombi++).matches (categoriesFound);
		return (matched);
	}
	
	/**
	 * Returns the profile name when the item passes and is tagged, otherwise null. A criterion
	 * whose list is empty is skipped, and the checks return at the first failure.
	 */
	public String process (RSSItem item)	{
		boolean bSources=sources.size()==0;
		if (! bSources) bSources=sources.contains(item.getSource());
		if (! bSources) 
			return (null);
		boolean bNOTSources=NOTsources.size()==0;
		if (! bNOTSources) bNOTSources= ! NOTsources.contains(item.getSource());
		if (! bNOTSources) 
			return (null);
		boolean bSourceStartsWith=sourceStartsWith.size()==0;
		// At least one prefix must match, and the loop stops at the first that does.
		for (int i=0; (!bSourceStartsWith) && i < sourceStartsWith.size() ;  ) 
			bSourceStartsWith=item.getSource().startsWith(sourceStartsWith.get(i++));
		if (! bSourceStartsWith) 
			return (null);
		boolean bsourceDoesNOTStartWith=false;
		// Any matching excluded prefix rejects the item.
		for (int i=0; (!bsourceDoesNOTStartWith) && i < sourceDoesNOTStartWith.size() ;  ) 
			bsourceDoesNOTStartWith=item.getSource().startsWith(sourceDoesNOTStartWith.get(i++));
		if (bsourceDoesNOTStartWith) 
			return (null);
		boolean bSourceCountry=sourceCountries.size()==0;
		if (! bSourceCountry) bSourceCountry=sourceCountries.contains(item.getSourceCountry());
		if (! bSourceCountry) return (null);
		
		boolean bLanguage=languages.size()==0;
		if (! bLanguage) bLanguage=languages.contains(item.getLanguage());
		if (! bLanguage) 
			return (null);
		
		// Keys are domain/value, or just the value when there is no domain. A pattern must
		// therefore include the domain where there is one: domain d with value v gives key "d/v".
		HashMap<String, SimpleElement> categoriesOK=new HashMap<String, SimpleElement> ();
		ArrayList<SimpleElement> categories=item.getCategoryElements();
		for (SimpleElement cat: categories)	{
			String r = cat.getAttributeValue("emm:rank");
			// A missing or unparsable emm:rank counts as maxRank, so such categories are kept; a
			// rank of 7 with maxRank 5 is dropped.
			int rank=maxRank;
			if (r!= null)		 {
				try {
					rank=Integer.parseInt(r);
				} catch (Exception e) {};
			}
			if (rank <= maxRank) {
				String domain= cat.getAttributeValue("domain");
				if (domain != null) categoriesOK.put(domain+ "/" + cat.getValue(), cat);
				else categoriesOK.put(cat.getValue(), cat);
			}
		}
		boolean bCombi = true;
		ArrayList<SimpleElement> matched= null;	
		// With no combinations, every item that passes the source checks is accepted without a
		// trigger attribute.
		if (combinations != null && combinations.size() > 0  )	{
			matched=containsCombi(categoriesOK);
			bCombi=matched !=null;
		}
		if (! bCombi)
			return (null);
		
		SimpleElement thisCategory = new SimpleElement("category", name);
		// An empty match list, as from wildcard-only groups, adds no trigger attribute.
		if (null != matched && matched.size() > 0 )	{
			// Lists each matched category as (value) followed by its own emm:trigger or ";". Value
			// a with trigger "t;" and value b without one give "(a)t;(b);".
			triggers.setLength(0);
			for (SimpleElement category:matched)	{
				String cat = category.getValue();
				triggers.append("(").append(cat).append(")");
				String trigger=category.getAttributeValue("emm:trigger");
				if (trigger != null) triggers.append(trigger);
				else triggers.append(";");
			}
			thisCategory.addAttribute("emm:trigger", Utils.encodeXML(triggers.toString()));
		}
		item.addCategory(thisCategory);
		categoriesOK.clear();
		return (name);
	}
	
	/**
	 * Emits the profile as an XML fragment. maxItems appears as maxArticles and span in
	 * milliseconds, and the definition element carries the source file name rather than the
	 * definition text.
	 */
	public String toString()	{
		StringBuilder sOut=new StringBuilder(256);
		sOut.append("<profile name=\"" + name + "\">");
		sOut.append("<description>");
		if (description != null) sOut.append(Utils.encodeXML(description));
		sOut.append("</description>");
		sOut.append("<class>");
		if (filterClass != null) sOut.append(Utils.encodeXML(filterClass));
		sOut.append("</class>");
		sOut.append("<contact>");
		if (contact != null) sOut.append(Utils.encodeXML(contact));
		sOut.append("</contact>");
		if (maxItems > 0) sOut.append("<maxArticles>" +  maxItems + "</maxArticles>");
		if (span > 0) sOut.append("<span>" +  span + "</span>");
		sOut.append("<definition>"+ definitionFile + "</definition>");
		sOut.append("</profile>");
		return (sOut.toString());
	}
}
