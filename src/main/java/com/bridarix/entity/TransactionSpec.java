/*
 * A process spec whose type name is TransactionServer. It is built from an address, database and
 * entry broker, or from a tag, and encodes as the base tag with nothing added. ConnectedProcess
 * reports a process as transactional exactly when its spec is this type.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Specification of a transaction process.
 */
public class TransactionSpec extends AbstractProcessSpec {

    public TransactionSpec(InetAddress address, String dbName, String entryBroker) {
        super(address, dbName, entryBroker);
    }

    public TransactionSpec(Tag tag) throws XmlException, UnknownHostException {
        super(tag);
    }

    public String getProcessType() {
        return "TransactionServer";
    }

    public Tag encode() {
        return createBaseTag();
    }
}
