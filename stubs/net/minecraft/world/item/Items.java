// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.item;

public final class Items {
    /** The colours of one dyed item. */
    public record Dyed(Item gray) {
    }

    public static final Item REDSTONE_TORCH = new Item("redstone_torch");
    public static final Item ENDER_EYE = new Item("ender_eye");
    public static final Item DIAMOND_PICKAXE = new Item("diamond_pickaxe");
    public static final Item CLOCK = new Item("clock");
    public static final Item SPYGLASS = new Item("spyglass");
    public static final Item TARGET = new Item("target");
    public static final Item FEATHER = new Item("feather");
    public static final Item SHIELD = new Item("shield");
    public static final Item PAPER = new Item("paper");
    public static final Item COMPASS = new Item("compass");
    public static final Item WRITABLE_BOOK = new Item("writable_book");
    public static final Item BOOK = new Item("book");
    public static final Item BARRIER = new Item("barrier");
    public static final Item PLAYER_HEAD = new Item("player_head");
    /**
     * The game has one field per colour, such as GRAY_STAINED_GLASS_PANE, not this grouping
     * record.
     */
    public static final Dyed STAINED_GLASS_PANE = new Dyed(new Item("gray_stained_glass_pane"));

    private Items() {
    }
}
