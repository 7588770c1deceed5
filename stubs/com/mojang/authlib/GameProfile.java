// Stand-in for authlib's GameProfile (not served here): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) {
}
