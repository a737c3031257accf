package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class provides static methods for choosing which archive process to start.
 */
public class ArchiveUtil {
    public static class ArchiveEndpoint {
        public final ArchiveSpec spec;
        public final int agentPort;

        public ArchiveEndpoint(ArchiveSpec spec) {
            this(spec, Agent.REGISTRATION_PORT);
        }

        public ArchiveEndpoint(ArchiveSpec spec, int agentPort) {
            this.spec = spec;
            this.agentPort = agentPort;
        }
    }

    private static class SpecContainer {
        final ArchiveSpec spec;
        final Tag history;
        SpecContainer(ArchiveSpec spec, Tag history) {
            this.spec = spec;
            this.history = history;
        }
    }

    /**
     * Searches through the given list - finding the most recent spec with the
     * ProcessStart request (not overwriting or initializing), unless there
     * appear to be other databases known to be active. To be exact: given the
     * most recent collection of Archive Histories from the LastWrite tag, if
     * there are other archives listed with EndTime=0 the operation will
     * terminate.
     * @param candidates The list of ArchiveEndpoints structures to check
     * @param domainUser username to use for credentials when querying the host agent
     * @param domainPassword password to use for credentials medium
     * @return the ArchiveSpec found, or null if none are suitable
     */
    public static ArchiveSpec findFirstToStart(Collection<ArchiveEndpoint> candidates,
            String domainUser, String domainPassword) {
        return findFirstToStart(candidates, domainUser, domainPassword, false);
    }

    /**
     * Searches through the given list - finding the most recent spec with the
     * ProcessStart request (not overwriting or initializing), unless there
     * appear to be other databases known to be active. To be exact: given the
     * most recent collection of Archive Histories from the LastWrite tag, if
     * there are other archives listed with EndTime=0 the operation will
     * terminate.
     * @param candidates The list of ArchiveEndpoints structures to check
     * @param domainUser username to use for credentials when querying the host agent
     * @param domainPassword password to use for credentials medium
     * @param permissive if true, will allow archive histories with split active archives to match
     * @return the ArchiveSpec found, or null if none are suitable
     */
    public static ArchiveSpec findFirstToStart(Collection<ArchiveEndpoint> candidates,
            String domainUser, String domainPassword, boolean permissive) {
        final Set<SpecContainer> histories = new HashSet<>();
        String dbName = null;
        for (ArchiveEndpoint endpoint : candidates) {
            final ArchiveSpec spec = endpoint.spec;
            if (dbName == null) {
                dbName = spec.getDbName();
            } else if (!dbName.equals(spec.getDbName())) {
                throw new IllegalArgumentException("Multiple databases");
            }
            if (spec.initializeRequested() || spec.overwriteRequested()) {
                continue;
            }
            try {
                final SecureSocketListener socketListener = new SecureSocketListener();
                // Connect to the port on the remote system where the agent is running
                socketListener.connect(spec.getAddress(), endpoint.agentPort);
                final Tag response;
                try {
                    socketListener.secureSession("ProcessStart", domainUser, domainPassword);

                    // Send the XML message over the socket, and wait for a response
                    socketListener.send(generateRequestMessage(spec));
                    response = socketListener.getXmlMessage();
                } finally {
                    socketListener.shutdown();
                }
                if (response.isNamed("ArchiveHistory")) {
                    histories.add(new SpecContainer(spec, response));
                }
            } catch (IOException ioe) {
            }
        }
        if (histories.isEmpty()) {
            throw new IllegalStateException("Failed to find any histories");
        }
        int mostRecentTime = -1;
        SpecContainer mostRecentContainer = null;
        final Set<String> knownArchives = new HashSet<>();
        for (SpecContainer container : histories) {
            try {
                final int time = container.history.getIntAttribute("LastWrite");
                knownArchives.add(container.history.getAttribute("LocalArchive"));
                if (time > mostRecentTime) {
                    mostRecentTime = time;
                    mostRecentContainer = container;
                }
            } catch (XmlException xmle) {
                continue;
            }
        }
        if (mostRecentContainer == null) {
            throw new IllegalStateException("Failed to pick a most recent");
        }
        for (Tag child : mostRecentContainer.history) {
            if (child.isNamed("OtherArchive")) {
                try {
                    if (!knownArchives.contains(child.getAttribute("Archive"))
                            && child.getIntAttribute("EndTime") == 0
                            && !permissive) {
                        throw new IllegalStateException("Failed on EndTime check");
                    }
                } catch (XmlException xmle) {
                    return permissive ? mostRecentContainer.spec : null;
                }
            }
        }
        if (mostRecentContainer.spec == null) {
            throw new IllegalStateException("Improbably, container was empty");
        }
        return mostRecentContainer.spec;
    }

    private static Tag generateRequestMessage(ArchiveSpec spec) {
        final Tag message = new Tag("Request");
        message.addAttribute("Service", "ProcessStart");
        message.addAttribute("Process", "archiveHistory");

        Tag option = message.addChild("Option");
        option.addAttribute("option", "--archive");
        option.addAttribute("value", spec.getArchiveDir());

        String chorusStr = spec.getDbName();
        if (spec.getEntryBroker() != null) {
            chorusStr += "@" + spec.getEntryBroker();
        }
        option = message.addChild("Option");
        option.addAttribute("option", "--chorus");
        option.addAttribute("value", chorusStr);

        for (Map.Entry<String, String> entry : spec.getOptions().entrySet()) {
            option = message.addChild("Option");
            option.addAttribute("option", entry.getKey());
            option.addAttribute("value", entry.getValue());
        }
        return message;
    }
}
