// Host stand-in: plain stand-in of Paper's PlayerLoginConnection (the pre-login phase), not Minecraft.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface PlayerLoginConnection extends PlayerCommonConnection {
    PlayerProfile getAuthenticatedProfile();
}
