package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.net.InetAddress;

public interface AddressableEntity {
    /**
     * The IP address that this process is listening on
     */
    InetAddress getAddress();

    /**
     * The port on which this process is listening
     */
    int getPort();
    
    /**
     * The hostname for this object that is advertised as ActiveEndpoint in the database
     */
    String getAdvertisedHostname();
    
    /**
     * The Domain name for this object
     */
    String getDomainName();

    /**
     * Encode this object into a Tag
     */
    Tag encode(boolean includeLiveDetail);
}
