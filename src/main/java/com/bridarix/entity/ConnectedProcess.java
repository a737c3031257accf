package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.net.InetAddress;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Simple default implementation of the <code>Process</code> interface
 */
public class ConnectedProcess implements Process, Comparable<ConnectedProcess> {
    /**
     * Read without a lock by isAlive and getConfiguration; written under the object lock by
     * notifyFailed.
     */
    private volatile boolean alive;
    private final ProcessSpec spec;
    private final int port;
    private final int pid;
    private final String domainName;
    private final String agentId;
    private final int agentPort;
    private final String advertisedHostname;
    /**
     * Computed once from agent id and port, e.g. agent "a1" on port 48006 hashes "a1:48006". The
     * pid is left out, which is still consistent with equals.
     */
    private final int hash;

    /**
     * Constructor
     * 
     * @param spec specification for the process
     * @param alive whether the process is alive
     * @param port port on which the process listens
     * @param pid process ID
     * @param domainName the domain name
     * @param agentId an agent ID
     * @param agentPort the port number on which an agent listens for connections
     */
    public ConnectedProcess(ProcessSpec spec, boolean alive, int port, int pid, 
            String domainName, String agentId, int agentPort) {
        this(spec, alive, port, pid, domainName, agentId, agentPort, null);
    }

    /**
     * Constructor
     *
     * @param spec specification for the process
     * @param alive whether the process is alive
     * @param port port on which the process listens
     * @param pid process ID
     * @param domainName the domain name
     * @param agentId an agent ID
     * @param agentPort the port number on which an agent listens for connections
     *
     * @param advertisedHostname the hostname of the process, if known
     */
    public ConnectedProcess(ProcessSpec spec, boolean alive, int port, int pid,
            String domainName, String agentId, int agentPort, String advertisedHostname) {
        this.spec = spec;
        this.alive = alive;
        this.port = port;
        this.pid = pid;
        this.domainName = domainName;
        this.agentId = agentId;
        this.agentPort = agentPort;
        this.advertisedHostname = advertisedHostname;
        this.hash = (agentId + ":" + port).hashCode();
    }

    /**
     * Create a live process from an encoded process tag with a <code>Live</code> child.
     * 
     * @param liveProcessTag encoded <code>Process</code> tag
     * @return process object
     * @throws Exception if anything goes wrong
     */
    public static Process createLiveProcess(Tag liveProcessTag) throws Exception {
        Tag liveTag = liveProcessTag.getChild("Live");
        int port = liveTag.getIntAttribute("Port");
        int pid = liveTag.getIntAttribute("Pid");
        String domainName = liveTag.getAttribute("Domain");
        String agentId = liveTag.getAttribute("AgentId");
        // A missing AgentPort means the default port, mirroring encode.
        int agentPort = liveProcessTag.getIntAttribute("AgentPort", Agent.REGISTRATION_PORT);
        ProcessSpec spec = AbstractProcessSpec.createSpec(liveProcessTag);

        // The advertised hostname is not read from the tag, so it stays null.
        return new ConnectedProcess(spec, true, port, pid, domainName, agentId, agentPort);
    }

