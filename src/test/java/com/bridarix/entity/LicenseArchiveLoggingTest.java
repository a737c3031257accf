/*
 * Tests run against a domain started through the fixture: the license a connected domain reports,
 * how ArchiveUtil.findFirstToStart picks among archive endpoints from their recorded history, and
 * how a ServerMonitor delivers log messages. Archive tests start archive processes on peer2 in
 * directories under a per-test TemporaryFolder through runArchive, then build endpoints that point
 * at the same directories and at that agent's port. The Logs listener gathers monitor messages in
 * a queue, and its poll drains the queue against a deadline, so each logging test waits for one
 * matching message rather than a fixed count.
 */
package com.bridarix.entity;

import static org.junit.Assert.*;

import com.bridarix.entity.ArchiveUtil.ArchiveEndpoint;
import com.bridarix.xml.Tag;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The license, the choice of the archive to start first, and log messages through monitors. */
public class LicenseArchiveLoggingTest extends StandInFixture {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void licenseIsTheDevelopersOfThisDomain() throws Exception {
        // Both times bracket the domain start, so NotBefore is accepted anywhere in that window
        // however long startup takes; e.g. before=1000 and after=1250 accept any NotBefore from
        // 1000 to 1250.
        long before = System.currentTimeMillis();
        standIn = standIn("--domain", "lic", "--user", "u", "--password", "p", "--broker", "0");
        long after = System.currentTimeMillis();
        Tag license = connect(standIn, "u", "p", events).getLicense();
        assertTrue(license.isNamed("License"));
        assertEquals("DEVELOPER", license.getAttribute("Type"));
        assertEquals("lic", license.getAttribute("Holder"));
        long notBefore = license.getLongAttribute("NotBefore");
        assertTrue(notBefore + " not in [" + before + ", " + after + "]", before <= notBefore && notBefore <= after);
        // With null as the fallback, a license without NotAfter reads as null, which is what this
        // asserts.
        assertNull(license.getAttribute("NotAfter", null));
    }

