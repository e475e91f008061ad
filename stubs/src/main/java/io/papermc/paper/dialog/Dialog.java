// Host stand-in: plain stand-in of Paper's Dialog, a data holder, not Minecraft.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

import org.jspecify.annotations.Nullable;

/** A dialog shown with {@code Audience.showDialog}: its base (title, body, inputs) and its type (buttons). */
public interface Dialog extends DialogLike {

    DialogBase base();

    DialogType type();

    /** Builds a dialog: the configurer calls {@code factory.empty()} and sets base and type on that builder. */
    static Dialog create(Consumer<Factory> configurer) {
        Factory factory = new Factory();
        configurer.accept(factory);
        Builder builder = factory.builder;
        if (builder == null || builder.base == null || builder.type == null) {
            throw new IllegalStateException("Dialog needs a base and a type");
        }
        return new Data(builder.base, builder.type);
    }

    record Data(DialogBase base, DialogType type) implements Dialog {}

    final class Factory {
        private @Nullable Builder builder;

        private Factory() {}

        public Builder empty() {
            builder = new Builder();
            return builder;
        }
    }

    final class Builder {
        private @Nullable DialogBase base;
        private @Nullable DialogType type;

        private Builder() {}

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
