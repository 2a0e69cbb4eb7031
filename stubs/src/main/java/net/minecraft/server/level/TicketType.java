// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server.level;

/** A chunk ticket kind: a ticket of it lasts timeout ticks after it was last added (0 = until removed). */
public final class TicketType {
    private final long timeout;

    /**
     * Flags are ignored here, unlike Minecraft, where they shape a ticket's effects.
     */
    public TicketType(long timeout, int flags) { this.timeout = timeout; }

    public long timeout() { return timeout; }
}
