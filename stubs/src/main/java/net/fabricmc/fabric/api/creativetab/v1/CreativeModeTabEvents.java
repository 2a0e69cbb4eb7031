// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.creativetab.v1;

public class CreativeModeTabEvents {
    public static class ModifyOutput {
    }
}
