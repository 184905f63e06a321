/*
 * Groups enums whose constants carry display strings, returned by toString, for use as analytics
 * property values. PolicyReporter maps integer configuration codes to EAUTH_TYPE, EPROXY_TYPE and
 * EPROXY_MODE names before they become super properties.
 */
package com.lanrilor.analytics;

/**
 * Present commonly used properties that can be reported associated with events
 */
public interface Properties {

    /**
     * getProxyType maps AppTunnelMode 1, 2 and 3 to MAG, F5 and STANDARD; any other value,
     * including 0, reports NONE.
     */
    public enum EPROXY_TYPE {
        MAG(""),
        F5(""),
        STANDARD("Standard"),
        NONE("None");

        private final String name;

        private EPROXY_TYPE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * getPasscodeMode returns Numeric for code 1 and for any unknown code, and Alphanumeric only
     * for code 2.
     */
    public enum EPROXY_MODE {
        PASSCODE_MODE_NUMERIC("Numeric"),
        PASSCODE_MODE_ALPHANUMERIC("Alphanumeric");

        private final String name;

        private EPROXY_MODE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Enrollment authentication names; the same strings as EAUTH_TYPE, minus the Passcode option.
     */
    public enum EENROLL_AUTH_TYPE {
        UNPW("Username Password"),
        TOKEN("Token"),
        SAML("SAML"),
        DISABLED("Disabled");

        private final String name;

        private EENROLL_AUTH_TYPE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Constant order matches the AuthenticationType codes 0 to 4 in getAuthenticationType, so code
     * 3 reports Token; codes outside that range get no enum name.
     */
    public enum EAUTH_TYPE {
        DISABLED("Disabled"),
        PASSCODE("Passcode"),
        UNPW("Username Password"),
        TOKEN("Token"),
        SAML("SAML");

        private final String name;

        private EAUTH_TYPE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Holds the same three names as EventTypes.EventKind, whose EVENT value TrackingEvent.Builder
     * stores under the Type property.
     */
    public enum ETYPE {
        IMPRESSION("Impression"),
        ACTION("Action"),
        EVENT("Event");

        private final String name;

        ETYPE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Integrated-authentication modes, with NONE for when none is configured.
     */
    public enum EIA_MODE {
        NTLM(""),
        KERBEROS("Kerberos"),
        CERTIFICATE("Certificate"),
        NONE("None");

        private final String name;

        EIA_MODE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Anchor app kinds, from standalone use to a managing app.
     */
    public enum EANCHOR_APP {
        STAND_ALONE("Stand Alone"),
        AGENT("Agent"),
        WORKSPACE_ONE("WorkSpace One"),
        CONTAINER("Container");

        private final String name;

        EANCHOR_APP(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Ways a server can be discovered.
     */
    public enum EDISCOVERY_TYPE {
        EMAIL("Email"),
        MANUAL("Manual"),
        QR(""),
        AUTO("Auto");

        private final String name;

        EDISCOVERY_TYPE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }


}
