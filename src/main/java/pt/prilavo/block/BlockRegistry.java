/*
 * Declares the wedding altar block, its item and three single-stack marriage items in deferred
 * registers, which register attaches to the mod bus.
 */
package pt.prilavo.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.prilavo.PrilaVoMod;
import pt.prilavo.item.MarriageItem;

public final class BlockRegistry {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(PrilaVoMod.ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(PrilaVoMod.ID);
    public static final DeferredBlock<WeddingAltarBlock> ALTAR = BLOCKS.register("wedding_altar",
            () -> new WeddingAltarBlock(BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.BLOCK)));
    public static final DeferredItem<WeddingAltarBlock.DeskItem> ALTAR_ITEM = ITEMS.register("wedding_altar",
            () -> new WeddingAltarBlock.DeskItem(ALTAR.get(), new Item.Properties()));
    public static final DeferredItem<MarriageItem> ENGAGEMENT_RING = ITEMS.register("engagement_ring",
            () -> new MarriageItem(new Item.Properties().stacksTo(1), false));
    public static final DeferredItem<MarriageItem> WEDDING_RING = ITEMS.register("wedding_ring",
            () -> new MarriageItem(new Item.Properties().stacksTo(1), true));
    public static final DeferredItem<MarriageItem> CERTIFICATE = ITEMS.register("marriage_certificate",
            () -> new MarriageItem(new Item.Properties().stacksTo(1), true));

    private BlockRegistry() {
    }

    public static void register(IEventBus bus) {
        // Both registers must be attached during mod construction, before the registry events
        // fire.
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
