package me.fennoto.justlogin.paper.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import me.fennoto.justlogin.paper.config.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Renders the paginated, styled help page for {@code /jl help}.
 *
 * <h3>Topic and page routing</h3>
 * Arg is resolved in priority order:
 * <ol>
 *   <li>{@code null} / empty → render page 1;</li>
 *   <li>page number ({@code 1}, {@code 2}, ...) → render that page;</li>
 *   <li>command query ({@code login}, {@code reg}, ...) → detail page for every permitted match;</li>
 *   <li>section name → render all permitted commands of that section.</li>
 * </ol>
 * Out-of-range page numbers clamp to the last page - typing {@code /jl help 99}
 * silently lands on the last page rather than failing.
 *
 * <h3>Pre-auth probe</h3>
 * If {@code preAuthLocked} is true the renderer drops the pagination entirely
 * and shows only entries with {@link CommandDoc.Entry#preAuthAllowed preAuthAllowed}
 * set.
 */
public final class HelpRenderer {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Messages messages;
    private final String pluginVersion;
    private final boolean emailEnabled;
    private final boolean captchaEnabled;
    private final boolean premiumCapable;
    private final boolean skinsEnabled;

    public HelpRenderer(Messages messages, String pluginVersion, boolean emailEnabled,
                        boolean captchaEnabled, boolean premiumCapable) {
        // The five-argument form treats skins as enabled, so SKINS_ENABLED entries are never shown
        // as disabled.
        this(messages, pluginVersion, emailEnabled, captchaEnabled, premiumCapable, true);
    }

    public HelpRenderer(Messages messages, String pluginVersion, boolean emailEnabled,
                        boolean captchaEnabled, boolean premiumCapable, boolean skinsEnabled) {
        this.messages = Objects.requireNonNull(messages, "messages");
        this.pluginVersion = Objects.requireNonNull(pluginVersion, "pluginVersion");
        this.emailEnabled = emailEnabled;
        this.captchaEnabled = captchaEnabled;
        this.premiumCapable = premiumCapable;
        this.skinsEnabled = skinsEnabled;
    }

    /** Renders with {@code preAuthLocked} and {@code bedrockClient} both false. */
    public void render(CommandSender sender, @Nullable String arg) {
        render(sender, arg, false, false);
    }

    /**
     * Renders the help page for the given recipient.
     *
     * @param sender          recipient (Player or CommandSender)
     * @param arg             page number, topic alias, or command literal. Null/empty → page 1.
     * @param preAuthLocked   if true, render only {@code preAuthAllowed} entries, no pagination
     * @param bedrockClient   if true, uses plain text instead of clickable GUI components.
     */
    public void render(CommandSender sender, @Nullable String arg, boolean preAuthLocked, boolean bedrockClient) {
        // Only players get click and hover events. Console senders and Bedrock clients get the
        // fixed-width plain layout.
        boolean interactive = (sender instanceof Player) && !bedrockClient;

        if (preAuthLocked) {
            renderPreAuth(sender, interactive);
            return;
        }

        // Empty / null arg → page 1
        String trimmed = arg == null ? "" : arg.strip();
        int requestedPage = parsePositiveInt(trimmed);

        // Topic / alias / command-literal resolution - these short-circuit the
        // pagination completely.
        if (!trimmed.isEmpty() && requestedPage <= 0) {
            renderTopicOrCommand(sender, trimmed, interactive);
            return;
        }

        List<List<SectionBlock>> pages = buildSectionPages(sender);
        // At least 1 so the header reads "1/1" when the sender is permitted nothing. In that case
        // pages is empty and the body below is skipped.
        int totalPages = Math.max(1, pages.size());
        // Clamps overshoot to the last page: /jl help 99 with 3 pages shows page 3.
        int page = (requestedPage <= 0) ? 1 : Math.min(requestedPage, totalPages);

        messages.sendRaw(sender, "help.header", Map.of(
                "version", pluginVersion,
                "page", String.valueOf(page),
                "pages", String.valueOf(totalPages)
        ));

        // Guards pages.get(0), which would throw when no section had a permitted entry.
        if (!pages.isEmpty()) {
            List<SectionBlock> blocks = pages.get(page - 1);
            for (SectionBlock block : blocks) {
                // Uses the same header format as the single-section page in renderTopicOrCommand,
                // so both views match.
                Component secHeader = Component.text("│ ", NamedTextColor.DARK_GRAY)
                        .append(messages.component(block.section().titleKey()));
                sender.sendMessage(secHeader);
                
                for (CommandDoc.Entry entry : block.entries()) {
                    sender.sendMessage(renderCommandLine(entry, interactive, false));
                }
            }
        }

        if (totalPages > 1) {
            sender.sendMessage(buildPaginationBar(page, totalPages, interactive));
        }
        messages.sendRaw(sender, "help.footer", Map.of(
                "version", pluginVersion,
                "page", String.valueOf(page),
                "pages", String.valueOf(totalPages)
        ));
    }

    /**
     * Renders a specific single-command detail page. Used when the caller
     * already knows the command id; falls back to a query lookup when no
     * entry has that id.
     */
    public void renderCommandDetail(CommandSender sender, String commandId) {
        renderCommandDetail(sender, commandId, false);
    }

    public void renderCommandDetail(CommandSender sender, String commandId, boolean bedrockClient) {
        boolean interactive = (sender instanceof Player) && !bedrockClient;
        // An id lookup comes first; a failed id falls back to the query lookup, and only when both
        // fail is help.unknown-topic sent.
        Optional<CommandDoc.Entry> entryOpt = CommandDoc.findById(commandId)
                .or(() -> CommandDoc.findByQuery(commandId));
        if (entryOpt.isEmpty()) {
            messages.send(sender, "help.unknown-topic", Map.of("topic", commandId));
            return;
        }
        renderEntryDetail(sender, entryOpt.get(), interactive, /* includeFooter= */ true);
    }

    /**
     * Tab-completion suggestions for {@code /jl help <TAB>}.
     * Combines pages, sections, aliases, and command literals reachable from the
     * recipient's permission set.
     */
    public List<String> suggestTopics(CommandSender sender) {
        return suggestTopics(sender, false);
    }

    public List<String> suggestTopics(CommandSender sender, boolean preAuthLocked) {
        return suggestTopicsFor(sender, preAuthLocked);
    }

    /**
     * Static variant of {@link #suggestTopics}. The suggestions blend numeric
     * pages and section names with the topic tokens and single-word aliases of
     * every {@link CommandDoc} entry. Permission-gated entries are filtered for
     * the caller. {@code preAuthLocked=true} narrows to {@code preAuthAllowed}
     * entries only.
     */
    public static List<String> suggestTopicsFor(CommandSender sender, boolean preAuthLocked) {
        // LinkedHashSet removes duplicates, such as a section name that is also an alias, while
        // keeping the order of first insertion.
        Set<String> out = new LinkedHashSet<>();
        if (preAuthLocked) {
            for (CommandDoc.Entry e : CommandDoc.ALL) {
                if (e.preAuthAllowed() && e.isPermitted(sender)) {
                    out.add(primaryTopicToken(e));
                }
            }
            return List.copyOf(out);
        }
        // Pages 1 and 2 are offered unconditionally. Page 3 is offered only when the ADMIN section
        // has a permitted entry, independent of how many pages buildSectionPages actually yields.
        out.add("1");
        out.add("2");
        if (hasAnySectionEntries(sender, CommandDoc.Section.ADMIN)) {
            out.add("3");
        }
        for (CommandDoc.Section s : CommandDoc.Section.values()) {
            if (hasAnySectionEntries(sender, s)) {
                out.add(s.name().toLowerCase(Locale.ROOT));
            }
        }
        if (hasAnySectionEntries(sender, CommandDoc.Section.TOTP)) {
            out.add("2fa");
        }
        if (hasAnySectionEntries(sender, CommandDoc.Section.EMAIL)) {
            out.add("email");
        }
        for (CommandDoc.Entry e : CommandDoc.ALL) {
            if (!e.isPermitted(sender)) {
                continue;
            }
            out.add(primaryTopicToken(e));
            // Single-word aliases, except "?".
            for (String alias : e.aliases()) {
                // Tab completion completes a single word, so multi-word aliases are skipped, and
                // "?" is skipped as well.
                if (!alias.contains(" ") && !alias.equals("?")) {
                    out.add(alias.toLowerCase(Locale.ROOT));
                }
            }
        }
        return List.copyOf(out);
    }

    /**
     * Predicate equivalent of {@code disabledReasonKey(...) == null}.
     */
    public boolean isAvailable(CommandDoc.Entry entry) {
        return disabledReasonKey(entry) == null;
    }

    /**
     * Returns the messages-key whose value should be appended to a disabled
     * line, or {@code null} when the entry is reachable in this configuration.
     * Centralising the dispatch lets the page render, hover-tooltip, and
     * single-command detail screen agree on what's hidden vs. shown.
     */
    public @Nullable String disabledReasonKey(CommandDoc.Entry entry) {
        // The switch expression has no default, so adding an Availability constant fails to
        // compile until it gets a case here. This keeps list rows, hover cards and detail pages in
        // agreement.
        return switch (entry.availability()) {
            case ALWAYS -> null;
            case EMAIL_ENABLED -> emailEnabled ? null : "help.disabled.email";
            case CAPTCHA_ENABLED -> captchaEnabled ? null : "help.disabled.captcha";
            case PREMIUM_CAPABLE -> premiumCapable ? null : "help.disabled.premium";
            case SKINS_ENABLED -> skinsEnabled ? null : "help.disabled.skins";
        };
    }

    private void renderPreAuth(CommandSender sender, boolean interactive) {
        messages.sendRaw(sender, "help.preauth-header", Map.of("version", pluginVersion));
        for (CommandDoc.Entry entry : CommandDoc.ALL) {
            if (!entry.preAuthAllowed() || !entry.isPermitted(sender)) {
                continue;
            }
            sender.sendMessage(renderCommandLine(entry, interactive, true));
        }
        // The pre-auth screen is never paginated, so the footer always reports page 1 of 1.
        messages.sendRaw(sender, "help.footer", Map.of(
                "version", pluginVersion,
                "page", "1",
                "pages", "1"
        ));
    }

    private void renderTopicOrCommand(CommandSender sender, String query, boolean interactive) {
        // Command matches first. Every permitted match gets a detail page;
        // only the last one carries the footer.
        List<CommandDoc.Entry> matched = CommandDoc.findAllByQuery(query).stream()
                .filter(e -> e.isPermitted(sender))
                .toList();
        if (!matched.isEmpty()) {
            for (int i = 0; i < matched.size(); i++) {
                // Passes true only for the final index, so one footer closes the run of detail
                // pages.
                renderEntryDetail(sender, matched.get(i), interactive, /* includeFooter= */ i == matched.size() - 1);
            }
            return;
        }

        // Section header alias - render the whole section's commands page.
        Optional<CommandDoc.Section> secOpt = CommandDoc.findSection(query);
        if (secOpt.isPresent()) {
            CommandDoc.Section sec = secOpt.get();
            List<CommandDoc.Entry> secEntries = CommandDoc.forSection(sec).stream()
                            .filter(e -> e.isPermitted(sender))
                            .toList();
            // A section with no permitted entries falls through to help.unknown-topic, the same
            // reply as an unknown name.
            if (!secEntries.isEmpty()) {
                messages.sendRaw(sender, "help.header", Map.of(
                        "version", pluginVersion,
                        "page", "1",
                        "pages", "1"
                ));
                Component secHeader = Component.text("│ ", NamedTextColor.DARK_GRAY)
                        .append(messages.component(sec.titleKey()));
                sender.sendMessage(secHeader);
                for (CommandDoc.Entry entry : secEntries) {
                    sender.sendMessage(renderCommandLine(entry, interactive, false));
                }
                messages.sendRaw(sender, "help.footer", Map.of(
                        "version", pluginVersion,
                        "page", "1",
                        "pages", "1"
                ));
                return;
            }
        }

        messages.send(sender, "help.unknown-topic", Map.of("topic", query));
    }

    private void renderEntryDetail(CommandSender sender, CommandDoc.Entry entry,
                                   boolean interactive, boolean includeFooter) {
        String syntaxPlain = PLAIN.serialize(messages.component(entry.syntaxKey()));
        String descPlain = PLAIN.serialize(messages.component(entry.descKey()));
        String examplePlain = PLAIN.serialize(messages.component(entry.exampleKey()));
        String notePlain = PLAIN.serialize(messages.component(entry.noteKey()));
        // "-" stands in for an empty alias list, although the aliases line is only sent when the
        // list is non-empty.
        String aliasesStr = entry.aliases().isEmpty() ? "-" : String.join(", ", entry.aliases());

        messages.sendRaw(sender, "help.detail.header",
                Map.of("command", entry.primaryLiteral()));
        Component descLine = Component.text("│ ", NamedTextColor.DARK_GRAY)
                .append(Component.text(descPlain, NamedTextColor.GRAY));
        String disabledKey = disabledReasonKey(entry);
        if (disabledKey != null) {
            descLine = descLine.append(Component.space()).append(messages.component(disabledKey));
        }
        sender.sendMessage(descLine);
        
        // Detail syntax can be clickable to fill the chat box
        Component syntaxLine = messages.component("help.detail.syntax", Map.of("syntax", syntaxPlain));
        if (interactive) {
            // Click only fills the chat box with the suggested command and does not run it. The
            // example line below suggests the same command.
            syntaxLine = syntaxLine.clickEvent(ClickEvent.suggestCommand(entry.suggestCommand()));
        }
        sender.sendMessage(syntaxLine);

        if (!entry.aliases().isEmpty()) {
            messages.sendRaw(sender, "help.detail.aliases", Map.of("aliases", aliasesStr));
        }
        messages.sendRaw(sender, "help.detail.permission",
                Map.of("permission", entry.permission()));
        
        // Detail example line is also clickable!
        Component exampleLine = messages.component("help.detail.example", Map.of("example", examplePlain));
        if (interactive) {
            exampleLine = exampleLine.clickEvent(ClickEvent.suggestCommand(entry.suggestCommand()));
        }
        sender.sendMessage(exampleLine);

        // An empty note or "-" counts as no note, and the line is omitted. The hover card applies
        // the same rule.
        if (!notePlain.isEmpty() && !notePlain.equals("-")) {
            messages.sendRaw(sender, "help.detail.note", Map.of("note", notePlain));
        }
        if (includeFooter) {
            messages.sendRaw(sender, "help.footer", Map.of(
                    "version", pluginVersion,
                    "page", "1",
                    "pages", "1"
            ));
        }
    }

    /**
     * Builds one help line for a {@link CommandDoc.Entry}.
     *
     * <p>Layout (interactive):
     * <pre>
     * │ ▸ /login <password> — log in to your account
     *   click: suggest the entry's command
     *   hover: command + description + syntax + permission + example
     *          (+ aliases, note, disabled reason)
     * </pre>
     *
     * <p>Non-interactive (console or Bedrock): fixed 30-char syntax column
     * for readable plain-text output.
     *
     * @param forceAvailable bypass the disabled-by-mode logic so every row
     *                       renders as available; used by the pre-auth
     *                       screen
     */
    private Component renderCommandLine(CommandDoc.Entry entry, boolean interactive,
                                        boolean forceAvailable) {
        // Syntax and description are flattened to plain text, so any styling from the message file
        // is dropped and replaced by this renderer's colours.
        String syntaxPlain = PLAIN.serialize(messages.component(entry.syntaxKey()));
        String descPlain   = PLAIN.serialize(messages.component(entry.descKey()));
        // Pre-auth rows pass forceAvailable, so they never show a disabled reason, whatever the
        // email, captcha, premium or skins flags are.
        String disabledKey = forceAvailable ? null : disabledReasonKey(entry);
        boolean disabled   = disabledKey != null;

        // ── Non-interactive sender: fixed-width plain text ────────────────────
        if (!interactive) {
            TextComponent.Builder b = Component.text()
                    .append(Component.text("│  ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(String.format("%-30s ", syntaxPlain),
                            disabled ? NamedTextColor.DARK_GRAY : NamedTextColor.WHITE));
            if (disabled) {
                b.append(messages.component(disabledKey))
                        .append(Component.text(" - " + descPlain, NamedTextColor.DARK_GRAY));
            } else {
                b.append(Component.text("- " + descPlain, NamedTextColor.GRAY));
            }
            return b.build();
        }

        // ── Interactive player: colored syntax + description or disabled reason ──
        TextComponent.Builder line = Component.text()
                .append(Component.text("│ ", NamedTextColor.DARK_GRAY))
                .append(Component.text("▸ ", disabled ? NamedTextColor.DARK_GRAY : NamedTextColor.AQUA))
                .append(formatColoredSyntax(syntaxPlain, disabled));
        // A disabled interactive row shows the reason instead of the description; the description
        // stays reachable in the hover card. The plain-text row keeps both, with the reason first.
        if (disabled) {
            line.append(Component.space()).append(messages.component(disabledKey));
        } else {
            line.append(Component.text(" — ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(descPlain, NamedTextColor.GRAY));
        }

        // Click → fills chat box with suggestCommand (no auto-execute)
        // Hover → detail card
        return line.build()
                .clickEvent(ClickEvent.suggestCommand(entry.suggestCommand()))
                .hoverEvent(HoverEvent.showText(
                        buildHoverComponent(entry, syntaxPlain, descPlain, disabledKey)));
    }

    /**
     * Builds the hover card shown when a player hovers over a help entry:
     * primary literal (aqua), description (gray), syntax, permission and
     * example, followed by aliases, note and disabled reason when present.
     */
    private Component buildHoverComponent(CommandDoc.Entry entry, String syntaxPlain,
                                          String descPlain, @Nullable String disabledKey) {

        String examplePlain = PLAIN.serialize(messages.component(entry.exampleKey()));
        String notePlain    = PLAIN.serialize(messages.component(entry.noteKey()));
        String aliasesStr   = entry.aliases().isEmpty()
                                ? "-" : String.join(", ", entry.aliases());

        TextComponent.Builder hover = Component.text()
                .append(Component.text(entry.primaryLiteral(), NamedTextColor.AQUA))
                .append(Component.newline())
                .append(Component.text(descPlain, NamedTextColor.GRAY))
                .append(Component.newline())
                .append(messages.component("help.detail.syntax", Map.of("syntax", syntaxPlain)))
                .append(Component.newline())
                .append(messages.component("help.detail.permission",
                        Map.of("permission", entry.permission())))
                .append(Component.newline())
                .append(messages.component("help.detail.example", Map.of("example", examplePlain)));

        if (!entry.aliases().isEmpty()) {
            hover.append(Component.newline())
                 .append(messages.component("help.detail.aliases", Map.of("aliases", aliasesStr)));
        }
        if (!notePlain.isEmpty() && !notePlain.equals("-")) {
            hover.append(Component.newline())
                 .append(messages.component("help.detail.note", Map.of("note", notePlain)));
        }
        if (disabledKey != null) {
            hover.append(Component.newline()).append(messages.component(disabledKey));
        }

        return hover.build();
    }

    /**
     * Renders the pagination bar:
     * <ul>
     *   <li>Prev / Next buttons at the ends, greyed-out arrows when there is no such page</li>
     *   <li>Center: {@code page/pages} counter</li>
     *   <li>Buttons run {@code /jl help <page>} on click for interactive senders</li>
     * </ul>
     */
    private Component buildPaginationBar(int page, int totalPages, boolean interactive) {
        Component prev = (page > 1)
                ? messages.component("help.page-prev")
                : Component.text("«", NamedTextColor.DARK_GRAY);
        Component next = (page < totalPages)
                ? messages.component("help.page-next")
                : Component.text("»", NamedTextColor.DARK_GRAY);

        if (interactive) {
            // Only a page that exists becomes clickable, so the greyed arrows stay inert. On page
            // 2 of 3 the buttons run "/jl help 1" and "/jl help 3".
            if (page > 1) {
                String prevCmd = "/jl help " + (page - 1);
                prev = prev.clickEvent(ClickEvent.runCommand(prevCmd))
                        .hoverEvent(HoverEvent.showText(
                                Component.text(prevCmd, NamedTextColor.GRAY)));
            }
            if (page < totalPages) {
                String nextCmd = "/jl help " + (page + 1);
                next = next.clickEvent(ClickEvent.runCommand(nextCmd))
                        .hoverEvent(HoverEvent.showText(
                                Component.text(nextCmd, NamedTextColor.GRAY)));
            }
        }

        return Component.text("│ ", NamedTextColor.DARK_GRAY)
                .append(prev)
                .append(Component.text(" · " + page + "/" + totalPages + " · ", NamedTextColor.DARK_GRAY))
                .append(next);
    }

    /**
     * Breaks a syntax string into individually-colored tokens:
     * <ul>
     *   <li>{@code <required>} → AQUA</li>
     *   <li>{@code [optional]} → GRAY</li>
     *   <li>other words → WHITE</li>
     *   <li>everything when disabled → all DARK_GRAY</li>
     * </ul>
     */
    private static Component formatColoredSyntax(String syntaxPlain, boolean disabled) {
        if (disabled) {
            return Component.text(syntaxPlain, NamedTextColor.DARK_GRAY);
        }
        // Tokens are classified one by one, so a placeholder containing a space, such as "<a b>",
        // splits into "<a" and "b>", and neither counts as bracketed. Consecutive spaces produce
        // empty tokens, and the spacing is preserved when they are rejoined.
        String[] tokens = syntaxPlain.split(" ");
        TextComponent.Builder b = Component.text();
        for (int i = 0; i < tokens.length; i++) {
            if (i > 0) b.append(Component.space());
            String tok = tokens[i];
            if (tok.startsWith("<") && tok.endsWith(">")) {
                b.append(Component.text(tok, NamedTextColor.AQUA));
            } else if (tok.startsWith("[") && tok.endsWith("]")) {
                b.append(Component.text(tok, NamedTextColor.GRAY));
            } else {
                b.append(Component.text(tok, NamedTextColor.WHITE));
            }
        }
        return b.build();
    }

    /**
     * Bundles "which section header are we rendering before this group of
     * commands" - one block per section that has at least one permitted entry.
     */
    private record SectionBlock(CommandDoc.Section section, List<CommandDoc.Entry> entries) {}

    /**
     * Per-page entry count cap used when splitting the sections across pages.
     * A section is never split; a single section larger than the cap gets a
     * page of its own.
     */
    private static final int MAX_ENTRIES_PER_PAGE = 9;

    private static List<List<SectionBlock>> buildSectionPages(CommandSender sender) {
        List<List<SectionBlock>> pages = new ArrayList<>();
        List<SectionBlock> currentPage = new ArrayList<>();
        int currentCount = 0;
        for (CommandDoc.Section section : CommandDoc.Section.values()) {
            List<CommandDoc.Entry> permitted = CommandDoc.forSection(section).stream()
                    .filter(e -> e.isPermitted(sender))
                    .toList();
            if (permitted.isEmpty()) continue;
            // If the next section would push us over the cap and we already
            // have content, flush the current page first.
            if (!currentPage.isEmpty() && currentCount + permitted.size() > MAX_ENTRIES_PER_PAGE) {
                // Pages are copied to immutable lists, so the result cannot be changed by the
                // caller.
                pages.add(List.copyOf(currentPage));
                currentPage = new ArrayList<>();
                currentCount = 0;
            }
            currentPage.add(new SectionBlock(section, permitted));
            currentCount += permitted.size();
        }
        if (!currentPage.isEmpty()) {
            pages.add(List.copyOf(currentPage));
        }
        return List.copyOf(pages);
    }

    private static boolean hasAnySectionEntries(CommandSender sender, CommandDoc.Section section) {
        for (CommandDoc.Entry e : CommandDoc.forSection(section)) {
            if (e.isPermitted(sender)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the short-form token shown as a tab-completion hint for an entry:
     * the entry id when its topic starts with {@code "jl "}, otherwise the first
     * word of the topic.
     */
    private static String primaryTopicToken(CommandDoc.Entry entry) {
        String topic = entry.topicKey();
        // Topics under "jl " would all yield the same first word, so the entry id is used instead.
        if (topic.startsWith("jl ")) {
            return entry.id();
        }
        int sp = topic.indexOf(' ');
        // sp > 0 rather than >= 0: a topic that starts with a space is returned whole. For "login
        // foo" this returns "login".
        return sp > 0 ? topic.substring(0, sp) : topic;
    }

    /**
     * Returns -1 for anything that is not a plain 1-4 digit number above zero, and callers treat
     * -1 as "not a page". The digit scan runs before parseInt so that "+5" and "-3" are rejected
     * even though parseInt would accept them. A leading zero still parses: "0042" gives 42.
     */
    private static int parsePositiveInt(String s) {
        // The four-character cap keeps pages at 9999 or below, so "10000" is routed as a topic
        // query rather than clamped to the last page.
        if (s.isEmpty() || s.length() > 4) return -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
        }
        try {
            int v = Integer.parseInt(s);
            return v > 0 ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
