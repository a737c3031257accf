/*
 * Tests ManagedDomain and the Agent, Process and Database objects it hands out, each against a
 * domain of broker and agent peers started through the fixture's standIn and open helpers. Peers
 * are named peer1, peer2 and so on in the order of the --broker and --agent options, and an agent
 * started later with "start agent" takes the next name, which the getPeer lookups rely on. Domain
 * changes reach the test through the fixture's events recorder, whose expect returns the reported
 * line matching a prefix, e.g. "processEnded 12 sp stopped", so each test lists events in the
 * order the domain reports them. Archive directories are created under a per-test TemporaryFolder
 * through dir.
 */
package com.bridarix.entity;

import static org.junit.Assert.*;

import com.bridarix.standin.StandInDomain;
import com.bridarix.xml.Tag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ManagedDomain and what it hands out, against a stand-in domain. */
public class ManagedDomainTest extends StandInFixture {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String dir(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void connectReadsTheStatusWithAndWithoutCredentials() throws Exception {
        open("--broker", "0", "--agent", "0");
        assertTrue(domain.isConnected());
        assertEquals("d", domain.getName());
        assertEquals(Set.of("peer1", "peer2"), ids(domain.getPeers()));
        assertTrue(domain.getPeer("peer1").isBroker());
        assertFalse(domain.getPeer("peer2").isBroker());
        // The agent's port as read from the domain status must equal the port the test domain
        // bound for peer2.
        assertEquals(standIn.peer("peer2").port(), domain.getPeer("peer2").getPort());

        // a second connection replays the running process in its status
        Process p = domain.getPeer("peer2").startProcess(te("db"), WAIT_MILLIS);
        // This second ManagedDomain has its own Events and never saw the start, so it knows the
        // process only from the status read on connect.
        ManagedDomain again = connect(standIn, "u", "p", new Events());
        assertEquals(Set.of(p), again.getDatabase("db").getProcesses());

        // A domain started without --user and --password accepts null credentials; with one broker
        // and no agent only peer1 exists.
        ManagedDomain open = connect(standIn("--domain", "open", "--broker", "0"), null, null, new Events());
        assertEquals("open", open.getName());
        assertEquals(Set.of("peer1"), ids(open.getPeers()));
    }

    @Test
    public void connectWithoutTheRightCredentialsIsRefused() throws Exception {
        StandInDomain d = standIn("--domain", "d", "--user", "u", "--password", "p", "--broker", "0");
        int port = d.peer("peer1").port();
        // wrong password (garbled session), unknown user (no SRP answer), none (authorization required)
        for (String[] credentials : new String[][] {{"u", "wrong"}, {"x", "p"}, {null, null}}) {
            try {
                // disconnect runs only if the constructor succeeds, after which fail names the
                // accepted credentials; every refusal must surface as an IOException.
                new ManagedDomain(LOCAL, port, credentials[0], credentials[1], null).disconnect();
                fail("connected as " + credentials[0] + "/" + credentials[1]);
            } catch (IOException expected) {
            }
        }
        d.command("stop peer1");
        // Once the broker is stopped even the right credentials fail with IOException on the same
        // port.
        assertThrows(IOException.class, () -> new ManagedDomain(LOCAL, port, "u", "p", null));
    }

    @Test
    public void peerProcessAndDatabaseEventsReachTheListener() throws Exception {
        open("--broker", "0", "--agent", "0");
        // The agent started at runtime becomes peer3 and can be looked up only after peerAvailable
        // has arrived.
        standIn.command("start agent 0");
        events.expect("peerAvailable peer3");
        Agent agent = domain.getPeer("peer3");
        Process p = agent.startProcess(te("live"), WAIT_MILLIS);
        events.expect("databaseActive live");
        events.expect("processAvailable " + p.getPid() + " live peer3");
        // requestProcessStart does not wait for the process; the failure for a directory that
        // doesn't exist, with initialize off, arrives as a processFailed event naming peer3 and
        // ending with the reason.
        agent.requestProcessStart(new ArchiveSpec(LOCAL, "live", null, dir("none"), false, false));
        assertTrue(events.expect("processFailed peer3 ").endsWith("does not exist"));

        // Stopping the agent reports its process and database ended before the peer itself, and
        // afterwards the domain holds none of them and the process reads as not alive.
        standIn.command("stop peer3");
        events.expect("processEnded " + p.getPid() + " live");
        events.expect("databaseInactive live");
        events.expect("peerEnded peer3");
        assertNull(domain.getPeer("peer3"));
        assertNull(domain.getDatabase("live"));
        assertFalse(p.isAlive());
    }

    @Test
    public void stoppingTheEntryBrokerFailsOverToTheOtherBroker() throws Exception {
        open("--broker", "0", "--broker", "0", "--agent", "0");
        Process before = domain.getPeer("peer3").startProcess(te("fo"), WAIT_MILLIS);
        events.expect("processAvailable " + before.getPid());

        // peer1 is the broker the domain entered through; with peer2 also a broker, the domain
        // reports the lost entry, ends the known process, reads the status from peer2 and
        // announces the same pid again.
        standIn.command("stop peer1");
        events.expect("domainEntryFailed");
        events.expect("processEnded " + before.getPid());
        events.expect("statusUpdateFinished peer2");
        events.expect("processAvailable " + before.getPid());
        waitFor("reconnection", domain::isConnected);
        assertEquals(Set.of("peer2", "peer3"), ids(domain.getPeers()));

        Process after = domain.getPeer("peer3").startProcess(te("fo"), WAIT_MILLIS);
        events.expect("processAvailable " + after.getPid());
        // The process from before failover equals the one announced again, so the set holds
        // exactly it and the new one.
        assertEquals(Set.of(before, after), domain.getDatabase("fo").getProcesses());
        assertEquals("License", domain.getLicense().getName());
    }

    @Test
    public void losingTheOnlyBrokerLeavesTheDomainDisconnected() throws Exception {
        open("--broker", "0", "--agent", "0");
        // With no other broker to fail over to, the domain stays disconnected, reports its agent
        // ended and forgets all peers.
        standIn.command("stop peer1");
        events.expect("domainEntryFailed");
        events.expect("peerEnded peer2");
        assertFalse(domain.isConnected());
        waitFor("peers forgotten", () -> domain.getPeers().isEmpty());
        // disconnect on a domain that isn't connected throws IllegalStateException, while
        // getLicense throws IOException.
        assertThrows(IllegalStateException.class, domain::disconnect);
        assertThrows(IOException.class, domain::getLicense);
    }

    @Test
    public void disconnectReportsProcessesAndPeersEnded() throws Exception {
        open("--broker", "0", "--agent", "0");
        Process p = domain.getPeer("peer2").startProcess(te("dc"), WAIT_MILLIS);
        events.expect("processAvailable " + p.getPid());
        // disconnect reports each process, database and peer as ended, in that order, and empties
        // both collections.
        domain.disconnect();
        assertFalse(domain.isConnected());
        events.expect("processEnded " + p.getPid() + " dc");
        events.expect("databaseInactive dc");
        events.expect("peerEnded peer1");
        events.expect("peerEnded peer2");
        assertTrue(domain.getPeers().isEmpty());
        assertTrue(domain.getDatabases().isEmpty());
        assertThrows(IllegalStateException.class, domain::disconnect);
        // Address lookups also need a connected domain.
        assertThrows(IllegalStateException.class, () -> domain.getPeerByAddr(LOCAL, p.getPort()));
    }

    @Test
    public void getPeerByAddrFindsOnlyPeersOfThisDomain() throws Exception {
        standIn = standIn("--domain", "d", "--broker", "0", "--agent", "0");
        domain = connect(standIn, null, null, events);
        Agent agent = domain.getPeer("peer2");
        // The lookup by address string and agent port returns the very Agent object the domain
        // already holds.
        assertSame(agent, domain.getPeerByAddr("127.0.0.1", standIn.peer("peer2").port()));

        StandInDomain other = standIn("--domain", "other", "--broker", "0");
        // A broker of a different domain yields null rather than an error.
        assertNull(domain.getPeerByAddr(LOCAL, other.peer("peer1").port()));
        // a process's port answers the Identity request with an Error
        Process p = agent.startProcess(te("pa"), WAIT_MILLIS);
        assertNull(domain.getPeerByAddr(LOCAL, p.getPort()));
        int unused;
        try (ServerSocket s = new ServerSocket(0)) {
            unused = s.getLocalPort();
        }
        // Nothing listens on the closed port, so the lookup fails with IOException instead of
        // returning null.
        assertThrows(IOException.class, () -> domain.getPeerByAddr(LOCAL, unused));
    }

    @Test
    public void startsTransactionAndArchiveProcesses() throws Exception {
        open("--broker", "0", "--agent", "0");
        Agent agent = domain.getPeer("peer2");
        // Options passed to startProcess show up in the process configuration without their
        // leading dashes.
        Process te = agent.startProcess(te("st"), Map.of("--mem", "2g"), WAIT_MILLIS);
        assertTrue(te.isTransactional());
        assertEquals("peer2", te.getAgentId());
        assertEquals("2g", te.getConfiguration().get("mem"));

        // initialize is true, so the archive directory is created by the start, as the isDirectory
        // check confirms.
        Process sm = agent.startProcess(new ArchiveSpec(LOCAL, "st", null, dir("st"), true, false), WAIT_MILLIS);
        assertFalse(sm.isTransactional());
        assertEquals(dir("st"), ((ArchiveSpec) sm.getSpecification()).getArchiveDir());
        assertTrue(new File(dir("st")).isDirectory());
        events.expect("processAvailable " + te.getPid());
        events.expect("processAvailable " + sm.getPid());

        domain.getPeer("peer1").requestProcessStart(te("st"), Map.of("--label", "asked"));
        // requestProcessStart returns no Process, so the pid is the second word of the event line,
        // e.g. "processAvailable 4711 st peer1" gives 4711, and the loop keeps the database's
        // process with that pid.
        int pid = Integer.parseInt(events.expect("processAvailable ").split(" ")[1]);
        Process asked = null;
        for (Process p : domain.getDatabase("st").getProcesses()) {
            asked = p.getPid() == pid ? p : asked;
        }
        assertEquals("peer1", asked.getAgentId());
        assertEquals("asked", asked.getConfiguration().get("label"));
        // Three processes: te, sm and the one asked for on peer1.
        assertEquals(3, domain.getDatabase("st").getProcesses().size());
    }

    @Test
    public void failedStartsThrowTheReason() throws Exception {
        open("--broker", "0", "--agent", "0");
        Agent agent = domain.getPeer("peer2");
        IOException missing = assertThrows(IOException.class, () -> agent.startProcess(
                new ArchiveSpec(LOCAL, "f", null, dir("missing"), false, false), WAIT_MILLIS));
        // Without initialize the start fails when the directory is missing, and the exception
        // carries the agent's reason as its message.
        assertEquals("archive directory " + dir("missing") + " does not exist", missing.getMessage());

        File full = tmp.newFolder("full");
        assertTrue(new File(full, "data").createNewFile());
        // Initializing into a directory that already holds a file is refused.
        IOException notEmpty = assertThrows(IOException.class, () -> agent.startProcess(
                new ArchiveSpec(LOCAL, "f", null, full.getPath(), true, false), WAIT_MILLIS));
        assertTrue(notEmpty.getMessage(), notEmpty.getMessage().endsWith("is not empty"));
        // overwrite also sends --initialize, with --force
        Process forced = agent.startProcess(new ArchiveSpec(LOCAL, "f", null, full.getPath(), false, true), WAIT_MILLIS);
        assertTrue(forced.isAlive());

        // the stand-in takes 250 ms to start a process
        assertThrows(TimeoutException.class, () -> agent.startProcess(te("f"), 50));
        // The start that timed out still goes on, so the database ends with two processes, forced
        // and that one.
        waitFor("the start that timed out", () -> domain.getDatabase("f").getProcesses().size() == 2);
        // An empty database name is refused before any start is attempted.
        assertThrows(IllegalArgumentException.class, () -> agent.startProcess(te(""), WAIT_MILLIS));
    }

    @Test
    public void aStartReportedBeforeItsReplyReachesTheCaller() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, LOCAL)) {
            // an agent whose start fails, and is reported so, before it answers the request
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Reads one request framed as a 4-byte big-endian length followed by that many
                    // bytes; its content is not looked at.
                    in.readFully(new byte[in.readInt()]);
                    // The failure for the start id the reply will carry is reported from another
                    // thread through a different AgentImpl, 200 ms before the Success reply is
                    // written.
                    new Thread(() -> new AgentImpl(LOCAL, "other", "d").notifyStartId(1000000077L, "failed early")).start();
                    Thread.sleep(200);
                    // The reply is framed the same way as the request: length first, then the
                    // UTF-8 bytes.
                    byte[] reply = "<Success StartId=\"1000000077\"/>".getBytes(StandardCharsets.UTF_8);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(reply.length);
                    out.write(reply);
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            Agent agent = new AgentImpl(LOCAL, server.getLocalPort(), null, "peer", "d", null, null);
            // The caller must pair the early failure with the StartId in the Success reply and
            // throw its text instead of returning a process.
            IOException failed = assertThrows(IOException.class, () -> agent.startProcess(te("early"), 2000));
            assertEquals("failed early", failed.getMessage());
        }
    }

    @Test
    public void requestStopProcessEndsTheProcess() throws Exception {
        open("--broker", "0", "--agent", "0");
        Agent agent = domain.getPeer("peer2");
        Process p = agent.startProcess(te("sp"), WAIT_MILLIS);
        assertEquals(0, agent.requestStopProcess(p.getPid()));
        // The processEnded line ends with the reason the process ended, here "stopped";
        // requestShutdown gives "shutdown".
        assertEquals("processEnded " + p.getPid() + " sp stopped", events.expect("processEnded " + p.getPid()));
        assertFalse(p.isAlive());
        events.expect("databaseInactive sp");
        IOException unknown = assertThrows(IOException.class, () -> agent.requestStopProcess(p.getPid()));
        // Stopping a pid the agent no longer has throws IOException whose message names that pid.
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("no process " + p.getPid()));
    }

    @Test
    public void configurationHoldsValuedOptionsWithoutDashes() throws Exception {
        open("--broker", "0", "--agent", "0");
        Agent agent = domain.getPeer("peer2");
        String dir = tmp.newFolder("cfg").getPath();
        ArchiveSpec spec = new ArchiveSpec(LOCAL, "cfg", "peer1", dir, true, false);
        spec.getOptions().put("--mem", "1g");
        spec.getOptions().put("--cache", "5");
        Map<String, String> extra = new HashMap<>(Map.of("--mem", "2g", "plain", "x", "--flag", ""));
        Process p = agent.startProcess(spec, extra, WAIT_MILLIS);
        // the caller's options win over the spec's; flags (--initialize, --flag) have no value
        assertEquals(Map.of("chorus", "cfg@peer1", "archive", dir, "mem", "2g", "cache", "5", "plain", "x"),
                p.getConfiguration());
        // The merge leaves the spec's own options unchanged.
        assertEquals(Map.of("--mem", "1g", "--cache", "5"), spec.getOptions());

        // An unknown query comes back as an Error tag naming the query rather than as an
        // exception.
        Tag refused = p.queryProcess("Bogus");
        assertTrue(refused.toString(), refused.isNamed("Error"));
        assertTrue(refused.getAttribute("text").contains("Bogus"));

        agent.requestStopProcess(p.getPid());
        events.expect("databaseInactive cfg");
        // After the stop, reading the configuration throws IllegalStateException and a query
        // throws IOException.
        assertThrows(IllegalStateException.class, p::getConfiguration);
        assertThrows(IOException.class, () -> p.queryProcess("Configuration"));
    }

    @Test
    public void requestShutdownWaitsForTheProcessToEnd() throws Exception {
        open("--broker", "0", "--agent", "0");
        Process p = domain.getPeer("peer2").startProcess(te("sd"), WAIT_MILLIS);
        // A negative timeout is refused and leaves the process running.
        assertThrows(IllegalArgumentException.class, () -> p.requestShutdown(-1));
        assertTrue(p.isAlive());
        // true means the process ended within the wait; asking again on an ended process also
        // returns true.
        assertTrue(p.requestShutdown(WAIT_MILLIS));
        assertFalse(p.isAlive());
        events.expect("processEnded " + p.getPid() + " sd shutdown");
        assertTrue(p.requestShutdown(WAIT_MILLIS));

        Process q = domain.getPeer("peer2").startProcess(te("sd0"), WAIT_MILLIS);
        // With 0 the call returns false without waiting, yet the shutdown still goes ahead, as the
        // events that follow show.
        assertFalse(q.requestShutdown(0));
        events.expect("processEnded " + q.getPid() + " sd0 shutdown");
        events.expect("databaseInactive sd0");
    }

    @Test
    public void quiesceUnquiesceAndValidateADatabase() throws Exception {
        open("--broker", "0", "--agent", "0");
        domain.getPeer("peer2").startProcess(new ArchiveSpec(LOCAL, "q", null, dir("q"), true, false), WAIT_MILLIS);
        Database db = domain.getDatabase("q");
        db.quiesce();
        // A second quiesce fails with an IOException naming the action, whose cause holds the
        // reason.
        IOException twice = assertThrows(IOException.class, db::quiesce);
        assertEquals("Failed to issue chorus action: Quiesce", twice.getMessage());
        assertTrue(twice.getCause().getMessage().contains("already quiesced"));
        db.validate();
        db.unquiesce();
        assertThrows(IOException.class, db::unquiesce);
        // Files.delete removes only an empty directory, so the initialized archive directory must
        // still be empty here; once it is gone, validate fails because the archive cannot be read.
        Files.delete(new File(dir("q")).toPath());
        IOException unreadable = assertThrows(IOException.class, db::validate);
        assertTrue(unreadable.getCause().getMessage().contains("cannot be read"));
    }

    @Test
    public void databaseShutdownEndsAllItsProcesses() throws Exception {
        open("--broker", "0", "--agent", "0");
        Agent agent = domain.getPeer("peer2");
        Process sm = agent.startProcess(new ArchiveSpec(LOCAL, "ds", null, dir("ds"), true, false), WAIT_MILLIS);
        Process te1 = agent.startProcess(te("ds"), WAIT_MILLIS);
        Process te2 = domain.getPeer("peer1").startProcess(te("ds"), WAIT_MILLIS);
        Database db = domain.getDatabase("ds");
        assertEquals(Set.of(sm, te1, te2), db.getProcesses());
        // true means every process of the database ended within the wait, after which the domain
        // drops the database.
        assertTrue(db.shutdown(WAIT_MILLIS));
        assertFalse(db.isActive());
        assertFalse(sm.isAlive() || te1.isAlive() || te2.isAlive());
        events.expect("databaseInactive ds");
        assertNull(domain.getDatabase("ds"));
    }

    @Test
    public void databaseShutdownWaitsOnlyWhileProcessesRemain() throws Exception {
        open("--broker", "0", "--agent", "0");
        Process p = domain.getPeer("peer2").startProcess(te("gone"), WAIT_MILLIS);
        Database db = domain.getDatabase("gone");
        domain.getPeer("peer2").requestStopProcess(p.getPid());
        events.expect("databaseInactive gone");
        assertThrows(IllegalArgumentException.class, () -> db.shutdown(-1));
        // shutdown(0) returns false even with no processes left.
        assertFalse(db.shutdown(0));
        // nothing is left to end, so there is nothing to wait for
        long start = System.currentTimeMillis();
        assertTrue(db.shutdown(3000));
        long took = System.currentTimeMillis() - start;
        // The bound is half the timeout, so a shutdown that waited out the full 3000 ms would fail
        // the test.
        assertTrue("shutdown of a database without processes took " + took + " ms", took < 1500);
    }
}
