package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The <code>ConnectedBroker</code> object represents a connection to a broker with an
 * open monitor connection. Updates to the running processes and the running processes
 * are dispatched to listeners.
 * <p/>
 * A listener is notified about the current status of the broker as part of the connection
 * handshake.
 */
public class ConnectedBroker extends AgentImpl implements Broker {
    private ServerMonitor monitor;
    /**
     * Kept here because AgentImpl's copies are private; createPeer and BrokerImpl pass them on to
     * peers.
     */
    private final String user;
    private final String password;
    
    /**
     * Every known peer by agent id, including this broker, which the constructor adds. Used to
     * route start notifications and to resolve process addresses.
     */
    private final Map<String, AgentImpl> agentMap =
            new ConcurrentHashMap<String, AgentImpl>();
    /**
     * Agent id to the port that agent listens on; createProcess reads it, so a peer must be
     * recorded here before any of its processes arrive.
     */
    private final Map<String, Integer> hostPortMap =
            new ConcurrentHashMap<String, Integer>();
    private final Collection<ProcessListener> processListeners =
            new ConcurrentLinkedQueue<ProcessListener>();
    private final Collection<PeerListener> peerListeners =
            new ConcurrentLinkedQueue<PeerListener>();
    /**
     * Keys compare by pid, port and agent id, so a ProcessExit built from a fresh tag finds the
     * instance listeners were given earlier, and removes it.
     */
    private final Map<Process, Process> activeProcesses =
            new HashMap<Process, Process>();

    private boolean connected = false;

    private ConnectedBroker(InetAddress address, int port, String hostname,
            String id, String domain, String user, String password) {
        super(address, port, hostname, id, domain, user, password);

        this.user = user;
        this.password = password;
        agentMap.put(id, this);
    }

