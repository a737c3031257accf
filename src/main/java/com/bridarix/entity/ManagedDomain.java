package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An implementation of the <tt>Domain</tt> interface
 * that connects to an entry broker.
 * Instances of this class track the peers and databases of the domain
 * as they come and go, and notify their listeners of those events.
 * If the entry broker ends, another known broker is tried as the new entry.
 */
public class ManagedDomain implements Domain {
    /**
     * The name is not final because a status update may replace it. It is written and read under
     * the object lock.
     */
    private String name;
    private final String user;
    private final String password;
    /**
     * This reference is replaced when the entry broker ends and another known broker accepts a
     * connection.
     */
    private final AtomicReference<Broker> entryBrokerRef = new AtomicReference<Broker>();
    private final Map<String, Agent> peers = new ConcurrentHashMap<String, Agent>();
    /**
     * Filled by peerAvailable and by getPeerByAddr lookups. When an agent ends, every address that
     * maps to its id is removed.
     */
    private final Map<InetSocketAddress, Agent> peersByAddr = new ConcurrentHashMap<InetSocketAddress,Agent>();
    private final DomainListener domainListener;
    private final ConcurrentMap<String, ManagedDatabase> databases = new ConcurrentHashMap<String, ManagedDatabase>();
    private final Collection<PeerListener> peerListeners = new ConcurrentLinkedQueue<PeerListener>();
    private final Collection<DatabaseListener> dbListeners = new ConcurrentLinkedQueue<DatabaseListener>();
    /**
     * Written by the constructor, by disconnect and by listener callbacks during failover, and
     * read by callers, so it is volatile.
     */
    private volatile boolean connected = false;

    public ManagedDomain(String entryAddress) throws IOException {
        // The port used whenever none is given, both here and in getPeerByAddr.
        this(entryAddress, Agent.REGISTRATION_PORT);
    }

    public ManagedDomain(String entryAddress, int port) throws IOException {
        this(InetAddress.getByName(entryAddress), port);
    }

    public ManagedDomain(InetAddress entryAddress) throws IOException {
        this(entryAddress, Agent.REGISTRATION_PORT);
    }

    public ManagedDomain(InetAddress entryAddress, int port) throws IOException {
        this(entryAddress, port, null);
    }

    public ManagedDomain(InetAddress entryAddress, DomainListener delegatedListener) throws IOException {
        this(entryAddress, Agent.REGISTRATION_PORT, delegatedListener);
    }

    public ManagedDomain(InetAddress entryAddress, int port, DomainListener delegatedListener) throws IOException {
        this(entryAddress, port, null, null, delegatedListener);
    }

    /**
     * The listener wrapper must exist before connecting because connectToBroker is given it.
     * Connected is set only after the connection succeeds, so a failed connection makes the
     * constructor throw. A delegated listener receives peer and database events through the
     * listener lists, and the remaining events are forwarded by DomainListenerImpl.
     */
    public ManagedDomain(InetAddress entryAddress, int port, String user, String password, DomainListener delegatedListener) throws IOException {
        this.user = user;
        this.password = password;
        if (delegatedListener != null) {
            // the caller's listener also receives peer and database events
            peerListeners.add(delegatedListener);
            dbListeners.add(delegatedListener);
        }
        this.domainListener = new DomainListenerImpl(delegatedListener);
        entryBrokerRef.set(ConnectedBroker.connectToBroker(entryAddress, port, domainListener, user, password));
        connected = true;
        // The name initially comes from the entry broker and is refreshed at every status update.
        setDomainName(entryBrokerRef.get().getDomainName());
    }

    /**
     * Retrieve the name of this domain.
     *
     * @return the name
     */
    public synchronized String getName() {
        return name;
    }

    /**
     * Add a peer listener.
     *
     * @param peerListener a peer listener
     */
    public void addPeerListener(PeerListener peerListener) {
        peerListeners.add(peerListener);
    }

