/*
 * Builds a server-side admin panel as a 54-slot chest menu filled with item icons, each standing
 * for a config switch, a numeric dial, a status readout, a flagged-player card or an action
 * button. Opening the panel creates a Panel that renders the icons at once and maps slots to click
 * handlers. Each handled click runs its handler, rebuilds every icon from the live config and
 * server state, and pushes the changes to the client. Toggles and dials look up a config field by
 * dotted path, write a string value through it and save the config right away.
 */
package dev.torrera.vigil.gui;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.ConfigManager;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.PlayerData;
import dev.torrera.vigil.util.Checks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;

/**
 * The in-game configuration panel.
 * <p>
 * It covers which checks are on, how strict a few key values are, who has been flagged, and some
 * health indicators. Everything else is edited in {@code vigil.jsonc}.
 * <p>
 * Pure server-side: it is a vanilla {@link ChestMenu}.
 * <p>
 * Every interactive control here writes through the config's reflective field binding and then
 * saves the config.
 */
public class VigilGui implements MenuProvider {

    /**
     * Six rows of nine slots give 54 slots, matching the generic 9x6 menu type passed to the
     * chest.
     */
    private static final int ROWS = 6;
    private static final int SIZE = ROWS * 9;

    /**
     * The menu is always built for this player, not for the player that createMenu receives.
     */
    private final ServerPlayer viewer;

    public VigilGui(ServerPlayer viewer) {
        this.viewer = viewer;
    }

    public static void open(ServerPlayer player) {
        player.openMenu(new VigilGui(player));
    }

    @Override
    public Component getDisplayName() {
        return Component.literal("Vigil control panel");
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        return new Panel(syncId, inventory, viewer);
    }

    /** The 6-row chest, with a click handler per control. */
    public static class Panel extends ChestMenu {

        private final ServerPlayer viewer;
        private final SimpleContainer container;
        /** Slot -> what clicking it does. Rebuilt on every {@link #render()}. */
        private final Map<Integer, Runnable> actions = new HashMap<>();

        public Panel(int syncId, Inventory inventory, ServerPlayer viewer) {
            this(syncId, inventory, viewer, new SimpleContainer(SIZE));
        }

        /**
         * This private constructor lets one container be handed to the chest superclass and also
         * kept as a field, since it cannot be created and stored before super() runs.
         */
        private Panel(int syncId, Inventory inventory, ServerPlayer viewer, SimpleContainer container) {
            super(MenuType.GENERIC_9x6, syncId, inventory, container, ROWS);
            this.viewer = viewer;
            this.container = container;
            // This runs after the field initializers, including rightActions declared further
            // down, so dial() can register right-click handlers here.
            render();
        }

        @Override
        public boolean stillValid(Player player) {
            // Always valid, so the menu does not close on distance or block checks.
            return true;
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            // Shift-click moves nothing into or out of the panel.
            return ItemStack.EMPTY;
        }

        /**
         * Never calls the superclass, so no item can be picked up or moved, whether in panel slots
         * or in the viewer's own inventory.
         */
        @Override
        public void clicked(int slotId, int button, ContainerInput input, Player player) {
            if (slotId < 0 || slotId >= SIZE) return; // clicks outside the panel's slots do nothing
            // Button 1 is a right click and picks a dial's lowering handler; any other button, or
            // a slot without one, uses the left-click map.
            Runnable action = button == 1 && rightActions.containsKey(slotId)
                    ? rightActions.get(slotId)
                    : actions.get(slotId);
            if (action != null) {
                action.run();
                // Redrawing after every action means a toggled or nudged value shows its new state
                // on the same click.
                render();
                broadcastChanges();
            }
        }