    @Override
    public boolean isBroker() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void addProcessListener(ProcessListener listener) {
        processListeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void addPeerListener(PeerListener listener) {
        peerListeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void disconnect() {
        // A status replay that fails before connectToBroker has set the monitor leaves it to
        // setMonitor to close.
        if (monitor != null) {
            monitor.close();
        }
        connected = false;
    }

    /**
     * <p>Connect to a broker listening at a particular address on the default port using
     * the given username and password. At the conclusion of the connection, the monitor
     * calls the status update interface of the listener. Errors during the status
     * update that prevent the connection from being accepted are indicated by an
     * exception in the <code>statusUpdateFailed</code>.
     * </p>
     * <p>The monitor will call the <code>peerAvailable</code> method for the broker itself.
     * </p>
     * @param brokerAddr address of an open broker (may be a local address)
     * @param listener monitor listener to be notified after status is received and updated
     * @param user name of the user to the broker administrative interface
     * @param password the secret password for the user to the broker administrative interface
     * @return a <code>ConnectedBroker</code> object representing a connection to the specified broker
     * @throws IOException if the connection cannot be established
     */
    public static Broker connectToBroker(InetAddress brokerAddr, DomainListener listener, String user, String password)
            throws IOException {
        return connectToBroker(brokerAddr, REGISTRATION_PORT, listener, user, password);
    }

    /**
     * <p>Connect to a broker listening at a particular address and port using the given
     * username and password. This method blocks until the broker status has been received.
     * At the conclusion of the connection, the monitor calls the status update interface of
     * the listener. Errors during the status update that prevent the connection from being
     * accepted are indicated by an exception in the <code>statusUpdateFailed</code>.
     * </p>
     * <p>The monitor will call the <code>peerAvailable</code> method for the broker itself.
     * </p>
     * @param brokerAddr address of an open broker (may be a local address)
     * @param port port number of the broker to connect to
     * @param listener monitor listener to be notified after status is received and updated
     * @param user name of the user to the broker administrative interface
     * @param password the secret password for the user to the broker administrative interface
     * @return a <code>ConnectedBroker</code> object representing a connection to the specified broker
     * @throws IOException if the connection cannot be established
     */
    public static Broker connectToBroker(InetAddress brokerAddr, int port,
            DomainListener listener, String user, String password) throws IOException {
        // Monitor callbacks run on another thread. The latch is released either by statusReceived
        // once the broker object exists or by monitorFailed; the reference tells this thread which
        // one happened.
        final AtomicReference<ConnectedBroker> brokerRef = new AtomicReference<ConnectedBroker>(null);
        final CountDownLatch latch = new CountDownLatch(1);
        
        MonitorListener ml = new MonitorAdapter() {
            public void statusReceived(Tag tag) throws XmlException {
                String id = tag.getAttribute("AgentId");
                String domain = tag.getAttribute("Domain");
                String hostname = tag.getAttribute("Hostname", null);

                ConnectedBroker broker = new ConnectedBroker(brokerAddr, port,
                        hostname, id, domain, user, password);
                broker.connected = true;
                listener.statusUpdateStarting(broker);
                brokerRef.set(broker);
                // The broker object exists now; release the waiting connect call.
                latch.countDown();
                // The domain listener is registered for both kinds of event before the status
                // replay, so it sees the initial peers and processes as well as later events.
                broker.addProcessListener(listener);
                broker.addPeerListener(listener);
                // The broker's own port is recorded so processes it hosts can look up their agent
                // port.
                broker.hostPortMap.put(id, port);
                try {
                    listener.peerAvailable(broker);
                    broker.statusReceived(tag);
                    listener.statusUpdateFinished(broker);
                } catch (Exception e) {
                    // Report the failure to the listener and drop the connection.
                    listener.statusUpdateFailed(broker, e);
                    broker.disconnect();
                }
            }

            public void eventReceived(Tag tag) throws XmlException {
                ConnectedBroker broker = brokerRef.get();
                broker.eventReceived(tag);
            }

            public void monitorFailed(Exception e) {
                // Only the first release matters; when failure comes before any status, brokerRef
                // is still null and connectToBroker throws.
                if (latch.getCount() == 1) {
                    latch.countDown();
                }
                ConnectedBroker broker = brokerRef.get();
                if (broker != null) {
                    listener.peerEnded(broker);
                }
            }
        };

        // Creating the monitor starts the connection; callbacks can fire before this thread
        // reaches the wait below.
        ServerMonitor monitor = new ServerMonitor(brokerAddr, port, ml,
                user, password);

        // Wait for the creation of the broker object
        try {
            latch.await();
        } catch (InterruptedException ie) {
            // An interrupt while waiting is reported as a failed connection, and the monitor that
            // was opened is closed.
            monitor.close();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }

        ConnectedBroker broker = brokerRef.get();
        if (broker != null) {
            broker.setMonitor(monitor);

            return broker;
        }

        throw new IOException("Failed to get status from broker");
    }

    /**
     * Connecting from a tag is not supported.
     *
     * @param tag accept tag from an open broker
     * @return always <code>null</code>
     */
    public static Broker connectToBroker(Tag tag) {
        return null;
    }

    private synchronized void setMonitor(ServerMonitor m) {
        this.monitor = m;
        // A failed status replay has disconnected already.
        if (!connected) {
            m.close();
        }
    }

    private Process createProcess(Tag processTag) throws XmlException {
        String address = processTag.getAttribute("Address");
        InetAddress processAddress = null;
        String agentId = processTag.getAttribute("AgentId");

        try {
            // When the Address cannot be resolved, the process takes the address of its agent,
            // which must already be in agentMap.
            processAddress = InetAddress.getByName(address);
        } catch (UnknownHostException uhe) {
            // Find the agent that is associated with this process
            Agent host = agentMap.get(agentId);
            if (host == null) {
                throw new XmlException("Unknown peer " + agentId + " for process on host " + address);
            }

            processAddress = host.getAddress();
        }

        String dbName = processTag.getAttribute("Database");
        String entryBroker = processTag.getAttribute("EntryBroker", null);
        ProcessSpec spec = null;
        // NodeType 1 yields a transaction spec and 2 an archive spec; the archive spec only
        // describes a running process, so initialize and overwrite are false.
        switch (processTag.getIntAttribute("NodeType")) {
            case PROCESS_TYPE_TRANSACTION :
                spec = new TransactionSpec(processAddress, dbName, entryBroker);
                break;

            case PROCESS_TYPE_ARCHIVE :
                String archiveDir = processTag.getAttribute("ArchiveDir");
                spec = new ArchiveSpec(processAddress, dbName, entryBroker, archiveDir,
                        false, false);
                break;

            default :
                throw new XmlException("Unknown process type");
        }

        int port = processTag.getIntAttribute("Port");
        int pid = processTag.getIntAttribute("ProcessId");
        // The process's agent must already be in hostPortMap; a missing entry fails unboxing with
        // NullPointerException.
        int agentPort = hostPortMap.get(agentId);
        String advHost = processTag.getAttribute("Hostname", null);

        return new ConnectedProcess(spec, true, port, pid, this.getDomainName(), agentId, agentPort, advHost);
    }

    private Agent createPeer(Tag tag) throws XmlException {
        // A peer tag without an Address is taken to be on the local host.
        String address = tag.getAttribute("Address", null);
        InetAddress peerAddress = null;
        try {
            if (address != null) {
                peerAddress = InetAddress.getByName(address);
            } else {
                peerAddress = InetAddress.getLocalHost();
            }
        } catch (UnknownHostException uhe) {
            throw new XmlException("Failed to resolve host: " + address);
        }

        // Defaults to REGISTRATION_PORT, matching encode, which omits the default port.
        int port = tag.getIntAttribute("Port", REGISTRATION_PORT);
        String role = tag.getAttribute("Role");
        boolean isBroker = role.equals("Broker");
        String host = tag.getAttribute("Hostname", null);
        String id = tag.getAttribute("AgentId");

        AgentImpl agent = null;
        if (isBroker) {
            // Each call builds a new object and replaces the agentMap entry for that id.
            agent = new BrokerImpl(peerAddress, port, host, id, this.getDomainName());
        } else {
            agent = new AgentImpl(peerAddress, port, host, id, this.getDomainName(), this.user, this.password);
        }
        agentMap.put(id, agent);

        return agent;
    }

    private void eventReceived(Tag tag) throws XmlException {
        String eventType = tag.getAttribute("Type", "unknown");
        if (eventType.equals("NewBroker")) {
            Agent peer = createPeer(tag.getChild("Broker"));
            hostPortMap.put(peer.getId(), peer.getPort());
            for (PeerListener listener : peerListeners) {
                listener.peerAvailable(peer);
            }
        } else if (eventType.equals("BrokerExit")) {
            // A new peer object is built from the exit tag; listeners can match it to the earlier
            // one because agents compare by id.
            Agent peer = createPeer(tag.getChild("Broker"));
            agentMap.remove(peer.getId());
            hostPortMap.remove(peer.getId());

            for (PeerListener listener : peerListeners) {
                listener.peerEnded(peer);
            }
        } else if (eventType.equals("NewProcess")) {
            Tag processTag = tag.getChild("Process");
            Process process = createProcess(processTag);
            // Kept so a later ProcessExit resolves to this same instance.
            this.activeProcesses.put(process, process);

            for (ProcessListener listener : processListeners) {
                listener.processAvailable(process);
            }

            // A StartId of -1 or none means no startProcess call is waiting; otherwise the waiting
            // call on the process's agent receives this process after the listeners.
            long startId = processTag.getLongAttribute("StartId", -1L);
            if (startId > -1) {
                agentMap.get(process.getAgentId()).notifyStartId(startId, process);
            }
        } else if (eventType.equals("ProcessExit")) {
            Tag processTag = tag.getChild("Process");
            Process process = createProcess(processTag);
            String reason = tag.getAttribute("Reason", null);
            // When found, the tracked instance is marked dead, which wakes requestShutdown
            // waiters, and listeners get that instance instead of the copy.
            Process activeProcess = this.activeProcesses.remove(process);
            if (activeProcess != null) {
                ((ConnectedProcess) activeProcess).notifyFailed();
                process = activeProcess;
            }

            for (ProcessListener listener : processListeners) {
                listener.processEnded(process, reason);
            }
        } else if (eventType.equals("ProcessFailed")) {
            // The Broker child names the host that failed; the reason is handed to any waiting
            // startProcess, which throws it as an IOException.
            Agent host = createPeer(tag.getChild("Broker"));
            String reason = tag.getAttribute("Reason", null);
            long startId = tag.getLongAttribute("StartId", -1L);
            if (startId > -1) {
                ((AgentImpl) host).notifyStartId(startId, reason);
            }

            for (ProcessListener listener : processListeners) {
                listener.processFailed(host, reason);
            }
        }

    }

    /**
     * Process entries need their agent in hostPortMap, so Broker children must come before
     * Database children in the status tag.
     */
    private void statusReceived(Tag tag) throws XmlException {
        for (Tag statusTag : tag) {
            if (statusTag.isNamed("Broker")) {
                Agent peer = createPeer(statusTag);
                hostPortMap.put(peer.getId(), peer.getPort());
                for (PeerListener listener : peerListeners) {
                    listener.peerAvailable(peer);
                }
            } else if (statusTag.isNamed("Database")) {
                for (Tag processTag : statusTag) {
                    if (processTag.isNamed("Process")) {
                        Process process = createProcess(processTag);
                        this.activeProcesses.put(process, process);
                        for (ProcessListener listener : processListeners) {
                            listener.processAvailable(process);
                        }
                    }
                }
            }
        }
    }

    /**
     * An inner class, so peers reuse this broker's credentials. Listener and disconnect calls do
     * nothing because only the connected broker holds a monitor.
     */
    private final class BrokerImpl extends AgentImpl implements Broker {

        BrokerImpl(InetAddress addr, int port, String advertisedHostname, String id, String domain) {
            super(addr, port, advertisedHostname, id, domain, user, password);
        }

        @Override
        public boolean isBroker() {
            return true;
        }

        public void addProcessListener(ProcessListener listener) {
        }

        public void addPeerListener(PeerListener listener) {
        }

        public void disconnect() {
        }
    }

    /**
     * NodeType values read in createProcess.
     */
    private static final int PROCESS_TYPE_TRANSACTION = 1;
    private static final int PROCESS_TYPE_ARCHIVE = 2;
}
