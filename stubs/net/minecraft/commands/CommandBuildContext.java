// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.commands;

/** What command arguments may look up while the commands are built; Vigil's need nothing. */
public final class CommandBuildContext {
}
