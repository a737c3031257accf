package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A server monitor implementor which communicates entirely in the XML domain.
 * To receive data, a listener must be implemented which updates itself based on
 * the tags passed into its callbacks.
 */
public class ServerMonitor extends SecureSocketListener {

    /**
     * Entry i names bit 1 << i, so all 32 int bits have a slot and entries must stay aligned with
     * the Log constants. For example, "info" at index 1 is 0x2, LogInfo, and "flush" at index 31
     * is LogFlush. Empty entries are bits with no name.
     */
    private static final String[] MASK_STRINGS = new String[] {
        "debug", "info", "warn", "error",
        "dump", "stats", "tx", "net",
        "records", "atoms", "archive", "threads",
        "gc", "msgs", "security", "scheduler",
        "sql", "services", "journal", "validate",
        "ping",
        "", "", "",
        "", "", "", "",
        "", "", "", "flush",
    };

    /**
     * LogFlush is bit 31, so as an int it is negative.
     */
    public static final int LogWhatever    = 0;
    public static final int LogFlush       = 0x80000000;
    public static final int LogDebug       = 0x00000001;
    public static final int LogInfo        = 0x00000002;
    public static final int LogWarn        = 0x00000004;
    public static final int LogError       = 0x00000008;
    public static final int LogDump        = 0x00000010;
    public static final int LogStats       = 0x00000020;
    public static final int LogTransactions = 0x00000040;
    public static final int LogNetwork     = 0x00000080;
    public static final int LogRecords      = 0x00000100;
    public static final int LogAtoms      = 0x00000200;
    public static final int LogArchive     = 0x00000400;
    public static final int LogThreads     = 0x00000800;
    public static final int LogGC         = 0x00001000;
    public static final int LogMessaging     = 0x00002000;
    public static final int LogSecurity    = 0x00004000;
    public static final int LogScheduler    = 0x00008000;
    public static final int LogSql         = 0x00010000;
    public static final int LogServices     = 0x00020000;
    public static final int LogJournaling   = 0x00040000;
    public static final int LogValidation     = 0x00080000;
    public static final int LogPing          = 0x00100000;
    /**
     * Adds up to 0xFCF8E. It leaves out debug, dump, stats, tx, gc, msgs, ping and flush.
     */
    public static final int LogDefaults      = LogInfo | LogWarn | LogError | LogNetwork | LogRecords | LogAtoms | LogArchive | LogThreads | LogSecurity | LogScheduler | LogSql | LogServices | LogJournaling | LogValidation;

    private final InetAddress address;
    private final MonitorListener listener;

    public ServerMonitor(InetAddress address, int port) throws IOException {
        this(address, port, null, null, null);
    }

    /**
     * The order matters: connect, then secure the session, then send the Connect request, and only
     * then call start().
     */
    public ServerMonitor(InetAddress address, int port, MonitorListener listener,
            String user, String password) throws IOException {
        this.address = address;
        this.listener = listener;
        connect(address, port);
        try {
            // The session is secured only when a password is given. The user may be null.
            if (password != null) {
                secureSession("Monitor", user, password);
            }
            // send the connect request and start listening
            Tag tag = new Tag("Connect");
            tag.addAttribute("Service", "Monitor");
            send(tag);
        } catch (IOException ioe) {
            close();
            throw ioe;
        }
        start();
    }

    public ServerMonitor(AddressableEntity endpoint, MonitorListener ml) throws IOException {
        this(endpoint.getAddress(), endpoint.getPort(), ml, null, null);
    }

    /**
     * Without a listener, messages are dropped, and tags with other names are ignored. If a
     * listener throws, it is told through monitorFailed and the monitor is closed. An exception
     * from monitorFailed itself is dropped so that close still runs.
     */
    public void messageReceived(Tag tag) {
        if (listener == null) {
            // nothing to do
            return;
        }
        try {
            if (tag.isNamed("Event")) {
               listener.eventReceived(tag);
            } else if (tag.isNamed("Status")) {
                listener.statusReceived(tag);
            } else if (tag.isNamed("Items")) {
                listener.itemsReceived(tag);
            } else if (tag.isNamed("LogMessage")) {
                listener.logMessageReceived(tag);
            }
        } catch (Exception exc) {
            try {
                listener.monitorFailed(exc);
            } catch (Exception exc2) {
                // swallow
            }
            close();
        }
    }

    /**
     * Only reports the failure and does not close the monitor.
     */
    public void connectionFailed(IOException exc) {
        if (listener != null) {
            listener.monitorFailed(exc);
        }
    }

    /**
     * Change the log settings for the monitored service using the <tt>logx</tt> request command.
     *
     * @param xml the log config
     * @throws IOException if an I/O error occurs
     */
    public void configLogging(Tag xml) throws IOException {
        Tag tag = new Tag("Request");
        tag.addAttribute("Service", "Monitor");
        tag.addAttribute("Action", "logx");
        tag.addChild(xml);
        send(tag);
    }

    /**
     * Change the log settings for the monitored service using the <tt>log</tt> request command.
     *
     * @param mask the new log settings, in bitmask format
     * @throws IOException if an I/O error occurs
     */
    public void enableLogging(int mask) throws IOException {
        Tag tag = new Tag("Request");
        tag.addAttribute("Service", "Monitor");
        tag.addAttribute("Action", "log");
        tag.addAttribute("Mask", mask);
        send(tag);
    }

    /**
     * Disable all log settings for the monitored service.
     *
     * @throws IOException if an I/O error occurs
     */
    public void disableLogging() throws IOException {
        Tag tag = new Tag("Request");
        tag.addAttribute("Service", "Monitor");
        tag.addAttribute("Action", "log");
        tag.addAttribute("Mask", 0);
        send(tag);
    }

    /**
     * Get the comma-separated list of log settings represented by a log mask.
     *
     * @param mask the log mask
     * @return the comma-separated setting names
     */
    public static String decodeMask(int mask) {
        // Names are listed in ascending bit order, e.g. 0x6 gives "info,warn". A set bit whose
        // entry is empty still adds a separator.
        if (mask == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < MASK_STRINGS.length; i ++) {
            if ((mask & 1 << i) != 0) {
                if (builder.length() > 0)
                    builder.append(",");
                builder.append(MASK_STRINGS[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Get the log mask represented by a comma-separated list.  Log settings must be
     * spelled out; unknown names are ignored.
     *
     * @param mask the comma-separated setting names
     * @return the encoded flags
     */
    public static int encodeMask(String mask) {
        // Names are trimmed and matched case-sensitively, and empty or unknown names add no bits.
        // For example, "info, warn" gives 0x6.
        int retVal = 0;
        final String[] flagStrs = mask.split(",");
        for (String flagStr : flagStrs) {
            flagStr = flagStr.trim();
            for (int i = 0; i < MASK_STRINGS.length; i ++) {
                if (!flagStr.isEmpty() && MASK_STRINGS[i].equals(flagStr)) {
                    retVal |= 1 << i;
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the address given to the constructor.
     */
    InetAddress getAddress() {
        return address;
    }
}
