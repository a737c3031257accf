package com.bridarix.entity;

import static org.junit.Assert.fail;

import com.bridarix.standin.StandInDomain;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;

/**
 * Stand-in domains started for one test, the ManagedDomains connected to them, and a listener
 * that keeps what it hears as text, all closed after the test.
 */
abstract class StandInFixture {
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    static final long WAIT_MILLIS = 10000;

    private final List<StandInDomain> standIns = new ArrayList<>();
    private final List<ManagedDomain> domains = new ArrayList<>();
    final Events events = new Events();
    StandInDomain standIn;
    ManagedDomain domain;

    /** Starts domain "d" of user "u", password "p", with the given peers, and connects to it. */
    void open(String... peers) throws Exception {
        List<String> args = new ArrayList<>(List.of("--domain", "d", "--user", "u", "--password", "p"));
        args.addAll(List.of(peers));
        standIn = standIn(args.toArray(new String[0]));
        domain = connect(standIn, "u", "p", events);
    }

    StandInDomain standIn(String... args) {
        StandInDomain d = StandInDomain.start(args);
        standIns.add(d);
        return d;
    }

    /** Connects to the first broker of a stand-in and waits for the status replay, as a program does. */
    ManagedDomain connect(StandInDomain d, String user, String password, Events listener) throws Exception {
        ManagedDomain m = new ManagedDomain(LOCAL, d.peers().get(0).port(), user, password, listener);
        domains.add(m);
        listener.expect("statusUpdateFinished");
        return m;
    }

    static TransactionSpec te(String db) {
        return new TransactionSpec(LOCAL, db, null);
    }

    static Set<String> ids(Set<Agent> agents) {
        Set<String> ids = new TreeSet<>();
        for (Agent a : agents) {
            ids.add(a.getId());
        }
        return ids;
    }

    /** For state set on another thread after the event a test waits for. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    @After
    public void closeAll() {
        for (ManagedDomain m : domains) {
            if (m.isConnected()) {
                m.disconnect();
            }
        }
        for (StandInDomain d : standIns) {
            d.close();
        }
    }

    /** The domain events as text, e.g. "processAvailable 1001 db peer2". */
    static class Events extends DomainAdapter {
        private final List<String> heard = new ArrayList<>();

        private synchronized void add(String event) {
            heard.add(event);
            notifyAll();
        }

        /** Takes the first event heard that starts with prefix, waiting up to 10 s for it. */
        synchronized String expect(String prefix) throws InterruptedException {
            long deadline = System.currentTimeMillis() + WAIT_MILLIS;
            while (true) {
                for (Iterator<String> it = heard.iterator(); it.hasNext();) {
                    String e = it.next();
                    if (e.startsWith(prefix)) {
                        it.remove();
                        return e;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    fail("no event '" + prefix + "' among " + heard);
                }
                wait(left);
            }
        }

        @Override public void peerAvailable(Agent p) { add("peerAvailable " + p.getId()); }
        @Override public void peerEnded(Agent p) { add("peerEnded " + p.getId()); }
        @Override public void processAvailable(Process p) {
            add("processAvailable " + p.getPid() + " " + p.getDbName() + " " + p.getAgentId());
        }
        @Override public void processEnded(Process p, String reason) {
            add("processEnded " + p.getPid() + " " + p.getDbName() + " " + reason);
        }
        @Override public void processFailed(Agent host, String reason) {
            add("processFailed " + host.getId() + " " + reason);
        }
        @Override public void databaseActive(Database db) { add("databaseActive " + db.getName()); }
        @Override public void databaseInactive(Database db) { add("databaseInactive " + db.getName()); }
        @Override public void statusUpdateFinished(Agent broker) { add("statusUpdateFinished " + broker.getId()); }
        @Override public void statusUpdateFailed(Agent broker, Throwable cause) { add("statusUpdateFailed " + cause); }
        @Override public void domainEntryFailed() { add("domainEntryFailed"); }
    }
}