    /**
     * Get all peers which are currently known from this domain.
     *
     * @return the set of peers
     */
    public Set<Agent> getPeers()  {
        // Returns a copy, so later peer changes do not affect it.
        return new HashSet<Agent>(peers.values());
    }

    /**
     * Retrieve a peer from this domain, or <tt>null</tt> if this domain does not contain this agent.
     *
     * @param id the agent
     * @return the agent data
     */
    public Agent getPeer(String id) {
        return peers.get(id);
    }

    /**
     * Add a database listener.
     *
     * @param databaseListener a database listener
     */
    public void addDatabaseListener(DatabaseListener databaseListener) {
        dbListeners.add(databaseListener);
    }

    /**
     * Retrieve the list of databases currently active in this domain.
     *
     * @return the database list
     */
    public Set<Database> getDatabases() {
        // Always returns a new set the caller may change, empty when no database is known.
        if (databases.isEmpty()) {
            return new HashSet<Database>();
        }
        return new HashSet<Database>(databases.values());
    }

    /**
     * Retrieved a database which is currently and actively hosted in this domain, or <tt>null</tt> if this domains does not contain it.
     *
     * @param name the database name
     * @return the database
     */
    public Database getDatabase(String name) {
        return databases.get(name);
    }

    /**
     * Disconnect the domain object from its entry broker and report all known processes and peers as ended.
     */
    public void disconnect() {
        // Calling this twice throws, as does calling it after the entry broker was lost and no
        // other broker took over.
        if (!connected) {
            throw new IllegalStateException("Domain is not connected");
        }
        // Clearing the flag before peers are reported ended keeps peerEnded from starting a
        // failover when the entry broker itself is reported.
        connected = false;
        entryBrokerRef.get().disconnect();
        // processEnded removes a database from the map once its last process ends. The
        // ConcurrentHashMap iterator tolerates that removal during this loop.
        for (final Database d : databases.values()) {
            for (final Process p : d.getProcesses()) {
                domainListener.processEnded(p, null);
            }
        }
        for (final Agent p : peers.values()) {
            domainListener.peerEnded(p);
        }
    }

    /**
     * Check if this domain is connected to an entry broker.
     *
     * @return <tt>true</tt> if this domain is connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Get license content.  This requests the current license from the entry broker.
     *
     * @return the current license
     * @throws IOException if an I/O error occurs getting the license
     */
    public Tag getLicense() throws IOException {
        // Uses its own secure connection to the entry broker and does not check the connected
        // flag. The socket is shut down after the reply is read, whether or not reading succeeds.
        Tag message = new Tag("Request");
        message.addAttribute("Service", "License");
        message.addAttribute("Action", "GetCurrentLicense");
        SecureSocketListener sl = new SecureSocketListener();
        final Agent entryBroker = entryBrokerRef.get();
        sl.connect(entryBroker.getAddress(), entryBroker.getPort());
        sl.secureSession("License", user, password);
        sl.send(message);
        try {
            return sl.getXmlMessage();
        } finally {
            sl.shutdown();
        }
    }

    /**
     * Get the peer agent running on a host by IP address.
     *
     * @param address the peer address
     * @return the peer agent, or <tt>null</tt>
     * @throws IOException if the peer could not be contacted, or other I/O error occurs
     */
    public Agent getPeerByAddr(final String address) throws IOException {
        return getPeerByAddr(InetAddress.getByName(address), Agent.REGISTRATION_PORT);
    }

    /**
     * Get the peer agent running on a host and listening at the given port, by IP address.
     *
     * @param address the peer address
     * @param port the peer listening port
     * @return the peer agent, or <tt>null</tt>
     * @throws IOException if the peer could not be contacted, or other I/O error occurs
     */
    public Agent getPeerByAddr(final String address, final int port) throws IOException {
        return getPeerByAddr(InetAddress.getByName(address), port);
    }

