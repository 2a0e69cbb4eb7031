// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
