package com.bridarix.entity;

/**
 * ConnectedBroker calls these in order: statusUpdateStarting, then peerAvailable for the entry
 * broker, then one call per peer and process in the status, then statusUpdateFinished, or
 * statusUpdateFailed if the status could not be applied.
 */
public interface DomainListener extends PeerListener, ProcessListener,
		DatabaseListener {

	/**
	 * The status update corresponding to an entry broker connection was just
	 * received. The first peer listener invocation for this agent will
	 * represent the peerAvailable() call for the entry broker.
	 * 
	 * @param broker
	 *            the new entry broker
	 */
	void statusUpdateStarting(Agent broker);

	/**
	 * This notification indicates that the status update message has been
	 * delivered to all listeners for the specified entry broker.
	 * 
	 * @param broker
	 *            the new entry broker
	 */
	void statusUpdateFinished(Agent broker);

	/**
	 * This notification indicates that the status update was not processed for
	 * the specified entry broker.
	 * 
	 * @param broker
	 *            the new entry broker
	 * @param cause
	 *            the reason for failure
	 */
	void statusUpdateFailed(Agent broker, Throwable cause);

	/**
	 * This notification indicates that the connection to the entry broker has
	 * terminated.
	 */
	void domainEntryFailed();
}
