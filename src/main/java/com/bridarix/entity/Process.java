/*
 * Declares a running process as an addressable entity: its agent, pid and database name, liveness
 * and transactional kind, specification and configuration, query and shutdown control, and XML
 * encoding.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.util.Map;

public interface Process extends AddressableEntity {
    // info
    boolean isAlive();
    boolean isTransactional();
    String getAgentId();
    int getPid();
    String getDbName();

    ProcessSpec getSpecification();
    Map<String, String> getConfiguration() throws IOException;

    // control
    Tag queryProcess(String request) throws IOException;
    void requestShutdown() throws IOException;
    boolean requestShutdown(long timeout) throws IOException, InterruptedException;

    // formatting
    Tag encode(boolean live);
}
