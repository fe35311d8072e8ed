/*
 * Stand-in for the Play Games v2 player: made from a device account name; the id is stable for
 * that name, the display name is its part before '@'.
 */
package com.google.android.gms.games;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Player {
    private final String accountName;

    Player(String accountName) {
        this.accountName = accountName;
    }

    public String getPlayerId() {
        return "g" + Long.toUnsignedString(
                UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
    }

    public String getDisplayName() {
        int at = accountName.indexOf('@');
        return at > 0 ? accountName.substring(0, at) : accountName;
    }

    @Override
    public String toString() {
        return "Player{" + getPlayerId() + ", " + getDisplayName() + "}";
    }
}
