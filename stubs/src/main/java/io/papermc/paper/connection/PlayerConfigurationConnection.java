// Host stand-in: plain stand-in of Paper's PlayerConfigurationConnection, not Minecraft.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.audience.Audience;

public interface PlayerConfigurationConnection extends PlayerCommonConnection {
    PlayerProfile getProfile();

    /** Dialogs and messages shown to the client while it is configuring. */
    Audience getAudience();
}
