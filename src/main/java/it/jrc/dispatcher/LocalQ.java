/*
 * Notifies a client of queued files by posting only each file's absolute path, as the "id"
 * parameter, rather than its content. send stores the XML through the inherited write and q.
 * reSend posts the path; a 200 reply leads to dq and delayReset, and any other status to
 * checkError.
 */
package it.jrc.dispatcher;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalQ extends Q {
    private Logger logger = null;

    public LocalQ(String name,String dir,String url,String forward){
        super(name,dir,url,forward);
        logger=LogManager.getLogger("it.jrc.dispatcher.LocalQ."+name);
    }

  private int doPost(String id){
      int ret;
      synchronized (http) {
          params.clear();
          params.put("id", id);

          ret = http.Post(clientUrl, params, "LocalQHandler");
          // Only 200 counts as success here; a 202 reply is logged as a failure.
          if (ret != 200) {
              logger.warn("Unable to contact " + clientUrl + " for " + id + ". status:" + ret);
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
        if (!f.exists()) {
            logger.error("could not resend: " + f.getAbsolutePath() + " no longer exists!!!");
            dq(); // this is important!
            return true;
        }
        boolean bResult=false;
        // After a successful post the file stays on disk; only its path was sent.
        if (doPost(f.getAbsolutePath()) == 200){
            logger.info("sent "+f.getAbsolutePath()+" to "+clientUrl);
            dq(); // this is important!
            bResult=true;
            delayReset();
        }else {
            checkError(f);
        }
        return bResult;
     }
    @Override
    public  int send(String id, String xml) {
        return q(write(id,xml));
    }
}
