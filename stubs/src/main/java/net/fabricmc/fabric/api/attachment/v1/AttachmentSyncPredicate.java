// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.attachment.v1;

/** Which clients an attachment's value is synced to; the one-process stand-in keeps it as a label. */
public enum AttachmentSyncPredicate {
    TARGET_ONLY;

    public static AttachmentSyncPredicate targetOnly() { return TARGET_ONLY; }
}
