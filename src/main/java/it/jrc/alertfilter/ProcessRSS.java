/*
 * Worker thread that takes queued RSS jobs and runs every current profile over each item. It then
 * forwards the tagged feed to the dispatcher and deletes the job.
 */
package it.jrc.alertfilter;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessRSS extends Thread {
    /**
     * These are static, so each constructor overwrites them and all workers share the values
     * passed in last.
     */
    private static FilterManager filterManager;
    private static Scheduler scheduler;
    private static Dispatcher dispatcher;
    private RSSParser rssParser;
    private Logger logger = null;
    private boolean bRunning;

    public ProcessRSS(String name, FilterManager fManager, Scheduler s, Dispatcher disp) {
        super(name);
        logger = LogManager.getLogger(name);
        filterManager=fManager;
        rssParser=new RSSParser();
        scheduler=s;
        dispatcher=disp;
        bRunning=true;
    }

    public void run() {
        while (bRunning)	{
            logger.info("waiting for job ");
        	// A null job from the scheduler ends the worker.
        	CachedJob job=scheduler.next();
        	bRunning=(job != null);
            if (bRunning)	{
        	     logger.info("processing job " + job.getId());
        	    try {
        	    	// Fetched for each job, so a reload takes effect from the next job onward.
        	    	ArrayList<Filter> filters=filterManager.getFilters();
        	    	RSS rss=rssParser.parse(job.getReader());
	                Vector<RSSItem> items = rss.getItems();
	                for (int i=0; i < items.size(); i++) {
	                	RSSItem item= items.get(i);
	                	StringBuilder sb= new StringBuilder(item.getTitle()+ " :" );
	                	for(Filter filter:filters) {
	                		String category=filter.process(item);
	                		if (category != null) {
	                			sb.append(category).append(";");
	                		} 
	                	}
		        	    logger.info(sb.toString());
	                }
		        	// The whole feed is sent after all its items are tagged. On any exception the
		        	// error is logged and the job is not deleted.
		        	dispatcher.send(rss);
	        	    job.delete();
        	    }
                catch (Exception e)	{
                	logger.error("error processing RSS for " +  job.getId(), e);
                }
            }
        }
        logger.info(getName() + " is terminating");
    }

    /**
     * Clears the flag so the loop stops after the current job, and interrupts the thread in case
     * it is waiting for one.
     */
    public void end() {
        bRunning=false;
        interrupt();
    }
}
