// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** AIR and FLUID have no collision shape; SOLID is a full opaque cube; OPEN has a shape but lets light by. */
    public enum Shape { AIR, FLUID, SOLID, OPEN }

    private final Shape shape;
    private final BlockState defaultState;

    public Block(Shape shape) {
        this.shape = shape;
        this.defaultState = new BlockState(this);
    }

    public Shape shape() {
        return shape;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
