package com.bridarix.entity;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * Java class for an agent in the domain.
 * </p>
 */
public interface Agent extends AddressableEntity {
    /**
     * The default agent registration port.
     */
    int REGISTRATION_PORT = 48004;
    
    /**
     * Is this a broker process?
     */
    boolean isBroker();

    /**
     * Get a reference to the Domain this process belongs to
     */
    Domain getDomain();

    /**
     * Keep a set of all processes on this host in the domain.  Need to remove
     * them when they shut down!
     */
    Set<Process> getProcesses();

    /**
     * Ask this host to start a particular process.
     *
     * @throws IOException If remote startup failed.
     * @throws InterruptedException If the startup was interrupted.
     * @throws TimeoutException If startup didn't complete in the allotted time
     * @return a Process object (as soon as we know the PID of the new process)
     */
    Process startProcess(ProcessSpec ps, long timeOut) throws IOException, InterruptedException, TimeoutException;

    /**
     * Ask this host to start a particular process.
     *
     * @param startOptions additional options to be applied to the new process.
     * @throws IOException If remote startup failed.
     * @throws InterruptedException If the startup was interrupted.
     * @throws TimeoutException If startup didn't complete in the allotted time
     * @return a Process object (as soon as we know the PID of the new process)
     */
    Process startProcess(ProcessSpec ps, Map<String, String> startOptions, long timeOut) throws IOException, InterruptedException, TimeoutException;

    /**
     * Ask this host to start a particular process.  This is a non-blocking call;
     * a response will be delivered later by an event.
     *
     * @throws IOException If remote startup failed.
     */
    void requestProcessStart(ProcessSpec ps) throws IOException;

    /**
     * Ask this host to start a particular process.  This is a non-blocking call;
     * a response will be delivered later by an event.
     *
     * @param startOptions additional options to be applied to the new process.
     * @throws IOException If remote startup failed.
     */
    void requestProcessStart(ProcessSpec ps, Map<String, String> startOptions) throws IOException;

    /**
     * Ask this host to stop a particular process.
     *
     * @param  pid   The id of the process.
     * @return The resulting exit code.
     * @throws IOException If remote shutdown failed.
     */
    int requestStopProcess(int pid) throws IOException;

    /**
     * Each agent has a unique identifier that persists across restarts
     */
    String getId();
}
