package it.jrc.scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A job (an id and its document) kept in a file of the job folder until it is done.
 */
public class CachedJob {
    private static Logger logger = LogManager.getLogger("it.jrc.scheduler.CachedJob");
    private String id;
    private File file;

    CachedJob(String id, File file) {
        this.id = id;
        this.file = file;
    }

    /**
     * writes the job to the file id in jobDir
     */
    public static CachedJob makeJob(String jobDir, String id, String xml) throws IOException {
        File file = new File(jobDir, id);
        file.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
        try {
            w.write(xml);
        } finally {
            w.close();
        }
        return new CachedJob(id, file);
    }

    public String getId() {
        return id;
    }

    public Reader getReader() throws IOException {
        return new InputStreamReader(new FileInputStream(file), "utf-8");
    }

    public void delete() {
        if (!file.delete()) {
            logger.warn("could not delete job file " + file.getAbsolutePath());
        }
    }

    /**
     * keeps the job in the failed folder beside it, where it is not taken up again
     */
    public void fail() {
        File failed = new File(file.getParentFile(), "failed");
        failed.mkdirs();
        if (!file.renameTo(new File(failed, file.getName()))) {
            logger.warn("could not move failed job " + file.getAbsolutePath());
        }
    }
}
