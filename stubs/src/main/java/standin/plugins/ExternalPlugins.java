// Host stand-in: the state behind the Floodgate/Cumulus and ViaVersion stand-ins (Bedrock players, forms, client protocols).
package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.jspecify.annotations.Nullable;

public final class ExternalPlugins {

    /** A form shown to a Bedrock player, as text lines. */
    public record FormShown(UUID uuid, List<String> lines) {}

    private static final Set<UUID> BEDROCK = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> PROTOCOLS = new ConcurrentHashMap<>();
    private static final Map<UUID, Form> OPEN_FORMS = new ConcurrentHashMap<>();
    private static volatile @Nullable Consumer<FormShown> formListener;

    private ExternalPlugins() {}

    public static void markBedrock(UUID uuid) {
        BEDROCK.add(uuid);
    }

    public static boolean isBedrock(UUID uuid) {
        return BEDROCK.contains(uuid);
    }

    public static void setProtocol(UUID uuid, int protocol) {
        PROTOCOLS.put(uuid, protocol);
    }

    /** The protocol set for the player, or -1 when unknown. */
    public static int protocol(UUID uuid) {
        return PROTOCOLS.getOrDefault(uuid, -1);
    }

    /** Drops everything known about the player: Bedrock mark, protocol, open form. */
    public static void forget(UUID uuid) {
        BEDROCK.remove(uuid);
        PROTOCOLS.remove(uuid);
        OPEN_FORMS.remove(uuid);
    }

    /** Drops everything known about every player. */
    public static void reset() {
        BEDROCK.clear();
        PROTOCOLS.clear();
        OPEN_FORMS.clear();
    }

    /** Receives each form shown; the server prints it. */
    public static void setFormListener(@Nullable Consumer<FormShown> listener) {
        formListener = listener;
    }

    /** Opens the form for a Bedrock player (replacing an open one) and reports it; false for others. */
    public static boolean showForm(UUID uuid, Form form) {
        if (!isBedrock(uuid)) return false;
        OPEN_FORMS.put(uuid, form);
        Consumer<FormShown> listener = formListener;
        if (listener != null) listener.accept(new FormShown(uuid, render(form)));
        return true;
    }

    /**
     * The player submits the open form with these input values, in order (inputs left out are
     * empty, extra values dropped); the form closes and its valid-result handler runs on this
     * thread. False when the player has no open form.
     */
    public static boolean answerForm(UUID uuid, List<String> values) {
        Form form = OPEN_FORMS.remove(uuid);
        if (!(form instanceof CustomForm custom)) return false;
        List<@Nullable String> components = new ArrayList<>();
        int next = 0;
        for (CustomForm.Element element : custom.elements()) {
            components.add(!element.input() ? null : next < values.size() ? values.get(next++) : "");
        }
        custom.answer(new CustomFormResponse(components));
        return true;
    }

    public static List<String> render(Form form) {
        List<String> lines = new ArrayList<>();
        lines.add("== " + form.title() + " ==");
        if (form instanceof CustomForm custom) {
            for (CustomForm.Element element : custom.elements()) {
                if (element.input()) {
                    lines.add("input: " + element.text() + " (" + element.placeholder() + ")");
                } else {
                    lines.addAll(element.text().lines().toList());
                }
            }
        }
        return lines;
    }
}
