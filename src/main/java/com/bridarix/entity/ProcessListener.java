package com.bridarix.entity;

public interface ProcessListener {
    void processAvailable(Process proc);
    void processEnded(Process proc, String reason);
    /**
     * ManagedDomain and DomainAdapter receive this second argument as a reason.
     */
    void processFailed(Agent host, String name);
}
