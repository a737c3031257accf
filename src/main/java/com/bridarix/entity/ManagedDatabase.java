/*
 * Tracks the live process set of one database in a managed domain and sends ChorusManagement
 * actions for it through the domain's entry broker. The database is active exactly while that set
 * is non-empty. processNotification updates the set and tells listeners. shutdown quiesces, asks
 * each process to stop, then waits on this object's monitor until processNotification empties the
 * set and calls notifyAll. Equality rests on the "domain:name" string fixed at construction.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * An implementation of the <tt>Database</tt> interface
 * for use with managed domains.
 */
class ManagedDatabase implements Database {
    private final String name;
    private final ManagedDomain domain;
    private final String displayName;
    /**
     * Computed once from displayName, so hashCode stays consistent with equals even if the
     * domain's name changes later.
     */
    private final int hash;
    /**
     * No comparator is given, so Process elements must be mutually comparable; iteration is weakly
     * consistent, so shutdown and encode can loop while notifications change the set.
     */
    private final Set<Process> processes = new ConcurrentSkipListSet<Process>();
    private final Collection<ProcessListener> listeners = new ConcurrentLinkedQueue<ProcessListener>();

    ManagedDatabase(String dbName, ManagedDomain domain) {
        this.name = dbName;
        this.domain = domain;
        displayName = domain.getName() + ":" + name;
        hash = displayName.hashCode();
    }

    public String getName() {
        return name;
    }

    public Domain getDomain() {
        return domain;
    }

    public Set<Process> getProcesses() {
        // A read-only view: callers see later additions and removals but cannot change the set
        // through it.
        return Collections.unmodifiableSet(processes);
    }

    public boolean isActive() {
        return !processes.isEmpty();
    }

    public void addProcessListener(ProcessListener listener) {
        listeners.add(listener);
    }

    public void quiesce() throws IOException {
        sendChorusMessage("Quiesce");
    }

    public void unquiesce() throws IOException {
        sendChorusMessage("Unquiesce");
    }

    public void shutdown() throws IOException {
        try {
            shutdown(0);
        } catch (InterruptedException ie) {
            // timeout == 0 so this should never happen; swallow
        }
    }

    /**
     * Returns true only if every process has ended before the deadline; with timeout 0 it sends
     * the stop requests and returns false at once.
     */
    public boolean shutdown(long timeout) throws IOException, InterruptedException {
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout cannot be negative");
        }

        try {
            quiesce();
        } catch (Exception e1) {
            // swallow quiesce errors
        }

        // Non-transactional processes are asked to stop only after every transactional one has
        // been asked; the holding set is created only if such a process exists.
        Set<Process> archiveNodes = null;

        for (Process p : processes) {
            if (p.isTransactional()) {
                p.requestShutdown();
            } else {
                if (archiveNodes == null) {
                    archiveNodes = new HashSet<Process>();
                }
                archiveNodes.add(p);
            }
        }

        if (archiveNodes != null) {
            for (final Process p : archiveNodes) {
                p.requestShutdown();
            }
        }

        if (timeout == 0) {
            return false;
        }

        // Holding the monitor that processNotification takes before notifyAll means no ending can
        // slip between the isActive check and wait.
        synchronized(this) {
            long now = System.currentTimeMillis();
            long deadline = now + timeout;
            // Processes that ended before the lock was taken have notified already.
            if (!isActive()) {
                return true;
            }
            // The clock is re-read after each wake because wait may return spuriously; for
            // example, timeout 5000 with a wake at 2000 waits again for about 3000.
            while (now < deadline) {
                wait(deadline - now);
                if (!isActive()) {
                    return true;
                }
                now = System.currentTimeMillis();
            }
            return false;
        }
    }

    public void validate() throws IOException {
        sendChorusMessage("Validate");
    }

    public Tag encode(boolean useLive) {
        Tag root = new Tag("Database");
        root.addAttribute("Name", name);
        root.addAttribute("Domain", domain.getName());
        for (final Process p : processes) {
            root.addChild(p.encode(useLive));
        }
        return root;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ManagedDatabase)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        // databases are equal when their "domain:name" display names match
        return ((ManagedDatabase)o).displayName.equals(displayName);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * A duplicate availability report, where add returns false, returns before any listener is
     * called, so listeners hear each arrival once.
     */
    void processNotification(Process p, boolean ended, String reason) {
        if (ended) {
            synchronized(this) {
                processes.remove(p);
                if (processes.isEmpty()) {
                    notifyAll();
                }
            }
        } else if (!processes.add(p)) {
            return;
        }
        for (final ProcessListener listener : listeners) {
            if (ended) {
                listener.processEnded(p, reason);
            } else {
                listener.processAvailable(p);
            }
        }
    }

    /**
     * An Error reply from the domain arrives as an XmlException and is rethrown as an IOException
     * that names the action.
     */
    void sendChorusMessage(String action) throws IOException {
        Tag request = new Tag("Connect");
        request.addAttribute("Service", "ChorusManagement");
        request.addAttribute("Database", name);
        request.addAttribute("Action", action);
        try {
            domain.sendRequest(request);
        } catch (XmlException xmle) {
            throw new IOException("Failed to issue chorus action: " + action, xmle);
        }
    }
}
