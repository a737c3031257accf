/*
 * Receives process events: ManagedDatabase calls processAvailable for newly added processes and
 * processEnded for every reported end.
 */
package com.bridarix.entity;

public interface ProcessListener {
    void processAvailable(Process proc);
    void processEnded(Process proc, String reason);
    void processFailed(Agent host, String reason);
}
