/*
 * Checks that encodeMask ORs together the bits of comma-separated log category names, skipping
 * spaces and empty entries, and that decodeMask lists the names of the set bits in bit order, so
 * decoding and then re-encoding LogDefaults gives the same mask.
 */
package com.bridarix.entity;

import static org.junit.Assert.*;

import org.junit.Test;

public class ServerMonitorTest {

    @Test
    public void encodeMaskOrsKnownNamesAndIgnoresOthers() {
        assertEquals(0x6, ServerMonitor.encodeMask("info, warn"));
        // Unknown names add nothing, case is ignored, and a repeated name sets its bit only once.
        assertEquals(ServerMonitor.LogInfo | ServerMonitor.LogFlush, ServerMonitor.encodeMask("flush,bogus,INFO,info"));
        assertEquals(0x6, ServerMonitor.encodeMask("info,,warn"));
        assertEquals(0, ServerMonitor.encodeMask(""));
    }

    @Test
    public void decodeMaskListsNamesInBitOrder() {
        assertEquals("info,warn", ServerMonitor.decodeMask(0x6));
        assertEquals("", ServerMonitor.decodeMask(0));
        assertEquals("flush", ServerMonitor.decodeMask(ServerMonitor.LogFlush));
        assertEquals("debug,flush", ServerMonitor.decodeMask(ServerMonitor.LogFlush | ServerMonitor.LogDebug));
        assertEquals(ServerMonitor.LogDefaults, ServerMonitor.encodeMask(ServerMonitor.decodeMask(ServerMonitor.LogDefaults)));
    }
}
