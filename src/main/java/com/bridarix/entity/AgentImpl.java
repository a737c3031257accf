package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * The <code>Agent</code> interface provides access to and control over processes
 * on a host in the domain. An agent responds to requests to start and stop processes.
 * <p />
 * It is expected that some requests (typically starting processes) will be sent to
 * broker processes as well; those requests will need to be submitted to this
 * interface.
 */
class AgentImpl implements Agent {
    private final InetAddress address;
    private final int port;
    private final String id;
    private final String domain;
    private final String user;
    private final String password;
    private final String advertisedHostname;

    /**
     * Shared by every agent instance and keyed by start ID, so a startProcess call on one agent
     * object can be woken by notifyStartId on a different AgentImpl with the same id. Start IDs
     * from all agents share this one key space.
     */
    private static Map<Long,CompletableFuture<Object>> exchangeMap =
            new ConcurrentHashMap<Long, CompletableFuture<Object>>();
    private static final HashMap<String, String> EMPTY_STRING_MAP = new HashMap<String, String>();

    /**
     * Constructor
     *
     * @param address address of the agent (or broker) process
     * @param id unique id of the agent within the domain of the agent
     * @param domain the domain name of the agent
     */
    public AgentImpl(InetAddress address, String id, String domain) {
        // Uses the default port and no advertised hostname or credentials.
        this(address, REGISTRATION_PORT, null, id, domain, null, null);
    }

