package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

/**
 * Receives the messages of a ServerMonitor, by name, and the failure of its connection.
 */
public interface MonitorListener {
    void eventReceived(Tag tag) throws XmlException;
    void statusReceived(Tag tag) throws XmlException;
    void itemsReceived(Tag tag) throws XmlException;
    void logMessageReceived(Tag tag) throws XmlException;
    void monitorFailed(Exception exception);
}
