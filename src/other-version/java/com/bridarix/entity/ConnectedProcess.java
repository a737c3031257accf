/*
 * Represents one running process on a domain agent, as reported through the entry broker. Shutdown
 * and query requests are built as tags and sent through ConnectedBroker.sendManagementMessage on
 * the domain's entry broker. Two independent locks are used: the object's own monitor pairs
 * notifyFailed with the timed wait in requestSoftShutdown, while statusNotifier pairs setStatus
 * with awaitStatus. ConnectedBroker drives both, calling setStatus from State attributes and
 * notifyFailed on a ProcessExit event.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.net.InetAddress;
import java.util.SortedMap;
import java.util.TreeMap;

class ConnectedProcess implements Process, Comparable<ConnectedProcess> {

	private volatile boolean alive = true;
	private final ProcessSpec spec;
	private final Agent agent;
	private final int port;
	private final int pid;
	private final String advertisedHostname;
	/**
	 * Read and written under statusNotifier. It stays "UNKNOWN" until a State attribute arrives.
	 */
	private String currentStatus = "UNKNOWN";
	/**
	 * The single status currently being awaited. While it is set, an awaitStatus call for any
	 * other status is refused.
	 */
	private volatile String waitingStatus = null;
	/**
	 * Guarded by statusNotifier. The number of threads waiting for waitingStatus.
	 */
	private int waiters = 0;
	private final Object statusNotifier = new Object();
	/**
	 * Computed once, from the agent id and the pid.
	 */
	private final int hash;
	
	/**
	 * Timeouts in this class are in milliseconds and are converted to System.nanoTime units with
	 * this factor.
	 */
	private static final long NANOS_IN_MILLI = 1000 * 1000;
	
	public ConnectedProcess(ProcessSpec spec, Agent agent, boolean alive, int port, int pid) {
		this(spec, agent, alive, port, pid, null);
	}
	
	public ConnectedProcess(ProcessSpec spec, Agent agent, boolean alive, int port, int pid,
			String advertisedHostname) {
		this.spec = spec;
		this.agent = agent;
		this.alive = alive;
		this.port = port;
		this.pid = pid;
		this.advertisedHostname = advertisedHostname;
		this.hash = (agent.getId() + ":" + pid).hashCode();
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public boolean isTransactional() {
		return spec instanceof TransactionSpec;
	}

	@Override
	public Agent getAgent() {
		return agent;
	}

	@Override
	public String getAgentId() {
		return agent.getId();
	}
	
	@Override
	public int getPid() {
		return pid;
	}

	@Override
	public String getDbName() {
		return spec.getDbName();
	}

	@Override
	public String getStatus() {
		synchronized (statusNotifier) {
			return currentStatus;
		}
	}

	@Override
	public String getAdvertisedHostname() {
		return advertisedHostname;
	}

	@Override
	public ProcessSpec getSpecification() {
		return spec;
	}

	@Override
	public void requestShutdown() throws IOException {
		requestSoftShutdown(0, false);
	}

	@Override
	public boolean requestShutdown(long timeout)
			throws IOException, InterruptedException {
		return requestSoftShutdown(timeout, 0, false);
	}

	@Override
	public void requestSoftShutdown(long remoteTimeout, boolean restoreOnTimeout) throws IOException {
		if (!alive) {
			return;
		}
		issueSoftShutdown(remoteTimeout, restoreOnTimeout);
	}

	/**
	 * localTimeout bounds the local wait and must be at least remoteTimeout. For example, local
	 * 5000 and remote 3000 sends WaitTime 3000 and then waits up to 5 seconds for notifyFailed. A
	 * localTimeout of 0 sends the request and returns false without waiting.
	 */
	@Override
	public boolean requestSoftShutdown(long localTimeout, long remoteTimeout,
			boolean restoreOnTimeout) throws IOException, InterruptedException {
		if (localTimeout < 0) {
			throw new IllegalArgumentException("Timeout cannot be negative");
		}
		if (localTimeout < remoteTimeout) {
			throw new IllegalArgumentException("Local timeout must be longer than remote timeout");
		}
		issueSoftShutdown(remoteTimeout, restoreOnTimeout);
		if (localTimeout == 0) {
			return false;
		}
		synchronized(this) {
			if (!alive) {
				return true;
			}
			long now = System.nanoTime();
			long deadline = now + (localTimeout * NANOS_IN_MILLI);
			// The remaining time is recomputed after each wake, so early wakeups do not stretch
			// the deadline. With 1.5 ms left, for example, the wait is 1 ms.
			while (now < deadline) {
				/* wait(0) would block indefinitely, so never wait less than a millisecond */
				wait(Math.max(1L, (deadline - now) / NANOS_IN_MILLI));
				if (!alive) {
					return true;
				}
				now = System.nanoTime();
			}
		}
		// Returns false when the deadline passes and the process is still alive.
		return false;
	}
	
	private void issueSoftShutdown(long timeout, boolean restoreOnTimeout) throws IOException {
		if (timeout < 0) {
			throw new IllegalArgumentException("Timeout cannot be negative");
		}
		Tag request = new Tag("Request");
		request.addAttribute("Service", "Admin");
		request.addAttribute("Type", "Shutdown");
		// WaitTime carries the remote timeout, and the reply is not awaited.
		request.addAttribute("WaitTime", timeout);
		request.addAttribute("RestoreOnTimeout", restoreOnTimeout);
		((ConnectedBroker) getAgent().getDomain().getEntryBroker())
			.sendManagementMessage(request, this, false);
	}

	@Override
	public SortedMap<String, String> getConfiguration() throws IOException {
		return getConfiguration(false);
	}

	@Override
	public SortedMap<String, String> getConfiguration(boolean includeHidden)
			throws IOException {
		// A dead process is rejected before any request is sent.
		if (alive == false) {
			throw new IllegalStateException("This is not a live process");
		}
		Tag requestElement = new Tag("Configuration");
		requestElement.addAttribute("ShowHidden", includeHidden);
		Tag configTag = queryProcess("Configuration", requestElement);
		// On failure the query reply is an Error tag, and its text attribute becomes the
		// IOException message.
		if (configTag.isNamed("Error")) {
			throw new IOException(configTag.getAttribute("text", "Unknown"));
		}
		SortedMap<String, String> map = new TreeMap<String, String>();
		// Only Option children with non-blank text are kept, and a leading "--" is stripped from
		// the name. For example, Name="--mem" with text " 2g " maps mem to 2g. A missing Name is
		// stored as "Unnamed".
		for(Tag child : configTag) {
			if (child.isNamed("Option")) {
				String value = child.getText();
				value = value == null ? "" : value.trim();
				if (!value.isEmpty()) {
					String option = child.getAttribute("Name", "Unnamed");
					if (option.startsWith("--")) {
						option = option.substring(2);
					}
					map.put(option, value);
				}
			}
		}
		return map;
	}

	@Override
	public Tag queryProcess(String target) throws IOException {
		return queryProcess(target, null);
	}

	@Override
	public Tag queryProcess(String target, Tag input) throws IOException {
		Tag request = new Tag("Query");
		request.addAttribute("Service", "Query");
		request.addAttribute("Type", target);
		if (input != null) {
			request.addChild(input);
		}
		Tag tag = ((ConnectedBroker) getAgent().getDomain().getEntryBroker())
			.sendManagementMessage(request, this, true);
		// The reply tag wraps the answer, and its first child is what is returned.
		return (Tag) tag.children().next();
	}

	@Override
	public boolean awaitStatus(String status, long timeout)
			throws InterruptedException {
		// Only one target status can be awaited at a time. A status that already matches returns
		// true at once, a request for a status different from the current waiters' returns false
		// without waiting, and any other caller joins the wait. A timeout of 0 waits until
		// notified.
		synchronized (statusNotifier) {
			if (status.equals(getStatus())) {
				return true;
			}
			if ((waitingStatus != null) && !waitingStatus.equals(status)) {
				return false;
			}
			if (waitingStatus == null) {
				waitingStatus = status;
			}
			waiters++;
			try {
				statusNotifier.wait(timeout);
			} finally {
				// Cleared only by the last waiter, so setStatus still wakes the others.
				if (--waiters == 0) {
					waitingStatus = null;
				}
			}
			// The status is checked again here, so a timeout or an unrelated wakeup yields false
			// unless the status now matches.
			return status.equals(getStatus());
		}
	}

	@Override
	public InetAddress getAddress() {
		return spec.getAddress();
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getDomainName() {
		return getAgent().getDomain().getName();
	}

	@Override
	public Tag encode(boolean includeLiveDetail) {
		Tag specTag = spec.encode();
		// REGISTRATION_PORT is the default agent port, the same default resolvePeer uses; only other
		// ports are written.
		if (agent.getPort() != Agent.REGISTRATION_PORT) {
			specTag.addAttribute("AgentPort", agent.getPort());
		}
		// Live detail is added only while the process is alive.
		if (includeLiveDetail && alive) {
			Tag liveTag = specTag.addChild("Live");
			liveTag.addAttribute("Port", port);
			liveTag.addAttribute("Pid", pid);
			liveTag.addAttribute("Domain", getDomainName());
			liveTag.addAttribute("AgentId", agent.getId());
		}
		return specTag;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ConnectedProcess)) {
			return false;
		}
		if (o == this) {
			return true;
		}
		ConnectedProcess other = (ConnectedProcess) o;
		// Equality is by pid and agent, in line with the hash that is built from the agent id and
		// the pid.
		return (other.pid == pid) && other.agent.equals(agent);
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
	
	@Override
	public int compareTo(ConnectedProcess p) {
		// Orders by the cached hash first and falls back to the pid when hashes collide between
		// unequal processes.
		if (hash < p.hash) {
			return -1;
		} else if (hash > p.hash) {
			return 1;
		} else if (this.equals(p)) {
			return 0;
		} else {
			return pid < p.pid ? -1 : 1;
		}
	}
	
	@Override
	public String toString() {
		return getAddress().getHostAddress() + ":" + getPort();		
	}
	
	/**
	 * Synchronized on this object so that notifyAll reaches the threads waiting in
	 * requestSoftShutdown.
	 */
	synchronized void notifyFailed() {
		alive = false;
		notifyAll();
	}
	
	void setStatus(String status) {
		synchronized (statusNotifier) {
			currentStatus = status;
			// Waiters are woken only when the new status is the one being awaited.
			if (waitingStatus != null && waitingStatus.equals(status)) {
				/* In case there are multiple threads waiting, they must
				 * all find out */
				statusNotifier.notifyAll();
			}
		}
	}
}
