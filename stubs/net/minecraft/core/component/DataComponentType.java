// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.core.component;

/** The key of one kind of data that an item stack carries. */
public final class DataComponentType<T> {
}
