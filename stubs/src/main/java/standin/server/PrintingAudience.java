// Host stand-in: an Audience that prints what it receives, prefixed by its name (chat, titles, dialogs).
package standin.server;

import io.papermc.paper.dialog.Dialog;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.jspecify.annotations.Nullable;
import standin.dialog.DialogText;

public abstract class PrintingAudience implements Audience {
    protected final Output out;
    private volatile @Nullable Dialog dialog;
    private final AtomicInteger dialogsShown = new AtomicInteger();

    protected PrintingAudience(Output out) {
        this.out = out;
    }

    /** The prefix of every printed line. */
    protected abstract String audienceName();

    public static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Prints each line of {@code text} as "<name> <line>". */
    public void print(String text) {
        String name = audienceName();
        if (text.isEmpty()) {
            out.println(name);
            return;
        }
        for (String line : text.split("\n", -1)) out.println(name + " " + line);
    }

    @Override
    public void sendMessage(Component message) {
        print(plain(message));
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        // The bound chat type is ignored, so no chat decoration such as the sender's name is
        // added; only the message's plain text is printed, as for an undecorated message.
        print(plain(message));
    }

    /** Where adventure's other sendMessage overloads end up. */
    @Override
    @SuppressWarnings({"deprecation", "removal"})
    public void sendMessage(net.kyori.adventure.identity.Identity source, Component message,
            net.kyori.adventure.audience.MessageType type) {
        // The source identity and message type are ignored here; only the message's plain text is
        // printed.
        print(plain(message));
    }

    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public void sendActionBar(Component message) {
        print("[actionbar] " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        String sub = plain(title.subtitle());
        print("[title] " + plain(title.title()) + (sub.isEmpty() ? "" : " | " + sub));
    }

    @Override
    public void clearTitle() {
        print("[title cleared]");
    }

    @Override
    public void resetTitle() {
        // Prints the same line as clearTitle and keeps no title timings, whereas adventure's
        // resetTitle also puts the fade-in, stay and fade-out times back to their defaults.
        print("[title cleared]");
    }

    @Override
    public void showDialog(DialogLike dialogLike) {
        if (!(dialogLike instanceof Dialog d)) throw new IllegalArgumentException("not a dialog: " + dialogLike);
        dialog = d;
        dialogsShown.incrementAndGet();
        for (String line : DialogText.render(d)) print("[dialog] " + line);
    }

    @Override
    public void closeDialog() {
        if (dialog != null) {
            dialog = null;
            print("[dialog closed]");
        }
    }

    /** The dialog on screen, or null. */
    public @Nullable Dialog dialog() {
        return dialog;
    }

    /** A button was pressed: the dialog closes (every dialog here closes after its action). */
    public void dialogAnswered() {
        dialog = null;
    }

    public int dialogsShown() {
        return dialogsShown.get();
    }
}
