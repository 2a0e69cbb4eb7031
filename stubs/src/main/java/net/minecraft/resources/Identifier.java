// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * namespace:path. The namespace (default "minecraft") holds [a-z0-9_.-], the path [a-z0-9_.-/]; neither may be
 * empty. Invalid ones throw IllegalArgumentException.
 */
public final class Identifier implements Comparable<Identifier> {
    private static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);
    /** The text as UTF-8 bytes after their var-int count. */
    public static final StreamCodec<ByteBuf, Identifier> STREAM_CODEC = StreamCodec.of((buf, id) -> {
        byte[] bytes = id.toString().getBytes(StandardCharsets.UTF_8);
        ByteBufCodecs.VAR_INT.encode(buf, bytes.length);
        buf.writeBytes(bytes);
    }, buf -> parse(buf.readCharSequence(ByteBufCodecs.VAR_INT.decode(buf), StandardCharsets.UTF_8).toString()));

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // These throw IllegalArgumentException, where Minecraft throws its own exception type.
        if (!valid(namespace, false)) throw new IllegalArgumentException("Invalid namespace in identifier: " + namespace + ":" + path);
        if (!valid(path, true)) throw new IllegalArgumentException("Invalid path in identifier: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String s, boolean path) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/')) return false;
        }
        return true;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }

    /** "ns:path", or "path" in the default namespace. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier(DEFAULT_NAMESPACE, text) : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    /** parse, or null when the text is not a valid identifier. */
    public static Identifier tryParse(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static DataResult<Identifier> read(String text) {
        try {
            return DataResult.success(parse(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public boolean equals(Object o) { return o instanceof Identifier i && namespace.equals(i.namespace) && path.equals(i.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    /**
     * Orders by the full "ns:path" text, where Minecraft compares paths first, then namespaces.
     */
    @Override public int compareTo(Identifier other) { return toString().compareTo(other.toString()); }
}
