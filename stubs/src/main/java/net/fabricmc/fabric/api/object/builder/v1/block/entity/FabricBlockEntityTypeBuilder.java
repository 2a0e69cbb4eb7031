// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

public class FabricBlockEntityTypeBuilder {
}
