// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.storage;

/** An immutable resource kind (item or fluid with its components); blank means none. */
public interface TransferVariant<O> {
    boolean isBlank();
}
