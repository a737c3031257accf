/*
 * Gives the DomainListener callbacks empty bodies, so that callers such as connectToBroker can be
 * handed a listener that overrides only the notifications it needs.
 */
package com.bridarix.entity;

public class DomainAdapter implements DomainListener {

	@Override
	public void peerAvailable(Agent peer) {
	}

	@Override
	public void peerEnded(Agent peer) {
	}

	@Override
	public void processAvailable(Process process) {
	}

	@Override
	public void processEnded(Process process, String reason) {
	}

	@Override
	public void processFailed(Agent host, String reason) {
	}

	@Override
	public void processStatusUpdated(Process process, String status) {
	}

	@Override
	public void databaseActive(Database db) {
	}

	@Override
	public void databaseInactive(Database db) {
	}

	/**
	 * Runs before the entry broker's status replay; by default it does nothing.
	 */
	@Override
	public void statusUpdateStarting(Agent broker) {
	}

	@Override
	public void statusUpdateFinished(Agent broker) {
	}

	@Override
	public void statusUpdateFailed(Agent broker, Throwable cause) {
	}

	@Override
	public void domainEntryFailed() {
	}
}
