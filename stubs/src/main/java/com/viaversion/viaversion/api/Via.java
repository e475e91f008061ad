// Plug-in stand-in: plain stand-in of ViaVersion's API entry point, state in standin.plugins.ExternalPlugins.
package com.viaversion.viaversion.api;

public final class Via {

    private static final ViaAPI API = new ViaAPI();

    private Via() {}

    public static ViaAPI getAPI() {
        return API;
    }
}