    public AgentImpl(InetAddress address, int port, String advertisedHostname,
            String id, String domain, String user, String password) {
        this.address = address;
        this.port = port;
        this.advertisedHostname = advertisedHostname;
        this.id = id;
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    /**
     * {@inheritDoc}
     */
    public InetAddress getAddress() {
        return address;
    }

    /**
     * {@inheritDoc}
     */
    public int getPort() {
        return port;
    }

    /**
     * {@inheritDoc}
     */
    public String getDomainName() {
        return domain;
    }

    /**
     * {@inheritDoc}
     */
    public String getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    public String getAdvertisedHostname() {
        return advertisedHostname;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isBroker() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Process startProcess(ProcessSpec spec, long timeoutMillis)
            throws IOException, InterruptedException, TimeoutException {
        return startProcess(spec, EMPTY_STRING_MAP, timeoutMillis);
    }

    /**
     * {@inheritDoc}
     */
    public Process startProcess(ProcessSpec spec, Map<String, String> options, long timeoutMillis)
            throws IOException, InterruptedException, TimeoutException {
        // The start ID is taken from the broker's Success reply, or -1 when that attribute is
        // absent. The request and the registration are one step under the lock that notifyStartId
        // takes, so a notification that comes before the reply waits for the registration.
        long startId;
        CompletableFuture<Object> exchanger = new CompletableFuture<Object>();
        Object o = null;

        // Registration is what lets notifyStartId find this waiter by start ID.
        synchronized (exchangeMap) {
            startId = startSpec(spec, options);
            exchangeMap.put(startId, exchanger);
        }

        try {
            // A timeout of zero or below waits with no limit. The notifying side hands over a
            // Process or a failure reason.
            if (timeoutMillis > 0) {
                o = exchanger.get(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else {
                o = exchanger.get();
            }
        } catch (ExecutionException ee) {
            // notifyStartId only completes the exchanger normally
            throw new IOException(ee.getCause());
        } finally {
            // The entry is removed however the wait ends (answer, timeout or interrupt), so the
            // shared map keeps no exchanger for a call that has returned.
            exchangeMap.remove(startId);
        }

        if (o instanceof Process) {
            return (Process) o;
        }

        // Anything that is not a Process becomes the exception text; a String reason is used as
        // is, and null gives the text "null".
        throw new IOException(String.valueOf(o));
    }

    /**
     * {@inheritDoc}
     */
    public void requestProcessStart(ProcessSpec spec) throws IOException {
        requestProcessStart(spec, EMPTY_STRING_MAP);
    }

    /**
     * {@inheritDoc}
     */
    public void requestProcessStart(ProcessSpec spec, Map<String, String> options) throws IOException {
        startSpec(spec, options);
    }

    /**
     * {@inheritDoc}
     */
    public int requestStopProcess(int pid) throws IOException {
        Tag request = new Tag("Request");
        request.addAttribute("Service", "ProcessStop");
        request.addAttribute("PID", pid);
        Tag response = sendRequest(request);
        if (response.isNamed("Success")) {
            // An ExitCode missing from a Success reply is reported as 0.
            return response.getIntAttribute("ExitCode", 0);
        }
        throw new IOException("Unexpected response: " + response.getName());
    }

    /**
     * {@inheritDoc}
     */
    public Tag encode(boolean includeLiveDetail) {
        Tag agentTag = new Tag(isBroker() ? "Broker" : "Agent");
        agentTag.addAttribute("Address", address.getHostAddress());
        // Port is written only when it differs from REGISTRATION_PORT; readers must default to
        // that port when the attribute is absent.
        if (port != REGISTRATION_PORT) {
            agentTag.addAttribute("Port", port);
        }
        if (includeLiveDetail) {
            agentTag.addAttribute("AgentId", id);
        }

        return agentTag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getAddress().getHostAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Agent)) {
            return false;
        }

        // Identity is the agent id alone; address, port and type are ignored, which keeps equals
        // consistent with hashCode.
        return (this == o) || ((Agent) o).getId().equals(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Notify that a process has started at this agent
     *
     * @param id  start ID
     * @param o process object for a running process or a String if the process failed to start
     */
    void notifyStartId(long id, Object o) {
        // Removing before handing over delivers each start ID at most once.
        CompletableFuture<Object> exchanger;
        synchronized (exchangeMap) {
            exchanger = exchangeMap.remove(id);
        }

        if (exchanger != null) {
            // The notifying thread does not block; the result is kept until the caller takes it,
            // even when that caller has not reached its wait yet.
            exchanger.complete(o);
        }
    }

    // Start a transaction or archive process, depending on the type of the spec.
    private long startSpec(ProcessSpec spec, Map<String, String> options) throws IOException {
        // Apply additional options
        Map<String, String> combinedOptions = new HashMap<String, String>(spec.getOptions());
        // The spec's options are copied first, so caller options replace spec options with the
        // same key and the spec's own map is left unchanged.
        combinedOptions.putAll(options);
        if (spec instanceof TransactionSpec) {
            return startTransactionProcess((TransactionSpec) spec, combinedOptions);
        } else if (spec instanceof ArchiveSpec) {
            return startArchiveProcess((ArchiveSpec) spec, combinedOptions);
        }
        
        throw new IllegalArgumentException("Unknown specification type");
    }

    private long startTransactionProcess(TransactionSpec spec, Map<String, String> options)
            throws IOException {
        Tag request = getProcessStartRequest(spec.getDbName(), spec.getEntryBroker());

        for (Map.Entry<String, String> entry : options.entrySet()) {
            addOption(request, entry.getKey(), entry.getValue());
        }

        Tag response = sendRequest(request);
        if (!response.isNamed("Success")) {
            throw new IOException("Unexpected response: " + response.getName());
        }

        return response.getLongAttribute("StartId", -1L);
    }

    private long startArchiveProcess(ArchiveSpec spec, Map<String, String> options)
            throws IOException {
        Tag request = getProcessStartRequest(spec.getDbName(), spec.getEntryBroker());
        addOption(request, "--archive", spec.getArchiveDir());
        // Overwrite implies initialize: --initialize is sent whenever overwrite is requested,
        // together with --force.
        if (spec.initializeRequested() || spec.overwriteRequested()) {
            addOption(request, "--initialize", null);
        }

        if (spec.overwriteRequested()) {
            addOption(request, "--force", null);
        }

        // Caller options are appended after the archive options, so they follow --archive,
        // --initialize and --force in the request.
        for (Map.Entry<String, String> entry : options.entrySet()) {
            addOption(request, entry.getKey(), entry.getValue());
        }

        Tag response = sendRequest(request);
        if (!response.isNamed("Success")) {
            throw new IOException("Unexpected response: " + response.getName());
        }

        return response.getLongAttribute("StartId", -1L);
    }

    private static Tag getProcessStartRequest(String dbName, String entryBroker) {
        Tag tag = new Tag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "server");
        // The chorus is the database name, or "name@broker" when an entry broker is given, e.g.
        // "test" with broker "b1" gives "test@b1".
        String chorusStr = dbName;
        if (entryBroker != null) {
            chorusStr += "@" + entryBroker;
        }

        if ((chorusStr == null) || (chorusStr.isEmpty())) {
            throw new IllegalArgumentException("A chorus name is required");
        }

        addOption(tag, "--chorus", chorusStr);
        return tag;
    }

    private static void addOption(Tag root, String attribute, String value) {
        Tag child = root.addChild("Option");
        child.addAttribute("option", attribute);
        // A null or empty value sends a flag option with no value attribute.
        if ((value != null) && (!value.isEmpty())) {
            child.addAttribute("value", value);
        }
    }

    private Tag sendRequest(Tag request) throws IOException {
        // Each request opens its own connection; the session is authorised for the request's
        // Service attribute using this agent's credentials.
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
        // Error replies are turned into IOException here, so callers only ever see non-Error tags.
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }

        return response;
    }
}
