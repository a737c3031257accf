package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.util.Set;

/**
 * <p>
 * A <code>Database</code> is a group of processes running sharing a common catalog and database administrators.
 * </p>
 */
public interface Database {
    /**
     * Get the database name
     *
     * @return the name of the database
     */
    String getName();

    /**
     * Get the domain from which this database was constructed
     * 
     * @return the domain from which this database was constructed
     */
    Domain getDomain();

    /**
     * Get the set of processes that are believed to belong to this database.
     *
     * @return the set of the processes known to belong to this database
     */
    public Set<Process> getProcesses();

    /**
     * Determine if this database has any processes that are alive. As processes die, this
     * method may return false until a new process is started.
     *
     * @return whether this database is alive
     */
    public boolean isActive();

    /**
     * Add a process listener to the database.
     *
     * @param listener a listener that is notified of new processes against this database and
     * ended processes
     */
    public void addProcessListener(ProcessListener listener);

    /**
     * Request that this database be quiesced.
     *
     * @throws IOException if the database could not be quiesced
     */
    void quiesce() throws IOException;

    /**
     * Request that this database be set in the unquiesced state.
     *
     * @throws IOException if the database could not be unquiesced
     */
    void unquiesce() throws IOException;

    /**
     * Validate that the database is in a readable state.
     *
     * @throws IOException if the database could not be validated
     */
    void validate() throws IOException;

    /**
     * Request that this database be shutdown.
     *
     * @throws IOException if there was a problem shutting down the database
     */
    void shutdown() throws IOException;

    /**
     * <p>
     * Request that this database be shutdown and wait for no more than a specified timeout.
     * If the database is already shutdown at the time this method is called, <code>true</code>
     * is returned.
     * </p>
     * <p>
     * The timeout must not be negative; a value of 0 is allowed but serves only to instruct the
     * database to shutdown and immediately return <code>false</code> to the caller.
     * </p>
     * 
     * @param timeoutMillis maximum time to wait for the database to shut down
     * @return <code>true</code> if the database shuts down before the timeout elapses
     * @throws IOException if there was a problem shutting down the database
     * @throws InterruptedException if this thread is interrupted
     */
    boolean shutdown(long timeoutMillis) throws IOException, InterruptedException;

    /**
     * Encode this database as a list of <code>Process</code> entities for serialization.
     *
     * @param includeLiveDetail whether to include live detail for connected parts
     * @return an XML <code>Tag</code> representing this database
     */
    public Tag encode(boolean includeLiveDetail);
}
