package com.brarero.broodon.system.update;

/**
 * One step of the database upgrade chain, named Update_a_b_c after the version it upgrades from and
 * driven by its asset script "a.b.c.sql" (line 1 "label:nextVersion", then one SQL statement a line).
 */
public interface IUpdates {

    /** The next version named in line 1 of this version's script, or null. */
    String getNextVersion();

    /** Runs the statements of this version's script; returns the next version from its header. */
    String update();

    /** Writes version, build and the current time into the system row. */
    boolean updateSystemVersion(String version, int build);
}
