// Plug-in stand-in: plain stand-in of Cumulus' Form type (a Bedrock form), not Bedrock.
package org.geysermc.cumulus.form;

/** A Bedrock form. */
public interface Form {

    String title();
}
