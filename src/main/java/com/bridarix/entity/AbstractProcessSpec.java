/*
 * Holds the address, database name, optional entry broker and name-to-text options shared by
 * process specs, and converts them to and from XML Tags. The Tag constructor reads the Address,
 * Database and EntryBroker attributes and the Option children of an Options child. createBaseTag
 * writes the same shape back, so that subclasses can build on it. createSpec chooses
 * TransactionSpec or ArchiveSpec from the tag name.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProcessSpec implements ProcessSpec {
    private final InetAddress address;
    private final String dbName;
    private final String entryBroker;
    /**
     * Filled only by the Tag constructor in the shown code; getOptions returns this same map.
     */
    private final Map<String, String> options = new HashMap<String, String>();
    
    protected AbstractProcessSpec(InetAddress address, String dbName, String entryBroker) {
        this.address = address;
        this.dbName = dbName;
        // A null, empty or whitespace-only broker such as "  " is stored as null, so createBaseTag
        // leaves out the EntryBroker attribute.
        if (entryBroker == null || entryBroker.trim().isEmpty()) {
            this.entryBroker = null;
        } else {
            this.entryBroker = entryBroker;
        }
    }
    
    protected AbstractProcessSpec(Tag tag) throws XmlException, UnknownHostException {
        // InetAddress.getByName may resolve a hostname and throws UnknownHostException when it
        // cannot.
        this(InetAddress.getByName(tag.getAttribute("Address")), tag.getAttribute("Database"), tag.getAttribute("EntryBroker", null));
        final Tag optionsTag = tag.findChild("Options");
        if (optionsTag != null) {
            for (Tag optionTag : optionsTag) {
                if (optionTag.isNamed("Option")) {
                    // If an Option name repeats, the later text replaces the earlier one.
                    options.put(optionTag.getAttribute("Name"), optionTag.getText());
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.bridarix.entity.ProcessSpec#getAddress()
     */
    @Override
    public InetAddress getAddress() {
        return address;
    }

    /* (non-Javadoc)
     * @see com.bridarix.entity.ProcessSpec#getDbName()
     */
    @Override
    public String getDbName() {
        return dbName;
    }

    /* (non-Javadoc)
     * @see com.bridarix.entity.ProcessSpec#getEntryBroker()
     */
    @Override
    public String getEntryBroker() {
        return entryBroker;
    }
    
    /* (non-Javadoc)
     * @see com.bridarix.entity.ProcessSpec#getOptions()
     */
    @Override
    public Map<String, String> getOptions() {
        return options;
    }
    
    /**
     * Any tag name other than the two listed ends in IllegalArgumentException.
     */
    public static ProcessSpec createSpec(Tag processTag) throws Exception {
        if (processTag.isNamed("TransactionServer")) {
            return new TransactionSpec(processTag);
        } else if (processTag.isNamed("ArchiveServer")) {
            return new ArchiveSpec(processTag);
        } else {
            throw new IllegalArgumentException("Unknown process type");
        }
    }
    
    protected Tag createBaseTag() {
        final Tag tag = new Tag(getProcessType());
        // getHostAddress writes the numeric IP, so a hostname read by the Tag constructor is
        // written back as its resolved address.
        tag.addAttribute("Address", getAddress().getHostAddress());
        tag.addAttribute("Database", getDbName());
        if (getEntryBroker() != null) {
            tag.addAttribute("EntryBroker", getEntryBroker());
        }
        // Writes no Options child at all when the map is empty.
        if (!options.isEmpty()) {
            final Tag optionsTag = tag.addChild("Options");
            for (Map.Entry<String, String> entry : options.entrySet()) {
                final Tag optionTag = optionsTag.addChild("Option");
                optionTag.addAttribute("Name", entry.getKey());
                optionTag.setText(entry.getValue());
            }
        }
        return tag;
    }
}
