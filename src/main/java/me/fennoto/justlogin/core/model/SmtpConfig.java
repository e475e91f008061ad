/*
 * Mail settings, with a lenient parser for the transport security mode and a factory for a
 * configuration whose enabled flag is false.
 */
package me.fennoto.justlogin.core.model;

/** SMTP settings. */
public record SmtpConfig(
        boolean enabled,
        String host,
        int port,
        SmtpConfig.Security security,
        String username,
        String password,
        String fromAddress,
        String fromName,
        int connectTimeoutMs,
        int readTimeoutMs,
        int codeTtlSeconds,
        long cooldownSeconds,
        String serverDisplayName
) {
    public enum Security {
        STARTTLS,
        SSL,
        NONE;

        public static Security parse(String raw) {
            if (raw == null) {
                return STARTTLS;
            }
            // Matching is case-insensitive after trimming, and "TLS" selects SSL; null or any
            // unrecognized text falls back to STARTTLS, so parse never throws.
            return switch (raw.trim().toUpperCase()) {
                case "SSL", "TLS", "SMTPS" -> SSL;
                case "NONE", "PLAIN" -> NONE;
                default -> STARTTLS;
            };
        }
    }

    /**
     * Port 587 with STARTTLS, empty credentials, 5000 ms connect and 10000 ms read timeouts, 600 s
     * code TTL and 120 s cooldown.
     */
    public static SmtpConfig disabled() {
        return new SmtpConfig(false, "smtp.example.com", 587, Security.STARTTLS, "", "",
                "noreply@example.com", "JustLogin", 5000, 10000, 600, 120, "Minecraft Server");
    }
}
