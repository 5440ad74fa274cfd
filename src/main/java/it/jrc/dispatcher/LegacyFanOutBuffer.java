/*
 * Same servlet flow as FanOutBuffer, with an optional "languages" parameter that limits which
 * parsed documents are dispatched. init reads the queue definition, job directory, limits and
 * languages, builds and starts the Dispatcher's queues and the Scheduler, then starts the FanOut
 * thread with the language list. The thread parses each job, sends it to every queue when its
 * language passes the filter, and deletes the job either way. An exception marks the job failed
 * instead. destroy stops the scheduler, then the queues, and finally clears the thread's running
 * flag.
 */
package it.jrc.dispatcher;

import it.jrc.emmutils.Utils;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSParser;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyFanOutBuffer extends HttpServlet implements QAlert {

    private Logger logger = LogManager.getLogger("it.jrc.dispatcher.FanOutBuffer");

    private String servletName;
    private Dispatcher dispatcher;
    private Scheduler scheduler;
    private String jobQ = null;
    private FanOut fanout;
    private int nJobs;
    /**
     * -1 unless maxQlen is set; handed to the Dispatcher together with this servlet as the alert.
     */
    private int maxQlen = -1;
    private int maxJobs = 2000;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        servletName = config.getServletName();
        logger.info("FanOutBuffer init");

        String qDef = config.getInitParameter("qDef");
        // Missing or empty paths default to /queues.xml and /jobs inside the web application.
        if (qDef == null || qDef.equals("")) {
            qDef = config.getServletContext().getRealPath("/queues.xml");
        }
        logger.info("queue definition file lives at:" + qDef);


        jobQ = config.getInitParameter("jobQ");
        if (jobQ == null || jobQ.equals("")) {
            jobQ = config.getServletContext().getRealPath("/jobs");
        }
        logger.info("jobs live in:" + jobQ);


        String sMaxQlen = config.getInitParameter("maxQlen");
        if (sMaxQlen != null && !sMaxQlen.equals(""))
            maxQlen = new Integer(sMaxQlen);
        logger.info("maximum Q size ... :" + maxQlen);

        String sMaxJobs = config.getInitParameter("maxJobs");
        if (sMaxJobs != null && !sMaxJobs.equals(""))
            maxJobs = new Integer(sMaxJobs);
        logger.info("maximum number of Jobs ... :" + maxJobs);
        // Only logged when not blank, but the raw value is passed to FanOut either way: null means
        // no filtering, while an empty string lets through only documents whose language is empty.
        String qLanguages=config.getInitParameter("languages");
        if (!Utils.isNullorWSorEmpty(qLanguages))
            logger.info("q languages = " + qLanguages);


        dispatcher = new Dispatcher();
        dispatcher.setQAlert(maxQlen, this);

        // If the queues cannot be built, init fails before the scheduler or thread start.
        try {
            dispatcher.initQs(qDef, config.getServletContext().getRealPath("/Qs/"));
        } catch (Exception ex) {
            logger.error("could not init client qs", ex);
            throw new ServletException("could not init client qs");
        }

        scheduler = new Scheduler(jobQ);
        nJobs = scheduler.start();

        fanout = new FanOut(qLanguages);
        fanout.start();
        logger.info("FanOutBuffer Init succesful");
    }

    public void qSize(String qName, int size) {
        logger.warn(qName + " now contains " + size + " items.");
    }

    private class FanOut extends Thread {
        boolean bRunning;
        /**
         * Comma or other separators are not parsed; the whole string is searched for the language.
         */
        String languages=null;

        public FanOut(String qLan) {
            super(servletName);
            languages=qLan;
        }

        public void run() {
            bRunning = true;
            RSSParser rssParser = new RSSParser();
            CachedJob job = scheduler.next();
            // Ends when destroy clears bRunning or when scheduler.next() returns null.
            while (bRunning && job != null) {
                try {
                    RSS rss = rssParser.parse(job.getReader());
                    String lan = rss.getLanguage();
                    // Substring match: with "en,fr", "en" and "fr" pass and "de" does not; an
                    // empty language always passes since indexOf("") is 0, and a null language
                    // makes indexOf throw, so the job fails.
                    if (languages==null || languages.indexOf(lan)>=0)
                     dispatcher.send(rss);
                    // Filtered-out documents are deleted too, so they are dropped rather than kept
                    // for retry.
                    job.delete();
                } catch (Exception e) {
                    logger.error("error processing " + job.getId(), e);
                    job.fail();

                }
                job = scheduler.next();
            }
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        //nothing doing, not a GET service
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String sId = null;
        String sRSS = null;


        sId = request.getParameter("id");
        sRSS = request.getParameter("xml");
        // Requests without an id are refused with 400; otherwise the job is stored and 200
        // returned before any dispatch.
        if (sId != null && !sId.equals("")) {
            logger.info("received job for " + sId);
            CachedJob job = CachedJob.makeJob(jobQ, sId, sRSS);
            scheduler.schedule(job);
            response.setStatus(200);
        } else
            response.setStatus(400);
    }

    public void destroy() {
        // The queues are stopped before the FanOut flag is cleared, and the thread is not joined.
        scheduler.destroy();
        dispatcher.destroy();
        fanout.bRunning = false;
        logger.info("FanOutBuffer stopped");
    }
}
