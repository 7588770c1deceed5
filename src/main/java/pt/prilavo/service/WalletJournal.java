/*
 * Applies an inventory and wallet change to one player so it can be redone after a crash without
 * applying twice. intent records the 36 main slots before and after, plus wallet profiles when the
 * delta is non-zero; begin stores it in MarriageData.journals and persists it before recover runs.
 * recover writes a receipt into persistent data, saves the player file (and level data for a
 * singleplayer host), reads the receipt back from disk, and only then settles the ledger
 * operation, drops the journal and syncs the client.
 */
package pt.prilavo.service;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import pt.prilavo.compat.WalletBridge;
import pt.prilavo.data.MarriageData;
import pt.prilavo.domain.MarriageLedger;

public final class WalletJournal {
    /**
     * Key of the receipt in the player's persistent data; savedReceipt looks for it under
     * NeoForgeData or ForgeData.
     */
    public static final String RECEIPT = "realm_marriage_receipt";

    private WalletJournal() {}

    /**
     * Returns copies, so callers can build an after state without touching the live inventory.
     */
    public static List<ItemStack> items(ServerPlayer player) {
        return player.getInventory().items.stream().map(ItemStack::copy)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public static ListTag serialize(ServerPlayer player, List<ItemStack> items) {
        ListTag list = new ListTag();
        // Requires at least 36 entries and skips empty stacks: with only slots 0 and 5 filled the
        // list has two tags, slot 0 and slot 5.
        for (int i = 0; i < 36; i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            tag.putInt("slot", i);
            tag.put("item", items.get(i).save(player.registryAccess()));
            list.add(tag);
        }
        return list;
    }

    private static ListTag inventory(ServerPlayer player) { return serialize(player, items(player)); }

    private static void inventory(ServerPlayer player, ListTag list) {
        // All 36 slots start empty and are built fully before any live slot is set, so a bad row
        // stops the restore before it changes anything.
        List<ItemStack> after = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
        Set<Integer> seen = new HashSet<>();
        for (Tag row : list) {
            CompoundTag tag = (CompoundTag) row;
            int slot = tag.getInt("slot");
            // Each row needs a slot in 0..35 not seen before; seen.add returns false on a
            // duplicate.
            MarriageLedger.require(slot >= 0 && slot < 36 && seen.add(slot), "storage");
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag.getCompound("item")).orElseThrow();
            MarriageLedger.require(!stack.isEmpty() && stack.getCount() <= stack.getMaxStackSize(), "storage");
            after.set(slot, stack);
        }
        for (int i = 0; i < 36; i++) {
            player.getInventory().items.set(i, after.get(i));
        }
        player.getInventory().setChanged();
    }