    /**
     * Get the peer agent running on a host by IP address.
     *
     * @param address the peer address
     * @return the peer agent, or <tt>null</tt>
     * @throws IOException if the peer could not be contacted, or other I/O error occurs
     */
    public Agent getPeerByAddr(final InetAddress address) throws IOException {
        return getPeerByAddr(address, Agent.REGISTRATION_PORT);
    }

    /**
     * Get the peer agent running on a host and listening at the given port, by IP address.
     *
     * @param address the peer address
     * @param port the peer listening port
     * @return the peer agent, or <tt>null</tt>
     * @throws IOException if the peer could not be contacted, or other I/O error occurs
     */
    public Agent getPeerByAddr(final InetAddress address, final int port) throws IOException {
        // Checks the address cache first, and otherwise asks the host for its identity. Returns
        // null when the host reports another domain, when its agent id is not a known peer, or
        // when it answers with an Error. Only known peers are cached, and other I/O errors
        // propagate.
        if (!connected) {
            throw new IllegalStateException("Domain is not connected");
        }
        final InetSocketAddress addr = new InetSocketAddress(address, port);
        Agent peer = peersByAddr.get(addr);
        if (peer != null) {
            return peer;
        }
        Tag request = new Tag("Request");
        request.addAttribute("Service", "Identity");
        try {
            Tag response = sendRequest(request, address, port);
            if (!getName().equals(response.getAttribute("Domain"))) {
                // host is not in our domain
                return null;
            }
            peer = getPeer(response.getAttribute("AgentId"));
            if (peer != null) {
                peersByAddr.put(addr, peer);
            }
            return peer;
        } catch (XmlException xmle) {
            return null;
        }
    }

    Tag sendRequest(Tag request) throws IOException, XmlException {
        return sendRequest(request, entryBrokerRef.get().getAddress(), entryBrokerRef.get().getPort());
    }

    /**
     * Opens a new secure session for each request, named after the request's Service attribute. An
     * Error reply becomes an XmlException carrying its "text" attribute, or "Unknown" when that
     * attribute is absent.
     */
    Tag sendRequest(Tag request, InetAddress address, int port) throws IOException, XmlException {
        if (!connected) {
            throw new IllegalStateException("Domain is not connected");
        }
        SecureSocketListener sl = new SecureSocketListener();
        sl.connect(address, port);
        Tag response;
        try {
            sl.secureSession(request.getAttribute("Service"), user, password);
            sl.send(request);
            response = sl.getXmlMessage();
        } finally {
            sl.shutdown();
        }
        if (response.isNamed("Error")) {
            throw new XmlException(response.getAttribute("text", "Unknown"));
        }
        return response;
    }

    private synchronized void setDomainName(final String domainName) {
        this.name = domainName;
    }

    /**
     * Updates the domain's peer and database state before passing each event on to listeners.
     */
    private class DomainListenerImpl implements DomainListener {
        private final DomainListener delegatedListener;

        DomainListenerImpl(final DomainListener delegatedListener) {
            this.delegatedListener = delegatedListener;
        }

        public void peerAvailable(Agent peer) {
            peers.put(peer.getId(), peer);
            peersByAddr.put(new InetSocketAddress(peer.getAddress(), peer.getPort()), peer);
            for (final PeerListener listener : peerListeners) {
                listener.peerAvailable(peer);
            }
        }

