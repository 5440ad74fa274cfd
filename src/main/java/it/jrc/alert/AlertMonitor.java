/*
 * Runs an RSS alerting service inside a servlet container. Init loads the alert definitions into a
 * shared AlertManager, creates a Scheduler over the job directory and a Dispatcher over the output
 * queues, and starts the ProcessRSS workers and an hourly daemon timer. A POST with an id becomes
 * a job that a worker filters and dispatches, while a POST with Text or url is analysed at once
 * and answered as XML. GET actions report state or reload the definitions, either at once or
 * through a flag the timer acts on. Every reload holds this servlet's lock and runs in the order:
 * stop workers, reload, start workers.
 */
package it.jrc.alert;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.dispatcher.QAlert;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertMonitor extends HttpServlet implements QAlert {
    /**
     * Static and shared by the timer task, the Analyser and every worker; reloads call alertInit
     * on this same object, so no holder ever needs a new reference.
     */
    private static AlertManager alertManager;
    private ArrayList<ProcessRSS> threadPool;
    private int nThreads = 5;
    private int maxQlen = 2000;
    /**
     * Volatile because request threads set it and the timer thread reads and clears it; a request
     * that sets it is not acted on until the timer's next run.
     */
    private volatile boolean bUpdate = false;
    private String alertsDefDir = null;
    private String alertsDefURL = null;
    private Date dStart = null;
    private Logger logger = LogManager.getLogger("it.jrc.alert.AlertMonitor");
    private static UpdateMonitor updateMonitor;
    private static Timer updateTimer;
    private Date  lastUpdate = null;
    /**
     * Time of the timer's latest run, or of init before the first run; alertUpdate counts down
     * from it to the next run.
     */
    private Date checkUpdate = null;
    private static final String CONTENT_TYPE = "text/xml; charset=\"utf-8\"";
    private String servletName;
    private Analyser analyser;
    private static Dispatcher dispatcher;
    private static Scheduler scheduler;
    private String jobQ = null;
    private static boolean bProcessQuotes;
    
    /**
     * Each run stamps checkUpdate and, when bUpdate is set, does the reload; it locks the outer
     * servlet so it cannot overlap an alertInit request doing the same steps.
     */
    private class UpdateMonitor extends TimerTask {
        public UpdateMonitor() {}
        public void run() {
            logger.info("checking for update request");
            checkUpdate = new Date();
            if (bUpdate) {
                synchronized (AlertMonitor.this) {
                    logger.info("update requested: init alertmanager. Current free memory :" + Runtime.getRuntime().freeMemory());
                    // The flag is cleared before reloading, so a request that sets it while the
                    // reload runs is kept for the next hourly run.
                    bUpdate = false;
                    stopProcesses();
                    alertManager.alertInit(alertsDefDir);
                    lastUpdate = new Date();
                    System.gc();
                    initProcesses();
                    logger.info("update completed: Current free memory :" + Runtime.getRuntime().freeMemory());
                }
            }
        }
    }

    /**
     * The scheduler starts before any worker because each worker's loop begins with
     * scheduler.next(); with servletName "S" and five threads the workers are S:rss:0 to S:rss:4.
     */
    private void initProcesses() {
        logger.info("init processes");
        threadPool = new ArrayList<ProcessRSS>();    
        scheduler.start();
        for (int nP = 0; nP < nThreads; nP++) {
            ProcessRSS processRSS = new ProcessRSS(servletName + ":rss:" + nP, alertManager, scheduler, dispatcher, bProcessQuotes);
            processRSS.start();
            threadPool.add(processRSS);
            logger.info("Started " + processRSS.getName());
        }
    }

    /**
     * Each worker is told to end and given up to 500 ms; an exception for one is logged and the
     * loop moves on, and a worker still running after its 500 ms is not waited for further.
     */
    private void stopProcesses() {
        logger.info("stopping processes");
        for (int i=0; i < threadPool.size(); i++) {
            try {
                ProcessRSS p = threadPool.get(i);
                logger.info("stopping " + p.getName());
                p.end();
                p.join(500L);
                p = null;
            }
            catch (Exception e) {
                logger.warn("error stopping " + threadPool.get(i).getName(), e);
            }
        }
        scheduler.stop();
        threadPool.clear();
    }

    /**
     * Init parameters fall back to the real path of /jobs for jobQ, /queues.xml for qDef, 5 for
     * nThreads and 2000 for maxQlen; definitions load first, then scheduler and dispatcher, then
     * the workers using all three, then the timer and analyser.
     */
    public void init(ServletConfig config) throws ServletException{
        super.init(config);
        dStart = new Date();
        servletName = config.getServletName();
        logger.info("AlertMonitor init");
        jobQ = config.getInitParameter("jobQ");
        if (jobQ == null || jobQ.equals("")) jobQ = config.getServletContext().getRealPath("/jobs");
        logger.info("jobs live in:" + jobQ);
        String qDef = config.getInitParameter("qDef");
        if (qDef == null || qDef.equals("")) qDef =  config.getServletContext().getRealPath("/queues.xml");
        logger.info("queue definition file lives at:" + qDef); 
        String sThreads = config.getInitParameter("nThreads");
        if (sThreads != null && !sThreads.equals("")) nThreads = (new Integer(sThreads)).intValue();
        logger.info("the number of worker threads: " + nThreads);
        String sMaxQlen = config.getInitParameter("maxQlen");
        if (sMaxQlen != null && !sMaxQlen.equals("")) maxQlen = (new Integer(sMaxQlen)).intValue();
        logger.info("the maximum job Q length: " + maxQlen);
        String hostURL = config.getInitParameter("hostURL");
        logger.info("the alert system lives on:" + hostURL);
        alertsDefDir = config.getServletContext().getRealPath("/" + config.getInitParameter("alertsDefDir"));
        logger.info("the alerts live in:" + alertsDefDir);
        // Joins hostURL, the servlet name and alertsDefDir with slashes, e.g. H, S and D give
        // "H/S/D/"; alertDefURL answers with this prefix plus what alertManager.alertInfo returns.
        alertsDefURL = hostURL + "/" + servletName + "/" + config.getInitParameter("alertsDefDir") + "/";
        logger.info("so the alerts live at:" + alertsDefURL);
        alertManager = new AlertManager();
        // A failed load ends init before the scheduler, dispatcher or any thread is created.
        if (!alertManager.alertInit(alertsDefDir))
            throw new ServletException("AlertMonitor: could not initialize alertManager");
        scheduler = new Scheduler(jobQ);
        dispatcher = new Dispatcher();
        dispatcher.setQAlert(maxQlen, this);
        try {
            dispatcher.initQs(qDef, config.getServletContext().getRealPath("/Qs/"));
        }
        catch(Exception ex) {
            logger.error("could not init client qs", ex);
            throw new ServletException("could not init client qs");
        }
        // parseBoolean yields false for a missing parameter and for any value other than "true" in
        // any case.
        bProcessQuotes = Boolean.parseBoolean(config.getInitParameter("processQuotes"));
        logger.info("process quotes:" + bProcessQuotes);
    
        initProcesses();
            
        // A daemon timer does not keep the JVM alive; the first check comes an hour after init,
        // then every hour at a fixed rate.
        updateTimer = new Timer(true);
        updateMonitor = new UpdateMonitor();
        lastUpdate = new Date();
        checkUpdate = new Date();
        updateTimer.scheduleAtFixedRate(updateMonitor, 60000L * 60L, 60000L * 60L);
        analyser = new Analyser(alertManager);
        logger.info("AlertMonitor Init succesful");     
    }

    public void qSize(String qName, int size) {
        logger.warn(qName + " now contains " + size + " items.");
    }

    /**
     * Dispatches on the action parameter; a missing one makes the first equals throw
     * NullPointerException, answered below with 400, and an unknown action matches no branch and
     * gets an empty response.
     */
    public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = "";
        try {
            action = request.getParameter("action");
            if (action.equals("abort")) {
                // only an operator on this machine may end the JVM
                if (InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress())
                    System.exit(-2);
                else
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            else if (action.equals("jobQ")) {
                response.setContentType(CONTENT_TYPE);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
                out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                out.print("<AlertMonitorQ>");
                out.print("</AlertMonitorQ>");
                out.flush();
            }
            else if(action.equals("alertInfo")) {
                response.setContentType(CONTENT_TYPE);
                StringBuilder sOut = new StringBuilder(2048);
                sOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                sOut.append("<alertInfo startDate=\"" + dStart + "\" update=\"" + lastUpdate + "\" >");
                sOut.append(alertManager.Info());
                sOut.append("</alertInfo>");
                OutputStream os = response.getOutputStream();
                os.write(sOut.toString().getBytes("utf-8"));
                os.flush();
            }
            else if (action.equals("alertUpdate")) {
                String sUpdate = request.getParameter("update");
                // Any value other than "true" in any case clears the flag, so a later request with
                // update=false cancels a pending reload.
                bUpdate = (sUpdate != null) && sUpdate.toLowerCase().equals("true"); 
                response.setContentType(CONTENT_TYPE);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
                if (bUpdate) {
                    long now = (new Date()).getTime();
                    // Milliseconds until the next timer run, shown below as whole minutes with
                    // truncation: a check 20.5 minutes ago leaves 39.5 minutes, shown as 39.
                    long diff = checkUpdate.getTime() + (60000L * 60L) - now;
                    out.write("<update><status>" + diff/1000L/60L + "</status><last>" + lastUpdate + "</last></update>");
                }
                else 
                    out.write("<update><status>cancelled</status><last>" + lastUpdate + "</last></update>");
                out.flush();
            }
            else if (action.equals("alertInit")) {
                response.setContentType(CONTENT_TYPE);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
                out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                // Reloads at once under the same lock as the timer task; the workers are restarted
                // whether or not loading succeeded.
                synchronized (this) {
                    stopProcesses();
                    if(alertManager.alertInit(alertsDefDir)) {
                        lastUpdate = new Date();
                        checkUpdate = new Date();
                        out.print(new String(alertManager.Info().getBytes("UTF-8")));
                        out.flush();
                        bUpdate = false;
                        logger.info("Initialised alertManager on init request");
                    } 
                    else logger.error("ERROR in alertManager on init request");
                    System.gc();
                    initProcesses();
                }
            }
            else if (action.equals("alertDefURL")) {
                String alertID = request.getParameter("alertID");
                String sURL = "";
                // A missing or empty alertID answers with an empty body.
                if (alertID != null && !alertID.equals(""))
                    sURL = alertsDefURL + alertManager.alertInfo(new String(alertID.getBytes("iso-8859-1"), "utf-8"));
                response.setContentType("text/plain; charset=\"utf-8\"");
                PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
                out.print(sURL);
                out.flush();
                out.close();
            }
        }
        catch (OutOfMemoryError err) {
            logger.error("for some strange reason I am running out of memory. abort and restart Tomcat", err);
            System.exit(-1);
        }
        catch (Exception e) {
            logger.warn("AlertMonitor ERROR action=" + action, e);
            // An error status can be sent only before the response is committed; it is 400 when
            // action was missing and 500 otherwise.
            if (!response.isCommitted())
                response.sendError(action == null ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * A non-empty id makes a job from the xml parameter; otherwise a request with neither Text nor
     * url gets 400; otherwise the Analyser answers, with Text taking precedence over url.
     */
    public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String sText = null;
        String sURL = null;
        String sId = null;
        String sRSS = null;
        sText = request.getParameter("Text");
        sURL = request.getParameter("url");
        sId = request.getParameter("id");
        sRSS = request.getParameter("xml");
        if (sId != null && !sId.equals("")) {
        //job
            logger.info("received job for "+ sId);
            // The job is built with the jobQ directory and handed to the scheduler; the 200 means
            // queued, not processed.
            CachedJob job = CachedJob.makeJob(jobQ, sId, sRSS);
            scheduler.schedule(job);
            response.setStatus(200);
        }
        else if (sText == null && sURL == null) {
            response.setStatus(400);
        }
        else {
            response.setContentType("text/xml; charset=utf-8");
            logger.info("received analyse request for url/text: " + sURL + "/" + sText);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),"utf-8"));
            if (!analyser.run(pw, sURL, sText))
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    } 

    /**
     * The timer is cancelled first so no reload starts during shutdown, and the workers stop
     * before the scheduler, dispatcher and alert manager they use are destroyed.
     */
    public void destroy() {
        logger.info("AlertMonitor destroy");
        updateTimer.cancel();
        stopProcesses();
        scheduler.destroy();
        dispatcher.destroy();
        alertManager.destroy();
        System.gc();
        logger.info("AlertMonitor stopped");    
    } 
}
