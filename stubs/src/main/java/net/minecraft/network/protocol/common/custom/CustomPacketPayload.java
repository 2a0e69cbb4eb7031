// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T> {
    }
}
