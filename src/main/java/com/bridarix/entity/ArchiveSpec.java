/*
 * Holds an archive process's directory and its initialize and overwrite flags on top of the common
 * process spec. It is built from values or decoded from a tag, and encode writes the three
 * attributes that the tag constructor reads back.
 */
package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Specification of an archive process: its archive directory, and whether that directory is to be
 * initialized or overwritten.
 */
public class ArchiveSpec extends AbstractProcessSpec {
    private final String archiveDir;
    private final boolean initialize;
    private final boolean overwrite;

    public ArchiveSpec(InetAddress address, String dbName, String entryBroker, String archiveDir,
            boolean initialize, boolean overwrite) {
        super(address, dbName, entryBroker);
        this.archiveDir = archiveDir;
        this.initialize = initialize;
        this.overwrite = overwrite;
    }

    public ArchiveSpec(Tag tag) throws XmlException, UnknownHostException {
        super(tag);
        // ArchiveDir is read without a default, while a missing Initialize or Overwrite falls back
        // to false.
        archiveDir = tag.getAttribute("ArchiveDir");
        initialize = tag.getBooleanAttribute("Initialize", false);
        overwrite = tag.getBooleanAttribute("Overwrite", false);
    }

    public String getArchiveDir() {
        return archiveDir;
    }

    public boolean initializeRequested() {
        return initialize;
    }

    /**
     * When the agent starts the process, a true value here also sends --initialize, whatever
     * initializeRequested returns.
     */
    public boolean overwriteRequested() {
        return overwrite;
    }

    public String getProcessType() {
        return "ArchiveServer";
    }

    public Tag encode() {
        Tag tag = createBaseTag();
        tag.addAttribute("ArchiveDir", archiveDir);
        tag.addAttribute("Initialize", initialize);
        tag.addAttribute("Overwrite", overwrite);
        return tag;
    }
}
