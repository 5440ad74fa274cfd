/*
 * Builds the outgoing queues from an XML definition file and fans each document out to them.
 * initQs reads every queue element and creates a DispatchQ for type "rss" or no type, a LocalQ for
 * "local" and a LegacyQ for "legacy"; any other type is skipped without a message. Each queue gets
 * the alert and length from setQAlert, which must therefore be called first, and is initialised
 * and started before being recorded. The send overloads write to all queues, to one by name or to
 * a given queue, turning a negative result from a queue's send into an exception.
 */
package it.jrc.dispatcher;

import it.jrc.emmutils.Utils;
import it.jrc.rss.RSS;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Dispatcher {
    private Logger logger = LogManager.getLogger("it.jrc.dispatcher.QHandler");
    /**
     * Queues in definition-file order; the broadcasting sends walk this list, and it is null until
     * initQs runs.
     */
    private ArrayList<Q> Qs;
    /**
     * The same queues keyed by name; a repeated name replaces the earlier map entry while both
     * queues stay in Qs and still receive broadcasts.
     */
    private HashMap<String,Q> QbyName;
    private QAlert alert=null;
    private int nHigh;

    public void setQAlert(int n , QAlert a){
        alert=a;
        nHigh = n;
    }

    /**
     * The alert is set before init() and start() are called on the queue.
     */
    private void initializeQ(Q q){
        q.setAlert(nHigh,alert);
        q.init();
        q.start();
    }

    public Vector<Q> initQs(String qDefFile, String qBase) throws Exception{
        Qs = new  ArrayList<Q>();
        QbyName = new HashMap<String,Q>();
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setIgnoringElementContentWhitespace(true);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // DocumentBuilder.parse(String) treats qDefFile as a URI.
        Document qDoc = docBuilder.parse (qDefFile);

        // Matches queue elements at any depth, in document order.
        NodeList qList = qDoc.getElementsByTagName ("queue");


        for(int qi=0;qi<qList.getLength();qi++) {
            Element qElem = (Element)qList.item(qi);
            String qName = qElem.getAttribute ("name");
            logger.info ("q name = " + qName);
            String qType = qElem.getAttribute("type");
            logger.info ("q type = " + qType);
            String qUrl = qElem.getAttribute("url");
            logger.info ("q url = " + qUrl);
            String qDir = qElem.getAttribute("dir");
            logger.info ("q dir = " + qDir);
            String qForward = qElem.getAttribute("forward");
            logger.info ("q forward = " + qForward);

            // Ignore entries are read for every queue but only LegacyQ receives them; each is the
            // text of an ignore element, e.g. "html" to leave that field out of legacy posts.
            NodeList exList = qElem.getElementsByTagName("ignore");
            Vector exclude=new Vector();
            for (int exi=0;exi<exList.getLength();exi++){
                String ignore= Utils.getNodeValue(exList.item(exi));
                logger.info ("ignore "+ignore);
                exclude.add(ignore);
            }


            // A missing type attribute reads as the empty string, so it yields a dispatch queue,
            // which is always placed under qBase.
            if (qType.equals("") || qType.equals("rss")){
                    logger.info ("adding dispatch q: "+qName);
                    DispatchQ q =new DispatchQ(qName,qBase,qUrl,qForward);
                    initializeQ(q);
                    Qs.add(q);
                    QbyName.put(qName,q);
            } else if (qType.equals("local")){
                // Only local queues use the dir attribute, falling back to qBase when it is empty.
                if (qDir.equals("")) qDir = qBase;
                logger.info ("adding local q: "+qName+" at "+qDir);
                LocalQ q =new LocalQ(qName,qDir,qUrl,qForward);
                    initializeQ(q);
                    Qs.add(q);
                    QbyName.put(qName,q);
            } else if (qType.equals("legacy")){
                logger.info ("adding legacy q: "+qName);
                LegacyQ q = new LegacyQ (qName,qBase,qUrl,exclude);
                 initializeQ(q);
                 Qs.add(q);
                QbyName.put(qName,q);
            }

        }
        // Returns a new Vector holding the queues; later changes to Qs are not seen in it.
        return new Vector(Qs);
    }

    public Set<String> getQNames(){
        return QbyName.keySet();
    }

    public ArrayList<Q> getQs(){
        return Qs;
    }

    public Q getQbyName(String qName){
        return QbyName.get(qName);
    }

    /**
     * No origin filtering here; the first queue whose send is negative aborts the loop, so earlier
     * queues keep the document and later ones never get it.
     */
    public void send(String id,String xml)throws Exception{
        for (int qi=0;qi<Qs.size();qi++){
            Q q=Qs.get(qi);
            if (q.send(id,xml)<0)
                throw new Exception ("Q cacheing error: could not write file to disk");
        }
    }

    /**
     * The origin is the value of the emm:origin element, or null when it is absent; only queues
     * whose allows() accepts it are written to.
     */
    public void send(RSS rss) throws Exception{
            String id=rss.getGuid();
            String xml=rss.toString();
            SimpleElement orig = rss.getElement("emm:origin");
            String origin = null;
            if (orig != null)
                origin=orig.getValue();
            for (int qi=0;qi<Qs.size();qi++){
            Q q=Qs.get(qi);
            if (q.allows(origin)) {
                if (q.send(id,xml)<0)
                    throw new Exception("Q cacheing error: could not write file to disk");
            }else{
                logger.debug("{} does not forward {}",q.getName(),origin);
            }
        }
    }

    /**
     * An unknown queue name is only logged, while a write failure throws.
     */
    public void send(String qName, String id,String xml) throws Exception{
        Q q=QbyName.get(qName);
        if (q!=null) {
            if (q.send(id,xml)<0)
                throw new Exception("Q cacheing error: could not write file to disk");
        } else{
        logger.warn("Q "+qName+" does not exist");
        }
    }

    public void send(Q q, String id,String xml) throws Exception{
        if (q!=null) {
            if (q.send(id,xml)<0)
                throw new Exception("Q "+q.getName()+" cacheing error: could not write file to disk ");
        } else{
        logger.warn("Q does not exist");
        }
    }
    /**
     * The first else belongs to the allows() check and the last to the null check, so a null queue
     * is logged as missing and a refused origin at debug level.
     */
    public void send(Q q, RSS rss) throws Exception{
        String id=rss.getGuid();
        String xml=rss.toString();
        SimpleElement orig = rss.getElement("emm:origin");
        String origin = null;
        if (orig != null)
            origin=orig.getValue();
                if (q!=null)
                    if (q.allows(origin)) {
                        if (q.send(id,xml)<0)
                            throw new Exception("Q " + q.getName()+" cacheing error: could not write file to disk ");
                    }else{
                        logger.debug("{} does not forward {}",q.getName(),origin);
                    }
        else{
            logger.warn("Q does not exist");
        }
    }

    /**
     * Calls end() then join() on each queue in turn; any exception from join is swallowed so the
     * remaining queues are still stopped.
     */
    public void destroy(){
        for (int i=0;i<Qs.size();i++){
            Q q = Qs.get(i);
            q.end();
            try{
            q.join();}
            catch (Exception e){}
        }
    }
}
