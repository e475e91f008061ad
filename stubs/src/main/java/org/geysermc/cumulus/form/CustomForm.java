// Plug-in stand-in: plain stand-in of Cumulus' CustomForm (labels and text inputs), not Bedrock.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.CustomFormResponse;
import org.jspecify.annotations.Nullable;

public final class CustomForm implements Form {

    /** A label ({@code input} false) or a text input with its placeholder. */
    public record Element(boolean input, String text, String placeholder) {}

    private final String title;
    private final List<Element> elements;
    private final @Nullable BiConsumer<CustomForm, CustomFormResponse> validResultHandler;

    private CustomForm(String title, List<Element> elements,
                       @Nullable BiConsumer<CustomForm, CustomFormResponse> validResultHandler) {
        this.title = title;
        this.elements = List.copyOf(elements);
        this.validResultHandler = validResultHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String title() {
        return title;
    }

    public List<Element> elements() {
        return elements;
    }

    /** Hands a valid response to the handler the builder set, if any. */
    public void answer(CustomFormResponse response) {
        // This method exists only in the stub, as its way to deliver a response; Cumulus forms
        // have no such method.
        if (validResultHandler != null) validResultHandler.accept(this, response);
    }

    public static final class Builder {
        private String title = "";
        private final List<Element> elements = new ArrayList<>();
        private @Nullable BiConsumer<CustomForm, CustomFormResponse> validResultHandler;

        private Builder() {}

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder label(String text) {
            elements.add(new Element(false, text, ""));
            return this;
        }

        public Builder input(String text, String placeholder) {
            elements.add(new Element(true, text, placeholder));
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.validResultHandler = (form, response) -> handler.accept(response);
            return this;
        }

        public Builder validResultHandler(BiConsumer<CustomForm, CustomFormResponse> handler) {
            this.validResultHandler = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(title, elements, validResultHandler);
        }
    }
}
