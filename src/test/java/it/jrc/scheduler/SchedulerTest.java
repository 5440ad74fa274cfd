/*
 * Tests Scheduler, which hands out CachedJob files kept in a directory. schedule queues a job, and
 * next blocks until one is available, returning null after stop or destroy. start loads the jobs
 * already in the directory and returns how many it found, leaving out those moved to failed. Jobs
 * are handed out in the order they were queued.
 */
package it.jrc.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.jrc.emmutils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchedulerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jobsComeOutInOrderInAnotherThread() throws Exception {
        String dir = new File(tmp.getRoot(), "jobs").getPath();
        Scheduler scheduler = new Scheduler(dir);
        List<String> done = Collections.synchronizedList(new ArrayList<String>());
        Thread worker = new Thread(() -> {
            // next blocks on an empty queue and returns null once the scheduler is stopped, which
            // ends this loop.
            for (CachedJob job = scheduler.next(); job != null; job = scheduler.next()) {
                try {
                    StringWriter sw = new StringWriter();
                    Utils.copy(job.getReader(), sw);
                    done.add(job.getId() + "=" + sw);
                    // Deleting each finished job leaves the directory empty, which the last
                    // assertion checks.
                    job.delete();
                } catch (Exception e) {
                    done.add(e.toString());
                }
            }
        });
        worker.start();
        // With no job files present, start finds none.
        assertEquals(0, scheduler.start());
        for (int i = 0; i < 5; i++) {
            scheduler.schedule(CachedJob.makeJob(dir, "job" + i, "caf\u00e9 " + i));
        }
        // The polling waits up to five seconds for all five jobs, then stops the scheduler so the
        // worker's next returns null.
        long end = System.currentTimeMillis() + 5000;
        while (done.size() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        scheduler.stop();
        worker.join(2000);
        assertTrue(!worker.isAlive());
        assertEquals("[job0=caf\u00e9 0, job1=caf\u00e9 1, job2=caf\u00e9 2, job3=caf\u00e9 3, job4=caf\u00e9 4]", done.toString());
        assertEquals(0, new File(dir).listFiles().length);
    }

    @Test
    public void startTakesUpLeftJobsButNotFailedOnes() throws Exception {
        String dir = tmp.getRoot().getPath();
        CachedJob old = CachedJob.makeJob(dir, "old", "<rss/>");
        // Set a minute in the past, old is the older file and is handed out before new.
        new File(dir, "old").setLastModified(System.currentTimeMillis() - 60000);
        CachedJob.makeJob(dir, "new", "<rss/>");
        // fail moves the file to failed/broken, and start does not take it up.
        CachedJob.makeJob(dir, "broken", "<rss/>").fail();

        Scheduler scheduler = new Scheduler(dir);
        assertEquals(2, scheduler.start());
        assertEquals("old", scheduler.next().getId());
        assertEquals("new", scheduler.next().getId());
        assertTrue(new File(dir, "failed/broken").exists());
        old.delete();
        // new was handed out but never deleted, so its file remains and a second start counts it
        // again.
        assertEquals(1, scheduler.start());
    }

    @Test
    public void stopReleasesWaitingWorkersWithNull() throws Exception {
        Scheduler scheduler = new Scheduler(tmp.getRoot().getPath());
        Object[] got = { "nothing yet" };
        // On an empty queue this thread blocks inside next until stop releases it.
        Thread waiting = new Thread(() -> got[0] = scheduler.next());
        waiting.start();
        Thread.sleep(200);
        scheduler.stop();
        // After a new start, the job scheduled later goes to the next caller, not to the thread
        // already released with null.
        scheduler.start();
        scheduler.schedule(CachedJob.makeJob(tmp.getRoot().getPath(), "after", "x"));
        waiting.join(2000);
        assertNull(got[0]);
        assertEquals("after", scheduler.next().getId());
        // After destroy, next returns null at once instead of blocking.
        scheduler.destroy();
        assertNull(scheduler.next());
    }
}
