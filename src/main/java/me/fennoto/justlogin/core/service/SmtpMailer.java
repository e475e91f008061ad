package me.fennoto.justlogin.core.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import me.fennoto.justlogin.core.model.SmtpConfig;

/**
 * Minimal, dependency-free SMTP client. Implements just enough of RFC 5321/5322
 * to deliver a plain-text message: EHLO, optional STARTTLS + AUTH,
 * MAIL/RCPT/DATA, QUIT. Supports implicit TLS, STARTTLS and plaintext
 * connections; credentials are only sent in plaintext to a loopback host.
 */
public final class SmtpMailer implements EmailSender {

    private static final ThreadFactory VIRTUAL_FACTORY =
            Thread.ofVirtual().name("justlogin-smtp-", 0).factory();

    private final Supplier<SmtpConfig> configSupplier;

    public SmtpMailer(Supplier<SmtpConfig> configSupplier) {
        this.configSupplier = configSupplier;
    }

    /**
     * Never blocks the caller. The future completes with null once QUIT is acknowledged, or
     * exceptionally with the first failure. A CompletionException is unwrapped so callers see its
     * cause.
     */
    @Override
    public CompletableFuture<Void> send(String toAddress, String subject, String body) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Each message gets a fresh virtual thread, so a slow server only parks that thread. The
        // config is read per send, so a change applies to the next message.
        VIRTUAL_FACTORY.newThread(() -> {
            try {
                sendBlocking(configSupplier.get(), toAddress, subject, body);
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t instanceof CompletionException ce ? ce.getCause() : t);
            }
        }).start();
        return future;
    }

    /**
     * Runs the whole conversation on the calling thread and throws on any unexpected reply. The
     * socket is always closed, on failure too.
     */
    public static void sendBlocking(SmtpConfig cfg, String toAddress, String subject, String body)
            throws IOException {
        if (!cfg.enabled()) throw new IOException("SMTP is disabled");

        // Strip CR/LF from every value that ends up in an email header — both to
        // prevent SMTP command injection (toAddress flows into "RCPT TO:<…>") and
        // header injection (a stray "\r\nBcc:" in the subject, to, or from-name
        // would otherwise smuggle extra headers into the message).
        final String safeTo       = sanitizeHeader(toAddress);
        final String safeFrom     = sanitizeHeader(cfg.fromAddress());
        final String safeFromName = sanitizeHeader(cfg.fromName());
        final String safeSubject  = sanitizeHeader(subject);
        // sanitizeHeader maps null to "", so a missing address is rejected here before any
        // connection is made.
        if (safeTo.isEmpty() || safeFrom.isEmpty()) {
            throw new IOException("Invalid email header address");
        }

        // SECURITY: Refuse to send AUTH credentials over a plaintext channel.
        if (cfg.security() == SmtpConfig.Security.NONE
                && !cfg.username().isEmpty()
                && !isLoopbackHost(cfg.host())) {
            throw new IOException("Refusing to send SMTP credentials over plaintext connection "
                    + "(security: NONE) to non-loopback host " + cfg.host());
        }

        Socket socket = connect(cfg);
        try {
            // Timeouts are floored at 1000 ms. A configured 0, which a socket treats as "wait
            // forever", becomes 1 s.
            socket.setSoTimeout(Math.max(1000, cfg.readTimeoutMs()));
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                    socket.getOutputStream(), StandardCharsets.UTF_8));

            expect(in, 220);
            String ehloHost = "justlogin.local";
            // The full reply is kept because authenticate scans it for the advertised AUTH
            // mechanisms.
            String ehloReply = sendCmd(out, in, "EHLO " + ehloHost, 250);

            if (cfg.security() == SmtpConfig.Security.STARTTLS) {
                sendCmd(out, in, "STARTTLS", 220);
                SSLSocket tls = upgradeTls(socket, cfg.host(), cfg.port(), cfg.readTimeoutMs());
                // The old reader and writer wrap the raw stream, which would bypass TLS, so both
                // are rebuilt. Reassigning socket makes the finally close the TLS layer.
                socket = tls;
                in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
                out = new BufferedWriter(new OutputStreamWriter(tls.getOutputStream(), StandardCharsets.UTF_8));
                // Capabilities learned before STARTTLS must be discarded (RFC 3207), so EHLO is
                // repeated and its reply replaces the one used for AUTH.
                ehloReply = sendCmd(out, in, "EHLO " + ehloHost, 250);
            }

            if (!cfg.username().isEmpty()) {
                authenticate(out, in, cfg.username(), cfg.password(), ehloReply);
            }

            sendCmd(out, in, "MAIL FROM:<" + safeFrom + ">", 250);
            // 251 means the recipient is accepted but will be forwarded, so it also counts as
            // success.
            sendCmd(out, in, "RCPT TO:<" + safeTo + ">", 250, 251);
            sendCmd(out, in, "DATA", 354);

            String domain = safeFrom.contains("@") ? safeFrom.substring(safeFrom.indexOf('@') + 1) : "justlogin.local";
            StringBuilder msg = new StringBuilder();
            msg.append("From: ").append(safeFromName).append(" <").append(safeFrom).append(">\r\n");
            msg.append("To: <").append(safeTo).append(">\r\n");
            msg.append("Subject: ").append(safeSubject).append("\r\n");
            msg.append("Message-ID: <").append(UUID.randomUUID()).append("@").append(domain).append(">\r\n");
            msg.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append("\r\n");
            msg.append("MIME-Version: 1.0\r\n");
            msg.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            // Dot-stuff the body (RFC 5321 §4.5.2) so a body line consisting
            // solely of "." cannot end the DATA section early.
            for (String line : body.replace("\r\n", "\n").split("\n", -1)) {
                // Example: body "a\r\n.b" is sent as "a\r\n..b\r\n", and the receiver strips the
                // doubled dot. Limit -1 keeps trailing empty lines.
                if (line.startsWith(".")) msg.append('.');
                msg.append(line).append("\r\n");
            }
            // A line holding only "." ends DATA. The following 250 means the server accepted the
            // message.
            msg.append(".\r\n");
            out.write(msg.toString());
            out.flush();
            expect(in, 250);

            sendCmd(out, in, "QUIT", 221);
        } finally {
            // Close errors are swallowed so they cannot mask the exception already in flight.
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private static Socket connect(SmtpConfig cfg) throws IOException {
        InetSocketAddress addr = new InetSocketAddress(cfg.host(), cfg.port());
        int timeout = Math.max(1000, cfg.connectTimeoutMs());
        if (cfg.security() == SmtpConfig.Security.SSL) {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket tls = (SSLSocket) factory.createSocket();
            tls.connect(addr, timeout);
            // SECURITY: Enable RFC 2818 hostname verification on all submission paths.
            tls.setSoTimeout(Math.max(1000, cfg.readTimeoutMs()));
            SSLParameters params = tls.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
            // The handshake is forced here, under the read timeout set above. Certificate and
            // host-name failures therefore surface from connect, not from the first read.
            tls.startHandshake();
            return tls;
        }
        Socket raw = new Socket();
        raw.connect(addr, timeout);
        return raw;
    }

    private static SSLSocket upgradeTls(Socket plain, String host, int port, int readTimeoutMs)
            throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // true means closing tls also closes the plain socket underneath.
        SSLSocket tls = (SSLSocket) factory.createSocket(plain, host, port, true);
        tls.setSoTimeout(Math.max(1000, readTimeoutMs));
        // SECURITY: Enable RFC 2818 hostname verification alongside chain trust.
        SSLParameters params = tls.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(params);
        tls.startHandshake();
        return tls;
    }

    private static void authenticate(BufferedWriter out, BufferedReader in, String user, String pass,
                                     String ehloReply) throws IOException {
        // "PLAIN" anywhere in the EHLO text selects AUTH PLAIN; otherwise AUTH LOGIN is used.
        boolean plain = ehloReply.toUpperCase(Locale.ROOT).contains("PLAIN");
        if (plain) {
            // The token is base64 of NUL, user, NUL, password, with an empty authorization
            // identity. For example, user "a" and password "b" encode bytes 00 61 00 62.
            String token = Base64.getEncoder().encodeToString(
                    ("\0" + user + "\0" + pass).getBytes(StandardCharsets.UTF_8));
            sendCmd(out, in, "AUTH PLAIN " + token, 235);
            return;
        }
        sendCmd(out, in, "AUTH LOGIN", 334);
        sendCmd(out, in, Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)), 334);
        sendCmd(out, in, Base64.getEncoder().encodeToString(pass.getBytes(StandardCharsets.UTF_8)), 235);
    }

    /**
     * Without the CRLF and flush, the buffered command never reaches the server, and the read
     * would block until the timeout.
     */
    private static String sendCmd(BufferedWriter out, BufferedReader in, String cmd, int... expected)
            throws IOException {
        out.write(cmd);
        out.write("\r\n");
        out.flush();
        return expect(in, expected);
    }

    /**
     * A reply may span lines such as "250-SIZE" … "250 HELP", where a hyphen after the code means
     * more lines follow. Lines without a three-digit code are skipped. All lines are returned, and
     * the method throws on end of stream or on a code not in expected.
     */
    private static String expect(BufferedReader in, int... expected) throws IOException {
        StringBuilder full = new StringBuilder();
        int code = -1;
        while (true) {
            String line = in.readLine();
            if (line == null) throw new IOException("SMTP server closed connection unexpectedly");
            full.append(line).append('\n');
            if (line.length() < 3 || !Character.isDigit(line.charAt(0)) || !Character.isDigit(line.charAt(1))
                    || !Character.isDigit(line.charAt(2))) continue;
            code = Integer.parseInt(line.substring(0, 3));
            if (line.length() == 3 || line.charAt(3) == ' ') break; // final line of a (possibly multi-line) reply
        }
        for (int ok : expected) if (code == ok) return full.toString();
        throw new IOException("Unexpected SMTP reply " + code + ": " + full.toString().trim());
    }

    /**
     * Remove CR/LF (and trim) from a value headed into an SMTP command or message
     * header. Without this, an attacker-influenced address or display name
     * containing "\r\nBcc: …" would splice extra recipients or headers into
     * the crafted message, and a newline in {@code toAddress} would inject SMTP
     * commands.
     */
    static String sanitizeHeader(String value) {
        // null becomes "", which the caller treats as a missing address. Example: " a@b\r\n"
        // becomes "a@b".
        if (value == null) return "";
        return value.replace("\r", "").replace("\n", "").trim();
    }

    /** @return true if {@code host} is a loopback address (safe to send credentials over plaintext). */
    private static boolean isLoopbackHost(String host) {
        if (host == null) return false;
        // Plain string comparison with no DNS lookup, so only these four spellings count as
        // loopback.
        String h = host.trim().toLowerCase(Locale.ROOT);
        return "localhost".equals(h)
            || "127.0.0.1".equals(h)
            || "::1".equals(h)
            || "[::1]".equals(h);
    }
}
