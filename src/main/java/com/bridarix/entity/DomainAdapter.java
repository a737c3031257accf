/*
 * Subclasses override only the DomainListener callbacks they need; because the class is concrete,
 * it must give a body for every abstract method of that interface.
 */
package com.bridarix.entity;

/**
 * A convenience class that implements the DomainListener interface.
 * All implemented methods are no-ops.
 */
public class DomainAdapter implements DomainListener {
    public void peerAvailable(Agent peer) { }
    public void peerEnded(Agent peer) { }

    public void processAvailable(Process p) { }
    public void processEnded(Process p, String reason) { }
    public void processFailed(Agent host, String reason) { }

    public void databaseActive(Database db) { }
    public void databaseInactive(Database db) { }

    public void statusUpdateStarting(Agent broker) { }
    public void statusUpdateFinished(Agent broker) { }
    public void statusUpdateFailed(Agent broker, Throwable cause) { }
    /**
     * Takes no arguments; ManagedDomain calls it when its entry broker ends while the domain is
     * still connected.
     */
    public void domainEntryFailed() { }
}
