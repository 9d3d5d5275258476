// Stand-in for the MaxLeap SDK's installation record, which no registry serves here: written from
// our callers (not from the SDK). Callers pass no Context, so the id lives for the process.
package com.maxleap;

import java.util.UUID;

/** This app installation, identified by a random id made once per process. */
public final class MLInstallation {

    private static MLInstallation current;
    private final String installationId = UUID.randomUUID().toString();

    private MLInstallation() {
    }

    public static synchronized MLInstallation getCurrentInstallation() {
        if (current == null) {
            current = new MLInstallation();
        }
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }
}
