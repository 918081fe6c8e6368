// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only these thirteen blocks exist in this stub, each reduced to one of four shapes, unlike the
 * game's full block list with properties.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block.Shape.AIR);
    public static final Block STONE = register("stone", Block.Shape.SOLID);
    public static final Block DEEPSLATE = register("deepslate", Block.Shape.SOLID);
    public static final Block WATER = register("water", Block.Shape.FLUID);
    public static final Block CHEST = register("chest", Block.Shape.OPEN);
    public static final Block DIAMOND_ORE = register("diamond_ore", Block.Shape.SOLID);
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block.Shape.SOLID);
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", Block.Shape.SOLID);
    public static final Block EMERALD_ORE = register("emerald_ore", Block.Shape.SOLID);
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Block.Shape.SOLID);
    public static final Block GOLD_ORE = register("gold_ore", Block.Shape.SOLID);
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Block.Shape.SOLID);
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", Block.Shape.SOLID);

    private Blocks() {
    }

    private static Block register(String path, Block.Shape shape) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(path), new Block(shape));
    }
}
