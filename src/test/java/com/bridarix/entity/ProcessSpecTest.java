/*
 * Round-trip tests for process specifications: each spec is encoded to a Tag, printed as text,
 * parsed into a new Tag and turned back into a spec by AbstractProcessSpec.createSpec, then
 * compared field by field. ConnectedProcess is checked the same way through createLiveProcess,
 * including how the agent port is written and which encodings it refuses. All addresses use one
 * loopback InetAddress resolved when the class loads.
 */
package com.bridarix.entity;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

public class ProcessSpecTest {

    private static final InetAddress LOCAL = address();

    /**
     * getByName declares a checked exception even for an IP literal, which a static field
     * initializer cannot throw, so it is rethrown as an AssertionError.
     */
    private static InetAddress address() {
        try {
            return InetAddress.getByName("127.0.0.1");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Encodes, writes as text, parses and reads back, as the wire does. */
    private static ProcessSpec readBack(ProcessSpec spec) throws Exception {
        Tag tag = new Tag();
        tag.parse(spec.encode().toString());
        return AbstractProcessSpec.createSpec(tag);
    }

    @Test
    public void transactionSpecReadsBackEqual() throws Exception {
        TransactionSpec spec = new TransactionSpec(LOCAL, "db1", "broker1");
        spec.getOptions().put("--mem", "1g");
        // Quotes, < and & must survive escaping in the text form and parse back unchanged.
        spec.getOptions().put("--note", "a<b & \"c\"");
        ProcessSpec back = readBack(spec);
        assertTrue(back instanceof TransactionSpec);
        assertEquals("TransactionServer", back.getProcessType());
        assertEquals(LOCAL, back.getAddress());
        assertEquals("db1", back.getDbName());
        assertEquals("broker1", back.getEntryBroker());
        assertEquals(spec.getOptions(), back.getOptions());
        // An entry broker of only blanks reads back as null.
        assertNull(readBack(new TransactionSpec(LOCAL, "db1", "  ")).getEntryBroker());
    }

    @Test
    public void archiveSpecReadsBackEqual() throws Exception {
        ArchiveSpec spec = new ArchiveSpec(LOCAL, "db2", "broker2", "/var/archive/db2", true, false);
        spec.getOptions().put("--verbose", "info");
        ArchiveSpec back = (ArchiveSpec) readBack(spec);
        assertEquals("ArchiveServer", back.getProcessType());
        assertEquals(LOCAL, back.getAddress());
        assertEquals("db2", back.getDbName());
        assertEquals("broker2", back.getEntryBroker());
        assertEquals(spec.getOptions(), back.getOptions());
        assertEquals("/var/archive/db2", back.getArchiveDir());
        assertTrue(back.initializeRequested());
        assertFalse(back.overwriteRequested());
    }

    @Test
    public void connectedProcessReadsBackLiveDetail() throws Exception {
        ArchiveSpec spec = new ArchiveSpec(LOCAL, "db3", null, "/a", false, true);
        // When the agent port equals Agent.REGISTRATION_PORT the encoding leaves out AgentPort,
        // and reading back must still work.
        Tag encoded = new ConnectedProcess(spec, true, 48010, 4321, "dom", "agent-7", Agent.REGISTRATION_PORT).encode(true);
        assertNull(encoded.getAttribute("AgentPort", null));
        Process back = ConnectedProcess.createLiveProcess(encoded);
        assertTrue(back.isAlive());
        assertFalse(back.isTransactional());
        assertEquals(48010, back.getPort());
        assertEquals(4321, back.getPid());
        assertEquals("dom", back.getDomainName());
        assertEquals("agent-7", back.getAgentId());
        assertEquals(LOCAL, back.getAddress());
        assertEquals("db3", back.getDbName());
        assertEquals("/a", ((ArchiveSpec) back.getSpecification()).getArchiveDir());
        assertTrue(((ArchiveSpec) back.getSpecification()).overwriteRequested());

        // Any other agent port, here 50000, is written out and survives the round trip.
        Tag otherPort = new ConnectedProcess(new TransactionSpec(LOCAL, "db4", null), true, 1, 2, "d", "a", 50000).encode(true);
        Process backOther = ConnectedProcess.createLiveProcess(otherPort);
        assertTrue(backOther.isTransactional());
        assertEquals(50000, backOther.encode(true).getIntAttribute("AgentPort"));
        // encode(false) gives a tag that createLiveProcess refuses with XmlException.
        Tag notLive = new ConnectedProcess(spec, true, 1, 2, "d", "a", 50000).encode(false);
        assertThrows(XmlException.class, () -> ConnectedProcess.createLiveProcess(notLive));
    }

    @Test
    public void createSpecRefusesUnknownTag() {
        // A Broker tag is not a process specification, so createSpec throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AbstractProcessSpec.createSpec(new Tag("Broker")));
    }
}
