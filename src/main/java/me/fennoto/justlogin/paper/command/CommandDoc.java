package me.fennoto.justlogin.paper.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.jspecify.annotations.Nullable;

/**
 * Single source of truth for every player and admin command surfaced by {@code /help}.
 *
 * <p>Each {@link Entry} holds the command metadata: literal, permission,
 * availability gate, section, etc. The actual descriptions, syntax lines, and
 * examples are NOT stored here — they are looked up as messages under the stable
 * keys exposed by each entry ({@link Entry#syntaxKey()}, {@link Entry#descKey()},
 * {@link Entry#exampleKey()}, {@link Entry#noteKey()}).</p>
 */
public final class CommandDoc {

    /** Section ordering in the {@code /help} main page. */
    public enum Section {
        /**
         * Declaration order is the section order of the /help main page and of the section title
         * keys in requiredMessageKeys.
         */
        ACCOUNT,
        TOTP,
        PREMIUM,
        EMAIL,
        OTHER,
        ADMIN;

        /** Stable i18n key for this section's title. */
        public String titleKey() {
            // Uses the constant name as written, so titles are looked up as e.g. "help.sec.TOTP";
            // renaming a constant changes its message key.
            return "help.sec." + name();
        }
    }

    /** Runtime gates an entry needs before it should appear in {@code /help}. */
    public enum Availability {
        ALWAYS,
        /** Requires the email feature. */
        EMAIL_ENABLED,
        /** Requires the captcha feature. */
        CAPTCHA_ENABLED,
        /** Requires premium-account support. */
        PREMIUM_CAPABLE,
        /** Requires the skins feature. */
        SKINS_ENABLED
    }

    /**
     * One documented command. The {@code id} is the stable identifier used for lookups
     * and as the stem of the per-entry i18n keys
     * ({@code help.cmd.<id>.syntax|.desc|.example|.note}).
     *
     * @param id                   stable lookup key (also the message key stem)
     * @param primaryLiteral       the literal to render at the head of the syntax line
     *                             (e.g. {@code "/email set"}, {@code "/jl reload"})
     * @param topicKey             short topic name matched by queries
     * @param section              which {@code /help} page section the command lives on
     * @param permission           required permission node
     * @param aliases              alternative names for the command
     * @param availability         runtime gate before appearing in {@code /help}
     * @param preAuthAllowed       can the command run pre-login?
     * @param hasSensitiveArgs     does the syntax contain credentials / codes?
     */
    public record Entry(
            String id,
            String primaryLiteral,
            String topicKey,
            Section section,
            String permission,
            List<String> aliases,
            Availability availability,
            boolean preAuthAllowed,
            boolean hasSensitiveArgs
    ) {

        /**
         * Every field except the two booleans must be non-null; a null throws NullPointerException
         * carrying the field name.
         */
        public Entry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(primaryLiteral, "primaryLiteral");
            Objects.requireNonNull(topicKey, "topicKey");
            Objects.requireNonNull(section, "section");
            Objects.requireNonNull(permission, "permission");
            // Store a fresh immutable copy so callers can't mutate the registry content.
            aliases = List.copyOf(Objects.requireNonNull(aliases, "aliases"));
            Objects.requireNonNull(availability, "availability");
        }

        // ── i18n key shortcuts ────────────────────────────────────────────

        public String syntaxKey()  { return "help.cmd." + id + ".syntax"; }
        /**
         * The id is used verbatim in every key, e.g. "help.cmd.2fa_setup.desc", so two entries
         * with the same id would share all their messages.
         */
        public String descKey()    { return "help.cmd." + id + ".desc"; }
        public String exampleKey() { return "help.cmd." + id + ".example"; }
        public String noteKey()    { return "help.cmd." + id + ".note"; }

