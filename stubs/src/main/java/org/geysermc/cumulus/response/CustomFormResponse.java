// Plug-in stand-in: plain stand-in of Cumulus' CustomFormResponse (the values a Bedrock player entered), not Bedrock.
package org.geysermc.cumulus.response;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class CustomFormResponse {

    private final List<@Nullable String> values;

    /** One value per component of the form, in order: the text entered, or null for a label. */
    public CustomFormResponse(List<@Nullable String> values) {
        this.values = new ArrayList<>(values);
    }

    /** The value of the form's index-th component (labels counted), or null for a label or none. */
    public @Nullable String asInput(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }
}
