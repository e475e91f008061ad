/*
 * Holds the keys that dialog buttons send as custom click actions. All of them share the justlogin
 * namespace, which ClickData.parse checks before it maps a key's value to an action.
 */
package me.fennoto.justlogin.paper.dialog;

import net.kyori.adventure.key.Key;

/**
 * Wire-level identifiers for the dialog button clicks we care about.
 */
public final class Clicks {

    public static final String NAMESPACE = "justlogin";

    public static final Key LOGIN = Key.key(NAMESPACE, "login");
    public static final Key REGISTER = Key.key(NAMESPACE, "register");
    public static final Key TOTP = Key.key(NAMESPACE, "totp");
    public static final Key FORCE_PW = Key.key(NAMESPACE, "force_pw");
    public static final Key CANCEL = Key.key(NAMESPACE, "cancel");

    private Clicks() {}
}
