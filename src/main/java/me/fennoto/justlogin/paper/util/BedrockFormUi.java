/*
 * Sends Bedrock custom forms by calling Floodgate and Cumulus purely through reflection. On first
 * use, ensureInit looks up the API instance and each needed Method once and caches them in static
 * fields. Each send method then builds a form (title, optional body label, inputs), attaches a
 * result handler, and sends the form by player UUID. The handler reads the answers by component
 * index. Any failed lookup or call makes the send methods return false instead of throwing.
 */
package me.fennoto.justlogin.paper.util;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Sends Bedrock custom forms through the Floodgate API.
 *
 * <p>Every Cumulus/Floodgate API is looked up by name, so the absence of the jar is handled
 * gracefully: the send methods then return {@code false}.
 */
public final class BedrockFormUi {

  /**
   * Set in a finally block, so a failed lookup is never retried. Volatile writes and reads pair
   * with the double-checked lock in ensureInit.
   */
  private static volatile boolean initialized;
  private static volatile boolean available;
  /**
   * These handles are assigned under the class lock before initialized is written. A thread that
   * reads initialized as true therefore also sees them.
   */
  private static @Nullable Method sendFormMethod;
  private static @Nullable Method builderMethod;
  private static @Nullable Method titleMethod;
  private static @Nullable Method labelMethod;
  private static @Nullable Method inputMethod;
  private static @Nullable Method buildMethod;
  private static @Nullable Method validConsumerMethod;
  private static @Nullable Method asInputMethod;
  private static @Nullable Object floodgateInstance;

  private BedrockFormUi() {}

  public static boolean isAvailable() {
    ensureInit();
    return available;
  }

  /** One-field form (CustomForm): label + input + submit. */
  public static boolean sendSingleFieldForm(
      final UUID playerUuid,
      final String title,
      final String body,
      final String fieldLabel,
      final String placeholder,
      final Consumer<String> onSubmit) {
    ensureInit();
    // available can be true only when every lookup succeeded. This guard makes the later unchecked
    // invokes on the cached handles reasonable.
    if (!available || floodgateInstance == null) return false;
    try {
      final Object builder = builderMethod.invoke(null);
      titleMethod.invoke(builder, title);
      // Skipping the label for an empty body shifts every input down one component index, which
      // the handler below must mirror.
      if (!body.isEmpty()) {
        labelMethod.invoke(builder, body);
      }
      inputMethod.invoke(builder, fieldLabel, placeholder);
      attachHandler(
          builder,
          resp -> {
            // extractInput returns "" for a missing value or a failed lookup, so onSubmit never
            // receives null. The response counts components, so a body label comes first.
            onSubmit.accept(extractInput(resp, body.isEmpty() ? 0 : 1));
          });
      final Object form = buildMethod.invoke(builder);
      // True means only that the form was sent without an exception. onSubmit runs later, and only
      // when the player returns a valid result.
      sendFormMethod.invoke(floodgateInstance, playerUuid, form);
      return true;
    } catch (final Throwable ignored) {
      // Catching Throwable also turns linkage errors from a mismatched API into a plain false.
      return false;
    }
  }

  /** Two-field form (CustomForm): label + 2 inputs + submit. */
  public static boolean sendTwoFieldForm(
      final UUID playerUuid,
      final String title,
      final String body,
      final String firstLabel,
      final String firstPlaceholder,
      final String secondLabel,
      final String secondPlaceholder,
      final BiConsumer<String, String> onSubmit) {
    ensureInit();
    if (!available || floodgateInstance == null) return false;
    try {
      final Object builder = builderMethod.invoke(null);
      titleMethod.invoke(builder, title);
      if (!body.isEmpty()) labelMethod.invoke(builder, body);
      inputMethod.invoke(builder, firstLabel, firstPlaceholder);
      inputMethod.invoke(builder, secondLabel, secondPlaceholder);
      attachHandler(
          builder,
          resp -> {
            // With a body, the label is component 0 and the inputs are 1 and 2. With an empty
            // body, the inputs are 0 and 1.
            final int first = body.isEmpty() ? 0 : 1;
            final String firstValue = extractInput(resp, first);
            final String secondValue = extractInput(resp, first + 1);
            onSubmit.accept(firstValue, secondValue);
          });
      final Object form = buildMethod.invoke(builder);
      sendFormMethod.invoke(floodgateInstance, playerUuid, form);
      return true;
    } catch (final Throwable ignored) {
      return false;
    }
  }

  /**
   * The overload resolved at init takes either a Consumer or a BiConsumer, so the handler is
   * adapted to whichever one was found.
   */
  private static void attachHandler(
      final Object builder, final Consumer<Object> onResp) throws Exception {
    // Pass the Consumer directly, or wrap it in a BiConsumer that ignores the form argument.
    if (validConsumerMethod.getParameterTypes()[0] == Consumer.class) {
      validConsumerMethod.invoke(builder, onResp);
    } else {
      final BiConsumer<Object, Object> bi = (form, resp) -> onResp.accept(resp);
      validConsumerMethod.invoke(builder, bi);
    }
  }

  /**
   * Reads the input answer at the given component index. Returns "" for null or on any failure, so
   * callers never see null.
   */
  private static String extractInput(final Object resp, final int index) {
    try {
      final Object val = asInputMethod.invoke(resp, index);
      return val != null ? String.valueOf(val) : "";
    } catch (final Throwable t) {
      return "";
    }
  }

  /**
   * Double-checked locking: the unsynchronized read makes later calls cheap, and the second check
   * inside the lock stops two racing threads from both resolving the handles.
   */
  private static void ensureInit() {
    if (initialized) return;
    synchronized (BedrockFormUi.class) {
      if (initialized) return;
      try {
        // A missing class or method throws here and lands in the catch below, leaving available
        // false.
        final Class<?> apiCls = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
        floodgateInstance = apiCls.getMethod("getInstance").invoke(null);
        final Class<?> formCls = Class.forName("org.geysermc.cumulus.form.Form");
        sendFormMethod = apiCls.getMethod("sendForm", UUID.class, formCls);
        // Cumulus: cached Method handles resolved by name (the CustomForm builder/input/response).
        final Class<?> customFormCls = Class.forName("org.geysermc.cumulus.form.CustomForm");
        builderMethod = customFormCls.getMethod("builder");
        final Class<?> builderCls = Class.forName("org.geysermc.cumulus.form.CustomForm$Builder");
        titleMethod = builderCls.getMethod("title", String.class);
        labelMethod = builderCls.getMethod("label", String.class);
        inputMethod = builderCls.getMethod("input", String.class, String.class);
        buildMethod = builderCls.getMethod("build");
        final Class<?> respCls =
            Class.forName("org.geysermc.cumulus.response.CustomFormResponse");
        asInputMethod = respCls.getMethod("asInput", int.class);

        // Find the single-argument validResultHandler overload, preferring Consumer over
        // BiConsumer.
        for (final Method m : builderCls.getMethods()) {
          if (!"validResultHandler".equals(m.getName())) continue;
          if (m.getParameterCount() != 1) continue;
          final Class<?> paramType = m.getParameterTypes()[0];
          if (paramType == Consumer.class || paramType == BiConsumer.class) {
            validConsumerMethod = m;
            if (paramType == Consumer.class) break;
          }
        }
        available = validConsumerMethod != null;
      } catch (final Throwable ignored) {
        available = false;
      } finally {
        initialized = true;
      }
    }
  }
}
