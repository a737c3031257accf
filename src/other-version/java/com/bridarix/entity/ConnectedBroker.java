/*
 * Connects to an entry broker through a ServerMonitor and mirrors the domain it reports: it keeps
 * agents by id in agentMap, along with their processes, and forwards each change to the registered
 * peer and process listeners. connectToBroker blocks until the monitor thread delivers either the
 * initial status tag or a failure. The status callback builds the broker and replays the status,
 * and later event tags are routed to eventReceived. Management requests for processes go out over
 * the same monitor, through one ManagementMessageHandler that all instances share. monitor and
 * connected are touched from both the calling thread and the monitor thread, so disconnect and
 * setMonitor synchronize on the broker.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectedBroker extends AgentImpl implements Broker {

	private ServerMonitor monitor;
	/**
	 * Static, so the management requests of every broker pass through this one handler instance.
	 */
	static private ManagementMessageHandler mgmtHandler = new ManagementMessageHandler();
	
	private final String domainName;
	private final String user;
	private final String password;
	/**
	 * Keyed by AgentId. It holds this broker under its own id from construction, so a status tag
	 * that names the entry broker resolves to this object rather than to a new AgentImpl.
	 */
	private final Map<String, AgentImpl> agentMap = new ConcurrentHashMap<String, AgentImpl>();
	private final Collection<ProcessListener> processListeners = new ConcurrentLinkedQueue<ProcessListener>();
	private final Collection<PeerListener> peerListeners = new ConcurrentLinkedQueue<PeerListener>();
	
	/**
	 * Set true by the status callback before any replay and cleared by disconnect. setMonitor
	 * reads it to decide whether the monitor it is handed must be closed at once.
	 */
	private boolean connected = false;
	
	/**
	 * Stands for the other brokers in the domain. Its listener registrations and disconnect do
	 * nothing; events about any agent reach listeners only through this ConnectedBroker's own
	 * collections.
	 */
	private final class BrokerImpl extends AgentImpl implements Broker {
		
		BrokerImpl(InetAddress addr, int port, String advertisedHostname, String id, Domain domain) {
			super(addr, port, advertisedHostname, id, domain, user, password);
		}
		
		@Override
		public boolean isBroker() {
			return true;
		}
		
		@Override
		public void addProcessListener(ProcessListener listener) {
		}
		
		@Override
		public void addPeerListener(PeerListener listener) {
		}
		
		@Override
		public void disconnect() {
		}
	}
	
	private ConnectedBroker(InetAddress address, int port, String hostname, String id, Domain domain, String domainName,
			String user, String password) {
		super(address, port, hostname, id, domain, user, password);
		this.domainName = domainName;
		this.user = user;
		this.password = password;
		agentMap.put(id, this);
	}
	
	@Override
	public boolean isBroker() {
		return true;
	}
	
	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public void addProcessListener(ProcessListener listener) {
		processListeners.add(listener);
	}
	
	@Override
	public void addPeerListener(PeerListener listener) {
		peerListeners.add(listener);
	}
	
	@Override
	public synchronized void disconnect() {
		// A status replay that fails before connectToBroker has set the monitor leaves it to
		// setMonitor to close.
		if (monitor != null) {
			monitor.close();
		}
		connected = false;
	}
	
	/**
	 * Blocks the caller until the monitor thread reports status or failure. The broker is returned
	 * once statusUpdateStarting has run and the latch is released, while the rest of the status
	 * replay may still be running in the monitor thread. An interruption, or a monitor failure
	 * before any status arrives, ends in an IOException.
	 */
	static Broker connectToBroker(final InetAddress brokerAddr, final int port, final Domain domain,
			final DomainListener listener, final String user, final String password) throws IOException {
		final AtomicReference<ConnectedBroker> brokerRef =
				new AtomicReference<ConnectedBroker>(null);
		final CountDownLatch latch = new CountDownLatch(1);
		
		MonitorListener ml = new MonitorAdapter() {
			@Override
			public void statusReceived(Tag tag) throws XmlException {
				String id = tag.getAttribute("AgentId");
				String domainName = tag.getAttribute("Domain");
				String hostname = tag.getAttribute("Hostname", null);
				ConnectedBroker broker = new ConnectedBroker(brokerAddr, port, hostname, id, domain, domainName,
						user, password);
				// Marked connected before the replay, so that a failing replay's disconnect clears
				// the flag and setMonitor can see that it did.
				broker.connected = true;
				listener.statusUpdateStarting(broker);
				brokerRef.set(broker);
				// The latch is released before the replay so that the waiting caller can proceed.
				// The listener is registered afterwards, and the replay below then reaches it
				// through peerListeners and processListeners.
				latch.countDown();
				/* Make sure all notifications pass through the same pipe */
				broker.addProcessListener(listener);
				broker.addPeerListener(listener);
				try {
					// The entry broker is announced first, then the status children, as
					// statusUpdateStarting describes. An XmlException raised for an unknown agent,
					// a duplicate process or a bad NodeType lands in the catch.
					listener.peerAvailable(broker);
					broker.statusReceived(tag);
					listener.statusUpdateFinished(broker);
				} catch (Exception e) {
					listener.statusUpdateFailed(broker, e);
					broker.disconnect();
				}
			}
			@Override
			public void eventReceived(Tag tag) throws XmlException {
				brokerRef.get().eventReceived(tag);
			}
			@Override
			public void monitorFailed(Exception e) {
				// Releases the caller if it is still waiting, so that a failure before any status
				// arrives becomes the IOException below instead of a hang.
				if (latch.getCount() == 1) {
					latch.countDown();
				}
				/* A really early failure may happen before the status is processed */
				ConnectedBroker broker = brokerRef.get();
				if (broker != null) {
					listener.peerEnded(broker);
				}
			}
		};
		
		/* This attempts a connection in the monitor thread */
		ServerMonitor monitor = new ServerMonitor(brokerAddr, port, ml, mgmtHandler,
				user, password);
		
		/* Wait until we have a result from the monitor thread */
		try {
			latch.await();
		} catch (InterruptedException ie) {
			// The monitor that was opened is closed, and the interrupt is kept.
			monitor.close();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted");
		}
		/* The broker is set here unless monitorFailed() was called before statusReceived() */
		ConnectedBroker broker = brokerRef.get();
		if (broker == null) {
			throw new IOException("Failed to get status from broker");
		}
		// This hand-over can race with a replay failure in the monitor thread. Because setMonitor
		// and disconnect are synchronized on the broker, the monitor ends up closed whichever runs
		// first.
		broker.setMonitor(monitor);
		return broker;
	}
	
	/**
	 * When getResponse is true, the call blocks for the reply through makeRequest. When it is
	 * false, the message is sent without waiting and null is returned, as the shutdown requests
	 * use it.
	 */
	Tag sendManagementMessage(Tag message, Process p, boolean getResponse)
			throws IOException {
		if (getResponse) {
			return mgmtHandler.makeRequest(message, p, monitor);
		} else {
			mgmtHandler.sendRequest(message, p, monitor);
			return null;
		}
	}
	
	String getDatabasePassword(String dbName) {
		Tag request = new Tag("Request");
		request.addAttribute("Service", "Manager");
		request.addAttribute("Type", "GetDatabaseCredentials");
		request.addAttribute("Database", dbName);
		try {
			Tag response = sendRequest(request);
			// The reply is expected to carry a Password child, whose text is trimmed. An
			// IOException becomes an unchecked IllegalArgumentException with the same message.
			return response.findChild("Password").getText().trim();
		} catch (IOException ioe) {
			throw new IllegalArgumentException(ioe.getMessage());
		}
	}
	
	/**
	 * If the replay has already disconnected, connected is false and the monitor handed over now
	 * is closed immediately. Otherwise a later disconnect finds the monitor and closes it.
	 */
	private synchronized void setMonitor(ServerMonitor m) {
		monitor = m;
		// A failed status replay has disconnected already.
		if (!connected) {
			m.close();
		}
	}
	
	/**
	 * When joining is true the process must be new: a known pid throws, and otherwise a
	 * ConnectedProcess is built and added to its agent. When joining is false the process must
	 * already exist: its State, if present, is applied and the existing object is returned. In
	 * both cases the AgentId must already be in agentMap.
	 */
	private Process resolveProcess(Tag processTag, boolean joining) throws XmlException {
		String agentId = processTag.getAttribute("AgentId");
		AgentImpl agent = agentMap.get(agentId);
		if (agent == null) {
			throw new XmlException("Message describes an unknown agent");
		}
		int pid = processTag.getIntAttribute("ProcessId");
		String status = processTag.getAttribute("State", null);
		for(Process p : agent.getProcesses()) {
			if (p.getPid() == pid) {
				if (joining) {
					throw new XmlException("Message describes an already known process");
				}
				ConnectedProcess cp = (ConnectedProcess) p;
				if (status != null) {
					cp.setStatus(status);
				}
				return p;
			}
		}
		if (!joining) {
			throw new XmlException("Message described an unknown process");
		}
		String address = processTag.getAttribute("Address");
		InetAddress processAddress = null;
		try {
			// If the Address does not resolve, the owning agent's address is used instead.
			processAddress = InetAddress.getByName(address);
		} catch (UnknownHostException uhe) {
			Agent host = agentMap.get(agentId);
			if (host == null) {
				throw new XmlException("Unknown peer " + agentId + " for process on host " + address);	
			}
			processAddress = host.getAddress();
		}
		String dbName = processTag.getAttribute("Database");
		String entryBroker = processTag.getAttribute("EntryBroker", null);
		ProcessSpec spec = null;
		// NodeType 1 gives a TransactionSpec and NodeType 2 gives an ArchiveSpec, which also
		// requires ArchiveDir. Any other value rejects the tag.
		switch (processTag.getIntAttribute("NodeType")) {
		case 1:
			spec = new TransactionSpec(processAddress, dbName, entryBroker);
			break;
		case 2:
			String archiveDir = processTag.getAttribute("ArchiveDir");
			spec = new ArchiveSpec(processAddress, dbName, entryBroker, archiveDir, false, false);
			break;
		default:
			throw new XmlException("Unknown process type");
		}
		int port = processTag.getIntAttribute("Port");
		String advHost = processTag.getAttribute("Hostname", null);
		// A process built from a tag always starts out alive.
		ConnectedProcess p = new ConnectedProcess(spec, agent, true, port, pid, advHost);
		if (status != null) {
			p.setStatus(status);
		}
		agent.addProcess(p);
		return p;
	}
	
	/**
	 * Returns the known agent for AgentId, or creates and registers one. A missing Address means
	 * the local host, a missing Port means REGISTRATION_PORT, and Role "Broker" yields a
	 * BrokerImpl.
	 */
	private Agent resolvePeer(Tag tag) throws XmlException {
		String id = tag.getAttribute("AgentId");
		AgentImpl agent = agentMap.get(id);
		if (agent != null) {
			return agent;
		}
		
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
		
		int port = tag.getIntAttribute("Port", REGISTRATION_PORT);
		String role = tag.getAttribute("Role");
		boolean isBroker = role.equals("Broker");
		String host = tag.getAttribute("Hostname", null);
		if (isBroker) {
			agent = new BrokerImpl(peerAddress, port, host, id, getDomain());
		} else {
			agent = new AgentImpl(peerAddress, port, host, id, getDomain(), this.user, this.password);
		}
		// Registering the agent here is what lets later Process tags with this AgentId get past
		// resolveProcess.
		agentMap.put(id, agent);
		return agent;
	}
	
	/**
	 * Dispatches an event tag by its Type. A missing Type reads as "unknown" and, like any other
	 * unmatched type, is ignored.
	 */
	private void eventReceived(Tag tag) throws XmlException {
		String eventType = tag.getAttribute("Type", "unknown");
		if (eventType.equals("NewBroker")) {
			Agent peer = resolvePeer(tag.getChild("Broker"));
			for(PeerListener listener : peerListeners) {
				listener.peerAvailable(peer);
			}
		} else if (eventType.equals("BrokerExit")) {
			Agent peer = resolvePeer(tag.getChild("Broker"));
			// The peer is resolved before it is removed, so a BrokerExit for an id not seen before
			// creates the agent briefly and then drops it; listeners still receive peerEnded.
			agentMap.remove(peer.getId());
			for(PeerListener listener : peerListeners) {
				listener.peerEnded(peer);
			}
		} else if (eventType.equals("NewProcess")) {
			Tag processTag = tag.getChild("Process");
			Process process = resolveProcess(processTag, true);
			for(ProcessListener listener : processListeners) {
				listener.processAvailable(process);
			}
			// A StartId that is absent or -1 means no pending start is tied to this process.
			// Otherwise the owning agent is told which start produced the process.
			long startId = processTag.getLongAttribute("StartId", -1);
			if (startId > -1) {
				agentMap.get(process.getAgentId()).notifyStartId(startId, process);
			}
		} else if (eventType.equals("ProcessExit")) {
			// The process is marked dead, which wakes threads waiting in requestSoftShutdown, and
			// is dropped from its agent before listeners hear of it. The Reason passed to them may
			// be null.
			Process process = resolveProcess(tag.getChild("Process"), false);
			((ConnectedProcess) process).notifyFailed();
			((AgentImpl) process.getAgent()).removeProcess(process);
			String reason = tag.getAttribute("Reason", null);
			for(ProcessListener listener : processListeners) {
				listener.processEnded(process, reason);
			}
		} else if (eventType.equals("ProcessFailed")) {
			// ProcessFailed names the host broker rather than a process. A StartId above -1 passes
			// the failure reason to that agent's pending start.
			Agent host = resolvePeer(tag.getChild("Broker"));
			String reason = tag.getAttribute("Reason", null);
			long startId = tag.getLongAttribute("StartId", -1);
			if (startId > -1) {
				((AgentImpl) host).notifyStartId(startId, reason);
			}
			for (ProcessListener listener : processListeners) {
				listener.processFailed(host, reason);
			}
		} else if (eventType.equals("StatusChanged")) {
			// resolveProcess applies the State attribute of the Process child. Listeners receive
			// the event's Status attribute instead, or the process's current status when that
			// attribute is absent.
			Process process = resolveProcess(tag.getChild("Process"), false);
			String status = tag.getAttribute("Status", null);
			if (status == null) {
				status = process.getStatus();
			}
			for (ProcessListener listener : processListeners) {
				listener.processStatusUpdated(process, status);
			}
		}
	}
	
	/**
	 * Replays a full status tag: each Broker child becomes a peer, and each Process under a
	 * Database child is added as new. A pid listed twice therefore throws, which fails the whole
	 * update in the status callback.
	 */
	private void statusReceived(Tag tag) throws XmlException {
		for(Tag statusTag : tag) {
			if (statusTag.isNamed("Broker")) {
				Agent peer = resolvePeer(statusTag);
				for(PeerListener listener : peerListeners) {
					listener.peerAvailable(peer);
				}
			} else if (statusTag.isNamed("Database")) {
				for(Tag processTag : statusTag) {
					if (processTag.isNamed("Process")) {
						Process process = resolveProcess(processTag, true);
						for(ProcessListener listener : processListeners) {
							listener.processAvailable(process);
						}
					}
				}
			}
		}
	}
}
