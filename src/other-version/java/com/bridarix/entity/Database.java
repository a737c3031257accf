package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.util.Set;

/**
 * A named database in a domain, giving access to its live processes and to requests that act on
 * the whole database.
 */
public interface Database {

	/**
	 * Get the name of the database
	 * 
	 * @return the name of the database
	 */
	String getName();

	/**
	 * Gets the domain of which this database is a member.
	 * 
	 * @return the domain
	 */
	Domain getDomain();

	/**
	 * Get a set of all live processes for this database.
	 * 
	 * @return a set of processes
	 */
	Set<Process> getProcesses();

	/**
	 * Tests whether at least one process of this database is running.
	 * 
	 * @return true if the database is active
	 */
	boolean isActive();

	void addProcessListener(ProcessListener listener);

	/**
	 * Places the active database into a non-operating state. The database can
	 * be resumed with {@link Database#unquiesce()}.
	 * 
	 * @throws IOException
	 *             if the quiesce message has not been received
	 */
	void quiesce() throws IOException;

	/**
	 * Resumes an inactive database.
	 * 
	 * @throws IOException
	 *             if the unquiesce request fails
	 */
	void unquiesce() throws IOException;

	/**
	 * Like the other control requests here, a failure surfaces as an IOException.
	 */
	void validate() throws IOException;

	/**
	 * Shut down the database.
	 * 
	 * @throws IOException
	 *             if the shutdown request cannot be sent
	 */
	void shutdown() throws IOException;

	/**
	 * Shut down the database, waiting at most the given timeout for it to
	 * report that it has shut down.
	 * 
	 * @throws IOException
	 *             if the shutdown request cannot be sent
	 */
	boolean shutdown(long timeout) throws IOException, InterruptedException;

	boolean softShutdown(long localTimeout, long remoteTimeout)
			throws IOException, InterruptedException;

	Tag encode(boolean includeProcessLiveDetail);

	boolean hasStorageManagers();
}
