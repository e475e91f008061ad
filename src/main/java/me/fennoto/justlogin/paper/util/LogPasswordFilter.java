/*
 * A Log4j filter that denies log lines recording a player issuing a password or auth command, so
 * the typed secret never reaches the log. installOnRoot starts the filter and attaches it to the
 * root core logger; uninstallFromRoot stops and detaches it. Each filter overload flattens its
 * input to text, tests it with isSensitiveCommandLog, and returns DENY on a match. Otherwise it
 * returns NEUTRAL, so other filters still decide. While stopped, every overload returns NEUTRAL.
 */
package me.fennoto.justlogin.paper.util;

import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.jspecify.annotations.Nullable;

/**
 * Drops "issued server command" log lines for password / auth commands (e.g. "register hunter2")
 * where Log4j delivers a full {@link LogEvent}, a {@link Message}, an {@link Object}, or {@code
 * (String, Object...)} parameterized arguments.
 */
public final class LogPasswordFilter extends AbstractFilter {

  /**
   * Case-insensitive, and matches() must cover the whole line, hence the leading and trailing
   * wildcards. An optional namespace prefix such as "jl:" is allowed. The \b means "/LOGIN pw"
   * matches, but "/list" does not: after "l" the next letter gives no word boundary.
   */
  private static final Pattern SENSITIVE_COMMAND_LOG =
      Pattern.compile(
          "(?i).*issued server command:\\s*/(?:[a-z0-9_-]+:)?(login|l|register|reg|changepassword|changepass|cp|"
              + "unregister|cracked|2fa"
              + "|email\\s+(?:recover|set|confirm)"
              + "|(?:justlogin|jl|auth)\\s+(?:changepassword|changepass|import\\s+\\S+\\s+mysql|applyedits)"
              + ")\\b.*");

  private LogPasswordFilter() {}

  /** Same detection as {@link #filter} on an already-flattened line. */
  public static boolean isSensitiveCommandLog(final @Nullable String formattedMessage) {
    // Null or empty text is never sensitive.
    if (formattedMessage == null || formattedMessage.isEmpty()) return false;
    return SENSITIVE_COMMAND_LOG.matcher(formattedMessage).matches();
  }

  /**
   * The filter is started before it is attached, so it acts at once. If the root logger is not a
   * core Logger, the filter is returned started but never attached.
   */
  public static LogPasswordFilter installOnRoot() {
    final LogPasswordFilter filter = new LogPasswordFilter();
    filter.start();
    final Logger root = LogManager.getRootLogger();
    if (root instanceof org.apache.logging.log4j.core.Logger coreLogger) {
      coreLogger.addFilter(filter);
    }
    return filter;
  }

  public void uninstallFromRoot() {
    stop();
    final Logger root = LogManager.getRootLogger();
    if (root instanceof org.apache.logging.log4j.core.Logger coreLogger) {
      // Removes the filter from the logger configuration returned by get(). updateLoggers then
      // refreshes the context so the loggers use the changed configuration.
      coreLogger.get().removeFilter(this);
      coreLogger.getContext().updateLoggers();
    }
  }

  @Override
  public Result filter(final LogEvent event) {
    // Filtering on the formatted message means parameterized events are tested with their
    // arguments already substituted.
    if (!isStarted() || event == null) return Result.NEUTRAL;
    if (event.getMessage() == null) return Result.NEUTRAL;
    return isSensitiveCommandLog(event.getMessage().getFormattedMessage())
        ? Result.DENY
        : Result.NEUTRAL;
  }

  @Override
  public Result filter(
      final org.apache.logging.log4j.core.Logger logger,
      final Level level,
      final Marker marker,
      final Message msg,
      final Throwable t) {
    if (!isStarted() || msg == null) return Result.NEUTRAL;
    return isSensitiveCommandLog(msg.getFormattedMessage()) ? Result.DENY : Result.NEUTRAL;
  }

  @Override
  public Result filter(
      final org.apache.logging.log4j.core.Logger logger,
      final Level level,
      final Marker marker,
      final Object msg,
      final Throwable t) {
    if (!isStarted() || msg == null) return Result.NEUTRAL;
    // String.valueOf turns an arbitrary message object into the text that gets matched.
    return isSensitiveCommandLog(String.valueOf(msg)) ? Result.DENY : Result.NEUTRAL;
  }

  @Override
  public Result filter(
      final org.apache.logging.log4j.core.Logger logger,
      final Level level,
      final Marker marker,
      final String msg,
      final Object... params) {
    if (!isStarted() || msg == null) return Result.NEUTRAL;
    if (isSensitiveCommandLog(msg)) {
      return Result.DENY;
    }
    // The literal-marker test avoids formatting every parameterized message. Example: "{} issued
    // server command: {}" with ["Player1", "/login pw"] passes the first test, then formats to
    // "Player1 issued server command: /login pw" and is denied.
    if (params != null && params.length > 0 && msg.contains("issued server command:")) {
      // The bare format string may hide the command; rebuild the line with its arguments and
      // retest.
      final String combined = ParameterizedMessage.format(msg, params);
      if (isSensitiveCommandLog(combined)) {
        return Result.DENY;
      }
    }
    return Result.NEUTRAL;
  }
}