    /**
     * {@inheritDoc}
     *
     * This method returns true until the process is known to have exited.
     *
     * @return whether the process is alive
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean isTransactional() {
        return (spec instanceof TransactionSpec);
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getAgentId() {
        return agentId;
    }

    /**
     * {@inheritDoc}
     *
     */
    public int getPid() {
        return pid;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getDbName() {
        return spec.getDbName();
    }

    /**
     * {@inheritDoc}
     * 
     */
    public String getAdvertisedHostname() {
        return this.advertisedHostname;
    }

    /**
     * {@inheritDoc}
     *
     */
    public ProcessSpec getSpecification() {
        return spec;
    }

    /**
     * {@inheritDoc}
     *
     */
    public void requestShutdown() throws IOException {
        try {
            // A zero timeout returns before any wait, so the interrupt path is not reached.
            requestShutdown(0L);
        } catch (InterruptedException ie) {
            // Won't happen
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean requestShutdown(long timeout) throws IOException, InterruptedException {
        // Negative is rejected; zero only sends the request and returns false; a positive value
        // waits up to that many milliseconds.
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout cannot be negative");
        }

        // A process already known to have exited is reported as shut down without contacting it.
        if (!alive) {
            return true;
        }

        // The request goes straight to the process's own port, not through its agent.
        ServerMonitor monitor = new ServerMonitor(spec.getAddress(), port);
        Tag request = new Tag("Request");
        request.addAttribute("Action", "shutdown");
        monitor.send(request);

        if (timeout == 0L) {
            return false;
        }

        // Loops to absorb early wakeups: with timeout 5000 at time 1000 the deadline is 6000, and
        // a wakeup at 3000 waits 3000 more. notifyFailed ends the wait.
        synchronized (this) {
            long now = System.currentTimeMillis();
            final long deadline = now + timeout;
            // An exit handled before the lock was taken has notified already.
            if (!this.alive) {
                return true;
            }
            while (now < deadline) {
                this.wait(deadline - now);
                if (!this.alive) {
                    return true;
                }

                now = System.currentTimeMillis();
            }

            return false;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public SortedMap<String, String> getConfiguration() throws IOException {
        if (!alive) {
            throw new IllegalStateException("This is not a live process");
        }
        Tag configTag = queryProcess("Configuration");
        if (configTag.isNamed("Error")) {
            throw new IOException(configTag.getAttribute("text", "Unknown"));
        }

        SortedMap<String, String> map = new TreeMap<String, String>();
        for (Tag child : configTag) {
            if (child.isNamed("Option")) {
                String value = child.getText();
                // Options with empty or blank text are skipped, and a leading "--" is stripped, so
                // "--mem" is stored as "mem".
                value = (value == null) ? "" : value.trim();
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

    /**
     * {@inheritDoc}
     *
     */
    public Tag queryProcess(String target) throws IOException {
        // Connect and Query go over one connection; it is closed even if sending or reading fails.
        Tag message = new Tag("Connect");
        message.addAttribute("Service", "Query");
        SecureSocketListener sl = new SecureSocketListener();
        sl.connect(spec.getAddress(), port);
        try {
            sl.send(message);
            message = new Tag("Query");
            message.addAttribute("Target", target);
            sl.send(message);
            return sl.getXmlMessage();
        } finally {
            sl.shutdown();
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public InetAddress getAddress() {
        return spec.getAddress();
    }

    /**
     * {@inheritDoc}
     *
     */
    public int getPort() {
        return port;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * {@inheritDoc}
     *
     */
    public Tag encode(boolean includeLiveDetail) {
        Tag specTag = spec.encode();
        // AgentPort is written only when it differs from the default.
        if (this.agentPort != Agent.REGISTRATION_PORT) {
            specTag.addAttribute("AgentPort", agentPort);
        }
        // The Live child is added only for live processes when live detail is asked for, and
        // createLiveProcess requires it.
        if (includeLiveDetail && alive) {
            Tag liveTag = specTag.addChild("Live");
            liveTag.addAttribute("Port", port);
            liveTag.addAttribute("Pid", pid);
            liveTag.addAttribute("Domain", domainName);
            liveTag.addAttribute("AgentId", agentId);
        }
        return specTag;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * A process is equal to another process if the PIDs, ports, and agent IDs
     * are the same.
     * <p>
     *
     * @return <tt>true</tt> if this process is equal to the object argument;
     *         <tt>false</tt> otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectedProcess)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        ConnectedProcess other = (ConnectedProcess) o;
        return ((other.pid == pid) && (other.port == port) && other.agentId.equals(agentId));
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public int compareTo(ConnectedProcess p) {
        // Orders by hash first. When hashes match for unequal processes the pid breaks the tie, so
        // 0 is returned only for equal processes.
        if (hash < p.hash) {
            return -1;
        } else if (hash > p.hash) {
            return 1;
        }
        
        // Hash codes of processes must either be different or the processes
        // must be equal to be considered equal. This method is here in the
        // unlikely event that a hash code of a process is reused.
        if (this.equals(p)) {
            return 0;
        }

        // Force the processes to be considered different but not equal even
        // if the hash code compare equal by comparing PID. Provides sorted
        // ordering of different processes that compare equal.
        return (pid < p.pid ? -1 : 1);
    }

    @Override
    public String toString() {
        return (getAddress().getHostAddress() + ":" + getPort());
    }

    /**
     * Called on ProcessExit; holding the lock is required for notifyAll, which wakes any
     * requestShutdown waiter.
     */
    synchronized void notifyFailed() {
        this.alive = false;
        this.notifyAll();
    }
}
