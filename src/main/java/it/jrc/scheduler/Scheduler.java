package it.jrc.scheduler;

import it.jrc.emmutils.FileComparator;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands the jobs of one job folder to worker threads in the order they arrived. start() takes up
 * the jobs left in the folder; stop() releases every waiting worker with null.
 */
public class Scheduler {
    private Logger logger = LogManager.getLogger("it.jrc.scheduler.Scheduler");
    private String jobDir;
    private LinkedList<CachedJob> jobs = new LinkedList<CachedJob>();
    // raised by stop(): a worker that began waiting before it gets null
    private int generation = 0;
    private boolean stopped = false;

    public Scheduler(String jobDir) {
        this.jobDir = jobDir;
    }

    /**
     * queues the job files at the top of the job folder, oldest first
     * 
     * @return the number of jobs taken up
     */
    public synchronized int start() {
        jobs.clear();
        stopped = false;
        File[] files = new File(jobDir).listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isFile();
            }
        });
        if (files != null) {
            Arrays.sort(files, new FileComparator("date"));
            for (File f : files) {
                jobs.add(new CachedJob(f.getName(), f));
            }
        }
        logger.info("taken up " + jobs.size() + " jobs from " + jobDir);
        notifyAll();
        return jobs.size();
    }

    public synchronized void schedule(CachedJob job) {
        jobs.add(job);
        notify();
    }

    /**
     * @return the next job, or null once the scheduler is stopped or the caller is interrupted
     */
    public synchronized CachedJob next() {
        int myGeneration = generation;
        while (jobs.isEmpty() && !stopped && myGeneration == generation) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (stopped || myGeneration != generation) {
            return null;
        }
        return jobs.removeFirst();
    }

    public synchronized void stop() {
        stopped = true;
        generation++;
        notifyAll();
    }

    public void destroy() {
        stop();
    }
}
