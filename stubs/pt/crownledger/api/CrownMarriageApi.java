// Stand-in for the kingdomtreasury mod (not available here): the kingdom treasury takes wedding fees, each
// receipt credited once.
package pt.crownledger.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CrownMarriageApi {
    public static final int VERSION = 1;

    private CrownMarriageApi() {}

    /** The treasury's balance and, for each credited receipt, its amount. */
    public static final class Treasury extends SavedData {
        public long balance;
        public final Map<UUID, Long> receipts = new LinkedHashMap<>();

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putLong("balance", balance);
            CompoundTag credited = new CompoundTag();
            receipts.forEach((id, amount) -> credited.putLong(id.toString(), amount));
            tag.put("receipts", credited);
            return tag;
        }

        static Treasury load(CompoundTag tag, HolderLookup.Provider registries) {
            Treasury treasury = new Treasury();
            treasury.balance = tag.getLong("balance");
            CompoundTag credited = tag.getCompound("receipts");
            credited.getAllKeys().forEach(id -> treasury.receipts.put(UUID.fromString(id), credited.getLong(id)));
            return treasury;
        }
    }

    public static Treasury treasury(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Treasury::new, Treasury::load), "crown_treasury");
    }

    /** Checks that credit would accept the transfer. */
    public static void preflight(MinecraftServer server, UUID source, UUID receipt, long amount) {
        if (source == null || receipt == null || amount <= 0) throw new IllegalArgumentException("Invalid treasury transfer");
        if (receipt.equals(source)) throw new IllegalArgumentException("A receipt cannot be the payer");
    }

    /** Credits the amount once per receipt; a repeated receipt changes nothing. */
    public static void credit(MinecraftServer server, UUID source, UUID receipt, long amount) {
        preflight(server, source, receipt, amount);
        Treasury treasury = treasury(server);
        if (treasury.receipts.putIfAbsent(receipt, amount) == null) {
            treasury.balance = Math.addExact(treasury.balance, amount);
            treasury.setDirty();
        }
    }
}
