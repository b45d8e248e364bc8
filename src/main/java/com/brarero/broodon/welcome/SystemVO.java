/*
 * Holds the three text columns that SystemService reads and has no logic. Every field stays null
 * until its setter runs, so a SystemVO built from an empty table has all three null.
 */
package com.brarero.broodon.welcome;

import java.io.Serializable;

/** The one row of table system: database version, app build and time of the last upgrade. */
public class SystemVO implements Serializable {

    private String version;
    private String build;
    private String updateDate;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }
}
