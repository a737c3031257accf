/*
 * Gathers host statistics from a domain-wide stats stream and per-process node statistics from
 * server monitors, turns them into named schemas and numeric items, and hands them to listeners at
 * once and to archivers in periodic batches. Each constructor wires a DomainAdapterImpl to the
 * domain's events, which keeps peerMap current and opens one ServerMonitor per process. Each
 * monitor's MonitorAdapterImpl defines "node:" schemas from item lists and emits items from status
 * messages, while StatsListenerImpl emits "host:" items. Every item passes through notifyItem,
 * which queues it for the single-threaded ArchiveReporter when archivers exist. shutdown stops
 * that executor first, because its shut-down state is what keeps processAvailable from opening
 * further monitors.
 */
package com.bridarix.stat;

import com.bridarix.entity.Agent;
import com.bridarix.entity.Database;
import com.bridarix.entity.Domain;
import com.bridarix.entity.DomainAdapter;
import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.MonitorAdapter;
import com.bridarix.entity.ServerMonitor;
import com.bridarix.entity.StatsMonitor;
import com.bridarix.xml.Attribute;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DomainDataAggregator
    implements DataAggregator {

    /**
     * Filled by notifyItem only while at least one archiver is registered, so items produced
     * before the first registerArchiver call are never archived.
     */
    private final BlockingQueue<DataItem> archiveQueue =
        new LinkedBlockingQueue<DataItem>();
    /**
     * Keys carry a "host:" or "node:" prefix; the first schema stored under a name stays, and
     * later registrants receive every stored schema.
     */
    private final ConcurrentMap<String, DataSchema> schemaMap =
        new ConcurrentHashMap<String, DataSchema>();
    private final Queue<DataArchiver> archivers =
        new ConcurrentLinkedQueue<DataArchiver>();
    private final Queue<ConsumerDetail<DataListener>> listeners =
        new ConcurrentLinkedQueue<ConsumerDetail<DataListener>>();
    /**
     * Agent id to Agent, maintained by DomainAdapterImpl; lookups return null for peers not yet
     * seen, and items then carry a null host.
     */
    private final Map<String, Agent> peerMap =
        new ConcurrentHashMap<String, Agent>();
    /**
     * One thread means archive runs never overlap.
     */
    private final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor();

    private final Domain domain;
    /**
     * True only for the broker constructor, so shutdown disconnects only a domain this object
     * opened itself.
     */
    private final boolean createdDomain;
    private final DomainAdapterImpl adapter;
    private final StatsMonitor statsMonitor;
    private final String[] requestedStats;

    /**
     * An unresolved broker name is looked up through DNS here; the adapter gets false, so
     * databaseActive adds no process listener, and requestedStats stays null, so monitors keep
     * their default stats.
     */
    public DomainDataAggregator(InetSocketAddress broker, String domainUser, String domainPwd,
                                long archiveInterval, long cacheLength) throws IOException {
        requestedStats = null;
        InetAddress addr = broker.isUnresolved() ?
            InetAddress.getByName(broker.getHostName()) : broker.getAddress();
        adapter = new DomainAdapterImpl(false);
        domain = new ManagedDomain(addr, broker.getPort(),
                                   domainUser, domainPwd, adapter);
        createdDomain = true;
        statsMonitor = setupMonitor(archiveInterval, domainUser, domainPwd);
    }

    /**
     * Listeners are added before the current peers, databases and processes are replayed, so
     * nothing arriving in between is lost; processAvailable ignores a process already monitored.
     * Peers are replayed first so MonitorAdapterImpl can find each process's host.
     */
    public DomainDataAggregator(Domain domain, String domainUser, String domainPwd,
                                long archiveInterval, long cacheLength,
                                String[] requestedStats) throws IOException {
        this.domain = domain;
        createdDomain = false;
        this.requestedStats = requestedStats;
        adapter = new DomainAdapterImpl(true);
        domain.addPeerListener(adapter);
        for (Agent peer : domain.getPeers()) {
            adapter.peerAvailable(peer);
        }
        domain.addDatabaseListener(adapter);
        for (Database db : domain.getDatabases()) {
            adapter.databaseActive(db);
            for (com.bridarix.entity.Process p : db.getProcesses()) {
                adapter.processAvailable(p);
            }
        }
        statsMonitor = setupMonitor(archiveInterval, domainUser, domainPwd);
    }

    private StatsMonitor setupMonitor(long interval, String user, String password)
            throws IOException {
        // First run after one interval, then every interval milliseconds; a zero or negative
        // interval makes scheduleAtFixedRate throw IllegalArgumentException.
        executor.scheduleAtFixedRate(new ArchiveReporter(), interval, interval, TimeUnit.MILLISECONDS);
        InetSocketAddress statsAddr = new InetSocketAddress(domain.getEntryBroker().getAddress(),
                                                            domain.getEntryBroker().getPort());
        try {
            return new StatsMonitor(statsAddr, user, password, new StatsListenerImpl());
        } catch (IOException ioe) {
            // The executor is stopped before rethrowing so its thread does not outlive the failed
            // constructor.
            executor.shutdownNow();
            throw ioe;
        }
    }

    @Override
    public void registerArchiver(DataArchiver archiver) {
        archivers.add(archiver);
    }

    @Override
    public void registerListener(DataListener listener) {
        listeners.add(new ConsumerDetail<DataListener>(listener));
        notifySchemas(listener);
    }

    @Override
    public void registerListener(DataListener listener, String databaseName) {
        // Items from the stats stream have no source process, so a listener filtered by database
        // never receives host items.
        listeners.add(new ConsumerDetail<DataListener>(listener, databaseName));
        notifySchemas(listener);
    }

    @Override
    public Collection<DataItem> getItems(Date since, String itemName) {
        throw new UnsupportedOperationException("Method still in discussion");
    }

    @Override
    public void shutdown() {
        // Stop the archive task and run one final time
        executor.shutdown();
        // Runs on the calling thread after the scheduled task is stopped, flushing whatever items
        // are still queued.
        new ArchiveReporter().run();
        if (createdDomain && domain.isConnected())
            domain.disconnect();
        // Process monitors are closed here; once the executor is shut down, processAvailable
        // opens no new ones.
        synchronized (adapter) {
            for (ServerMonitor monitor : adapter.monitors.values()) monitor.close();
            adapter.monitors.clear();
        }
        statsMonitor.shutdown();
    }

    private DataSchema notifySchemaIfAbsent(DataSchema schema) {
        // Only the caller whose putIfAbsent succeeds announces the schema. If two threads build
        // "host:cpu" together, the loser gets the winner's instance, so all items share one schema
        // object.
        DataSchema previous = schemaMap.putIfAbsent(schema.getName(), schema); // Atomic
        if (previous != null) return previous;
        for (ConsumerDetail<DataListener> detail : listeners) {
            try {
                // Locking each listener keeps this from interleaving with the schema replay in
                // notifySchemas; one listener's exception is logged and the rest are still
                // notified.
                synchronized (detail.consumer) {
                    detail.consumer.notifySchema(schema);
                }
            } catch (Exception e) {
                System.err.println("Listener raised exception: " + e.getMessage());
            }
        }
        return schema;
    }

    private void notifySchemas(DataListener listener) {
        try {
            // An exception from one schema ends the replay for this listener, so later schemas are
            // not delivered to it.
            synchronized (listener) {
                for (DataSchema schema : schemaMap.values())
                    listener.notifySchema(schema);
            }
        } catch (Exception e) {
            System.err.println("Listener raised exception: " + e.getMessage());
        }
    }

    private void notifyItem(DataItem item) {
        if (!archivers.isEmpty()) archiveQueue.add(item);
        for (ConsumerDetail<DataListener> detail : listeners) {
            // A listener registered for database "sales" gets only items whose source process
            // reports db name "sales"; an unfiltered listener gets everything.
            if (detail.dbName == null ||
                (item.getSource() != null && detail.dbName.equals(item.getSource().getDbName()))) {
                try {
                    detail.consumer.notifyItem(item);
                } catch (Exception e) {
                    System.err.println("Listener raised exception: " + e.getMessage());
                }
            }
        }
    }

    private class ArchiveReporter implements Runnable {
        @Override
        public void run() {
            List<DataItem> items = new ArrayList<DataItem>();
            // drainTo empties the queue into a fresh list that every archiver receives; when
            // nothing was queued the archivers are not called.
            if (archiveQueue.drainTo(items) > 0) {
                for (DataArchiver archiver : archivers) {
                    try {
                        archiver.notifyItems(items);
                    } catch (Exception e) {
                        System.err.println("Archiver raised exception: " + e.getMessage());
                    }
                }
            }
        }
    }

    private class ConsumerDetail<T> {
        final T consumer;
        /**
         * Null means the consumer accepts items from every database.
         */
        final String dbName;
        ConsumerDetail(T consumer) { this(consumer, null); }
        ConsumerDetail(T consumer, String dbName) {
            this.consumer = consumer;
            this.dbName = dbName;
        }
    }

    private class StatsListenerImpl implements StatsMonitor.StatsListener {
        @Override
        public void hostStatsUpdated(String agentId, Tag message) {
            Agent host = peerMap.get(agentId);
            // Each "Stat" child is handled on its own, so a malformed one is logged and skipped
            // without affecting its siblings. For Name "cpu", Type "COUNTER", Time 1000 and text
            // "5", the schema is "host:cpu" COUNTER and the item is 5.0 at Date(1000).
            for (Tag stat : message) {
                if (!stat.isNamed("Stat")) continue;
                String value = stat.getText();
                try {
                    String name = "host:" + stat.getAttribute("Name");
                    DataSchema schema = schemaMap.get(name);
                    // The schema is registered before the value is parsed, so a stat with a
                    // non-numeric value still defines its schema.
                    if (schema == null) { // Only create if absent
                        String typeName = stat.getAttribute("Type", DataSchema.Type.GAUGE.name());
                        DataSchema.Type type =
                            Enum.valueOf(DataSchema.Type.class, typeName); // Could raise exception
                        schema = notifySchemaIfAbsent(new DataSchemaImpl(name, type));
                    }
                    Date ts = new Date(stat.getLongAttribute("Time"));
                    double dval = Double.parseDouble(value);
                    notifyItem(new DataItemImpl(schema, ts, host, dval));
                } catch (XmlException xmle) {
                    System.err.println("Mis-formed host stat: " + message);
                } catch (NumberFormatException nfe) {
                    System.err.println("Non-double value in host stat: " + value);
                } catch (IllegalArgumentException iae) {
                    System.err.println("Unknown type in host stat: " + message);
                }
            }
        }

        @Override
        public void failed(Throwable t) {
            System.err.println(t);
        }
    }

    private class DomainAdapterImpl extends DomainAdapter {
        private final boolean addOnDatabaseActive;
        private final Map<com.bridarix.entity.Process, ServerMonitor> monitors =
            new ConcurrentHashMap<com.bridarix.entity.Process, ServerMonitor>();
        DomainAdapterImpl(boolean addOnDatabaseActive) {
            this.addOnDatabaseActive = addOnDatabaseActive;
        }
        @Override
        public void peerAvailable(Agent peer) {
            peerMap.put(peer.getId(), peer);
        }
        @Override
        public void peerEnded(Agent peer) {
            peerMap.remove(peer.getId());
        }
        @Override
        public void databaseActive(Database db) {
            if (addOnDatabaseActive) db.addProcessListener(this);
        }
        @Override
        synchronized
        public void processAvailable(com.bridarix.entity.Process p) {
            // The synchronized check against both shutdown and the map keeps a replayed process
            // from getting a second monitor and keeps new monitors from opening after shutdown.
            if (executor.isShutdown() || monitors.containsKey(p)) return;
            try {
                ServerMonitor monitor = new ServerMonitor(p, new MonitorAdapterImpl(p));
                // Stats are configured before the monitor is stored. On IOException the process
                // never enters the map, so a later processAvailable call for it tries again.
                if (requestedStats != null) monitor.configStats(requestedStats);
                monitors.put(p, monitor);
            } catch (IOException ioe) {
                System.err.println("Failed to connect to process: " + p.toString());
            }
        }
        @Override
        public void processEnded(com.bridarix.entity.Process p, String reason) {
            // The atomic remove means only one caller receives, and closes, a given monitor.
            ServerMonitor monitor = monitors.remove(p);
            if (monitor != null) monitor.close();
        }
    }

    private class MonitorAdapterImpl extends MonitorAdapter {
        private final com.bridarix.entity.Process process;
        private final Agent host;
        MonitorAdapterImpl(com.bridarix.entity.Process p) {
            process = p;
            // The host is captured once; if the peer was unknown at this point it stays null for
            // the life of the monitor.
            host = peerMap.get(p.getAgentId());
        }
        @Override
        public void itemsReceived(Tag message) {
            for (Tag item : message) {
                if (!item.isNamed("Item")) continue;
                String name = null;
                try {
                    // When the attribute is missing, getAttribute throws before the prefix is
                    // added, so name stays null and the item is skipped.
                    name = item.getAttribute("name");
                    name = "node:" + name;
                } catch (XmlException xmle) {
                    System.err.println("Missing name in item list: " + item);
                }
                if (name != null && !schemaMap.containsKey(name)) {
                    // A missing units attribute counts as 0, which gets no schema; 1 becomes
                    // ABSOLUTE, 4 and 5 become GAUGE, and any other value, such as 2 or 7, becomes
                    // COUNTER.
                    int unitType = item.getIntAttribute("units", 0);
                    if (unitType != 0 && unitType != 6) { // Unit types 0 and 6 get no schema
                        DataSchema.Type type = DataSchema.Type.COUNTER; // Default
                        switch (unitType) {
                            case 1: type = DataSchema.Type.ABSOLUTE; break;
                            case 4: // Fall through
                            case 5: type = DataSchema.Type.GAUGE; break;
                        }
                        notifySchemaIfAbsent(new DataSchemaImpl(name, type));
                    }
                }
            }
        }
        @Override
        public void statusReceived(Tag message) {
            // Every item from one message shares this timestamp, and only attributes whose "node:"
            // schema already exists are emitted, so values arriving before their item list are
            // dropped.
            Date now = new Date();
            @SuppressWarnings("unchecked")
            Iterator<Attribute> iter = message.getAttributes();
            while (iter.hasNext()) {
                Attribute attr = iter.next();
                DataSchema schema = schemaMap.get("node:" + attr.getName());
                if (schema != null) {
                    try {
                        double value = Double.parseDouble(attr.getValue());
                        notifyItem(new DataItemImpl(schema, now, host, process, value));
                    } catch (NumberFormatException nfe) {
                        System.err.println("Type is non-numeric: " + attr.getName());
                    }
                }
            }
        }
    }

    private class DataSchemaImpl implements DataSchema {
        private final String name;
        private final Type type;
        DataSchemaImpl(String name, Type type) {
            this.name = name;
            this.type = type;
        }
        @Override public String getName() { return name; }
        @Override public Type getType() { return type; }
    }

    /**
     * The four-argument constructor is used for host stats and leaves the source process null.
     */
    private class DataItemImpl implements DataItem {
        private final DataSchema schema;
        private final Date timestamp;
        private final Agent host;
        private final com.bridarix.entity.Process source;
        private final double value;
        DataItemImpl(DataSchema schema, Date timestamp, Agent host, double value) {
            this(schema, timestamp, host, null, value);
        }
        DataItemImpl(DataSchema schema, Date timestamp, Agent host, com.bridarix.entity.Process source, double value) {
            this.schema = schema;
            this.timestamp = timestamp;
            this.host = host;
            this.source = source;
            this.value = value;
        }
        @Override public DataSchema getSchema() { return schema; }
        @Override public Date getTimestamp() { return timestamp; }
        @Override public Agent getHost() { return host; }
        @Override public com.bridarix.entity.Process getSource() { return source; }
        @Override public double getValue() { return value; }
    }
}
