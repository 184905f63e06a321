package com.lanrilor.core.compliance.status;

/**
 * The compliance policy last received for this app: whether compromise protection is on and
 * with which code it fails, and whether the app was compliant and for how long it may stay
 * offline (0: no limit).
 */
public final class ComplianceStatusManager {
    private static volatile ComplianceStatus status;

    private ComplianceStatusManager() {
    }

    public static ComplianceStatus getComplianceStatus() {
        return status;
    }

    public static void setComplianceStatus(ComplianceStatus complianceStatus) {
        status = complianceStatus;
    }

    public static final class ComplianceStatus {
        private final boolean enabled;
        private final int compromisedCode;
        private final boolean compliant;
        private final int errorCode;
        private final int timeoutMillis;

        public ComplianceStatus(boolean enabled, int compromisedCode, boolean compliant, int errorCode, int timeoutMillis) {
            this.enabled = enabled;
            this.compromisedCode = compromisedCode;
            this.compliant = compliant;
            this.errorCode = errorCode;
            this.timeoutMillis = timeoutMillis;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getCompromisedCode() {
            return compromisedCode;
        }

        public boolean isCompliant() {
            return compliant;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public int getTimeoutMillis() {
            return timeoutMillis;
        }
    }
}
