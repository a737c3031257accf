package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * Java class for Agent type in the domain.
 * </p>
 */
class AgentImpl implements Agent {
    private final InetAddress address;
    private final int port;
    private final String id;
    private final Domain domain;
    private final String user;
    private final String password;
    private final String advertisedHostname;

    private static Map<Long, CompletableFuture<Object>> exchangeMap = new ConcurrentHashMap<Long, CompletableFuture<Object>>();
    private static final HashMap<String, String> EMPTY_STRING_MAP = new HashMap<String, String>();
    private final Set<Process> activeProcesses = new ConcurrentSkipListSet<Process>();

    public AgentImpl(InetAddress address, String id, Domain domain) {
        this(address, REGISTRATION_PORT, null, id, domain, null, null);
    }

    public AgentImpl(InetAddress address, int port, String advertisedHostname, String id, Domain domain, String user, String password) {
        this.address = address;
        this.port = port;
        this.advertisedHostname = advertisedHostname;
        this.id = id;
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    /**
     * The IP address of this agent
     */
    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getDomainName() {
        return domain.getName();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getAdvertisedHostname() {
        return advertisedHostname;
    }

    @Override
    public boolean isBroker() {
        return false;
    }

    @Override
    public Set<Process> getProcesses() {
        return activeProcesses;
    }

    @Override
    public Domain getDomain() {
        return domain;
    }

    /**
     * Ask this host to start a particular process.
     *
     * @param   spec    The process specification
     * @throws IOException If remote startup failed.
     * @throws InterruptedException If the startup was interrupted.
     * @throws TimeoutException If the operation timed out
     * @return a Process object (as soon as we know the PID of the new process)
     */
    @Override
    public Process startProcess(ProcessSpec spec, long timeout) throws IOException, InterruptedException, TimeoutException {
        return startProcess(spec, EMPTY_STRING_MAP, timeout);
    }

    /**
     * Ask this host to start a particular process.
     *
     * @param   spec    The process specification
     * @throws IOException If remote startup failed.
     * @throws InterruptedException If the startup was interrupted.
     * @throws TimeoutException If the operation timed out
     * @return a Process object (as soon as we know the PID of the new process)
     */
    @Override
    public Process startProcess(ProcessSpec spec, Map<String, String> options, long timeout) throws IOException, InterruptedException, TimeoutException {
        long startId;
        CompletableFuture<Object> exchanger = new CompletableFuture<Object>();
        Object o = null;
        synchronized (exchangeMap) {
            startId = startSpec(spec, options);
            exchangeMap.put(startId, exchanger);
        }
        try {
            if (timeout > 0) {
                o = exchanger.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                o = exchanger.get();
            }
        } catch (ExecutionException ee) {
            // notifyStartId only completes the exchanger normally
            throw new IOException(ee.getCause());
        } finally {
            exchangeMap.remove(startId);
        }
        if (o instanceof Process) {
            return (Process) o;
        }
        throw new IOException(String.valueOf(o));
    }

    /**
     * Ask this host to start a particular process.  This is a non-blocking call;
     * a response will be delivered later by an event.
     *
     * @param   spec    The process specification
     * @throws IOException If remote startup failed.
     */
    @Override
    public void requestProcessStart(ProcessSpec spec) throws IOException {
        requestProcessStart(spec, EMPTY_STRING_MAP);
    }

    /**
     * Ask this host to start a particular process.  This is a non-blocking call;
     * a response will be delivered later by an event.
     *
     * @param   spec    The process specification
     * @throws IOException If remote startup failed.
     */
    @Override
    public void requestProcessStart(ProcessSpec spec, Map<String, String> options) throws IOException {
        startSpec(spec, options);
    }

    /**
     * Ask this host to stop a particular process.
     *
     * @param  pid     The id of the process.
     * @throws IOException If remote shutdown failed.
     */
    @Override
    public int requestStopProcess(int pid) throws IOException {
        Tag request = new Tag("Request");
        request.addAttribute("Service", "ProcessStop");
        request.addAttribute("PID", pid);
        Tag response = sendRequest(request);
        if (!response.isNamed("Success")) {
            throw new IOException("Unexpected response: " + response.getName());
        }
        return response.getIntAttribute("ExitCode", 0);
    }

    @Override
    public Tag encode(boolean includeLiveDetail) {
        final Tag agentTag = new Tag(isBroker() ? "Broker" : "Agent");

        agentTag.addAttribute("Address", address.getHostAddress());

        if (port != Agent.REGISTRATION_PORT)
            agentTag.addAttribute("Port", port);

        if (includeLiveDetail)
            agentTag.addAttribute("AgentId", id);

        return agentTag;
    }

    @Override
    public String toString() {
        return getAddress().getHostAddress();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Agent))
            return false;

        return this == o || ((Agent) o).getId().equals(this.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    void notifyStartId(long id, Object o) {
        CompletableFuture<Object> exchanger;
        synchronized (exchangeMap) {
            exchanger = exchangeMap.remove(id);
        }
        if (exchanger != null) {
            exchanger.complete(o);
        }
    }

    void addProcess(Process p) {
        activeProcesses.add(p);
    }

    void removeProcess(Process p) {
        activeProcesses.remove(p);
    }

    protected Tag sendRequest(Tag request) throws IOException {
        SecureSocketListener sl = new SecureSocketListener();
        sl.connect(getAddress(), getPort());
        Tag response;
        try {
            sl.secureSession(request.getAttribute("Service"), user, password);
            sl.send(request);
            response = sl.getXmlMessage();
        } catch (XmlException xmle) {
            throw new IOException("Missing required attribute Service");
        } finally {
            sl.shutdown();
        }
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
        return response;
    }

    private long startSpec(ProcessSpec spec, Map<String, String> options) throws IOException {
        // We add the agent options first, so that the startup options take priority
        final Map<String, String> combinedOptions = new HashMap<String, String>(spec.getOptions());
        combinedOptions.putAll(options);
        if (spec instanceof TransactionSpec) {
            return startTransactionProcess((TransactionSpec) spec, combinedOptions);
        } else if (spec instanceof ArchiveSpec) {
            return startArchiveProcess((ArchiveSpec) spec, combinedOptions);
        } else {
            throw new IllegalArgumentException("Unknown specification type");
        }
    }

    private long startTransactionProcess(TransactionSpec spec, Map<String, String> options) throws IOException {
        final Tag request = getProcessStartRequest(spec.getDbName(), spec.getEntryBroker());
        for (Map.Entry<String, String> entry : options.entrySet()) {
            addOption(request, entry.getKey(), entry.getValue());
        }
        final Tag response = sendRequest(request);
        if (!response.isNamed("Success")) {
            throw new IOException("Unexpected response: " + response.getName());
        }
        return response.getLongAttribute("StartId", -1L);
    }

    private long startArchiveProcess(ArchiveSpec spec, Map<String, String> options) throws IOException {
        final Tag request = getProcessStartRequest(spec.getDbName(), spec.getEntryBroker());
        addOption(request, "--archive", spec.getArchiveDir());
        if (spec.initializeRequested() || spec.overwriteRequested()) {
            addOption(request, "--initialize", null);
        }
        if (spec.overwriteRequested()) {
            addOption(request, "--force", null);
        }
        for (Map.Entry<String, String> entry : options.entrySet()) {
            addOption(request, entry.getKey(), entry.getValue());
        }
        final Tag response = sendRequest(request);
        if (!response.isNamed("Success")) {
            throw new IOException("Unexpected response: " + response.getName());
        }
        return response.getLongAttribute("StartId", -1L);
    }

    private static Tag getProcessStartRequest(String dbName, String entryBroker) {
        Tag tag = new Tag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "server");
        String chorusStr = dbName;
        if (entryBroker != null) {
            chorusStr += "@" + entryBroker;
        }
        if (chorusStr == null || chorusStr.isEmpty()) {
            throw new IllegalArgumentException("A chorus name is required");
        }
        addOption(tag, "--database", chorusStr);
        return tag;
    }

    private static void addOption(Tag root, String attribute, String value) {
        Tag child = root.addChild("Option");
        child.addAttribute("option", attribute);
        if (value != null && !value.isEmpty()) {
            child.addAttribute("value", value);
        }
    }

}
