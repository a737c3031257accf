package com.bridarix.entity;

/**
 * <p>
 * Java class for Broker objects in the domain.
 * </p>
 */
public interface Broker extends Agent {
    /**
     * Add an event listener for 'process started' events.
     */
    public void addProcessListener(ProcessListener l);


    /**
     * Add an event listener for 'peer connected' events.
     */
    public void addPeerListener(PeerListener l);

    /**
     * Tell this broker that we want to close the connection.
     */
    public void disconnect();
}
