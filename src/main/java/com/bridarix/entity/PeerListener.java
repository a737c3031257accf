/*
 * Callbacks for a peer agent becoming available or ending, each given that agent.
 */
package com.bridarix.entity;

public interface PeerListener {
    void peerAvailable(Agent peer);
    void peerEnded(Agent peer);
}
