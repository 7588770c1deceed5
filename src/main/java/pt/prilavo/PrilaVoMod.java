/*
 * Entry point of the mod: the constructor, given the mod event bus, attaches the block, item, tab
 * and sound registers and the network registration to that bus, and hooks server ticks, player
 * login, logout and cloning, server start and stop, and command registration on the game bus. Most
 * game-bus handlers only forward to MarriageService, which holds the marriage logic; the clone
 * handler and the command tree do their work here.
 */
package pt.prilavo;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.prilavo.block.BlockRegistry;
import pt.prilavo.network.MarriageNetwork;
import pt.prilavo.service.MarriageService;

@Mod(PrilaVoMod.ID)
public final class PrilaVoMod {
    /**
     * Namespace shared by every deferred register, sound location and creative tab in the mod.
     */
    public static final String ID = "prilavo";
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    static {
        // Item lookups sit inside suppliers so they run after the items are registered, not when
        // this class loads.
        TABS.register("realm_marriage", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.prilavo"))
                .icon(() -> new ItemStack(BlockRegistry.ALTAR_ITEM.get()))
                .displayItems((parameters, output) -> {
                    output.accept(BlockRegistry.ALTAR_ITEM.get());
                    output.accept(BlockRegistry.ENGAGEMENT_RING.get());
                    output.accept(BlockRegistry.WEDDING_RING.get());
                    output.accept(BlockRegistry.CERTIFICATE.get());
                })
                .build());
    }

    public PrilaVoMod(IEventBus bus) {
        BlockRegistry.register(bus);
        TABS.register(bus);
        MarriageSounds.register(bus);
        // MarriageNetwork.register listens on the mod bus, unlike the handlers below, which go on
        // NeoForge.EVENT_BUS.
        bus.addListener(MarriageNetwork::register);
        NeoForge.EVENT_BUS.addListener(PrilaVoMod::tick);
        NeoForge.EVENT_BUS.addListener(PrilaVoMod::login);
        NeoForge.EVENT_BUS.addListener(PrilaVoMod::logout);
        NeoForge.EVENT_BUS.addListener(PrilaVoMod::cloned);
        NeoForge.EVENT_BUS.addListener(PrilaVoMod::started);
        NeoForge.EVENT_BUS.addListener(PrilaVoMod::stopped);
        NeoForge.EVENT_BUS.addListener(PrilaVoMod::commands);
    }

    /**
     * Post fires at the end of every server tick, so the service is driven once per tick on the
     * server thread.
     */
    private static void tick(ServerTickEvent.Post event) {
        MarriageService.tick(event.getServer());
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The event types its entity as Player; the service needs a ServerPlayer, so any other
        // case is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            MarriageService.login(player);
        }
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        MarriageService.logout(event.getEntity().getUUID());
    }

    private static void cloned(PlayerEvent.Clone event) {
        // Copies the receipt tag from the old player entity to the new one on respawn or return
        // from the End, so the receipt is not lost when the entity is replaced; a missing or
        // non-compound value is skipped.
        if (event.getOriginal().getPersistentData().get("realm_marriage_receipt") instanceof CompoundTag tag) {
            event.getEntity().getPersistentData().put("realm_marriage_receipt", tag.copy());
        }
    }

    private static void started(ServerStartedEvent event) {
        MarriageService.started(event.getServer());
    }

    private static void stopped(ServerStoppedEvent event) {
        MarriageService.clear();
    }

    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("marriage")
                .executes(context -> {
                    // The bare command shows help to any source; false keeps the message from
                    // being echoed to other operators.
                    context.getSource().sendSuccess(() -> Component.translatable("marriage.help"), false);
                    return 1;
                }).then(Commands.literal("altar")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> {
                            // Fails with a command error when run from the console or a command
                            // block, since the item needs a player inventory.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // With a count of one the stack either fits whole or not at all, so
                            // dropping a fresh stack on failure cannot duplicate the altar.
                            if (!player.getInventory().add(new ItemStack(BlockRegistry.ALTAR_ITEM.get()))) {
                                player.drop(new ItemStack(BlockRegistry.ALTAR_ITEM.get()), false);
                            }
                            return 1;
                        })));
    }
}
