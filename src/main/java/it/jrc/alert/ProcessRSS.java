/*
 * Worker thread that turns queued RSS jobs into categorised feeds. It takes a CachedJob from the
 * Scheduler, parses it and runs each item's title and text through the AlertManager. It adds a
 * category element to the item for each triggered alert and, when enabled, tags emm:quote elements
 * with the IDs of triggered alerts. It then sends the whole feed to the Dispatcher under its guid
 * and deletes the job. The loop ends when end() clears the flag or the scheduler returns null.
 */
package it.jrc.alert;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.emmutils.Utils;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessRSS extends Thread {
    /**
     * These three are static, so each new worker overwrites them and all workers use the ones
     * passed last; AlertMonitor passes the same three to every worker.
     */
    private static AlertManager alertManager;
    private static Scheduler scheduler;
    private static Dispatcher dispatcher;
    private RSSParser rssParser;    
    private Logger logger = null;
    /**
     * Volatile because end() writes it from another thread.
     */
    private volatile boolean bRunning;
    private boolean bProcessQuotes;
    
    public ProcessRSS(String name, AlertManager manager, Scheduler s, Dispatcher disp, boolean processquotes) {
        super(name);
        logger = LogManager.getLogger(name);
        alertManager = manager; 
        rssParser = new RSSParser();
        scheduler = s;
        dispatcher = disp;
        bRunning = true;
        bProcessQuotes = processquotes;
    }
    
    public void processItem(RSSItem item) {
        // Title and text are filtered as one string, with the title passed through Utils.checkCase
        // and joined to the text by ". ".
        HashMap<Alert, AlertResult> alertScore = alertManager.filter(Utils.checkCase(item.getTitle()) + ". " + item.getText());
        StringBuilder sb = new StringBuilder();
        for (Alert alert:alertScore.keySet()) {
            AlertResult alertResult = alertScore.get(alert);
            // Rejected results are skipped whatever their score.
            if (!alertResult.isRejected()) {
                int nScoreRank = alert.exceedsThreshold(alertResult.getScore());
                int nComboRank = alert.containsCombi(alertResult.getPatterns(), alertResult.getNumerator());
	            int nRank = -1;
	            // Rank is the smaller of the two non-negative ranks, or whichever one is
	            // non-negative; -1 means the alert did not trigger.
	            if ((nScoreRank >= 0) || (nComboRank >= 0)) {
                    if ((nScoreRank >= 0) && (nComboRank >= 0)) {
                        nRank = Math.min(nScoreRank, nComboRank);
                    }
                    else if (nScoreRank >= 0) {
                        nRank = nScoreRank;
                    }
                    else {
                        nRank = nComboRank;
                    }
                    boolean booleanUsedForCrazyHack = true;
                    // For these three IDs a category is added only when the item has an
                    // emm:fullgeo element whose class attribute is "10"; other alerts are added
                    // whenever they trigger.
                    if (alert.getID().equals("Poaching") || alert.getID().equals("NationalParks") || alert.getID().equals("Deforestation")) {
                        ArrayList<SimpleElement> geoElems = item.getElements("emm:fullgeo");
                        boolean geoFound = false;
                        if(geoElems!=null){
                            // Stops at the first element that matches.
                            for (int i = 0;i < geoElems.size() && !geoFound;) {
                                SimpleElement geoElem = geoElems.get(i++);
                                String value = geoElem.getAttributeValue("class");
                                geoFound = value!=null && value.equals("10");
                            }
                        }
                        booleanUsedForCrazyHack = geoFound;
                    }
                    if (booleanUsedForCrazyHack) {
                        SimpleElement category = new SimpleElement("category", alert.getID());
                        category.addAttribute("emm:rank", Integer.toString(nRank));
                        category.addAttribute("emm:score", Integer.toString(alertResult.getSimpleScore()));
                        StringBuilder triggers = new StringBuilder(32);
                        HashMap<String, Integer> words = alertResult.getWords();
                        for (String word:words.keySet()) {
                            // The trigger lists each matched word with its count, e.g. "flood[2];
                            // river[1]; ".
                            triggers.append(word).append("[").append(words.get(word)).append("]; ");
                        }
                        category.addAttribute("emm:trigger", triggers.toString());
                        item.addCategory(category);
                        sb.append(alert.getID()).append(";");
                    }
                }
            }
        }
        // Logs the title with the IDs added, e.g. "Title :A;B;".
        logger.info(item.getTitle() + " :" + sb.toString());
        if (bProcessQuotes) {
            // Each quote is filtered on its own, and every triggering alert counts regardless of
            // rank and with no fullgeo check; IDs are joined by commas, e.g. "A,B".
            List<SimpleElement> lse = item.getElements("emm:quote");
            if(lse!=null){
                for (SimpleElement se : lse) {
                    String scategory = null;
                    alertScore = alertManager.filter(se.getValue());
                    for (Map.Entry<Alert, AlertResult> e : alertScore.entrySet()) {
                        Alert alert = e.getKey();
                        AlertResult alertResult = e.getValue();
                        if (!alertResult.isRejected()) {
                            int nScoreRank = alert.exceedsThreshold(alertResult.getScore());
                            int nComboRank = alert.containsCombi(alertResult.getPatterns(), alertResult.getNumerator());
                            if ((nScoreRank >= 0) || (nComboRank >= 0)) {
                                if(scategory==null){
                                    scategory = "";
                                }
                                else {
                                    scategory = scategory + ",";
                                }
                                scategory = scategory + alert.getID();
                            }
                        }
                    }
                    // The attribute is added only when at least one alert triggered.
                    if (scategory != null) {
                        se.addAttribute("categories", scategory);
                    }
                }
            }
        }
    }
    
    public void run() {
        while (bRunning) {
            logger.info("waiting for job ");
            CachedJob job = scheduler.next();
            if (job == null) bRunning = false;
            // The flag is checked again after next() returns, so a job taken after end() is left
            // unprocessed.
            if (bRunning) {
                logger.info("processing job " + job.getId());
                try {
                    RSS rss = rssParser.parse(job.getReader());
                    Vector<RSSItem> items = rss.getItems();
                    logger.info("items to do =" + items.size());
                    for (int i=0; i < items.size(); i++) {
                        RSSItem item = items.get(i);
                        processItem(item);
                    }
                    // The job is deleted only after the feed was sent; on an exception it is not
                    // deleted, and the loop goes on with the next job.
                    dispatcher.send(rss.getGuid(), rss.toString());
                    job.delete();
                }
                catch(Exception e) {
                    logger.error("error processing RSS for " + job.getId(), e);
                }
            }
        }
        logger.info(getName() + " is terminating");
    }
    
    /**
     * Sets the flag and interrupts the thread; the loop reads the flag both before and after each
     * next().
     */
    public void end() {
        bRunning = false;
        this.interrupt();
    }
}
