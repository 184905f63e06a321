package com.lanrilor.sdk;

/**
 * The anchor apps an SDK app may bind, in the order they are tried, with the names shown to the
 * user; both arrays go by the same index.
 */
final class AgentAppPackages {

    static final String[] agentPackageNames = {"com.lanrilor.androidagent", "com.lanrilor.workspace"};
    static final String[] agentDisplayNames = {"LanriLor Agent", "LanriLor Workspace"};

    private AgentAppPackages() {
    }
}
