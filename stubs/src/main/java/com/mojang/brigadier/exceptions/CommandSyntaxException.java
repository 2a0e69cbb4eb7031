// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.brigadier.exceptions;

/**
 * Brigadier builds this exception from a CommandExceptionType and a Message, but this one takes
 * only a string.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
