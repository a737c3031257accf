/*
 * Declares a domain's contract: its name, peer agents looked up by agent id, databases looked up
 * by name, listener registration, disconnection, a connection flag and license retrieval.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.util.Set;

public interface Domain {
    // PUBLIC
    String getName();

    // agents
    void addPeerListener(PeerListener peerListener);
    Set<Agent> getPeers();
    Agent getPeer(String agentId);

    // databases
    void addDatabaseListener(DatabaseListener databaseListener);
    Set<Database> getDatabases();
    Database getDatabase(String dbName);

    void disconnect();

    // administrative
    boolean isConnected();
    Tag getLicense() throws IOException;
}