    public static CompoundTag intent(ServerPlayer player, UUID id, long delta, List<ItemStack> after) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("player", player.getUUID());
        tag.put("inventoryBefore", inventory(player));
        // A null after keeps the inventory unchanged, so the journal covers only the wallet
        // change.
        tag.put("inventoryAfter", after == null ? inventory(player) : serialize(player, after));
        // With delta 0 no profile keys are written and recover skips the wallet step.
        if (delta != 0L) {
            tag.put("profileBefore", WalletBridge.current(player));
            tag.put("profileAfter", WalletBridge.changed(player, delta));
        }
        return tag;
    }

    public static void begin(ServerPlayer player, MarriageLedger.Operation operation, CompoundTag intent) {
        MarriageData data = MarriageData.get(player.getServer());
        data.available();
        // One pending intent per player, and the operation must be this player's and carry the
        // intent's id.
        MarriageLedger.require(!data.journals.containsKey(player.getUUID())
                && operation.actor.equals(player.getUUID())
                && operation.id.equals(intent.getUUID("id")), "pending");
        // Persisted before recover applies it, so after a crash the intent is still in journals
        // for recover to find.
        data.journals.put(player.getUUID(), intent);
        data.persist(player.getServer());
        recover(player);
    }

    /**
     * The receipt holds only the two ids, enough to match it to one intent.
     */
    private static CompoundTag proof(CompoundTag intent) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", intent.getUUID("id"));
        tag.putUUID("player", intent.getUUID("player"));
        return tag;
    }

    // Applies a pending intent at most once and settles it only after the receipt is confirmed on disk.
    public static void recover(ServerPlayer player) {
        MarriageData data = MarriageData.get(player.getServer());
        data.available();
        CompoundTag intent = data.journals.get(player.getUUID());
        if (intent == null) return;
        MarriageLedger.Operation operation = data.ledger.operations.get(intent.getUUID("id"));
        // The journalled operation must still exist, belong to this player and be PREPARED.
        MarriageLedger.require(operation != null && operation.actor.equals(player.getUUID())
                && operation.state == MarriageLedger.OpState.PREPARED, "storage");
        CompoundTag proof = proof(intent);
        // A matching receipt means the intent was already applied, so only saving and settling run
        // again.
        boolean applied = player.getPersistentData().get(RECEIPT) instanceof CompoundTag receipt && receipt.equals(proof);
        if (!applied) {
            // Applies only when the live inventory still equals the recorded before state;
            // anything else is rejected as ambiguous rather than overwritten.
            MarriageLedger.require(inventory(player).equals(intent.getList("inventoryBefore", Tag.TAG_COMPOUND)), "ambiguous");
            if (intent.contains("profileBefore")) {
                WalletBridge.install(player, intent.getCompound("profileBefore"), intent.getCompound("profileAfter"));
            }
            inventory(player, intent.getList("inventoryAfter", Tag.TAG_COMPOUND));
            player.getPersistentData().put(RECEIPT, proof);
        }
        savePlayer(player);
        // A singleplayer owner's data is also saved into level data, so that copy is checked as
        // well.
        MarriageLedger.require(savedReceipt(player, proof, false), "storage");
        if (player.getServer().isSingleplayerOwner(player.getGameProfile())) {
            saveHost(player);
            MarriageLedger.require(savedReceipt(player, proof, true), "storage");
        }
        data.ledger.settled(operation, System.currentTimeMillis());
        data.journals.remove(player.getUUID());
        data.persist(player.getServer());
        WalletBridge.sync(player);
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Returns true only when the read file's UUID is this player's and a forge data tag holds a
     * receipt equal to proof; reads are capped at 100 MiB and any failure yields false.
     */
    public static boolean savedReceipt(ServerPlayer player, CompoundTag proof, boolean host) {
        try {
            CompoundTag root = NbtIo.readCompressed(
                    player.getServer().getWorldPath(host ? LevelResource.LEVEL_DATA_FILE : LevelResource.PLAYER_DATA_DIR)
                            .resolve(host ? "" : player.getUUID() + ".dat"), NbtAccounter.create(100L * 1024 * 1024));
            // For the host, the player tag sits under Data.Player in the level data file.
            if (host) root = root.getCompound("Data").getCompound("Player");
            if (!root.hasUUID("UUID") || !root.getUUID("UUID").equals(player.getUUID())) return false;
            for (String key : List.of("NeoForgeData", "ForgeData")) {
                if (root.getCompound(key).get(RECEIPT) instanceof CompoundTag receipt && receipt.equals(proof)) return true;
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static void savePlayer(ServerPlayer player) {
        try {
            // PlayerList.save is reached by reflection; any failure becomes IllegalStateException
            // with the storage error key.
            Method method = PlayerList.class.getDeclaredMethod("save", ServerPlayer.class);
            method.setAccessible(true);
            method.invoke(player.getServer().getPlayerList(), player);
            Path file = player.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR)
                    .resolve(player.getUUID() + ".dat");
            MarriageData.force(file);
            MarriageData.directory(file.getParent());
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("marriage.error.storage", e);
        }
    }

    private static void saveHost(ServerPlayer player) {
        try {
            var server = player.getServer();
            // The server's storageSource field is read by reflection to write level data with this
            // player's tag.
            Field field = MinecraftServer.class.getDeclaredField("storageSource");
            field.setAccessible(true);
            LevelStorageSource.LevelStorageAccess access = (LevelStorageSource.LevelStorageAccess) field.get(server);
            access.saveDataTag(server.registryAccess(), server.getWorldData(), player.saveWithoutId(new CompoundTag()));
            Path file = server.getWorldPath(LevelResource.LEVEL_DATA_FILE);
            MarriageData.force(file);
            MarriageData.directory(file.getParent());
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("marriage.error.storage", e);
        }
    }
}
