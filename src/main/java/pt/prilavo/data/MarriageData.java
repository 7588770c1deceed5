/*
 * Keeps the marriage ledger and per-player journals of prepared operations in the overworld's
 * saved data. `load` and `save` share one layout: version 1, the ledger as UTF-8 JSON in a byte
 * array, and a list of journal compounds. `load` also checks that journals and PREPARED operations
 * match one to one. `persist` writes the file at once through a temp file, fsync and atomic move
 * on the IO worker; after any failure it freezes the instance so `available` refuses further use.
 * `get` must run on the server thread.
 */
package pt.prilavo.data;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;

import pt.prilavo.domain.MarriageLedger;

public final class MarriageData extends SavedData {
    public static final String KEY = "realm_marriage";
    /**
     * Replaced wholesale by `load` once the JSON payload is parsed.
     */
    public MarriageLedger ledger = new MarriageLedger();
    /**
     * Keyed by actor, so each player has at most one journal; insertion order is kept when saving.
     */
    public final Map<UUID, CompoundTag> journals = new LinkedHashMap<>();
    /**
     * Set only by a failed `persist` and never cleared here.
     */
    private boolean frozen;

    public static MarriageData get(MinecraftServer server) {
        if (server == null || !server.isSameThread()) throw new IllegalStateException("marriage.error.thread");
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> {
            // A file on disk that was not loaded means it failed to read; never start over with empty data.
            Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/realm_marriage.dat");
            if (!Files.notExists(file)) throw new IllegalStateException("marriage.error.storage");
            return new MarriageData();
        }, MarriageData::load), KEY);
    }

    public static MarriageData load(CompoundTag root, HolderLookup.Provider provider) {
        // Header check: version 1, a byte-array payload and a journals list, all before any
        // parsing.
        MarriageLedger.require(root.getInt("version") == 1 && root.contains("payload", Tag.TAG_BYTE_ARRAY) && root.get("journals") instanceof ListTag, "storage");
        byte[] bytes = root.getByteArray("payload");
        // Same 64,000,000-byte cap as `save`, so anything `save` wrote can be read back.
        MarriageLedger.require(bytes.length <= 64000000, "storage");
        MarriageData data = new MarriageData();
        data.ledger = MarriageLedger.fromJson(new String(bytes, StandardCharsets.UTF_8));
        // Reading as compounds means a list of another element type comes back empty, and any
        // PREPARED operation then fails the check below.
        ListTag raw = root.getList("journals", Tag.TAG_COMPOUND);
        MarriageLedger.require(raw.size() <= 10000, "storage");
        for (Tag value : raw) {
            CompoundTag intent = (CompoundTag) value;
            MarriageLedger.require(intent.hasUUID("id") && intent.hasUUID("player") && intent.get("inventoryBefore") instanceof ListTag && intent.get("inventoryAfter") instanceof ListTag, "storage");
            UUID actor = intent.getUUID("player");
            MarriageLedger.Operation op = data.ledger.operations.get(intent.getUUID("id"));
            // The journal must name an existing PREPARED operation by the same actor, and
            // putIfAbsent inserts it as part of the check, so a second journal for one player
            // fails.
            MarriageLedger.require(op != null && op.actor.equals(actor) && op.state == MarriageLedger.OpState.PREPARED && data.journals.putIfAbsent(actor, intent.copy()) == null, "storage");
            // Operations other than documents that move a positive amount must carry both profile
            // snapshots.
            if (op.kind != MarriageLedger.Kind.DOCUMENTS && op.amount > 0L) MarriageLedger.require(intent.contains("profileBefore", Tag.TAG_COMPOUND) && intent.contains("profileAfter", Tag.TAG_COMPOUND), "storage");
        }
        // Reverse check: each PREPARED operation needs its actor's journal to carry its id.
        for (MarriageLedger.Operation op : data.ledger.operations.values()) if (op.state == MarriageLedger.OpState.PREPARED) MarriageLedger.require(data.journals.containsKey(op.actor) && data.journals.get(op.actor).getUUID("id").equals(op.id), "storage");
        return data;
    }

    public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
        ledger.validate();
        byte[] bytes = MarriageLedger.JSON.toJson(ledger).getBytes(StandardCharsets.UTF_8);
        MarriageLedger.require(bytes.length <= 64000000, "capacity");
        root.putInt("version", 1);
        root.putByteArray("payload", bytes);
        ListTag list = new ListTag();
        // Writes copies so later edits to the journals cannot alter the tag being saved.
        journals.values().forEach(tag -> list.add(tag.copy()));
        root.put("journals", list);
        return root;
    }

    public void available() {
        MarriageLedger.require(!frozen, "storage");
    }

    public void persist(MinecraftServer server) {
        available();
        try {
            CompoundTag holder = new CompoundTag();
            // Wraps the data under "data" with the current data version, the layout saved-data
            // files use, so `get` can load it again.
            holder.put("data", save(new CompoundTag(), server.registryAccess()));
            NbtUtils.addCurrentDataVersion(holder);
            Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/realm_marriage.dat");
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // The lambda cannot throw checked exceptions, so the error is captured, then rethrown
            // after the wait; waiting means the file is written before `persist` returns.
            IOUtilities.withIOWorker(() -> { try { write(file, holder); } catch (Throwable error) { failure.set(error); } });
            IOUtilities.waitUntilIOWorkerComplete();
            if (failure.get() != null) throw new IllegalStateException(failure.get());
            // Clearing the dirty flag stops the regular world save from writing the same data
            // again.
            setDirty(false);
        } catch (RuntimeException | LinkageError error) {
            // After a failure, memory and file may disagree, so this instance refuses further use
            // through `available`.
            frozen = true;
            throw new IllegalStateException("marriage.error.storage", error);
        }
    }

    private static void write(Path file, CompoundTag holder) throws IOException {
        Files.createDirectories(file.getParent());
        // The temp file sits in the target directory so the move stays on one filesystem and can
        // be atomic.
        Path temporary = Files.createTempFile(file.getParent(), "marriage-", ".tmp");
        try {
            NbtIo.writeCompressed(holder, temporary);
            // Flushes the temp file to storage before the rename, so the renamed file holds
            // complete data.
            force(temporary);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Syncs the directory so the rename itself is stored.
            directory(file.getParent());
        } finally {
            // After a successful move this finds nothing; after a failure it removes the leftover
            // temp file.
            Files.deleteIfExists(temporary);
        }
    }

    public static void force(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) { channel.force(true); }
    }

    public static void directory(Path file) throws IOException {
        // The directory sync is skipped on Windows.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) { channel.force(true); }
        }
    }
}