        /**
         * Test whether this command's permission grants it to {@code sender}.
         *
         * <p>If {@link #section()} is {@link Section#ADMIN}, holding
         * {@code justlogin.admin} also grants the entry.</p>
         */
        public boolean isPermitted(CommandSender sender) {
            // The sender must be non-null; the entry's own node is checked before the umbrella.
            if (sender.hasPermission(permission)) return true;
            // The justlogin.admin umbrella applies only to ADMIN-section entries. It grants
            // jl_editor even though that entry's own node is justlogin.editor, but grants nothing
            // in the other sections.
            if (section == Section.ADMIN && sender.hasPermission("justlogin.admin")) return true;
            return false;
        }

        /**
         * The string to prefill into the chat input when the player clicks an entry.
         * Most commands take arguments, so we append a trailing space — the cursor lands
         * right where the user types those arguments. The exception is commands without
         * arguments (logout, premium, etc.) where a trailing space would be cosmetic.
         */
        public String suggestCommand() {
            // Ids listed here get the bare literal; any id not listed gets a trailing space.
            // Renaming one of these ids means updating this list as well.
            return switch (id) {
                case "logout", "premium", "2fa_setup", "email_clear",
                        "jl_reload", "jl_gui", "jl_editor", "jl_help"
                        -> primaryLiteral;
                default -> primaryLiteral + " ";
            };
        }
    }

    // ── Registry ──────────────────────────────────────────────────────────

    /**
     * Complete ordered list of every documented command. The order is significant:
     * it is the order in which sections and query results are returned.
     */
    public static final List<Entry> ALL = List.of(

            // ── Account (core auth) ────────────────────────────────────────
            new Entry("register",    "/register",    "register",    Section.ACCOUNT, "justlogin.use",
                    List.of("reg"), Availability.ALWAYS, true, true),
            new Entry("login",       "/login",       "login",       Section.ACCOUNT, "justlogin.use",
                    List.of("l"), Availability.ALWAYS, true, true),
            new Entry("logout",      "/logout",      "logout",      Section.ACCOUNT, "justlogin.use",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("changepassword", "/changepassword", "changepassword", Section.ACCOUNT, "justlogin.use",
                    List.of("changepass", "cp"), Availability.ALWAYS, false, true),
            new Entry("unregister",  "/unregister",  "unregister",  Section.ACCOUNT, "justlogin.use",
                    List.of(), Availability.ALWAYS, false, true),

            // ── TOTP ───────────────────────────────────────────────────────
            new Entry("2fa_setup",   "/2fa setup",   "2fa setup",   Section.TOTP, "justlogin.2fa",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("2fa_confirm", "/2fa confirm", "2fa confirm", Section.TOTP, "justlogin.2fa",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("2fa_verify",  "/2fa verify",  "2fa verify",  Section.TOTP, "justlogin.use",
                    List.of(), Availability.ALWAYS, true, false),
            new Entry("2fa_disable", "/2fa disable", "2fa disable", Section.TOTP, "justlogin.2fa",
                    List.of(), Availability.ALWAYS, false, true),

            // ── Premium ────────────────────────────────────────────────────
            new Entry("premium",     "/premium",     "premium",     Section.PREMIUM, "justlogin.premium",
                    List.of(), Availability.PREMIUM_CAPABLE, false, false),
            new Entry("cracked",     "/cracked",     "cracked",     Section.PREMIUM, "justlogin.premium",
                    List.of(), Availability.PREMIUM_CAPABLE, false, true),

            // ── Email ──────────────────────────────────────────────────────
            new Entry("email_set",     "/email set",     "email set",     Section.EMAIL, "justlogin.email",
                    List.of(), Availability.EMAIL_ENABLED, false, true),
            new Entry("email_confirm", "/email confirm", "email confirm", Section.EMAIL, "justlogin.email",
                    List.of(), Availability.EMAIL_ENABLED, false, false),
            new Entry("email_clear",   "/email clear",   "email clear",   Section.EMAIL, "justlogin.email",
                    List.of(), Availability.EMAIL_ENABLED, false, false),
            new Entry("email_recover", "/email recover", "email recover", Section.EMAIL, "justlogin.email",
                    List.of(), Availability.EMAIL_ENABLED, true,  true),

            // ── Other (utility) ────────────────────────────────────────────
            new Entry("skin",          "/skin",          "skin",          Section.OTHER, "justlogin.skin",
                    List.of("skins"), Availability.SKINS_ENABLED, false, false),
            new Entry("captcha",       "/captcha",       "captcha",       Section.OTHER, "justlogin.use",
                    List.of(), Availability.CAPTCHA_ENABLED, true, false),
            new Entry("jl_help",       "/jl help",       "help",          Section.OTHER, "justlogin.use",
                    List.of("justlogin help", "jl ?"), Availability.ALWAYS, true, false),

            // ── Admin ──────────────────────────────────────────────────────
            new Entry("jl_reload",         "/jl reload",         "reload",         Section.ADMIN, "justlogin.admin.reload",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_status",         "/jl status",         "status",         Section.ADMIN, "justlogin.admin.status",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_audit",          "/jl audit",          "audit",          Section.ADMIN, "justlogin.admin.audit",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_unregister",     "/jl unregister",     "jl unregister",  Section.ADMIN, "justlogin.admin.unregister",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_changepass",       "/jl changepass",       "changepass",  Section.ADMIN, "justlogin.admin.changepass",
                    List.of("changepassword"), Availability.ALWAYS, false, true),
            new Entry("jl_forcepw",          "/jl forcepw",          "forcepw",     Section.ADMIN, "justlogin.admin.forcepw",
                    List.of("forcechangepassword"), Availability.ALWAYS, false, false),
            new Entry("jl_reset2fa",        "/jl reset2fa",        "reset2fa",       Section.ADMIN, "justlogin.admin.reset2fa",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_setpremium",      "/jl setpremium",      "setpremium",     Section.ADMIN, "justlogin.admin.setpremium",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_rename",         "/jl rename",         "rename",         Section.ADMIN, "justlogin.admin.rename",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_merge",          "/jl merge",          "merge",          Section.ADMIN, "justlogin.admin.merge",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_gui",            "/jl gui",            "gui",            Section.ADMIN, "justlogin.admin.gui",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_import",         "/jl import",         "import",         Section.ADMIN, "justlogin.admin.import",
                    List.of(), Availability.ALWAYS, false, true),
            new Entry("jl_editor",         "/jl editor",         "editor",         Section.ADMIN, "justlogin.editor",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_applyedits",     "/jl applyedits",     "applyedits",     Section.ADMIN, "justlogin.editor",
                    List.of(), Availability.ALWAYS, false, false),
            new Entry("jl_skin",           "/jl skin",           "skin",           Section.ADMIN, "justlogin.admin.skin",
                    List.of(), Availability.ALWAYS, false, false)
    );

    /**
     * Static registry only; never instantiated.
     */
    private CommandDoc() {}

    // ── Lookup helpers ────────────────────────────────────────────────────

    /**
     * Find an entry by its {@link Entry#id()} (case-insensitive).
     */
    public static Optional<Entry> findById(@Nullable String id) {
        // Null, empty and whitespace-only ids find nothing instead of throwing.
        if (id == null || id.isBlank()) return Optional.empty();
        String norm = id.strip().toLowerCase(Locale.ROOT);
        // Registry ids use underscores, so "2fa setup" does not match here; typed commands go
        // through findAllByQuery.
        return ALL.stream().filter(e -> e.id().equalsIgnoreCase(norm)).findFirst();
    }

    /**
     * Find an entry by user-typed query: matches against {@link Entry#id()},
     * the primary literal (without leading slash), {@link Entry#topicKey()}, or any
     * {@link Entry#aliases()}. Case-insensitive. Returns the first match (registry
     * order) — use {@link #findAllByQuery} when ambiguity matters.
     */
    public static Optional<Entry> findByQuery(@Nullable String query) {
        List<Entry> matches = findAllByQuery(query);
        // For ambiguous queries the earlier registry entry wins, e.g. "skin" yields /skin rather
        // than /jl skin.
        return matches.isEmpty() ? Optional.empty() : Optional.of(matches.getFirst());
    }

    /**
     * Resolve a multi-word query to ALL matching entries. Priority:
     * <ol>
     *   <li>Exact match against an entry's id, primary literal stripped of its
     *       leading slash (e.g. {@code "2fa setup"}, {@code "email recover"},
     *       {@code "jl reload"}) or topic key. When this matches, the other tiers
     *       are skipped.</li>
     *   <li>Exact match against an entry's {@code aliases()}.</li>
     *   <li>Prefix fallback: when the query carries a {@code justlogin }, {@code jl }
     *       or {@code auth } prefix, retry with the prefix stripped — first against
     *       admin ({@code jl_}) entries only, then against all entries.</li>
     *   <li>Section-shortcut fallback: bare {@code 2fa} / {@code totp} →
     *       every {@code Section.TOTP} entry; bare {@code email} → every
     *       {@code Section.EMAIL} entry.</li>
     * </ol>
     */
    public static List<Entry> findAllByQuery(@Nullable String query) {
        // After normalisation, "  //Email   Recover " becomes "email recover".
        String q = normalizeQuery(query);
        // A null or blank query yields an empty list, never null.
        if (q.isEmpty()) return List.of();

        // 1. Primary match: id, primary literal (e.g. "2fa setup", "email recover")
        //    or topic key.
        List<Entry> direct = new ArrayList<>();
        for (Entry e : ALL) {
            if (matchesPrimary(e, q)) direct.add(e);
        }
        // A primary hit ends the search, so "changepassword" alone resolves only to the player
        // entry, even though jl_changepass declares it as an alias. Several entries can still
        // match here: "skin" is the topic key of both /skin and /jl skin, and both are returned in
        // registry order.
        if (!direct.isEmpty()) return List.copyOf(direct);

        // 2. Alias match — handles bare aliases like "reg" → register.
        for (Entry e : ALL) {
            // The list is still empty at this point, since the previous tier returns on any hit.
            if (matchesAlias(e, q)) direct.add(e);
        }
        if (!direct.isEmpty()) return List.copyOf(direct);

        // 3. Fallback for a root prefix ("justlogin X" / "jl X" / "auth X") that didn't
        //    resolve above. Strip the prefix once and re-run primary + alias checks.
        String stripped = stripRootPrefix(q);
        // Only true when the query starts with "justlogin ", "jl " or "auth ". A bare "jl" stays
        // unchanged because each prefix requires the trailing space.
        if (!stripped.equals(q)) {
            // Prefer admin (jl_) entries for the stripped form.
            for (Entry e : ALL) {
                // Worked example: "jl changepassword" misses tiers 1 and 2 and strips to
                // "changepassword". This admin-only pass then returns jl_changepass through its
                // alias, not the player /changepassword entry.
                if (e.id().startsWith("jl_")) {
                    if (matchesPrimary(e, stripped) || matchesAlias(e, stripped)) direct.add(e);
                }
            }
            if (!direct.isEmpty()) return List.copyOf(direct);
            // Otherwise allow non-jl entries too (e.g. "justlogin register" → /register).
            for (Entry e : ALL) {
                // Example: "auth register" finds no jl_ entry and falls through to /register.
                if (matchesPrimary(e, stripped) || matchesAlias(e, stripped)) direct.add(e);
            }
            if (!direct.isEmpty()) return List.copyOf(direct);
        }

        // 4. Section-shortcut fallback: bare "2fa" / "totp" → TOTP section,
        //    bare "email" → EMAIL section.
        if (stripped.equals("2fa") || stripped.equals("totp")) return forSection(Section.TOTP);
        if (stripped.equals("email"))                          return forSection(Section.EMAIL);

        return List.of();
    }

    /**
     * Resolve a query that names a whole {@link Section} — e.g.
     * {@code "2fa"} → {@link Section#TOTP}, {@code "email"} → {@link Section#EMAIL},
     * {@code "admin"} → {@link Section#ADMIN}. Returns empty when the query names
     * no section.
     */
    public static Optional<Section> findSection(@Nullable String query) {
        // The root prefix is stripped, so "jl admin" also names ADMIN. Matching is exact, so
        // "email recover" or unlisted plurals give empty.
        String q = stripRootPrefix(normalizeQuery(query));
        if (q.isEmpty()) return Optional.empty();
        return switch (q) {
            case "account", "accounts"                       -> Optional.of(Section.ACCOUNT);
            case "totp", "2fa"                               -> Optional.of(Section.TOTP);
            case "premium"                                   -> Optional.of(Section.PREMIUM);
            case "email"                                     -> Optional.of(Section.EMAIL);
            case "other"                                     -> Optional.of(Section.OTHER);
            case "admin", "administration"                   -> Optional.of(Section.ADMIN);
            default                                          -> Optional.empty();
        };
    }

    public static List<Entry> forSection(Section section) {
        Objects.requireNonNull(section, "section");
        List<Entry> out = new ArrayList<>();
        for (Entry e : ALL) {
            if (e.section() == section) out.add(e);
        }
        return List.copyOf(out);
    }

    /** Alias kept for callers that read more naturally as "the section's entries". */
    public static List<Entry> bySection(Section section) { return forSection(section); }

    /**
     * Set of literals (stripped of leading slash) that are valid top-level commands
     * according to the current registry.
     */
    public static Set<String> topLevelLiterals() {
        Set<String> set = new LinkedHashSet<>();
        for (Entry e : ALL) {
            String raw = stripLeadingSlash(e.primaryLiteral());
            int sp = raw.indexOf(' ');
            // The literal is already stripped, so a space is never at index 0, and a single-word
            // literal is kept whole ("/2fa setup" gives "2fa"). With the current registry the set
            // is register, login, logout, changepassword, unregister, 2fa, premium, cracked,
            // email, skin, captcha, justlogin, in first-seen order. Aliases are not included.
            String root = sp > 0 ? raw.substring(0, sp) : raw;
            // "jl" is a shorthand for "justlogin" — report the canonical "justlogin".
            if (root.equals("jl")) set.add("justlogin");
            else                   set.add(root);
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * All subcommand names (including declared aliases) under {@code /justlogin}
     * per this registry.
     */
    public static Set<String> adminSubcommandLiterals() {
        Set<String> set = new LinkedHashSet<>();
        for (Entry e : ALL) {
            String raw = stripLeadingSlash(e.primaryLiteral());
            // Only entries whose literal begins with "jl " contribute. The continue also skips
            // their aliases, so player aliases such as "reg" never appear.
            if (!raw.startsWith("jl ")) continue;
            String sub = raw.substring("jl ".length()).strip();
            if (!sub.isEmpty()) set.add(sub);
            // Also expose any declared alias subcommands (e.g. "changepassword")
            for (String alias : e.aliases()) {
                String normAlias = stripLeadingSlash(alias);
                // jl_help's "justlogin help" and "jl ?" contribute "help" and "?". A multi-word
                // alias without a root prefix is dropped.
                if (normAlias.startsWith("justlogin ")) {
                    set.add(normAlias.substring("justlogin ".length()).strip());
                } else if (normAlias.startsWith("jl ")) {
                    set.add(normAlias.substring("jl ".length()).strip());
                } else if (!normAlias.contains(" ")) {
                    // Single-word alias — treated as a subcommand name.
                    set.add(normAlias);
                }
            }
        }
        return Collections.unmodifiableSet(set);
    }

    /** All first-token names under {@code /2fa} per this registry. */
    public static Set<String> twoFactorSubcommandLiterals() {
        Set<String> set = new LinkedHashSet<>();
        // Only TOTP-section entries are scanned; with the current registry this yields setup,
        // confirm, verify and disable.
        for (Entry e : forSection(Section.TOTP)) {
            String raw = stripLeadingSlash(e.primaryLiteral());
            if (raw.startsWith("2fa ")) {
                set.add(raw.substring("2fa ".length()).strip());
            }
        }
        return Collections.unmodifiableSet(set);
    }

    /** All first-token names under {@code /email} per this registry. */
    public static Set<String> emailSubcommandLiterals() {
        Set<String> set = new LinkedHashSet<>();
        // With the current registry this yields set, confirm, clear and recover.
        for (Entry e : forSection(Section.EMAIL)) {
            String raw = stripLeadingSlash(e.primaryLiteral());
            if (raw.startsWith("email ")) {
                set.add(raw.substring("email ".length()).strip());
            }
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Every i18n key the help system may look up.
     */
    public static List<String> requiredMessageKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("help.header");
        keys.add("help.preauth-header");
        keys.add("help.footer");
        keys.add("help.page-prev");
        keys.add("help.page-next");
        keys.add("help.unknown-topic");
        keys.add("help.disabled.email");
        keys.add("help.disabled.captcha");
        keys.add("help.disabled.premium");
        keys.add("help.detail.header");
        keys.add("help.detail.syntax");
        keys.add("help.detail.aliases");
        keys.add("help.detail.permission");
        keys.add("help.detail.example");
        keys.add("help.detail.note");
        // Title keys for every section, regardless of availability gates.
        for (Section s : Section.values()) keys.add(s.titleKey());
        // All four keys for every entry. With 33 entries and 6 sections the list holds 15 + 6 +
        // 132 = 153 keys.
        for (Entry e : ALL) {
            keys.add(e.syntaxKey());
            keys.add(e.descKey());
            keys.add(e.exampleKey());
            keys.add(e.noteKey());
        }
        return List.copyOf(keys);
    }

    // ── internals ────────────────────────────────────────────────────────

    private static boolean matchesPrimary(Entry e, String q) {
        // Case-insensitive whole-string matches only; a partial command name matches nothing here.
        if (e.id().equalsIgnoreCase(q)) return true;
        if (stripLeadingSlash(e.primaryLiteral()).equalsIgnoreCase(q)) return true;
        return e.topicKey().equalsIgnoreCase(q);
    }

    private static boolean matchesAlias(Entry e, String q) {
        for (String alias : e.aliases()) {
            String norm = stripLeadingSlash(alias);
            // The alias is also compared with its root prefix removed, so the query "?" matches
            // jl_help via its "jl ?" alias. stripRootPrefix is case-sensitive, so only a lowercase
            // prefix on an alias gets this second form.
            if (norm.equalsIgnoreCase(q) || stripRootPrefix(norm).equalsIgnoreCase(q)) return true;
        }
        return false;
    }

    /**
     * Normalise user input: lowercase, strip leading slash, collapse internal whitespace.
     * Idempotent — safe to call multiple times.
     */
    private static String normalizeQuery(@Nullable String query) {
        if (query == null) return "";
        // Slashes are removed before lowercasing, and the result has no leading or trailing space,
        // which the prefix checks rely on.
        String s = stripLeadingSlash(query.strip()).toLowerCase(Locale.ROOT);
        // Any whitespace run, including tabs, becomes one space, so "jl\treload" matches "jl
        // reload".
        return s.replaceAll("\\s+", " ");
    }

    private static String stripLeadingSlash(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == '/') i++;
        return s.substring(i).strip();
    }

    /**
     * Strip one leading root token from a normalised query. Recognises
     * {@code justlogin }, {@code jl } and {@code auth }; anything else is
     * returned unchanged.
     */
    private static String stripRootPrefix(String q) {
        // Expects normalised input, because matching is case-sensitive and needs exactly one space
        // after the prefix. Only one prefix is removed, so "jl jl reload" becomes "jl reload".
        if (q.startsWith("justlogin ")) return q.substring("justlogin ".length()).strip();
        if (q.startsWith("jl "))        return q.substring("jl ".length()).strip();
        if (q.startsWith("auth "))      return q.substring("auth ".length()).strip();
        return q;
    }
}
