package it.jrc.alert;

import it.jrc.emmutils.FileExtFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the alerts defined in the *.xml files of the alerts folder and scores texts against them.
 * A reload builds a new list, so texts being scored keep the list they started with.
 */
public class AlertManager {
    private Logger logger = LogManager.getLogger("it.jrc.alert.AlertManager");
    private volatile ArrayList<Alert> alerts = new ArrayList<Alert>();

    /**
     * (re)loads the alert definitions; a file that fails to parse is logged and skipped
     * 
     * @return false when no alert could be loaded: the alerts already loaded are kept
     */
    public synchronized boolean alertInit(String dir) {
        ArrayList<Alert> loaded = new ArrayList<Alert>();
        File[] xmlFiles = new File(dir).listFiles(new FileExtFilter(".xml"));
        logger.info("we found " + (xmlFiles == null ? 0 : xmlFiles.length) + " alert files in " + dir);
        if (xmlFiles != null) {
            for (File xml : xmlFiles) {
                try {
                    DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = docBuilder.parse(xml);
                    NodeList alertList = doc.getElementsByTagName("alert");
                    for (int i = 0; i < alertList.getLength(); i++) {
                        loaded.add(new Alert((Element) alertList.item(i), xml.getName()));
                    }
                } catch (Exception e) {
                    logger.error("Error parsing alert definitions in " + xml.getName(), e);
                }
            }
        }
        if (loaded.isEmpty()) {
            logger.error("no alerts loaded from " + dir);
            return false;
        }
        alerts = loaded;
        logger.info(loaded.size() + " alerts loaded");
        return true;
    }

    /**
     * @return each alert that found at least one of its patterns in the text, with its result
     */
    public HashMap<Alert, AlertResult> filter(String text) {
        ArrayList<Alert> current = alerts;
        ArrayList<HashMap<String, PatternMatch>> profiles = new ArrayList<HashMap<String, PatternMatch>>();
        for (Alert alert : current) {
            profiles.add(alert.match(text));
        }
        AlertMatchResult match = new AlertMatchResult(profiles);
        HashMap<Alert, AlertResult> result = new HashMap<Alert, AlertResult>();
        for (int nPos = 0; nPos < current.size(); nPos++) {
            if (!profiles.get(nPos).isEmpty()) {
                result.put(current.get(nPos), new AlertResult(match, nPos));
            }
        }
        return result;
    }

    public String Info() {
        StringBuilder sInfo = new StringBuilder(1024);
        sInfo.append("<alerts>");
        for (Alert alert : alerts) {
            sInfo.append(alert.info());
        }
        sInfo.append("</alerts>");
        return sInfo.toString();
    }

    /**
     * @return the name of the file that defines the alert, "" when it is unknown
     */
    public String alertInfo(String id) {
        for (Alert alert : alerts) {
            if (alert.getID().equals(id)) {
                return alert.getDefinitionFile();
            }
        }
        return "";
    }

    public void destroy() {
        alerts = new ArrayList<Alert>();
    }
}
