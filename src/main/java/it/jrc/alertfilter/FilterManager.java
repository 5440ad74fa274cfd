/*
 * Loads alert profiles from every .xml file in one directory, keeps them as the current filter
 * list and renders them as an XML summary. Its methods share one monitor, so readers wait while
 * init rebuilds the list.
 */
package it.jrc.alertfilter;

import it.jrc.emmutils.FileExtFilter;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FilterManager {
	private Logger logger=LogManager.getLogger("it.jrc.alertfilter.FilterManager");
	
	private String filtersDefDir;
	private DocumentBuilder docBuilder;
	private ArrayList<Filter> filters;

	public FilterManager (String fXMLDir) throws Exception {
		filtersDefDir=fXMLDir;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setIgnoringElementContentWhitespace(true);
		docBuilder= docBuilderFactory.newDocumentBuilder();
	}
	
	/**
	 * Replaces the list with a fresh one holding a Filter for each profile element found. A file
	 * that fails is logged and skipped, but profiles already added from it stay. A missing or
	 * unreadable directory yields an empty list.
	 */
	public synchronized ArrayList<Filter> init()	{
		filters= new ArrayList<Filter>();
		File xmlDirectory=new File(filtersDefDir);
		File xmlFiles[] = xmlDirectory.listFiles(new FileExtFilter(".xml"));
		logger.info("we found " + (xmlFiles == null ? 0 : xmlFiles.length) + " xml files");
		if (xmlFiles != null && xmlFiles.length > 0 ) 	{
			for (int i=0; i < xmlFiles.length; i++)	{
				try {
					File xml = xmlFiles[i];
					logger.info("reading filter definition from "+xml.getName());
					Document filterDoc= docBuilder.parse(xml);
					NodeList filterList = filterDoc.getElementsByTagName("profile");
					for (int f=0; f < filterList.getLength(); f++)	{
						Element filterElement=(Element) filterList.item(f);
						Filter filter= new Filter (filterElement);
						filter.setDefinitionFile(xml.getName());
						filters.add (filter);
					}
				} catch (Exception e)	{
					logger.error("Error parsing filterXML", e);
				}
			}
		}
		
		return (filters);
	}
	
	public synchronized ArrayList<Filter> getFilters()	{
		return (filters);
	}
	
	/**
	 * Needs init to have run first, since filters is only assigned there.
	 */
	public synchronized String Info()	{
		StringBuilder sInfo=new StringBuilder(1024);
		sInfo.append("<filters>");
		for(int f=0; f < filters.size(); f++)	{
			Filter filter=filters.get(f);
			sInfo.append(filter.toString());
		}
		sInfo.append("</filters>");
		return (sInfo.toString());
	}
}
