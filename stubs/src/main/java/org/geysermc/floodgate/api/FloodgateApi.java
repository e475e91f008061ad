// Plug-in stand-in: plain stand-in of Floodgate's API (Bedrock players and their forms), state in standin.plugins.ExternalPlugins.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;

import standin.plugins.ExternalPlugins;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {}

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return ExternalPlugins.isBedrock(uuid);
    }

    /** Shows the form to a Bedrock player; false when the player is not one. */
    public boolean sendForm(UUID uuid, Form form) {
        return ExternalPlugins.showForm(uuid, form);
    }
}
