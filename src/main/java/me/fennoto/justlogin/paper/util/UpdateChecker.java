package me.fennoto.justlogin.paper.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/**
 * One-shot GitHub release check. Logs a single INFO line when a newer tag than the running version
 * is found. No download, no nag loop.
 */
public final class UpdateChecker {

  private static final URI LATEST =
      URI.create("https://api.github.com/repos/example-user/example-plugin/releases/latest");

  private final String current;
  private final Logger log;
  /**
   * The connect timeout is 8 s; the whole request below is limited to 10 s.
   */
  private final HttpClient http =
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

  // Result of the last check.
  private volatile @Nullable String newer;
  private volatile @Nullable String url;

  public UpdateChecker(final String currentVersion, final Logger log) {
    this.current = currentVersion;
    this.log = log;
  }

  /** Blocking — call from an async/daemon thread. Logs once if a newer release exists. */
  public void check() {
    try {
      final HttpRequest req =
          HttpRequest.newBuilder(URI.create(System.getProperty("justlogin.update-url", LATEST.toString())))
              .timeout(Duration.ofSeconds(10))
              .header("Accept", "application/vnd.github+json")
              .header("User-Agent", "JustLogin/" + current)
              .GET()
              .build();
      final HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
      // A non-200 status, e.g. from rate limiting, is logged only at FINE.
      if (resp.statusCode() != 200) {
        log.fine("Update check: HTTP " + resp.statusCode());
        return;
      }
      // GitHub returns the release object; tag_name holds the tag (e.g. "v0.1.0").
      final String tag = parseLatestVersion(resp.body());
      // Throws when the body is not a JSON object; the generic catch below handles that.
      final JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
      if (tag != null && isNewer(current, tag)) {
        // A leading "v" is stripped, e.g. "v0.2.0" is stored as "0.2.0".
        newer = tag.startsWith("v") ? tag.substring(1) : tag;
        url =
            json.has("html_url") && !json.get("html_url").isJsonNull()
                ? json.get("html_url").getAsString()
                : "https://github.com/example-user/example-plugin/releases";
        log.info(
            "A new version of JustLogin is available: "
                + newer
                + " (running "
                + current
                + ") "
                + url);
      } else {
        newer = null;
      }
    } catch (final InterruptedException e) {
      // Restores the interrupt flag so the calling thread can still see it.
      Thread.currentThread().interrupt();
    } catch (final Exception e) {
      // Never let an update check break the plugin.
      log.fine("Update check failed: " + e.getMessage());
    }
  }

  public @Nullable String newerVersion() {
    return newer;
  }

  public @Nullable String url() {
    return url;
  }

  /** Extracts {@code tag_name} from a GitHub release JSON body. */
  public static @Nullable String parseLatestVersion(final String json) {
    try {
      final JsonElement root = JsonParser.parseString(json);
      if (!root.isJsonObject()) return null;
      final JsonObject obj = root.getAsJsonObject();
      final JsonElement tag = obj.get("tag_name");
      return tag == null || tag.isJsonNull() ? null : tag.getAsString();
    } catch (final Exception e) {
      return null;
    }
  }

  /** True if {@code latest} is strictly newer than {@code current} (numeric semver compare). */
  public static boolean isNewer(final String current, final String latest) {
    // Parts are compared numerically, so "1.10.0" is newer than "1.2.10".
    final int[] c = parseSemver(current);
    final int[] l = parseSemver(latest);
    for (int i = 0; i < 3; i++) {
      if (l[i] != c[i]) return l[i] > c[i];
    }
    // Numerically equal (e.g. "1.0.0-SNAPSHOT" vs "1.0.0"): a pre-release is not newer than the
    // final of the same number, so only report when latest is a plain stable release and current is
    // not.
    return current.contains("-") && !latest.contains("-");
  }

  private static int[] parseSemver(final String raw) {
    // Only a lowercase "v" is stripped.
    String clean = raw.startsWith("v") ? raw.substring(1) : raw;
    final int dash = clean.indexOf('-'); // ignore pre-release suffix for comparison
    if (dash >= 0) clean = clean.substring(0, dash);
    final String[] parts = clean.split("\\.");
    final int[] out = new int[3];
    // Missing parts stay 0, so "1.2" equals "1.2.0". Parts after the third are ignored.
    for (int i = 0; i < Math.min(3, parts.length); i++) {
      try {
        // Non-digits are removed first, e.g. "3rc" gives 3. A part left empty fails to parse and
        // stays 0.
        out[i] = Integer.parseInt(parts[i].replaceAll("[^0-9]", ""));
      } catch (final NumberFormatException ignored) {
        // leave 0
      }
    }
    return out;
  }
}
