// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

/** A kind of value attached to a target; saved with it when it has a codec, kept through death when copyOnDeath. */
public record AttachmentType<A>(Identifier identifier, Codec<A> persistenceCodec, boolean copyOnDeath) {}
