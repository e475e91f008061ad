package me.fennoto.justlogin.paper.util;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * Decides whether a player's client can render the 1.21.7+ Dialog UI.
 *
 * <p>Floodgate and ViaVersion are probed at runtime via reflection. Both probes are best-effort:
 * any failure (the plugin isn't loaded, the API class is renamed, etc.) leaves that probe unused,
 * and a player whose version can't be determined is treated as a modern client.
 */
public final class ClientCapabilityCheck {

  /** Protocol number treated as the first 1.21.7 client. */
  public static final int PROTOCOL_1_21_7 = 771;

  /**
   * Each pair is null when its plugin is absent or the lookup failed. The probe then gives its
   * "unknown" answer: not Floodgate, protocol -1.
   */
  private final @Nullable Object floodgateApi;
  private final @Nullable Method isFloodgatePlayer;
  private final @Nullable Object viaApi;
  private final @Nullable Method getPlayerVersion;

  public ClientCapabilityCheck() {
    Object fg = null;
    Method fgMethod = null;
    // The plugin is looked up by name first, so the API class is only loaded when the plugin is
    // present.
    final Plugin fgPlugin = Bukkit.getPluginManager().getPlugin("floodgate");
    if (fgPlugin != null) {
      try {
        final Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
        fg = apiClass.getMethod("getInstance").invoke(null);
        fgMethod = apiClass.getMethod("isFloodgatePlayer", UUID.class);
      } catch (final Throwable ignored) {
        fg = null;
        fgMethod = null;
      }
    }
    floodgateApi = fg;
    isFloodgatePlayer = fgMethod;

    Object via = null;
    Method viaMethod = null;
    final Plugin viaPlugin = Bukkit.getPluginManager().getPlugin("ViaVersion");
    if (viaPlugin != null) {
      try {
        final Class<?> viaClass = Class.forName("com.viaversion.viaversion.api.Via");
        via = viaClass.getMethod("getAPI").invoke(null);
        // The method is resolved on the runtime class of the returned API object.
        viaMethod = via.getClass().getMethod("getPlayerVersion", UUID.class);
      } catch (final Throwable ignored) {
        via = null;
        viaMethod = null;
      }
    }
    viaApi = via;
    getPlayerVersion = viaMethod;
  }

  /**
   * Whether {@code uuid} should be treated as a 1.21.7+ client. Bedrock players are always {@code
   * false}. ViaVersion clients resolve to {@code true} when the negotiated protocol is {@code
   * >= 771}; when the protocol is unknown (or {@code uuid} is null) the default is {@code true}.
   */
  public boolean supportsDialogs(final @Nullable UUID uuid) {
    if (uuid == null) return true;
    if (isFloodgate(uuid)) return false;
    final int proto = viaProtocolVersion(uuid);
    // An unknown protocol (-1) counts as modern. Otherwise 770 gives false and 771 gives true.
    return proto < 0 || proto >= PROTOCOL_1_21_7;
  }

  /** True when {@code uuid} is a Floodgate/Bedrock player. */
  public boolean isFloodgate(final @Nullable UUID uuid) {
    if (uuid == null || floodgateApi == null || isFloodgatePlayer == null) return false;
    try {
      // A null or non-Boolean result counts as not Floodgate.
      return Boolean.TRUE.equals(isFloodgatePlayer.invoke(floodgateApi, uuid));
    } catch (final Throwable ignored) {
      return false;
    }
  }

  /** The player's ViaVersion protocol version, or {@code -1} when unknown. */
  public int viaProtocolVersion(final @Nullable UUID uuid) {
    if (uuid == null || viaApi == null || getPlayerVersion == null) return -1;
    try {
      final Object res = getPlayerVersion.invoke(viaApi, uuid);
      // Any result that is not an Integer maps to -1 (unknown).
      return res instanceof Integer i ? i : -1;
    } catch (final Throwable ignored) {
      return -1;
    }
  }
}
