// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.command.v2;

public class CommandRegistrationCallback {
}
