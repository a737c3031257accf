package com.bridarix.entity;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * An <code>Agent</code> provides access to and control over processes
 * on a host in the domain. An agent responds to requests to start and stop processes.
 */
public interface Agent extends AddressableEntity {
    /**
     * The default port on which an agent or broker listens for connections
     */
    public static final int REGISTRATION_PORT = 48004;

    /**
     * An <code>Agent</code> is identified by a unique id within the domain
     *
     * @return the agent's unique id
     */
    public String getId();

    /**
     * Determine whether this entity is the broker
     * @return whether this entity is the broker
     */
    public boolean isBroker();

    /**
     * Start a process at this agent with specified options. This method blocks until the
     * process starts or fails to start.
     *
     * @param spec specification of the process to be started
     * @param timeoutMillis time in milliseconds to wait; 0 to wait
     *                      indefinitely
     * @return running process matching specifications
     * @throws IOException if the process failed to start
     * @throws InterruptedException if interrupted while waiting for process to start
     * @throws TimeoutException if time expires before an answer is received
     */
    public Process startProcess(ProcessSpec spec, long timeoutMillis)
            throws IOException, InterruptedException, TimeoutException;

    /**
     * Start a process at this agent with specified options. This method blocks until the
     * process starts or fails to start.
     * <p/>
     * The <code>addlOptions</code> parameter takes precedence over options specified in the
     * specification.
     * @param spec specification of the process to be started
     * @param addlOptions additional or overridden options, not going to be saved in the configuration
     * @param timeoutMillis time in milliseconds to wait; 0 to wait
     *                      indefinitely
     * @return running process matching specifications
     * @throws IOException if the process failed to start
     * @throws InterruptedException if interrupted while waiting for process to start
     * @throws TimeoutException if time expires before an answer is received
     */
    public Process startProcess(ProcessSpec spec, Map<String, String> addlOptions, long timeoutMillis)
            throws IOException, InterruptedException, TimeoutException;

    /**
     * Request that this agent start a new process. Notification of
     * the new process is asynchronous.
     *
     * @param spec details of the process to be started
     * @throws IOException if an error occurs
     */
    public void requestProcessStart(ProcessSpec spec) throws IOException;

    /**
     * Request that this agent start a new process. Notification of
     * the new process is asynchronous.
     * <p/>
     * The <code>addlOptions</code> parameter takes precedence over options specified in the
     * specification.
     * @param spec details of the process to be started
     * @param addlOptions additional or overridden options, not going to be saved in the configuration
     * @throws IOException if an error occurs
     */
    public void requestProcessStart(ProcessSpec spec, Map<String, String> addlOptions) throws IOException;


    /**
     * Request the end of a specific process.
     *
     * @param pid process ID of process to be stopped
     * @return the exit code of the stopped process
     * @throws IOException if the process could not be stopped
     */
    public int requestStopProcess(int pid) throws IOException;
}
