package me.fennoto.justlogin.paper.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import me.fennoto.justlogin.libs.bstats.bukkit.Metrics;
import me.fennoto.justlogin.libs.bstats.charts.SimplePie;
import me.fennoto.justlogin.paper.config.Settings;

import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/**
 * bStats telemetry with a handful of coarse configuration charts (locale, storage dialect, login
 * UI, proxy mode). Disabled when metrics are turned off in the settings or when {@code
 * build.properties} carries no valid {@code bstats-id}.
 */
public final class Stats implements AutoCloseable {

  private final @Nullable Metrics metrics;

  private Stats(final @Nullable Metrics metrics) {
    this.metrics = metrics;
  }

  /** Starts bStats unless disabled in config; safe to call when there is no plugin id. */
  public static Stats start(final JavaPlugin plugin, final Settings settings) {
    // An inactive Stats is returned instead of null, so callers can always call active() and
    // close().
    if (!settings.metrics()) return new Stats(null);
    final int id = pluginId(plugin);
    if (id <= 0) return new Stats(null);

    final Metrics m = new Metrics(plugin, id);
    // The suppliers read settings each time bStats collects, not once at start.
    m.addCustomChart(new SimplePie("locale", settings::language));
    m.addCustomChart(
        new SimplePie(
            "storage", () -> settings.dbConfig().dialect().name().toLowerCase(Locale.ROOT)));
    m.addCustomChart(
        new SimplePie("login_ui", () -> settings.loginUi().name().toLowerCase(Locale.ROOT)));
    m.addCustomChart(
        new SimplePie("proxy_mode", () -> settings.proxyMode().name().toLowerCase(Locale.ROOT)));
    return new Stats(m);
  }

  public boolean active() {
    return metrics != null;
  }

  private static int pluginId(final JavaPlugin plugin) {
    final Properties props = new Properties();
    // A missing build.properties gives id 0, which disables metrics.
    try (final InputStream in = plugin.getResource("build.properties")) {
      if (in == null) return 0;
      props.load(in);
      // A missing key falls back to "0". Surrounding spaces are stripped, e.g. " 123 " gives 123.
      // Non-numeric text gives 0, and any id <= 0 disables metrics.
      return Integer.parseInt(props.getProperty("bstats-id", "0").strip());
    } catch (final IOException | NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public void close() {
    if (metrics != null) metrics.shutdown();
  }
}
