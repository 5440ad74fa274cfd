/*
 * Servlet that receives RSS jobs, queues them on a scheduler and lets a pool of worker threads run
 * every loaded profile over them before dispatching the result. init wires up the filter manager,
 * scheduler, dispatcher and workers, and starts the scheduler last. doPost stores jobs, doGet
 * reports the profiles or requests a reload, and an hourly timer task performs a requested reload.
 * destroy stops the scheduler, dispatcher, timer and workers.
 */
package it.jrc.alertfilter;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilterMonitor extends HttpServlet {
	private static Logger logger=null;
	private static final boolean DEBUG=false;
	private static FilterManager filterManager;
    private Vector<ProcessRSS> threadPool;
    private int nThreads=5;
    private int maxQlen=2000;
    /**
     * Set by a filterUpdate request and consumed by the timer task; it is volatile because the two
     * run on different threads.
     */
    private volatile boolean bUpdate = false;
    private static UpdateMonitor updateMonitor;
    private static Timer updateTimer;
    private Date lastUpdate=null;
    /**
     * Time of the timer's last run, which doGet uses to estimate the minutes until the next check.
     */
    private Date checkUpdate=null;
    private static Dispatcher dispatcher;
    private static Scheduler scheduler;
    private String jobQ=null;
    private class UpdateMonitor extends TimerTask {
        public UpdateMonitor ()   {
            super ();
        }
        /**
         * Runs hourly and reloads only if an update was requested since the last run. The flag is
         * cleared first, so a request arriving during the reload is handled at the next run.
         */
        public void run() {
            logger.debug("checking for update");
            checkUpdate=new Date();
           if (bUpdate) {
                FilterMonitor.logger.info("init filtermanager");
                bUpdate = false;
                // Takes the same monitor as the manager's synchronized methods, so workers calling
                // getFilters wait until the new list is complete.
                synchronized (filterManager)    {
                	filterManager.init ();
                }
                lastUpdate = new Date ();
                System.gc();
            }
       }
    }

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		if (logger == null) logger = LogManager
				.getLogger("it.jrc.alertfilter");
		String servletName= config.getServletName();
		logger.info("FilterMonitor init");

		String jobQDir=config.getInitParameter("jobQ");
		// Defaults are resolved against the web application root: "/jobs" and "/queues.xml".
		if (jobQDir == null || jobQDir.equals("")) jobQDir = "/jobs";
		jobQ=config.getServletContext().getRealPath(jobQDir);
		logger.info("jobs live in:"+jobQ);
		 
		String qDefFile=config.getInitParameter("qDef");
		if (qDefFile == null || qDefFile.equals("")) qDefFile = "/queues.xml";
		String qDef=config.getServletContext().getRealPath(qDefFile);
		logger.info("queue definition file lives at:"+qDef);
		  
    	String sThreads=config.getInitParameter("nThreads");
    	if (sThreads != null && ! sThreads.equals("")) nThreads=(new Integer(sThreads)).intValue();
    	logger.info("the number of worker threads: "+ nThreads);
    	 
    	// Daemon timer that first runs one hour after start and then every hour (3600000 ms).
    	updateTimer = new Timer (true);
        updateMonitor = new UpdateMonitor ();
        lastUpdate = new Date ();
        checkUpdate=new Date();
        updateTimer.scheduleAtFixedRate (updateMonitor, 1000*3600, 1000 * 3600);
    	
		ArrayList<Filter> filters=null;
        String filtersDefDir =config.getServletContext().getRealPath("/"+ config.getInitParameter("filtersDefDir"));
        try {
        	filterManager=new FilterManager(filtersDefDir);
        	filters=filterManager.init();
        } catch (Exception e)	{
        	logger.error("Could not init AlertFilter Servlet", e);
        	// The timer is cancelled before failing so that its thread does not outlive a servlet
        	// that never started.
        	updateTimer.cancel();
        	throw new ServletException("Could not init AlertFilter Servlet"+ e.getMessage());
        }
    	
    	scheduler = new Scheduler (jobQ);
    	dispatcher = new Dispatcher();
        try {
			dispatcher.initQs(qDef, config.getServletContext().getRealPath("/Qs/"));
		} catch (Exception ex) {
			logger.error("could not init client qs", ex);
			updateTimer.cancel();
			throw new ServletException("could not init client qs");
		}

        // launch N worker threads
        threadPool = new Vector<ProcessRSS>();
        // Every worker shares the same manager, scheduler and dispatcher, and the scheduler starts
        // only after the workers are running.
        for (int nP = 0; nP < nThreads; nP++) 	{
        	ProcessRSS processRSS = new ProcessRSS(servletName+":rss:"+nP, filterManager, scheduler, dispatcher);
            processRSS.start ();
        	threadPool.add (processRSS);
        	logger.info ("Started " + processRSS.getName ());
        }
        scheduler.start();
    }

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String sId=null;
		String sRSS=null;

		sId=request.getParameter("id");
		sRSS=request.getParameter("xml");
		// Only the id is validated. A missing id and one that resolves outside the job directory
		// both get status 400.
		if (sId == null || sId.equals("")) response.setStatus(400);
		else if (!isWithinJobQ(sId)) {
			logger.warn("rejected job id " + sId);
			response.setStatus(400);
		}
		else  {
			logger.info("received job for " + sId);
			CachedJob job=CachedJob.makeJob(jobQ, sId, sRSS);
			scheduler.schedule(job);
			response.setStatus(200);
		}
	}
	
	/**
	 * Canonicalises the job directory and the id resolved against it. So "j1" under /a/jobs
	 * passes, while "../x" (resolving to /a/x) and "." (the directory itself) fail.
	 */
	private boolean isWithinJobQ(String id) throws IOException {
		File base = new File(jobQ == null ? "" : jobQ).getCanonicalFile();
		File target = new File(base, id).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * this method is used to update and obtain info about the current filterManager configuration
	 * The commands supported are the following 
	 * 
	 * action=filterInfo
	 * provides information on the enabled filters
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		String action=request.getParameter("action");
		if ("filterInfo".equals(action))	{
			response.setContentType("text/xml; charset=\"utf-8\"");
			StringBuilder sOut=new StringBuilder(2048);
			sOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sOut.append("<filterInfo>");
			sOut.append(filterManager.Info());
			sOut.append("</filterInfo>");
			OutputStream os=response.getOutputStream();
			os.write(sOut.toString().getBytes("utf-8"));
			os.flush();
		}
		/**
		 * issue an update 
		 * action=filterUpdate
		 * update=[true|false]
		 * if true the filter definition will be reloaded within one hour from now, otherwise a pending update will be cancelled
		 */
		else if ("filterUpdate".equals(action))	{
			String sUpdate = request.getParameter("update");
			// Any value other than "true", in any case, cancels a pending reload.
			bUpdate= (sUpdate != null && sUpdate.toLowerCase().equals("true"));
			response.setContentType("text/xml; charset=\"utf-8\"");
			PrintWriter out = new PrintWriter (new OutputStreamWriter (response.getOutputStream(), "utf-8"));
			if (bUpdate) {
				long now = new Date ().getTime();
				// Gives the minutes until the timer next runs: if it last ran 20 minutes ago, diff
				// is 2400000 ms and the status shows 40.
				long diff = checkUpdate.getTime() + 1000 * 3600 - now;
				out.write ("<update>"+
					"<status>" + (diff/1000/60) + "</status>"+
					"<last>" + lastUpdate + "</last></update>");
			} else {
				out.write ("<update>"+
						"<status>cancelled</status>"+
						"<last>" + lastUpdate + "</last></update>");
			}
			out.flush ();
		}
	}
	
	/**
	 * Stops the scheduler and dispatcher first, then asks each worker to end and waits at most 100
	 * ms for each. Errors are logged so that every worker is still visited.
	 */
	public void destroy() {
		logger.info("FilterMonitor destroy");
		scheduler.destroy();
		dispatcher.destroy();
		updateTimer.cancel ();
		 for (int i = 0;  i < threadPool.size (); i++) {
	            try {
	                ProcessRSS p = threadPool.get(i);
	                logger.info ("stopping " +  p.getName ());
	                p.end ();
	                p.join (100);
	                p = null;
	            } catch (Exception e){
	                logger.warn ("destroying", e);
	            }
	        }
		logger.info("FilterMonitor stopped");
	}

}
