package com.bridarix.entity;

import java.io.IOException;
import java.util.Set;

/**
 * A management domain reached through one entry broker. Peers, databases and listener registration
 * are all scoped to it.
 */
public interface Domain {
	
	/**
	 * Get the name of the domain
	 * @return the name of the domain
	 */
	String getName();
	
	/**
	 * Add a listener for domain peer agents. This is a convenience function
	 * that allows a subset of the domain listeners to be notified.
	 * @param listener the PeerListener to receive callbacks
	 */
	void addPeerListener(PeerListener listener);
	
	/**
	 * Get a set of all peer agents in the domain
	 * @return a set of peer agents
	 */
	Set<Agent> getPeers();
	
	/**
	 * Get a peer agent by its ID string
	 * @param id the ID of the agent
	 * @return the agent, or null if not found
	 */
	Agent getPeer(String id);
	
	/**
	 * Add a listener for database activity. This is a convenience function
	 * that allows a subset of the domain listeners to be notified.
	 * @param listener the DatabaseListener to receive callbacks
	 */
	void addDatabaseListener(DatabaseListener listener);
	
	Set<Database> getDatabases();
	
	Database getDatabase(String dbName);
	
	/**
	 * Disconnect from the domain. Notifications shall cease from all agents
	 * in the domain.
	 */
	void disconnect();

	/**
	 * Test whether the connection to the entry broker is alive.
	 * @return true if the domain can currently be offered management service
	 */
	boolean isConnected();
	
	/**
	 * ConnectedProcess casts this to ConnectedBroker to send management messages, so
	 * implementations must return one.
	 */
	Agent getEntryBroker();

	License getLicense() throws IOException;

	void setLicense(String key) throws IOException;

	void createAdministrator(String username, String password) throws IOException;

	void removeAdministrator(String username) throws IOException;

	void setConfigurationValue(String key, String val) throws IOException;
	
	String getConfigurationValue(String key) throws IOException;
}