        /** Rebuild every icon from live config + live server state. Called after each click, so the
         *  panel never shows a stale value. */
        private void render() {
            // Handlers are cleared first so a slot that no longer shows a control stops reacting;
            // the fill with glass panes then blanks any slot left unused.
            actions.clear();
            VigilConfig cfg = Vigil.CONFIG.get();
            for (int i = 0; i < SIZE; i++) container.setItem(i, filler());

            // ---- Check switches, one click each
            toggle(0, Items.REDSTONE_TORCH, "Vigil master switch", "general.enabled", cfg.general.enabled);
            toggle(2, Items.ENDER_EYE, "Anti-freecam", "freecam.enabled", cfg.freecam.enabled);
            toggle(4, Items.DIAMOND_PICKAXE, "Anti-xray", "xray.enabled", cfg.xray.enabled);
            toggle(6, Items.CLOCK, "Evasion detection", "evasion.enabled", cfg.evasion.enabled);

            // ---- Live status
            put(8, status(cfg), null);

            // ---- Sensitivity: numeric dials. Left click raises the value, right click lowers it.
            dial(10, Items.SPYGLASS, "Xray ratio sensitivity", "xray.ratio.sensitivity",
                    cfg.xray.ratio.sensitivity, 0.25, 1.0, 10.0,
                    "Lower is stricter. 3.0 flags triple the vanilla ore rate.");
            dial(12, Items.TARGET, "Wallhack-aim samples to flag", "freecam.aim.samplesToFlag",
                    cfg.freecam.aim.samplesToFlag, 5, 10, 200,
                    "Higher is stricter: more continuous tracking required.");
            dial(14, Items.FEATHER, "VL decay per minute", "general.vlDecayPerMinute",
                    cfg.general.vlDecayPerMinute, 0.5, 0, 20,
                    "How fast clean play forgives past violations.");
            dial(16, Items.SHIELD, "Exempt op level", "general.exemptOpLevel",
                    cfg.general.exemptOpLevel, 1, 0, 5,
                    "Ops at or above this are never checked. 5 checks everyone.");

            // ---- Flagged players
            List<PlayerData> flagged = Vigil.PLAYERS.flagged();
            put(18, label(Items.PAPER, "Flagged players",
                    flagged.isEmpty() ? List.of("Nobody has any violation level.")
                                      : List.of(flagged.size() + " player(s) with violations.")), null);
            // Player cards fill slots 19 to 35, so at most 17 flagged players are shown; the rest
            // are cut off.
            int slot = 19;
            for (PlayerData d : flagged) {
                if (slot >= 36) break;
                put(slot++, playerCard(d), null);
            }

            // ---- Actions
            put(45, label(Items.COMPASS, "Reload config from disk", List.of("Re-reads vigil.jsonc.")), null);
            actions.put(45, () -> {
                Vigil.CONFIG.load();
                viewer.sendSystemMessage(Component.literal("§a[Vigil] Config reloaded."));
            });
            put(47, label(Items.WRITABLE_BOOK, "Save config to disk",
                    List.of("Writes current values, keeping all comments.")), null);
            actions.put(47, () -> {
                Vigil.CONFIG.save();
                viewer.sendSystemMessage(Component.literal("§a[Vigil] Config saved."));
            });
            put(49, label(Items.BOOK, "Baseline learning",
                    List.of("Samples: " + Vigil.XRAY.baseline().totalSamples(),
                            "Needed:  " + cfg.xray.baseline.minSamples,
                            Vigil.XRAY.baseline().totalSamples() >= cfg.xray.baseline.minSamples
                                    ? "§aActive" : "§eStill learning")), null);
            put(53, label(Items.BARRIER, "§cClose", List.of()), null);
            // The close button acts on the viewer field, the player the panel was opened for.
            actions.put(53, viewer::closeContainer);
        }

        /** Boolean toggle: flips the field, writes it through and saves. */
        private void toggle(int slot, Item icon, String title, String path, boolean value) {
            put(slot, label(icon, (value ? "§a" : "§7") + title,
                            List.of("State: " + (value ? "§aENABLED" : "§cDISABLED"),
                                    "§8" + path, "§eClick to toggle")), null);
            actions.put(slot, () -> {
                // The path must match a key from the config's flattened field map; an unknown path
                // does nothing.
                ConfigManager.FieldRef ref = Vigil.CONFIG.flatten().get(path);
                if (ref != null) {
                    // The value is flipped through its string form: "true" becomes "false", and
                    // any other text, since it does not parse as true, becomes "true".
                    ref.set(String.valueOf(!Boolean.parseBoolean(ref.getString())));
                    Vigil.CONFIG.save();
                }
            });
        }

