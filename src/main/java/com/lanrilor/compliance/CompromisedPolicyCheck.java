/*
 * Reports a violation when the SDK's compromise detector finds the device compromised, and
 * compliance otherwise.
 */
package com.lanrilor.compliance;

import com.lanrilor.core.security.CompromiseDetector;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;

/** In violation while the device is found rooted or otherwise compromised. */
public class CompromisedPolicyCheck extends PolicyCheck {

    @Override
    protected String getName() {
        return "CompromisedDevice";
    }

    @Override
    public int getStatus() {
        try {
            // Detection runs anew on each call, and toJson calls getStatus, so every beacon
            // serialization repeats it.
            CompromiseDetector.DetectionResult result = new CompromiseDetector()
                    .detect(WorkspaceApp.getAppContext(), CompromiseDetector.RootCheckType.LANRILOR_ROOT_DETECTION).get();
            return result.isCompromised() ? STATUS_VIOLATION : STATUS_COMPLIANT;
        } catch (Exception e) {
            Logger.error("CompromisedPolicyCheck", "compromise detection failed", e);
            return STATUS_COMPLIANT;
        }
    }
}
