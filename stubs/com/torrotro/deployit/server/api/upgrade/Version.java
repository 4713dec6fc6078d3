// Stand-in for the host platform's component version: a component name and a version string.
package com.torrotro.deployit.server.api.upgrade;

public class Version {

    private final String component;
    private final String version;

    public Version(String component, String version) {
        this.component = component;
        this.version = version;
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }
}
