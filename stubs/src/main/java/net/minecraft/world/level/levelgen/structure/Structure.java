// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
    public static class GenerationContext {
    }
    public static class GenerationStub {
    }
    public static class StructureSettings {
    }
}
