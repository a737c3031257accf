package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.net.InetAddress;
import java.util.Map;

/**
 * What a process is started with: its host, database, entry broker and options.
 */
public interface ProcessSpec {
    InetAddress getAddress();
    String getDbName();
    String getEntryBroker();
    Map<String, String> getOptions();
    /**
     * The name of the tag that encode writes and AbstractProcessSpec.createSpec reads back.
     */
    String getProcessType();
    Tag encode();
}
