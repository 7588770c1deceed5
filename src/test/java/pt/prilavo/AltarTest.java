/*
 * Checks that the altar item places both parts of the desk and that it refuses when the east block
 * is taken. The first test places at 0 64 0, finds the master from the side part at 1 64 0, and
 * checks both again after a restart; the second blocks the east cell with stone first.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import pt.prilavo.block.BlockRegistry;
import pt.prilavo.block.WeddingAltarBlock;

class AltarTest extends HostTest {
    @Test
    void placesTheTwoPartDesk() {
        String out = run("join alice", "op alice", "cmd alice marriage altar", "use alice 0 64 0", "inv alice");
        // CONSUME and the missing slot 0 line show that the item was used up.
        assertTrue(out.contains("alice | use: CONSUME"), out);
        assertTrue(!out.contains("slot 0"), out);
        Level level = Host.player("alice").level();
        assertEquals(BlockRegistry.ALTAR.get().defaultBlockState(), level.getBlockState(new BlockPos(0, 64, 0)));
        // The side part at 1 64 0 has MASTER false, so master() steps one block west to 0 64 0.
        assertEquals(new BlockPos(0, 64, 0), WeddingAltarBlock.master(level, new BlockPos(1, 64, 0)));
        assertTrue(BlockRegistry.ALTAR.get().validStructure(level, new BlockPos(1, 64, 0)));
        run("restart");
        level = Host.player("alice").level();
        assertEquals(BlockRegistry.ALTAR.get().defaultBlockState(), level.getBlockState(new BlockPos(0, 64, 0)));
        assertTrue(BlockRegistry.ALTAR.get().validStructure(level, new BlockPos(1, 64, 0)));
    }

    @Test
    void refusesWhereTheSecondPartCannotGo() {
        run("join alice", "op alice", "cmd alice marriage altar");
        Level level = Host.player("alice").level();
        level.setBlock(new BlockPos(1, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        String out = run("use alice 0 64 0", "inv alice");
        // With stone at 1 64 0, DeskItem.place returns FAIL before placing anything, so the item
        // stays in slot 0 and 0 64 0 stays air.
        assertTrue(out.contains("alice | use: FAIL") && out.contains("slot 0: 1 Wedding Altar"), out);
        assertTrue(level.getBlockState(new BlockPos(0, 64, 0)).isAir());
    }
}
