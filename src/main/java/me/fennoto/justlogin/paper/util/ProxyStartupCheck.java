package me.fennoto.justlogin.paper.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.justlogin.paper.config.Settings;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Cross-references JustLogin's {@link Settings#proxyMode()} and {@link Settings#proxySharedSecret()}
 * against the surrounding server configuration at startup. Failure modes we catch:
 *
 * <ul>
 *   <li>JustLogin is configured for proxied mode with an invalid mode or a blank or too short
 *       shared secret.
 *   <li>JustLogin is configured for proxied mode but the matching forwarding feature isn't enabled
 *       in {@code paper-global.yml} / {@code spigot.yml} (checked only when forwarding config is
 *       required).
 * </ul>
 *
 * <p>The check never throws for a missing config file — it returns a {@link CheckResult} so the
 * caller can decide how to react.
 */
public final class ProxyStartupCheck {

  /**
   * healthy is true exactly when errors is empty; warnings never affect it.
   */
  public record CheckResult(boolean healthy, List<String> errors, List<String> warnings) {}

  private ProxyStartupCheck() {}

  public static CheckResult evaluate(final Settings settings, final Path serverRoot) {
    final List<String> errors = new ArrayList<>();
    final List<String> warnings = new ArrayList<>();

    // When the proxy is disabled, mismatches are only warnings and the result is always healthy.
    if (!settings.proxyEnabled()) {
      if (settings.proxyMode() != Settings.ProxyMode.STANDALONE) {
        warnings.add(
            "proxy.mode is set to "
                + settings.proxyMode()
                + " while proxy.enabled=false (running standalone).");
      }
      if (isPaperProxyForwardingEnabled(serverRoot)) {
        warnings.add(
            "Paper/Spigot proxy forwarding is enabled while proxy.enabled=false; "
                + "standalone premium Netty interception is paused.");
      }
      return new CheckResult(true, errors, warnings);
    }

    if (settings.proxyMode() == Settings.ProxyMode.STANDALONE) {
      errors.add("proxy.enabled=true cannot use proxy.mode=standalone. Set mode to 'velocity' or 'bungee'.");
    }

    // Null and whitespace-only secrets are treated the same. The length check counts every
    // character, including surrounding spaces: 15 fails, 16 passes.
    if (settings.proxySharedSecret() == null || settings.proxySharedSecret().isBlank()) {
      errors.add(
          "proxy.shared-secret is empty while proxy.enabled=true. Configure a shared "
              + "secret matching the proxy.");
    } else if (settings.proxySharedSecret().length() < 16) {
      errors.add("proxy.shared-secret must be at least 16 characters long.");
    }

    // Without requireForwardingConfig, no server YAML file is read.
    if (!settings.requireForwardingConfig()) {
      return new CheckResult(errors.isEmpty(), errors, warnings);
    }

    switch (settings.proxyMode()) {
      case VELOCITY -> {
        final Path paperGlobal = serverRoot.resolve("config/paper-global.yml");
        if (!Files.exists(paperGlobal)) {
          errors.add("config/paper-global.yml not found; cannot verify Paper Velocity forwarding.");
          // break leaves the switch, so the remaining Velocity checks are skipped.
          break;
        }
        final YamlConfiguration pg = YamlConfiguration.loadConfiguration(paperGlobal.toFile());
        if (!pg.getBoolean("proxies.velocity.enabled", false)) {
          errors.add(
              "proxies.velocity.enabled is false in config/paper-global.yml "
                  + "while JustLogin proxy.mode=velocity.");
        }
        // A missing key defaults to "" and is reported the same as a blank secret.
        if (pg.getString("proxies.velocity.secret", "").isBlank()) {
          errors.add(
              "proxies.velocity.secret is blank in config/paper-global.yml.");
        }
      }
      case BUNGEE -> {
        final Path spigot = serverRoot.resolve("spigot.yml");
        if (!Files.exists(spigot)) {
          errors.add("spigot.yml not found; cannot verify settings.bungeecord.");
          break;
        }
        final YamlConfiguration sp = YamlConfiguration.loadConfiguration(spigot.toFile());
        if (!sp.getBoolean("settings.bungeecord", false)) {
          errors.add(
              "settings.bungeecord is false in spigot.yml while JustLogin proxy.mode=bungee.");
        } else {
          warnings.add(
              "Using legacy BungeeCord forwarding: firewall backend ports and install BungeeGuard.");
        }
      }
      // STANDALONE was already reported as an error above.
      default -> { /* nothing to verify for other modes */ }
    }

    return new CheckResult(errors.isEmpty(), errors, warnings);
  }

  /**
   * Either enabled flag alone is enough. A null root or missing files give false.
   */
  public static boolean isPaperProxyForwardingEnabled(final Path serverRoot) {
    if (serverRoot == null) return false;
    final Path paperGlobal = serverRoot.resolve("config/paper-global.yml");
    if (Files.exists(paperGlobal)) {
      final YamlConfiguration pg = YamlConfiguration.loadConfiguration(paperGlobal.toFile());
      if (pg.getBoolean("proxies.velocity.enabled", false)) {
        return true;
      }
    }
    final Path spigot = serverRoot.resolve("spigot.yml");
    if (Files.exists(spigot)) {
      final YamlConfiguration sp = YamlConfiguration.loadConfiguration(spigot.toFile());
      if (sp.getBoolean("settings.bungeecord", false)) {
        return true;
      }
    }
    return false;
  }
}