        /** Numeric dial: left nudges up by {@code step}, right nudges down, clamped to the range. */
        private void dial(int slot, Item icon, String title, String path, double value,
                          double step, double min, double max, String help) {
            put(slot, label(icon, "§b" + title, List.of(
                    "Value: §f" + trim(value),
                    "§8" + path,
                    "§7" + help,
                    "§eLeft click +" + trim(step) + "  §7/  §eRight click -" + trim(step))), null);
            // Dials set their handlers directly, which is why they pass null to put().
            actions.put(slot, () -> adjust(path, step, min, max, true));
            rightActions.put(slot, () -> adjust(path, step, min, max, false));
        }

        // Right-click actions are stored separately so clicked() can pick the right one per slot.
        private final Map<Integer, Runnable> rightActions = new HashMap<>();

        private void adjust(String path, double step, double min, double max, boolean up) {
            // For example, samplesToFlag at 10 with step 5 and range 10 to 200: a left click gives
            // 15, and a right click gives 5, which the clamp lifts back to 10.
            ConfigManager.FieldRef ref = Vigil.CONFIG.flatten().get(path);
            if (ref == null) return;
            double current;
            try {
                current = Double.parseDouble(ref.getString());
            } catch (NumberFormatException e) {
                return; // a dial is not valid on a non-numeric field
            }
            // Math.clamp keeps the result inside the range whatever the stored value was,
            // including one set out of range in the file.
            double next = Math.clamp(current + (up ? step : -step), min, max);
            // Keep whole numbers whole so an int field does not receive "5.0"
            String rendered = (ref.field().getType() == int.class || ref.field().getType() == long.class)
                    ? String.valueOf((long) next)
                    : String.valueOf(next);
            ref.set(rendered);
            Vigil.CONFIG.save();
        }

        private ItemStack status(VigilConfig cfg) {
            // Without a server reference the panel shows a nominal 20 TPS instead of failing.
            double tps = viewer.level().getServer() == null ? 20.0
                    : Checks.tps(viewer.level().getServer());
            return label(Items.CLOCK, "§6Server status", List.of(
                    "TPS: §f%.1f".formatted(tps),
                    "Tracked players: §f" + Vigil.PLAYERS.size(),
                    "Vigil budget shed: §f%.1f%%".formatted(Vigil.BUDGET.shedRatio() * 100),
                    "Log queue: §f" + Vigil.LOG.queueDepth()));
        }

        private ItemStack playerCard(PlayerData d) {
            List<String> lore = new ArrayList<>();
            // Each card lists the violation level for the freecam, xray and evasion checks.
            lore.add("freecam §f%.1f".formatted(d.vl("freecam")));
            lore.add("xray §f%.1f".formatted(d.vl("xray")));
            lore.add("evasion §f%.1f".formatted(d.vl("evasion")));
            if (!d.recentViolations.isEmpty()) {
                // Shows the check named by the entry at the tail of the recent-violations queue,
                // and only when that queue has entries.
                lore.add("§8last: " + d.recentViolations.peekLast().check());
            }
            return label(Items.PLAYER_HEAD, "§c" + d.name, lore);
        }

        private ItemStack filler() {
            // An empty custom name gives the filler panes a blank tooltip title.
            ItemStack s = new ItemStack((ItemLike) Items.STAINED_GLASS_PANE.gray());
            s.set(DataComponents.CUSTOM_NAME, Component.empty());
            return s;
        }

        private ItemStack label(Item item, String title, List<String> lore) {
            ItemStack stack = new ItemStack(item);
            // Custom names are italic by default in vanilla, so italics are turned off to keep
            // titles plain.
            stack.set(DataComponents.CUSTOM_NAME,
                    Component.literal(title).withStyle(s -> s.withItalic(false)));
            if (!lore.isEmpty()) {
                List<Component> lines = new ArrayList<>();
                for (String l : lore) {
                    // Gray is the base lore colour, and a § code inside the text still recolours
                    // what follows it.
                    lines.add(Component.literal(l).withStyle(s -> s.withItalic(false).applyFormat(ChatFormatting.GRAY)));
                }
                stack.set(DataComponents.LORE, new ItemLore(lines));
            }
            return stack;
        }

        /**
         * Only sets the icon; a null action leaves any handler already in the map for that slot
         * alone.
         */
        private void put(int slot, ItemStack stack, Runnable action) {
            container.setItem(slot, stack);
            if (action != null) actions.put(slot, action);
        }

        private static String trim(double d) {
            // Whole values drop the decimal, so 5.0 shows as "5" while 0.25 stays "0.25".
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
    }
}
