// Plug-in stand-in: plain stand-in of Cumulus' CustomFormResponse (the values a Bedrock player entered), not Bedrock.
package org.geysermc.cumulus.response;

import java.util.List;

import org.jspecify.annotations.Nullable;

public final class CustomFormResponse {

    private final List<String> inputs;

    /** The values of the form's inputs, in order. */
    public CustomFormResponse(List<String> inputs) {
        this.inputs = List.copyOf(inputs);
    }

    /** The value of the form's index-th input (labels not counted), or null when there is none. */
    public @Nullable String asInput(int index) {
        return index >= 0 && index < inputs.size() ? inputs.get(index) : null;
    }
}
