// Plug-in stand-in: plain stand-in of ViaVersion's API (a player's client protocol), state in standin.plugins.ExternalPlugins.
package com.viaversion.viaversion.api;

import java.util.UUID;

import standin.plugins.ExternalPlugins;

public final class ViaAPI {

    ViaAPI() {}

    /** The client's protocol number, or -1 when unknown. */
    public int getPlayerVersion(UUID uuid) {
        return ExternalPlugins.protocol(uuid);
    }
}
