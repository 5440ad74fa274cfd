/*
 * Delivers queued RSS documents to a client URL by HTTP POST, sending each file's whole text as
 * the "xml" parameter with an id taken from the file name. send hands the id and XML to the
 * inherited write and passes the resulting file to q. reSend later reads such a file back and
 * posts it. A 200 or 202 reply leads to dq, deleting the file and delayReset, and any other status
 * passes the file to checkError.
 */
package it.jrc.dispatcher;

import it.jrc.emmutils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatch Q class
 * It takes a  dispatched item (a complete rss file) along with its identifier
 * and writes it to disk for later sheduled delivery.
 */
public class DispatchQ extends Q {
    private Logger logger = null;

    public DispatchQ(String name,String dir,String url,String forward){
        super(name,dir,url,forward);
        logger=LogManager.getLogger("it.jrc.dispatcher.DispatchQ."+name);
       }



 /**
  * Returns the raw status from http.Post, where both 200 and 202 count as success; other statuses
  * are only logged here and left for reSend to handle.
  */
 private int doPost(String id,String xml){
     int ret;
     // params is shared, so it is cleared and refilled under the http lock; otherwise another
     // thread could post a mix of two parameter sets.
     synchronized (http) {
         params.clear();
         params.put("id",  id);
         params.put("xml", xml);

         ret=http.Post(clientUrl, params, "DispatchQ");
         if (ret != 200 && ret!=202) {
             logger.warn("Unable to contact " + clientUrl + " for " + id + ". status:" + ret+" failCount:" + failCount + " errorCount:" + errorCount);
         }
     }
     return ret;
 }

    @Override
    protected boolean reSend(File f){
        if (f==null) {
            logger.info("reSend: aborting, got null");
            return false;
        }
        // A vanished file counts as handled: dq() is still called and true returned, unlike a null
        // file, which returns false without touching anything.
        if (!f.exists()) {
            logger.error("could not resend: " + f.getAbsolutePath() + " no longer exists!!!");
            dq(); // this is important!
            return true;
        }
        boolean bResult=false;
        try{
            InputStreamReader r = new InputStreamReader(new FileInputStream(f), "utf-8");
            StringWriter sw = new StringWriter (128 * 1024);
            Utils.copy(r, sw);
            String id = null;
            // The id is the name up to its last hyphen, e.g. "abc-12-7" gives "abc-12"; a name
            // with no hyphen, or whose only hyphen is at index 0, is used whole.
            int ind=f.getName().lastIndexOf("-");
            if  (ind >0) id=f.getName().substring(0,ind);
            else id=f.getName();
            int ret=doPost(id,sw.toString());
            if (ret==200 || ret==202){
                logger.info("sent "+id+" to "+clientUrl);
                dq(); // this is important!
                f.delete();
                bResult=true;
                delayReset();
            }else {
                checkError(f);
            }
        }catch (Exception e){
            // Read or post exceptions are only logged and give false, without calling checkError.
            logger.warn("could not resend " + f.getAbsolutePath(), e);
        }
        return bResult;
     }
    @Override
    public int send(String id, String xml) {
        return q(write(id, xml));
    }
}