    private String archive(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Both flags are false, so the endpoint asks for neither initialization nor overwrite and only
     * names an archive directory that runArchive already created with initialize set to true.
     */
    private ArchiveEndpoint endpoint(String db, String dir, int agentPort) {
        return new ArchiveEndpoint(new ArchiveSpec(LOCAL, db, null, dir, false, false), agentPort);
    }

    /** Starts an archive process on a new directory and, when stop is set, stops it again. */
    private void runArchive(String db, String dir, boolean stop) throws Exception {
        // Always peer2, so the port the archive tests pass to endpoint must be that peer's port.
        Agent agent = domain.getPeer("peer2");
        Process p = agent.startProcess(new ArchiveSpec(LOCAL, db, null, dir, true, false), WAIT_MILLIS);
        if (stop) {
            // Waiting for both events means the archive has ended before the next step reads its
            // history; without stop the process keeps running, which
            // findFirstToStartRefusesWhatItCannotDecide needs.
            agent.requestStopProcess(p.getPid());
            events.expect("processEnded " + p.getPid());
            events.expect("databaseInactive " + db);
        }
    }

    @Test
    public void findFirstToStartChoosesTheArchiveWrittenLast() throws Exception {
        open("--broker", "0", "--agent", "0");
        int port = standIn.peer("peer2").port();
        runArchive("h", archive("a"), true);
        // LastWrite counts seconds: let the second turn before b starts
        long second = System.currentTimeMillis() / 1000;
        // Polls every 10 ms until the whole-second count changes, e.g. from 41 to 42, so b's last
        // write falls in a later second than a's.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
        runArchive("h", archive("b"), true);
        ArchiveEndpoint a = endpoint("h", archive("a"), port);
        ArchiveEndpoint b = endpoint("h", archive("b"), port);
        // Both list orders are tried so the choice cannot come from position, and assertSame shows
        // the endpoint's own spec object is returned.
        assertSame(b.spec, ArchiveUtil.findFirstToStart(List.of(a, b), "u", "p"));
        assertSame(b.spec, ArchiveUtil.findFirstToStart(List.of(b, a), "u", "p"));
    }

    @Test
    public void findFirstToStartRefusesWhatItCannotDecide() throws Exception {
        open("--broker", "0", "--agent", "0");
        int port = standIn.peer("peer2").port();
        runArchive("h", archive("a"), true);
        runArchive("h", archive("running"), false);
        ArchiveEndpoint a = endpoint("h", archive("a"), port);
        // an archive of the database runs that is not among the candidates
        IllegalStateException split = assertThrows(IllegalStateException.class,
                () -> ArchiveUtil.findFirstToStart(List.of(a), "u", "p"));
        assertEquals("Failed on EndTime check", split.getMessage());
        // The same single candidate passes when the fourth argument is true, so that argument lets
        // through the case refused just above.
        assertSame(a.spec, ArchiveUtil.findFirstToStart(List.of(a), "u", "p", true));

        // Candidates of two databases, h and other, are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> ArchiveUtil.findFirstToStart(List.of(a, endpoint("other", archive("o"), port)), "u", "p"));

        int unused;
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening on it, so the endpoint built on that port reaches no agent.
        try (ServerSocket s = new ServerSocket(0)) {
            unused = s.getLocalPort();
        }
        // one to be initialized is not asked, one whose agent is gone gives no history
        ArchiveEndpoint fresh = new ArchiveEndpoint(new ArchiveSpec(LOCAL, "h", null, archive("new"), true, false), port);
        IllegalStateException none = assertThrows(IllegalStateException.class, () -> ArchiveUtil.findFirstToStart(
                List.of(fresh, endpoint("h", archive("a"), unused)), "u", "p", true));
        assertEquals("Failed to find any histories", none.getMessage());
    }

    /** A monitor listener that queues the log messages and notes the end of the connection. */
    private static class Logs extends MonitorAdapter {
        final BlockingQueue<Tag> messages = new LinkedBlockingQueue<>();
        /**
         * Counted down once the monitor's connection fails;
         * processMonitorReceivesThatProcessesMessages awaits it after shutting the process down.
         */
        final CountDownLatch failed = new CountDownLatch(1);

        @Override
        public void logMessageReceived(Tag tag) {
            messages.add(tag);
        }

        @Override
        public void monitorFailed(Exception e) {
            failed.countDown();
        }

        /** The first message within millis whose text has the given part, or null. */
        Tag poll(String part, long millis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + millis;
            // The remaining time is recomputed after each dequeued message, so non-matching
            // messages are dropped and count against one deadline; e.g. with millis=500, a
            // non-matching message after 200 ms leaves about 300 ms for the next wait.
            for (long left = millis; left > 0; left = deadline - System.currentTimeMillis()) {
                Tag t = messages.poll(left, TimeUnit.MILLISECONDS);
                // A message without Text reads as the empty string, which matches only an empty
                // part.
                if (t != null && t.getAttribute("Text", "").contains(part)) {
                    return t;
                }
            }
            return null;
        }
    }

    @Test
    public void brokerMonitorReceivesTheCategoriesAskedFor() throws Exception {
        open("--broker", "0", "--agent", "0");
        Agent broker = domain.getPeer("peer1");
        Logs logs = new Logs();
        ServerMonitor monitor = new ServerMonitor(LOCAL, broker.getPort(), logs, "u", "p");
        try {
            monitor.enableLogging(ServerMonitor.LogInfo);
            Process p = broker.startProcess(te("lg"), WAIT_MILLIS);
            Tag started = logs.poll("started process " + p.getPid(), WAIT_MILLIS);
            assertNotNull(started);
            assertEquals("info", started.getAttribute("Category"));

            monitor.disableLogging();
            broker.startProcess(te("lg"), WAIT_MILLIS);
            // The 500 ms wait keeps this negative check short; a message arriving after it would
            // go unnoticed.
            assertNull(logs.poll("started process", 500));

            Tag mask = new Tag("Log");
            mask.addAttribute("Mask", "info");
            // A Log tag with Mask info turns the info category back on, which the third start
            // being logged shows.
            monitor.configLogging(mask);
            p = broker.startProcess(te("lg"), WAIT_MILLIS);
            assertNotNull(logs.poll("started process " + p.getPid(), WAIT_MILLIS));
        } finally {
            monitor.close();
        }
    }

    @Test
    public void processMonitorReceivesThatProcessesMessages() throws Exception {
        open("--broker", "0", "--agent", "0");
        Process p = domain.getPeer("peer2").startProcess(te("pm"), WAIT_MILLIS);
        Logs logs = new Logs();
        ServerMonitor monitor = new ServerMonitor(p, logs);
        try {
            monitor.enableLogging(ServerMonitor.LogInfo);
            // the mask travels on the monitor's connection, the query on its own: ask until it is logged
            Tag answered = null;
            // At most 20 rounds of 250 ms bound the wait to about five seconds plus the query
            // times.
            for (int i = 0; i < 20 && answered == null; i++) {
                p.getConfiguration();
                answered = logs.poll("answered query Configuration", 250);
            }
            assertNotNull(answered);
            assertEquals("info", answered.getAttribute("Category"));

            p.requestShutdown();
            assertNotNull(logs.poll("ended: shutdown", WAIT_MILLIS));
            // The monitor is attached to the process itself, so the process ending also ends the
            // monitor's connection and reaches monitorFailed.
            assertTrue(logs.failed.await(WAIT_MILLIS, TimeUnit.MILLISECONDS));
            events.expect("databaseInactive pm");
        } finally {
            monitor.close();
        }
    }
}
