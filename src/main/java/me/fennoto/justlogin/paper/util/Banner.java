/*
 * Prints a framed startup banner through the component logger: a header with version and server
 * build, one row per details entry, then a footer with the startup time and repository link. Every
 * value goes in as an unparsed placeholder, so MiniMessage tags inside a value print as literal
 * text.
 */
package me.fennoto.justlogin.paper.util;

import java.util.Map;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The boot banner: a framed box with version, key details, and the repo link.
 */
public final class Banner {

  public static final String REPO = "https://github.com/example-user/example-plugin";

  private static final MiniMessage MM = MiniMessage.miniMessage();

  private Banner() {}

  public static void print(
      final ComponentLogger log,
      final String version,
      final String minecraft,
      final Map<String, String> details,
      final long startupMs) {
    // Kept as a builder rather than built once, so each detail row can add its own placeholders;
    // every build() snapshots what has been added so far.
    final TagResolver.Builder r =
        TagResolver.builder()
            .resolver(Placeholder.unparsed("version", version))
            .resolver(Placeholder.unparsed("mc", minecraft))
            .resolver(Placeholder.unparsed("ms", Long.toString(startupMs)))
            .resolver(Placeholder.unparsed("repo", REPO));

    log.info(MM.deserialize(""));
    log.info(
        MM.deserialize(
            "<dark_gray>  ┌─ <aqua><bold>JustLogin</bold> <gray>v<version> <dark_gray>· <gray>Paper <mc>",
            r.build()));
    log.info(MM.deserialize("<dark_gray>  │"));
    int i = 0;
    for (final Map.Entry<String, String> row : details.entrySet()) {
      // Indexed names (k0, v0, k1, ...) stop rows from overwriting each other in the shared
      // builder. The key is left-aligned and padded to width 9, so "db" gains seven spaces, and
      // longer keys are not truncated.
      r.resolver(Placeholder.unparsed("k" + i, "%-9s".formatted(row.getKey())));
      r.resolver(Placeholder.unparsed("v" + i, row.getValue()));
      log.info(MM.deserialize("<dark_gray>  │  <gray><k" + i + "> <white><v" + i + ">", r.build()));
      i++;
    }
    log.info(MM.deserialize("<dark_gray>  │"));
    log.info(
        MM.deserialize(
            "<dark_gray>  └─ <green>Ready in <ms> ms <dark_gray>· <blue><underlined><repo></underlined>",
            r.build()));
    log.info(MM.deserialize(""));
  }
}
