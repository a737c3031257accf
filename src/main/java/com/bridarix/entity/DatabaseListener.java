/*
 * Callbacks for a database becoming active or inactive, each given that database.
 */
package com.bridarix.entity;

public interface DatabaseListener {
    void databaseActive(Database db);
    void databaseInactive(Database db);
}
