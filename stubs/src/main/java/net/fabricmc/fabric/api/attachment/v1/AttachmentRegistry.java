// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Creates attachment types. A target (an entity) keeps its values in a map and calls save, load
 * and copyOnDeath here from its own save, load and death-respawn.
 */
public final class AttachmentRegistry {
    private static final String SAVE_KEY = "fabric:attachments";
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();
    private static final Map<AttachmentType<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> SYNCED = new LinkedHashMap<>();

    private AttachmentRegistry() {}

    public static synchronized <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> setup) {
        Builder<A> builder = new Builder<>();
        setup.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.codec, builder.copyOnDeath);
        if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Attachment type already registered: " + id);
        if (builder.syncCodec != null) SYNCED.put(type, builder.syncCodec);
        return type;
    }

    /** Writes the persistent values under one child, keyed by type id. */
    @SuppressWarnings("unchecked")
    public static void save(Map<AttachmentType<?>, Object> values, ValueOutput output) {
        ValueOutput saved = output.child(SAVE_KEY);
        values.forEach((type, value) -> {
            if (type.persistenceCodec() != null) saved.store(type.identifier().toString(), (Codec<Object>) type.persistenceCodec(), value);
        });
    }

    /** Reads back what save wrote for every persistent type. */
    public static synchronized void load(Map<AttachmentType<?>, Object> values, ValueInput input) {
        ValueInput saved = input.childOrEmpty(SAVE_KEY);
        for (AttachmentType<?> type : TYPES.values()) {
            if (type.persistenceCodec() != null)
                saved.read(type.identifier().toString(), type.persistenceCodec()).ifPresent(value -> values.put(type, value));
        }
    }

    /** Carries the values of copy-on-death types from a dead player to its replacement. */
    public static void copyOnDeath(Map<AttachmentType<?>, Object> from, Map<AttachmentType<?>, Object> to) {
        from.forEach((type, value) -> { if (type.copyOnDeath()) to.put(type, value); });
    }

    /** Not in Fabric: the server's sync to the target's own client (Minecraft.follow calls it): each synced type's value written with its codec and read back into the client's copy. */
    @SuppressWarnings("unchecked")
    public static synchronized void syncToTarget(Entity target, Entity client) {
        SYNCED.forEach((type, codec) -> {
            Object value = target.getAttached(type);
            if (value != null) {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), target.level().registryAccess());
                ((StreamCodec<RegistryFriendlyByteBuf, Object>) codec).encode(buf, value);
                value = codec.decode(buf);
            }
            client.setAttached((AttachmentType<Object>) type, value);
        });
    }

    public static final class Builder<A> {
        private Codec<A> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
        private boolean copyOnDeath;

        private Builder() {}

        public Builder<A> persistent(Codec<A> codec) { this.codec = codec; return this; }

        public Builder<A> copyOnDeath() { this.copyOnDeath = true; return this; }

        /** Synced to the target's own client (the only predicate the mod names) through syncToTarget. */
        public Builder<A> syncWith(StreamCodec<? super RegistryFriendlyByteBuf, A> codec, AttachmentSyncPredicate predicate) { this.syncCodec = codec; return this; }
    }
}
