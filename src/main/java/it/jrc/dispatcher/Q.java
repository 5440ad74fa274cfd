/*
 * Stores outgoing XML messages as files in a per-queue directory and sends them from a worker
 * thread, waiting longer and longer between failed rounds. Subclasses supply send and reSend.
 * write saves a message to disk, and q appends that file to the shared in-memory list and wakes
 * the worker. run keeps taking the head through getNext, which blocks and leaves the file in the
 * list until dq removes it, and hands it to reSend. init reloads files left from an earlier run,
 * and end stops the loop by clearing bRunning and waking both waits.
 */
package it.jrc.dispatcher;

import it.jrc.emmutils.FileComparator;
import it.jrc.emmutils.FileExtFilter;
import it.jrc.emmutils.HTTP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Q extends Thread {

	private Logger logger = null;

	/**
	 * Files waiting to be sent, head first; it is also the monitor that getNext, q, dq and end
	 * lock on.
	 */
	protected Vector<File> theQ;
	protected String qDir;
	protected String clientUrl;
	protected HTTP http;
	protected HashMap<String, Object> params;
	/**
	 * Origins accepted by allows; null when no forward list was given, which lets every origin
	 * through.
	 */
	protected ArrayList<String> qForward;
	protected int failCount = 0;
	protected File errorFile = null;
	protected int errorCount = 0;

	private String qName;

	protected boolean bRunning = true;
	// back-off delays in minutes
	protected static final int[] delay = new int[] { 0, 1, 1, 2, 2, 4, 4, 8, 8, 16, 16 };
	protected Object semaphore = new Object();
	/**
	 * Counter shared by every queue for file-name suffixes, guarded by the static synchronized
	 * suffix.
	 */
	protected static int seed = 0;
	/**
	 * Index into delay for the next wait, changed only by delayIncrement and delayReset.
	 */
	protected int nDelay = 0;
	private SimpleDateFormat df = new SimpleDateFormat("HHmmss.SSS");
	/**
	 * Number of additions between size alerts; 0 or below turns alerts off.
	 */
	private int nWarningSize = 10000;
	private int nWarn = 0;
	private QAlert alert;

	public Q() {

	}

	public Q(String name, String dir, String url, String forward) {
		super(name);

		logger = LogManager.getLogger("it.jrc.dispatcher.Q." + name);

		qName = name;
		// Each queue keeps its files in a subdirectory named after it, created if missing.
		qDir = dir + "/" + qName;

		File d = new File(qDir);
		if (!d.exists()) {
			d.mkdirs();
		}

		clientUrl = url;
		http = new HTTP();
		params = new HashMap<String, Object>();

		theQ = new Vector<File>();

		if (forward != null && !forward.isEmpty()) {

			qForward = new ArrayList<String>();

			// Comma-separated origins are trimmed, e.g. "a, b" gives [a, b].
			String[] f = forward.split(",");
			for (int i = 0; i < f.length; i++) {
				qForward.add(f[i].trim());
			}
		}

	}
	
	public String name() {
		return qName;
	}
	
	public int size() {
		return theQ.size();
	}
	
	public String url() {
		return clientUrl;
	}

	public boolean allows(String origin) {
		if (qForward == null) {
			return true;
		} else if (origin == null) {
			return false;
		} else if (qForward.contains(origin)) {
			return true;
		}

		return false;
	}

	public abstract int send(String id, String xml);

	/**
	 * Called by run with the current head, or with null once the queue is stopped; returning false
	 * ends a sending round.
	 */
	protected abstract boolean reSend(File xmlFile);

	private class BackgroundInit extends Thread {

		long until;

		public BackgroundInit(long ts) {
			until = ts;
		}

		@Override
		public void run() {
			logger.info("background init for {} running. queuing files before {}", qName, until);
			// load the files left in the queue directory
			File dir = new File(qDir);
			// Only files the filter accepts for the .q.xml ending that write gives are loaded.
			File[] todo = dir.listFiles(new FileExtFilter(".q.xml"));
			logger.info(todo.length + " files in output q ");
			// queue the files in date order
			Arrays.sort(todo, new FileComparator("date"));
			for (int i = 0; i < todo.length; i++) {
				// Files modified after the timestamp taken in init are skipped.
				if (todo[i].lastModified() <= until) {
					q(todo[i]);
				}
			}
			logger.info("background init for {} finished", qName);
		}
	}

	public void init() {

		long timeStamp = new Date().getTime();
		BackgroundInit myInit = new BackgroundInit(timeStamp);
		// run is called directly, so loading finishes on the calling thread before init returns.
		myInit.run();

	}

	/**
	 * Returns 1 to 999 and then wraps to "0"; being static and synchronized, it is one sequence
	 * across all queues.
	 */
	private static synchronized String suffix() {
		seed++;
		if (seed > 999) {
			seed = 0;
		}
		return Integer.toString(seed);
	}

	public void setAlert(int warningSize, QAlert alert) {
		nWarningSize = warningSize;
		this.alert = alert;
	}

	protected File getNext() {
		synchronized (theQ) {

			// Interrupts are swallowed; the loop ends only when a file arrives or end clears
			// bRunning.
			while (theQ.size() == 0 && bRunning) {
				try {
					theQ.wait();
				} catch (InterruptedException e) {
				}
			}

			if (bRunning)
				return theQ.get(0);

			return null;
		}
	}

	protected void delayReset() {
		nDelay = 0;
	}

	protected void delayIncrement() {
		nDelay++;
		// Wraps to the start after the last entry: from index 10 the step gives 11, equal to the
		// length, so the next wait is delay[0], i.e. none.
		if (nDelay == Q.delay.length) {
			nDelay = 0;
		}
	}

	protected File write(String id, String xml) {
		File f = null;
		try {
			long now = new Date().getTime();
			// The name is built from the id, the time of day and a suffix, e.g. id "abc" at
			// 13:45:01.250 with suffix 7 gives abc-134501.250.7.q.xml.
			f = new File(qDir + "/" + id + "-" + df.format(now) + "." + suffix() + ".q.xml");
			try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "utf-8")) {
				w.write(xml);
			}
		} catch (Exception e) {
			logger.warn("could not write file " + f.getAbsolutePath(), e);
			// nothing is queued, and no partial file is left for a restart to send
			f.delete();
			f = null;
		}
		return f;
	}

	/**
	 * Returns the new size, or -1 when f is null.
	 */
	protected int q(File f) {
		int n = -1;
		if (f != null) {
			synchronized (theQ) {
				theQ.add(f);
				n = theQ.size();
				nWarn++;
				// nWarn counts additions, not size: with 10000, the 10001st addition since the
				// last alert logs and alerts, then the count restarts.
				if (nWarningSize > 0 && nWarn > nWarningSize) {
					logger.error(qName + " q size is now " + n);
					if (alert != null) {
						alert.qSize(qName, n);
					}
					nWarn = 0;
				}
				// Wakes one thread waiting in getNext.
				theQ.notify();
			}
		}
		return n;
	}

	protected File dq() {
		synchronized (theQ) {
			return theQ.remove(0);
		}
	}

	/**
	 * Expects f to be the current head and acts only while failCount is 0. After the same file is
	 * checked 11 times in a row (compared by reference), it is moved from the head to the tail so
	 * later files get a turn.
	 */
	protected void checkError(File f) {
		if (failCount == 0) {
			if (f != errorFile) {
				errorFile = f;
				errorCount = 1;
			} else {
				errorCount++;
				if (errorCount > 10) {
					logger.warn("re-queueing " + f.getAbsolutePath()
							+ " as we don't seem to be able to send it (size??)..");
					dq();
					q(f);
					errorFile = null;
				}

			}
		}
	}

	public void run() {

		while (bRunning) {
			while (reSend(getNext())) {
			}
			// sent them all or failed
			if (bRunning) {
				// failed
				if (theQ.size() > 0) {
					// A non-empty queue means the round failed, so the wait grows; an empty one
					// restarts the schedule.
					delayIncrement();
				} else {
					delayReset();
				}
				try {
					// wait the time delay[nDelay] before next trial period
					int backoff = Q.delay[nDelay];
					logger.info("backing off.. " + backoff + " minutes");
					if (backoff > 0) {
						synchronized (semaphore) {
							// Minutes become milliseconds, e.g. 16 gives 960000; end notifies
							// semaphore to cut the wait short.
							semaphore.wait(backoff * 60 * 1000);
						}
					}
				} catch (InterruptedException ie) {
					logger.debug(qName + " q backoff-wait interrupted");
				} catch (Exception e) {
					logger.error(qName + " error in run ", e);
				}
			}
		}
		logger.info(qName + " q terminating");
	}

	public void end() {
		bRunning = false;
		synchronized (theQ) {
			theQ.notify();
		}
		synchronized (semaphore) {
			semaphore.notify();
		}
		// Also breaks any wait the thread is blocked in.
		interrupt();
	}
}
