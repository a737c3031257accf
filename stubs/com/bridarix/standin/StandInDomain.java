// A stand-in for a domain's brokers and agents, for tests and the example; not the real server.
package com.bridarix.standin;

import com.bridarix.entity.ServerMonitor;
import com.bridarix.xml.Tag;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * The brokers and agents of one domain in this JVM, answering the library on 127.0.0.1, all state
 * in memory; a "process" is only a server socket answering queries, monitors and shutdown.
 * <p>
 * Command line: {@code --domain NAME [--user U --password P] (--broker PORT | --agent PORT)...},
 * the first a broker, port 0 any free port. Each peer prints {@code ID ROLE 127.0.0.1:PORT} (ROLE
 * "broker" or "agent") once it listens. Standard input: {@code stop ID}, {@code start broker
 * PORT}, {@code start agent PORT}. Tests use {@link #start}, {@link #peers}, {@link #peer},
 * {@link #command} and {@link #close}.
 */
public class StandInDomain implements AutoCloseable {
    /** StartIds are unique in the JVM, as the library keeps them in one static map. */
    private static final AtomicLong START_IDS = new AtomicLong(1);
    private static final int MAX_MESSAGE = 16 * 1024 * 1024;
    private static final String HOST = "127.0.0.1";
    private static final String HOSTNAME = "localhost";

    private final String domain;
    private final String user;
    private final String password;
    private final long startedMillis = System.currentTimeMillis();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    /** Archive records by normalized absolute dir. */
    private final Map<String, Archive> archives = new LinkedHashMap<>();
    private final Set<String> quiesced = new HashSet<>();
    private final ScheduledExecutorService starter = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-starter");
        t.setDaemon(true);
        return t;
    });
    private int peerCount;
    private int pidCount = 1000;
    private boolean closed;

    private StandInDomain(String domain, String user, String password) {
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    /**
     * Starts a domain from command-line arguments, e.g.
     * {@code start("--domain", "d", "--broker", "0", "--agent", "0")}.
     */
    public static StandInDomain start(String... args) {
        Map<String, String> named = new HashMap<>();
        List<String> peerCommands = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--broker") || args[i].equals("--agent")) {
                peerCommands.add("start " + args[i].substring(2) + " " + args[i + 1]);
            } else {
                named.put(args[i], args[i + 1]);
            }
        }
        if (args.length % 2 != 0 || !Set.of("--domain", "--user", "--password").containsAll(named.keySet())
                || !named.containsKey("--domain") || peerCommands.isEmpty()
                || !peerCommands.get(0).startsWith("start broker ")) {
            throw new IllegalArgumentException(
                    "usage: --domain NAME [--user U --password P] --broker PORT [--broker PORT | --agent PORT]...");
        }
        StandInDomain d = new StandInDomain(named.get("--domain"), named.get("--user"), named.get("--password"));
        try {
            for (String c : peerCommands) {
                d.command(c);
            }
        } catch (RuntimeException e) {
            d.close();
            throw e;
        }
        return d;
    }

    /** The running peers, in the order they started. */
    public List<Peer> peers() {
        return List.copyOf(peers);
    }

    /** The running peer with that id, or null. */
    public Peer peer(String id) {
        for (Peer p : peers) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Runs one standard-input command: "stop ID", "start broker PORT" or "start agent PORT". */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length == 2 && w[0].equals("stop")) {
            Peer p = peer(w[1]);
            if (p == null) {
                throw new IllegalArgumentException("no peer " + w[1]);
            }
            stopPeer(p);
        } else if (w.length == 3 && w[0].equals("start") && (w[1].equals("broker") || w[1].equals("agent"))) {
            try {
                addPeer(w[1].equals("broker"), Integer.parseInt(w[2]));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot listen on port " + w[2], e);
            }
        } else if (!line.isBlank()) {
            throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** Ends every peer and process. */
    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            List<Peer> all = new ArrayList<>(peers);
            Collections.reverse(all);
            for (Peer p : all) {
                stopPeer(p);
            }
        }
        starter.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInDomain d;
        try {
            d = start(args);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                d.command(line);
            } catch (RuntimeException e) {
                System.err.println(e.getMessage());
            }
        }
        // End of input: keep running until killed.
        new CountDownLatch(1).await();
    }

    /** A broker or an agent. */
    public final class Peer {
        private final String id;
        private final boolean broker;
        private final ServerSocket server;
        private final List<Proc> procs = new ArrayList<>();
        private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
        private final List<Conn> monitors = new CopyOnWriteArrayList<>();

        private Peer(String id, boolean broker, ServerSocket server) {
            this.id = id;
            this.broker = broker;
            this.server = server;
        }

        public String id() {
            return id;
        }

        public int port() {
            return server.getLocalPort();
        }

        public boolean isBroker() {
            return broker;
        }

        private Tag tag() {
            Tag t = new Tag("Broker");
            t.addAttribute("Address", HOST);
            t.addAttribute("Port", port());
            t.addAttribute("Role", broker ? "Broker" : "Agent");
            t.addAttribute("AgentId", id);
            t.addAttribute("Hostname", HOSTNAME);
            return t;
        }
    }

    /** A started process: its options, its socket and its connections. */
    private final class Proc {
        final int pid;
        final Peer host;
        final List<String[]> options;
        final String db;
        final String entryBroker;
        final String archiveDir;
        final ServerSocket server;
        final Set<Conn> conns = ConcurrentHashMap.newKeySet();
        final List<Conn> monitors = new CopyOnWriteArrayList<>();
        boolean alive = true;

        Proc(int pid, Peer host, List<String[]> options, String db, String entryBroker,
                String archiveDir, ServerSocket server) {
            this.pid = pid;
            this.host = host;
            this.options = options;
            this.db = db;
            this.entryBroker = entryBroker;
            this.archiveDir = archiveDir;
            this.server = server;
        }

        Tag tag() {
            Tag t = new Tag("Process");
            t.addAttribute("Address", HOST);
            t.addAttribute("Port", server.getLocalPort());
            t.addAttribute("ProcessId", pid);
            t.addAttribute("AgentId", host.id);
            t.addAttribute("Database", db);
            t.addAttribute("NodeType", archiveDir == null ? 1 : 2);
            if (archiveDir != null) {
                t.addAttribute("ArchiveDir", archiveDir);
            }
            if (entryBroker != null) {
                t.addAttribute("EntryBroker", entryBroker);
            }
            t.addAttribute("Hostname", HOSTNAME);
            return t;
        }
    }

    /** What the domain remembers of an archive directory. */
    private static final class Archive {
        String db;
        boolean running;
        int lastWrite;
        int endTime;
    }

    /** One connection: length-prefixed UTF-8 XML messages, RC4 once a session is secured. */
    private static final class Conn {
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        volatile int mask;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        Tag read() throws IOException {
            int length = in.readInt();
            if (length < 0 || length > MAX_MESSAGE) {
                throw new IOException("bad message length " + length);
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            Tag t = new Tag();
            try {
                t.parse(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException("unparsable message", e);
            }
            if (t.getName() == null) {
                throw new IOException("unparsable message");
            }
            return t;
        }

        synchronized void send(Tag t) throws IOException {
            byte[] bytes = t.toString().getBytes(StandardCharsets.UTF_8);
            out.write(ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array());
            out.flush();
        }

        /** Sends, or closes the connection when that fails. */
        void trySend(Tag t) {
            try {
                send(t);
            } catch (IOException e) {
                close();
            }
        }

        void encrypt(byte[] key) throws IOException {
            in = new DataInputStream(new CipherInputStream(socket.getInputStream(), rc4(Cipher.DECRYPT_MODE, key)));
            out = new CipherOutputStream(socket.getOutputStream(), rc4(Cipher.ENCRYPT_MODE, key));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // ---- peers ----

    private synchronized Peer addPeer(boolean broker, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        Peer p = new Peer("peer" + (++peerCount), broker, server);
        broadcast(event("NewBroker", p.tag()));
        peers.add(p);
        acceptLoop(server, s -> servePeer(p, s));
        System.out.println(p.id + " " + (broker ? "broker" : "agent") + " " + HOST + ":" + p.port());
        System.out.flush();
        return p;
    }

    private synchronized void stopPeer(Peer peer) {
        if (!peers.remove(peer)) {
            return;
        }
        for (Proc p : new ArrayList<>(peer.procs)) {
            endProcess(p, "peer " + peer.id + " stopped");
        }
        broadcast(event("BrokerExit", peer.tag()));
        closeQuietly(peer.server);
        for (Conn c : peer.conns) {
            c.close();
        }
    }

    private void servePeer(Peer peer, Conn c) {
        synchronized (this) {
            if (!peers.contains(peer)) {
                c.close();
                return;
            }
            peer.conns.add(c);
        }
        try {
            Tag first = c.read();
            boolean authorized = false;
            if (first.isNamed("Authorize")) {
                c.encrypt(srp(c, c.read()));
                // A wrong password garbles what follows; don't wait forever on a garbled length.
                c.socket.setSoTimeout(5000);
                first = c.read();
                c.socket.setSoTimeout(0);
                authorized = true;
            }
            if (password != null && !authorized) {
                c.send(error("authorization required"));
            } else if (first.isNamed("Connect") && "Monitor".equals(first.getAttribute("Service", null))) {
                monitorPeer(peer, c);
            } else {
                c.send(answer(peer, first));
            }
        } catch (IOException e) {
            // closed, refused or unreadable: drop the connection
        } finally {
            peer.conns.remove(c);
            peer.monitors.remove(c);
            c.close();
        }
    }

    private void monitorPeer(Peer peer, Conn c) throws IOException {
        synchronized (this) {
            if (!peers.contains(peer)) {
                return;
            }
            c.send(status(peer));
            peer.monitors.add(c);
        }
        while (true) {
            setMask(c, c.read());
        }
    }

    private Tag status(Peer peer) {
        Tag st = new Tag("Status");
        st.addAttribute("AgentId", peer.id);
        st.addAttribute("Domain", domain);
        st.addAttribute("Hostname", HOSTNAME);
        Map<String, Tag> dbs = new LinkedHashMap<>();
        for (Peer p : peers) {
            if (p != peer) {
                st.addChild(p.tag());
            }
            for (Proc proc : p.procs) {
                dbs.computeIfAbsent(proc.db, name -> {
                    Tag d = new Tag("Database");
                    d.addAttribute("Name", name);
                    return d;
                }).addChild(proc.tag());
            }
        }
        for (Tag d : dbs.values()) {
            st.addChild(d);
        }
        return st;
    }

    /** Answers one request to a peer. */
    private synchronized Tag answer(Peer peer, Tag req) {
        String service = req.getAttribute("Service", "");
        String what = req.getName() + " " + service;
        Tag reply;
        try {
            if (req.isNamed("Connect") && service.equals("ChorusManagement")) {
                what += " " + req.getAttribute("Action", "") + " " + req.getAttribute("Database", "");
                reply = chorus(req);
            } else if (!req.isNamed("Request")) {
                reply = error("unknown message " + req.getName());
            } else if (service.equals("ProcessStart")) {
                String process = req.getAttribute("Process", "");
                what += " " + process;
                if (process.equals("server")) {
                    reply = processStart(peer, req);
                } else if (process.equals("archiveHistory")) {
                    reply = archiveHistory(req);
                } else {
                    reply = error("unknown process " + process);
                }
            } else if (service.equals("ProcessStop")) {
                reply = processStop(peer, req);
            } else if (service.equals("Identity")) {
                reply = new Tag("Identity");
                reply.addAttribute("Domain", domain);
                reply.addAttribute("AgentId", peer.id);
            } else if (service.equals("License") && "GetCurrentLicense".equals(req.getAttribute("Action", null))) {
                // The license a domain without one runs under.
                reply = new Tag("License");
                reply.addAttribute("Type", "DEVELOPER");
                reply.addAttribute("Holder", domain);
                reply.addAttribute("NotBefore", startedMillis);
                reply.addAttribute("Free", "true");
                reply.addAttribute("Active", "true");
            } else {
                reply = error("unknown request " + service + " " + req.getAttribute("Action", ""));
            }
        } catch (RuntimeException e) {
            reply = error("bad request: " + e);
        }
        String outcome = reply.isNamed("Error") ? "error: " + reply.getAttribute("text", "") : reply.getName();
        log(peer.monitors, "info", peer.id + " served " + what + ": " + outcome);
        return reply;
    }

    private Tag chorus(Tag req) {
        String db = req.getAttribute("Database", "");
        String action = req.getAttribute("Action", "");
        List<Proc> procs = running(db);
        if (procs.isEmpty()) {
            return error("unknown database " + db);
        }
        switch (action) {
            case "Quiesce":
                return quiesced.add(db) ? new Tag("Success") : error("database " + db + " is already quiesced");
            case "Unquiesce":
                return quiesced.remove(db) ? new Tag("Success") : error("database " + db + " is not quiesced");
            case "Validate":
                for (Proc p : procs) {
                    if (p.archiveDir != null) {
                        Path dir = Paths.get(p.archiveDir);
                        if (!Files.isDirectory(dir) || !Files.isReadable(dir)) {
                            return error("archive directory " + p.archiveDir + " cannot be read");
                        }
                    }
                }
                return new Tag("Success");
            default:
                return error("unknown action " + action);
        }
    }

    private Tag processStart(Peer peer, Tag req) {
        List<String[]> opts = options(req);
        if (value(opts, "--chorus") == null) {
            return error("--chorus is required");
        }
        long startId = START_IDS.getAndIncrement();
        // A real start takes a moment; the client is waiting for NewProcess by then.
        starter.schedule(() -> launch(peer, opts, startId), 250, TimeUnit.MILLISECONDS);
        Tag ok = new Tag("Success");
        ok.addAttribute("StartId", startId);
        return ok;
    }

    private Tag archiveHistory(Tag req) {
        List<String[]> opts = options(req);
        String dir = value(opts, "--archive");
        String chorus = value(opts, "--chorus");
        if (dir == null || chorus == null) {
            return error("--archive and --chorus are required");
        }
        String db = chorus.split("@", 2)[0];
        String local = key(dir);
        Archive mine = archives.get(local);
        Tag h = new Tag("ArchiveHistory");
        h.addAttribute("LastWrite", mine == null ? 0 : mine.lastWrite);
        h.addAttribute("LocalArchive", local);
        for (Map.Entry<String, Archive> e : archives.entrySet()) {
            Archive a = e.getValue();
            if (!e.getKey().equals(local) && db.equals(a.db)) {
                Tag other = h.addChild("OtherArchive");
                other.addAttribute("Archive", e.getKey());
                other.addAttribute("EndTime", a.running ? 0 : a.endTime);
            }
        }
        return h;
    }

    private Tag processStop(Peer peer, Tag req) {
        int pid = req.getIntAttribute("PID", -1);
        for (Proc p : peer.procs) {
            if (p.pid == pid) {
                endProcess(p, "stopped");
                Tag ok = new Tag("Success");
                ok.addAttribute("ExitCode", 0);
                return ok;
            }
        }
        return error("no process " + pid + " on " + peer.id);
    }

    // ---- processes ----

    private synchronized void launch(Peer peer, List<String[]> opts, long startId) {
        if (closed || !peers.contains(peer)) {
            return;
        }
        String[] chorus = value(opts, "--chorus").split("@", 2);
        String dir = value(opts, "--archive");
        String reason = dir == null ? null : prepareArchive(dir, has(opts, "--initialize"), has(opts, "--force"));
        ServerSocket server = null;
        if (reason == null) {
            try {
                server = new ServerSocket(0, 50, InetAddress.getByName(HOST));
            } catch (IOException e) {
                reason = "cannot listen: " + e.getMessage();
            }
        }
        if (reason != null) {
            Tag ev = event("ProcessFailed", peer.tag());
            ev.addAttribute("Reason", reason);
            ev.addAttribute("StartId", startId);
            broadcast(ev);
            log(peer.monitors, "error", peer.id + " failed to start a process of " + chorus[0] + ": " + reason);
            return;
        }
        String entry = chorus.length > 1 && !chorus[1].isEmpty() ? chorus[1] : null;
        Proc p = new Proc(++pidCount, peer, opts, chorus[0], entry, dir, server);
        peer.procs.add(p);
        if (dir != null) {
            Archive a = archives.computeIfAbsent(key(dir), k -> new Archive());
            a.db = p.db;
            a.running = true;
            a.lastWrite = now();
            a.endTime = 0;
        }
        acceptLoop(server, s -> serveProcess(p, s));
        Tag pt = p.tag();
        pt.addAttribute("StartId", startId);
        broadcast(event("NewProcess", pt));
        log(peer.monitors, "info", peer.id + " started process " + p.pid + " of " + p.db
                + " on port " + server.getLocalPort());
    }

    /** Checks (and with --initialize creates) an archive dir; returns why it can't be used, or null. */
    private static String prepareArchive(String dir, boolean initialize, boolean force) {
        Path path = Paths.get(dir);
        try {
            if (!initialize) {
                return Files.isDirectory(path) ? null : "archive directory " + dir + " does not exist";
            }
            if (Files.isDirectory(path) && !force) {
                try (Stream<Path> files = Files.list(path)) {
                    if (files.findAny().isPresent()) {
                        return "archive directory " + dir + " is not empty";
                    }
                }
            }
            Files.createDirectories(path);
            return null;
        } catch (IOException e) {
            return "archive directory " + dir + ": " + e;
        }
    }

    private synchronized void endProcess(Proc p, String reason) {
        if (!p.alive) {
            return;
        }
        p.alive = false;
        p.host.procs.remove(p);
        if (p.archiveDir != null) {
            Archive a = archives.get(key(p.archiveDir));
            a.running = false;
            a.lastWrite = now();
            a.endTime = a.lastWrite;
        }
        if (running(p.db).isEmpty()) {
            quiesced.remove(p.db);
        }
        Tag ev = event("ProcessExit", p.tag());
        ev.addAttribute("Reason", reason);
        broadcast(ev);
        String text = "process " + p.pid + " of " + p.db + " ended: " + reason;
        log(p.host.monitors, "info", p.host.id + ": " + text);
        log(p.monitors, "info", text);
        closeQuietly(p.server);
        for (Conn c : p.conns) {
            c.close();
        }
    }

    private void serveProcess(Proc p, Conn c) {
        synchronized (this) {
            if (!p.alive) {
                c.close();
                return;
            }
            p.conns.add(c);
        }
        try {
            Tag first = c.read();
            String service = first.isNamed("Connect") ? first.getAttribute("Service", "") : "";
            if (service.equals("Query")) {
                Tag query = c.read();
                String target = query.getAttribute("Target", "");
                Tag reply = query.isNamed("Query") && target.equals("Configuration")
                        ? configuration(p) : error("unknown query target " + target);
                log(p.monitors, "info", "process " + p.pid + " answered query " + target);
                c.send(reply);
            } else if (service.equals("Monitor")) {
                p.monitors.add(c);
                while (true) {
                    Tag t = c.read();
                    if ("shutdown".equals(t.getAttribute("Action", null))) {
                        endProcess(p, "shutdown");
                        return;
                    }
                    setMask(c, t);
                }
            } else {
                c.send(error("unknown message " + first.getName() + " " + service));
            }
        } catch (IOException e) {
            // closed or unreadable: drop the connection
        } finally {
            p.conns.remove(c);
            p.monitors.remove(c);
            c.close();
        }
    }

    private static Tag configuration(Proc p) {
        Tag conf = new Tag("Configuration");
        for (String[] o : p.options) {
            Tag t = conf.addChild("Option");
            t.addAttribute("Name", o[0]);
            t.setText(o[1] == null ? "" : o[1]);
        }
        return conf;
    }

    // ---- helpers ----

    private List<Proc> running(String db) {
        List<Proc> list = new ArrayList<>();
        for (Peer peer : peers) {
            for (Proc p : peer.procs) {
                if (p.db.equals(db)) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    /** Sends an event to every monitor of every running peer. */
    private void broadcast(Tag event) {
        for (Peer peer : peers) {
            for (Conn m : peer.monitors) {
                m.trySend(event);
            }
        }
    }

    private static void log(List<Conn> monitors, String category, String text) {
        int bit = ServerMonitor.encodeMask(category);
        Tag t = new Tag("LogMessage");
        t.addAttribute("Category", category);
        t.addAttribute("Text", text);
        for (Conn m : monitors) {
            if ((m.mask & bit) != 0) {
                m.trySend(t);
            }
        }
    }

    /** Handles a log or logx request on a monitor connection; ignores anything else. */
    private static void setMask(Conn c, Tag t) {
        String action = t.getAttribute("Action", "");
        try {
            if (action.equals("log")) {
                c.mask = t.getIntAttribute("Mask", 0);
            } else if (action.equals("logx")) {
                for (Tag child : t) {
                    c.mask = ServerMonitor.encodeMask(child.getAttribute("Mask", ""));
                    break;
                }
            }
        } catch (RuntimeException e) {
            // a bad mask leaves the mask as it was
        }
    }

    private static Tag event(String type, Tag child) {
        Tag ev = new Tag("Event");
        ev.addAttribute("Type", type);
        ev.addChild(child);
        return ev;
    }

    private static Tag error(String text) {
        Tag t = new Tag("Error");
        t.addAttribute("text", text);
        return t;
    }

    /** The Option children of a request as {option, value-or-null}. */
    private static List<String[]> options(Tag req) {
        List<String[]> opts = new ArrayList<>();
        for (Tag child : req) {
            if (child.isNamed("Option")) {
                opts.add(new String[] {child.getAttribute("option", ""), child.getAttribute("value", null)});
            }
        }
        return opts;
    }

    private static String value(List<String[]> opts, String option) {
        for (String[] o : opts) {
            if (o[0].equals(option)) {
                return o[1];
            }
        }
        return null;
    }

    private static boolean has(List<String[]> opts, String option) {
        return opts.stream().anyMatch(o -> o[0].equals(option));
    }

    private static String key(String dir) {
        return Paths.get(dir).toAbsolutePath().normalize().toString();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Accepts connections until the server socket closes; each one gets its own thread. */
    private static void acceptLoop(ServerSocket server, Consumer<Conn> handler) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Conn c = new Conn(server.accept());
                    Thread h = new Thread(() -> handler.accept(c), "standin-conn");
                    h.setDaemon(true);
                    h.start();
                }
            } catch (IOException e) {
                // server socket closed
            }
        }, "standin-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception e) {
            // already closed
        }
    }

    // ---- SRP-6a, server side ----
    // The salt is 16 random bytes, sent as the lowercase hex of their unsigned value. x hashes the
    // salt's minimal unsigned big-endian bytes (BigInteger.toByteArray() without a leading 0 byte),
    // so the client, who sees only the hex, gets the same bytes: x = H(s | H(user ":" password)),
    // the user being the Username of the SRPRequest and the text UTF-8.

    /** RFC 5054, 1024-bit group. */
    private static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3"
            + "383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D49"
            + "82559B297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B"
            + "9FC61D2FC0EB06E3", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final int N_BYTES = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Answers an SRPRequest with an SRPResponse and returns the session key K. */
    private byte[] srp(Conn c, Tag req) throws IOException {
        String name = req.getAttribute("Username", null);
        if (password == null || !req.isNamed("SRPRequest") || !"RC4".equals(req.getAttribute("Cipher", null))
                || name == null || (user != null && !user.equals(name))) {
            throw new IOException("refused");
        }
        BigInteger a;
        try {
            a = new BigInteger(req.getAttribute("ClientKey", ""), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad client key");
        }
        if (a.signum() <= 0 || a.compareTo(N) >= 0) {
            throw new IOException("bad client key");
        }
        byte[] saltBytes = new byte[16];
        RANDOM.nextBytes(saltBytes);
        BigInteger salt = new BigInteger(1, saltBytes);
        byte[] inner = sha1((name + ":" + password).getBytes(StandardCharsets.UTF_8));
        BigInteger x = new BigInteger(1, sha1(unsigned(salt), inner));
        BigInteger v = G.modPow(x, N);
        BigInteger k = new BigInteger(1, sha1(unsigned(N), pad(G)));
        BigInteger b = new BigInteger(256, RANDOM);
        BigInteger serverKey = k.multiply(v).add(G.modPow(b, N)).mod(N);
        BigInteger u = new BigInteger(1, sha1(pad(a), pad(serverKey)));
        BigInteger s = a.multiply(v.modPow(u, N)).modPow(b, N);
        Tag resp = new Tag("SRPResponse");
        resp.addAttribute("Salt", salt.toString(16));
        resp.addAttribute("ServerKey", serverKey.toString(16));
        c.send(resp);
        return sha1(pad(s));
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] pad(BigInteger n) {
        byte[] b = unsigned(n);
        byte[] out = new byte[N_BYTES];
        System.arraycopy(b, 0, out, N_BYTES - b.length, b.length);
        return out;
    }

    private static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher rc4(int mode, byte[] key) throws IOException {
        try {
            Cipher c = Cipher.getInstance("RC4");
            c.init(mode, new SecretKeySpec(key, "RC4"));
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException("RC4 unavailable", e);
        }
    }
}
