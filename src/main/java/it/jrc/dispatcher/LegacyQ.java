/*
 * Delivers queued RSS files to a legacy client by posting each item separately as flat form fields
 * instead of the whole document. send stores the incoming XML through the inherited write and q,
 * so a queued file may hold many items. reSend parses the file with the shared RSSParser and posts
 * its items in order through doPost, and only a result of 200 leads to dq, deleting the file and
 * delayReset. Any other result goes to checkError. Field names listed in the exclude vector, from
 * the queue definition's ignore elements, are left out of every post.
 */
package it.jrc.dispatcher;

import it.jrc.rss.Enclosure;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyQ extends Q {
    private Logger logger=null;
    /**
     * Dispatcher always passes a non-null Vector, which doPost relies on when it calls contains.
     */
    private Vector exclude=null;
    /**
     * One parser per queue, reused for every file this queue parses.
     */
    private RSSParser rssParser=null;

    public LegacyQ(String name,String dir,String url,Vector ex){
        super(name,dir,url,null);
        exclude=ex;
        logger=LogManager.getLogger("it.jrc.dispatcher.LegacyQ."+name);
        rssParser= new RSSParser();
    }

    /**
     * Wraps one item in a new RSS titled with the item's source and writes it as qDir/guid.q.xml;
     * on failure the partial file is deleted and null returned.
     */
    protected File write(RSSItem item){
        File f=null;
        try{
            f=new File(qDir+"/"+item.getGuid()+".q.xml");
            try (OutputStreamWriter w=new OutputStreamWriter(new FileOutputStream(f),"utf-8")) {
                RSS rss=new RSS();
                rss.setTitle(item.getSource());
                rss.addItem(item);
                rss.toXML(w);
            }
        }catch(Exception e){
            logger.warn("could not write file "+f.getAbsolutePath(),e);
            f.delete();
            f=null;
        }
        return f;
    }

    public int doPost(File f){

        // ret starts at 200 so the loop runs, then holds the latest status; e.g. with 3 items and
        // the second refused, nDone is 1 and ret keeps the refused status, while a file with no
        // items gives 200 at once.
        int nDone=0;
        int ret=200;
        try{
            RSS rss;
            // q file is an RSS
            try (InputStreamReader r=new InputStreamReader(new FileInputStream(f),"utf-8")) {
                rss=rssParser.parse(r);
            }
            Vector<RSSItem> items = rss.getItems();
            int nItems=items.size();
            int i=0;
            // Stops at the first item not answered with 200 or 202, or when bRunning turns false,
            // so later items wait for the next whole resend.
            while (i<nItems && (ret==200 || ret==202) && bRunning){
                RSSItem item = items.get(i);
                // Each item's parameters are rebuilt from scratch and posted under the http lock,
                // since params is shared.
                synchronized(http){
                    params.clear();
                    params.put("guid",item.getGuid());
                    params.put("date",item.getPubDate());
                    params.put("URL", item.getLink());
                    params.put("feedname",item.getSource());
                    params.put("title",item.getTitle());
                    params.put("lang",item.getLanguage());
                    params.put("descr",item.getDescription());
                    params.put("body",item.getText());
                    // Each optional field is omitted when its name is in exclude, and most of them
                    // also when the item has no value.
                    if (!exclude.contains("alert"))
                        params.put("alert",item.getCategories());
                    if (!exclude.contains("content-type"))
                        params.put("content-type",item.getContentType());
                    if (!exclude.contains("html") && item.getHTML()!=null)
                        params.put("html", item.getHTML());
                    if (!exclude.contains("sourceUrl") && item.getSourceUrl()!=null)
                        params.put("sourceUrl", item.getSourceUrl());
                    if (!exclude.contains("sourceCountry") && item.getSourceCountry()!=null)
                        params.put("sourceCountry",item.getSourceCountry());
                    if (!exclude.contains("sourceRank") && item.getSourceRank()!=null)
                        params.put("sourceRank", item.getSourceRank());
                    // Only the last enclosure is sent, since each round overwrites the values;
                    // missing text, width, height or type become empty strings, while the URL is
                    // sent as is.
                    if (!exclude.contains("enclosure")
                            && item.getEnclosures().size()>0) {
                        String url=null; String txt=null; String wdt=null; String hgt=null; String typ=null;
                        for (int nE=0; nE<item.getEnclosures().size();nE++) {
                            Enclosure enc=item.getEnclosures().get(nE);
                            url=enc.getUrl();
                            txt=enc.getText();
                            if (txt==null) txt = "";
                            wdt=enc.getWidth();
                            if (wdt==null) wdt = "";
                            hgt=enc.getHeight();
                            if (hgt==null) hgt = "";
                            typ=enc.getType();
                            if (typ==null) typ = "";
                        }
                        params.put("enclosureUrl",url);
                        params.put("enclosureText",txt);
                        params.put("enclosureWidth", wdt);
                        params.put("enclosureHeight", hgt);
                        params.put("enclosureType", typ);
                    }

                    ret=http.Post(clientUrl, params, "LegacyQ");

                    if (ret != 200 && ret!=202) {
                        logger.warn("Unable to contact " + clientUrl + " for " + item.getGuid()+". status:"+ret);
                    }else {
                        logger.info("sent "+item.getGuid()+" to "+clientUrl);
                        nDone++;
                    }
                    i++;
                }
            }
            // the file counts as sent only when every item is; else it is sent whole again
            if (nDone==nItems) ret=200;
            else if (ret==200 || ret==202) ret=-1;
        }catch (Exception e){
            // A read or parse failure, or any exception while posting, gives -1.
            logger.warn("error parsing rss:",e);
            ret=-1;

        }
        return ret;

    }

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
        try{
            // doPost returns 200 only when every item was answered with 200 or 202, so a partial
            // run never counts as sent here.
            if (doPost(f)==200){
                logger.info("sent "+f.getAbsolutePath()+" to "+clientUrl);
                dq(); // this is important!
                f.delete();
                bResult=true;
                delayReset();
            }else {
                checkError(f);
            }
        }catch (Exception e){
            logger.warn("could not resend " + f.getAbsolutePath(), e);
        }
        return bResult;

    }

    /**
     * The whole incoming XML is queued as one file and split into items only when doPost posts it.
     */
    public int send(String id, String xml) {
        return q(write(id, xml));
    }


}
