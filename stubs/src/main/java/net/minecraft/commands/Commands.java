// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

/** The server's command tree. */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static Predicate<CommandSourceStack> hasPermission(int level) { return source -> source.hasPermission(level); }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Parses and runs a command line (a leading slash is allowed) and returns its result. */
    public int performPrefixedCommand(CommandSourceStack source, String command) throws CommandSyntaxException {
        // Syntax errors reach the caller here, while Minecraft catches them and reports them to
        // the source.
        return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
