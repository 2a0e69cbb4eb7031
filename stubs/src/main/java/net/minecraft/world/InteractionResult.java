// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, FAIL, PASS, TRY_WITH_EMPTY_HAND;

    public boolean consumesAction() { return this == SUCCESS || this == SUCCESS_SERVER; }
}
