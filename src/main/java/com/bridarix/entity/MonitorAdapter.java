package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

/**
 * A MonitorListener whose callbacks do nothing; override only those of interest.
 */
public class MonitorAdapter implements MonitorListener {
    public void eventReceived(Tag tag) throws XmlException { }
    public void statusReceived(Tag tag) throws XmlException { }
    public void itemsReceived(Tag tag) throws XmlException { }
    public void logMessageReceived(Tag tag) throws XmlException { }
    public void monitorFailed(Exception exception) { }
}
