/*
 * Boots the mod in the host and checks its registrations: the altar block, four items, four
 * sounds, two network channels, a key mapping and a ceremony layer. The other tests drive the host
 * with console actions through run and assert on the printed transcript, so the expected strings
 * must match the console's output format exactly.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import pt.prilavo.block.BlockRegistry;

class LoadingTest extends HostTest {
    @Test
    void loadsTheModWithItsRegistrations() {
        assertTrue(ModList.get().isLoaded("prilavo"));
        assertTrue(Registry.of(Registries.BLOCK).get(ResourceLocation.parse("prilavo:wedding_altar")) instanceof pt.prilavo.block.WeddingAltarBlock);
        // Each item id is passed as the assertion message, so a failure names the missing item.
        for (String item : List.of("wedding_altar", "engagement_ring", "wedding_ring", "marriage_certificate")) assertTrue(Registry.of(Registries.ITEM).get(ResourceLocation.parse("prilavo:" + item)) != null, item);
        for (String sound : List.of("opening", "countdown", "objection", "married")) assertEquals("prilavo:" + sound, MarriageSounds.sound(sound).getLocation().toString());
        assertTrue(NetworkRegistry.hasChannel(ResourceLocation.parse("prilavo:action"), true));
        assertTrue(NetworkRegistry.hasChannel(ResourceLocation.parse("prilavo:view"), false));
        assertTrue(Host.KEYS.stream().anyMatch(k -> k.getName().equals("key.prilavo.object")));
        assertTrue(Host.LAYERS.containsKey(ResourceLocation.parse("prilavo:ceremony")));
    }

    @Test
    void creativeTabListsTheFourItems() {
        String out = run("creative");
        // The creative action prints each tab as id and title, then its items indented two spaces
        // in display order, so this also checks the order of the four items.
        assertTrue(out.contains("creative tab prilavo:realm_marriage: Marriage\n  Wedding Altar\n  Engagement Ring\n  Wedding Ring\n  Marriage Certificate\n"), out);
    }

    @Test
    void marriageCommandPrintsHelpToAnySource() {
        String out = run("join alice", "cmd alice marriage", "cmd console marriage");
        assertTrue(out.contains("alice | Marriage: couples can get engaged"), out);
        assertTrue(out.contains("[server] Marriage: couples can get engaged"), out);
    }

    @Test
    void altarCommandGivesTheAltarToOperatorsOnly() {
        // Three sources ask for the altar. The operator gets it, the console is refused for
        // lacking a player, and for the non-operator the altar literal's failing requirement makes
        // the whole command read as unknown.
        String out = run("join alice", "join bob", "op alice", "cmd alice marriage altar", "inv alice", "cmd console marriage altar", "cmd bob marriage altar", "inv bob");
        assertTrue(out.contains("alice | slot 0: 1 Wedding Altar"), out);
        assertTrue(out.contains("[server] A player is required to run this command here"), out);
        assertTrue(out.contains("bob | Unknown or incomplete command"), out);
        assertFalse(out.contains("bob | slot"), out);
        // A full inventory gets the altar dropped at the player.
        run("join carol", "op carol", "give carol stone 2304", "cmd carol marriage altar");
        // 2304 stone is 36 stacks of 64, leaving no room for the altar, which must then lie on the
        // ground within 2 blocks of carol (squared distance under 4).
        assertTrue(Host.player("carol").level().entities.stream().anyMatch(e -> e instanceof ItemEntity item && item.getItem().is(BlockRegistry.ALTAR_ITEM.get()) && e.distanceToSqr(Host.player("carol")) < 4));
    }
}
