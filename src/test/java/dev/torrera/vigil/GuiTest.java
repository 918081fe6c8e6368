/*
 * Drives the Vigil control panel, a six-row chest menu, through one operator on a server that both
 * tests share. It opens the panel with a chat command, clicks slots through the menu's own click
 * handling, and checks the shown item text and the config file on disk. Both tests change the same
 * config, so the dial test puts back the values that the panel test depends on.
 */
package dev.torrera.vigil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiTest {
    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer admin;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(dir);
        admin = host.join("Admin", 0.5, 64, 0.5);
        admin.opLevel = 3;
    }

    static ItemStack slot(int slot) {
        return ((ChestMenu) admin.containerMenu).getContainer().getItem(slot);
    }

    /** The slot's name and lore lines, as the client shows them. */
    static String shown(int slot) {
        // Every slot read here must carry a custom name, because its text is read without a null
        // check; lore is optional and adds one line per entry.
        StringBuilder text = new StringBuilder(slot(slot).get(DataComponents.CUSTOM_NAME).getString());
        var lore = slot(slot).get(DataComponents.LORE);
        if (lore != null) lore.lines().forEach(line -> text.append('\n').append(line.getString()));
        return text.toString();
    }

    static void click(int slot, int button) {
        // Button 0 is a left click and 1 a right click; the dials below go up on a left click and
        // down on a right click.
        admin.containerMenu.clicked(slot, button, ContainerInput.PICKUP, admin);
    }

    static String config() throws Exception {
        return Files.readString(dir.resolve("config/vigil.jsonc"));
    }

    static void flag(String name, double z) {
        ServerPlayer player = host.join(name, 0.5, 64, z);
        // One tick handles the join's movement packet first, so the player stands at z when the
        // break happens.
        host.ticks(1);
        // The block is about seven blocks east of the player, and the panel later lists this break
        // as reach-break.
        BlockPos far = new BlockPos(7, 65, (int) z);
        host.server.overworld().setBlockAndUpdate(far, Blocks.STONE.defaultBlockState());
        player.gameMode.destroyBlock(far);
    }

    /** The panel opens for a player, not the console; each click writes, saves and redraws. */
    @Test
    void panelOpensAndEachControlWorks() throws Exception {
        assertTrue(host.console("vigil gui").contains("/vigil gui needs to be run by a player"));
        flag("First", 10.5);
        flag("Second", 20.5);
        host.chat(admin, "vigil gui");
        assertEquals("Vigil control panel", admin.menuTitle.getString());
        // Six rows give slots 0 to 53; the clicks below leave that range only on purpose.
        assertEquals(6, ((ChestMenu) admin.containerMenu).getRowCount());

        click(4, 0);
        assertTrue(shown(4).startsWith("§7Anti-xray\nState: §cDISABLED\n§8xray.enabled"), shown(4));
        assertTrue(config().contains("anti-xray check below.\n    \"enabled\": false"));
        click(4, 0);
        assertTrue(shown(4).startsWith("§aAnti-xray\nState: §aENABLED"));

        click(10, 0);
        // One left click takes sensitivity to 3.25 and two right clicks take it to 2.75, so each
        // click moves it by 0.25.
        assertTrue(shown(10).contains("Value: §f3.25"), shown(10));
        click(10, 1);
        click(10, 1);
        assertTrue(shown(10).contains("Value: §f2.75"));
        assertTrue(config().contains("\"sensitivity\": 2.75"));
        // Three left clicks would go past 5, so the dial stops there and writes a whole number.
        for (int i = 0; i < 3; i++) click(16, 0);
        assertTrue(shown(16).contains("Value: §f5"), "clamped at 5 and kept whole");
        assertTrue(config().contains("\"exemptOpLevel\": 5"));

        // First and Second each broke one far block, so two players carry violations.
        assertTrue(shown(18).contains("2 player(s) with violations."), shown(18));
        assertTrue(shown(19).contains("freecam §f6.0\nxray §f0.0\nevasion §f0.0\n§8last: reach-break"), shown(19));
        // Three tracked players: Admin, First and Second.
        assertTrue(shown(8).startsWith("§6Server status\nTPS: §f20.0\nTracked players: §f3"), shown(8));
        assertTrue(shown(49).contains("Samples: 0\nNeeded:  20000\n§eStill learning"), shown(49));

        // The file is edited on disk, outside the panel, and slot 45 reloads it, so slot 14 then
        // shows 4. This replace needs the value to still be 1.5, which the dial test restores.
        Files.writeString(dir.resolve("config/vigil.jsonc"), config().replace("\"vlDecayPerMinute\": 1.5", "\"vlDecayPerMinute\": 4.0"));
        click(45, 0);
        assertTrue(shown(14).contains("Value: §f4"), shown(14));
        click(47, 0);
        assertEquals("§a[Vigil] Config saved.", admin.chat.get(admin.chat.size() - 1).getString());
        // Slot 60 is past the 54 slots and -999 is a click outside the window; the test only needs
        // these to pass without an exception.
        click(60, 0);
        click(-999, 0);
        // Slot 53 closes the panel, leaving no open menu.
        click(53, 0);
        assertNull(admin.containerMenu);
    }

    @Test
    void dialsClampAtTheirEnds() {
        host.chat(admin, "vigil gui");
        // Ten right clicks from 40 would go below 10, so the dial holds at its floor.
        for (int i = 0; i < 10; i++) click(12, 1);
        assertTrue(shown(12).contains("Value: §f10"), "samplesToFlag stops at 10 going down from 40");
        for (int i = 0; i < 50; i++) click(14, 1);
        // The newline after 0 rules out values such as 0.5 that also begin with 0.
        assertTrue(shown(14).contains("Value: §f0\n"), shown(14));
        // Both values go back to their starting points, so the panel test, if it runs after this
        // one, still finds 1.5 to replace and the dials where it expects them.
        host.console("vigil set freecam.aim.samplesToFlag 40");
        host.console("vigil set general.vlDecayPerMinute 1.5");
    }
}