        public void peerEnded(Agent peer) {
            peers.remove(peer.getId());
            // Removing while iterating is allowed on a ConcurrentHashMap. One agent may be cached
            // under several addresses, so every entry with a matching id is dropped.
            for (Map.Entry<InetSocketAddress, Agent> entry : peersByAddr.entrySet()) {
                if (entry.getValue().getId().equals(peer.getId())) {
                    peersByAddr.remove(entry.getKey());
                }
            }
            for (final PeerListener listener : peerListeners) {
                listener.peerEnded(peer);
            }
            // Failover runs when the entry broker ends while connected. The domain marks itself
            // disconnected, ends all processes, reports every known peer ended and clears both
            // maps. It then tries each known broker in turn, and the first success restores
            // connected. If none succeeds, the domain stays disconnected. The ended broker was
            // already removed from peers, so it is not retried.
            if (connected && peer.getId().equals(entryBrokerRef.get().getId())) {
                // connection to entry broker failed.  Try to find another broker to connect to.
                connected = false;
                if (delegatedListener != null) delegatedListener.domainEntryFailed();
                for (final Database db : databases.values()) {
                    for (final Process p : db.getProcesses()) {
                        processEnded(p, null);
                    }
                }
                // Peers are copied before the maps are cleared because the brokers to try come
                // from this copy.
                Set<Agent> knownAgents = new HashSet<Agent>(peers.values());
                for (final Agent knownAgent : knownAgents) {
                    for (final PeerListener listener : peerListeners) {
                        // These ends go straight to the peer listeners instead of through
                        // peerEnded, so no nested failover starts.
                        listener.peerEnded(knownAgent);
                    }
                }
                peers.clear();
                peersByAddr.clear();
                for (final Agent agent : knownAgents) {
                    if (!agent.isBroker()) {
                        continue;
                    }
                    try {
                        entryBrokerRef.set(ConnectedBroker.connectToBroker(agent.getAddress(), agent.getPort(), domainListener, user, password));
                    } catch (IOException ioe) {
                        // ignore; try another broker until one succeeds (or there aren't any left)
                        continue;
                    }
                    connected = true;
                    return;
                }
            }
        }

        /**
         * putIfAbsent settles two callbacks that create the same database at once. Only the winner
         * announces databaseActive, and the loser uses the stored instance. The delegated listener
         * hears of the process only after the database holds it.
         */
        public void processAvailable(Process p) {
            final String dbName = p.getDbName();
            ManagedDatabase db = databases.get(dbName);
            if (db == null) {
                db = new ManagedDatabase(dbName, ManagedDomain.this);
                if (databases.putIfAbsent(dbName, db) == null) {
                    for (final DatabaseListener listener : dbListeners) {
                        listener.databaseActive(db);
                    }
                } else {
                    db = databases.get(dbName);
                }
            }
            db.processNotification(p, false, null);
            if (delegatedListener != null) delegatedListener.processAvailable(p);
        }

        /**
         * The delegated listener is told before the database is updated. The database is removed,
         * and databaseInactive is sent, once its last process is gone.
         */
        public void processEnded(Process p, String reason) {
            if (delegatedListener != null) delegatedListener.processEnded(p, reason);
            String dbName = p.getDbName();
            ManagedDatabase db = databases.get(dbName);
            assert db != null : "process ended for database that was inactive";
            db.processNotification(p, true, reason);
            if (! db.isActive()) {
                databases.remove(dbName);
                for (final DatabaseListener listener : dbListeners) {
                    listener.databaseInactive(db);
                }
            }
        }

        public void processFailed(Agent host, String reason) {
            if (delegatedListener != null) delegatedListener.processFailed(host, reason);
        }

        /**
         * The domain tracks databases from process events, so these broker callbacks are only
         * forwarded.
         */
        public void databaseActive(Database db) {
            if (delegatedListener != null) delegatedListener.databaseActive(db);
        }

        public void databaseInactive(Database db) {
            if (delegatedListener != null) delegatedListener.databaseInactive(db);
        }

        public void statusUpdateStarting(Agent broker) {
            // The domain name is refreshed from the broker at the start of every status update.
            ManagedDomain.this.setDomainName(broker.getDomainName());
            if (delegatedListener != null) delegatedListener.statusUpdateStarting(broker);
        }

        public void statusUpdateFinished(Agent broker) {
            if (delegatedListener != null) delegatedListener.statusUpdateFinished(broker);
        }

        public void statusUpdateFailed(Agent broker, Throwable cause) {
            if (delegatedListener != null) delegatedListener.statusUpdateFailed(broker, cause);
        }

        public void domainEntryFailed() {
            if (delegatedListener != null) delegatedListener.domainEntryFailed();
        }
    }
}
